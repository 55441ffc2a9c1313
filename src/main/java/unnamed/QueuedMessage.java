package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * A job of the message queue that is no server request; the tag is the text shown while it runs.
 * Type 1 reads the phone's address book for the send-location page: the contacts with an e-mail
 * address go to settings.contacts, those with a phone number to settings.favoriteContacts. A
 * contact without a formatted name is left out, since the page lists contacts by it.
 * Type 3 takes a route the server sent again (the payload): it loads its binary route file and,
 * when that worked, makes it the route followed.
 */
public final class QueuedMessage extends Task {

    private final int type;
    private final Object payload;

    public QueuedMessage(int type, int priority, String tag) {
        this(type, priority, tag, null);
    }

    public QueuedMessage(int type, int priority, String tag, Object payload) {
        super(priority);
        this.type = type;
        this.tag = tag;
        this.payload = payload;
    }

    public final void execute() throws PIMException, IOException {
        if (type == 3) {
            Route route = (Route) payload;
            // The followed route changes only when its file loaded; otherwise the current route
            // stays.
            if (Settings.getInstance().connector.fetchNavigatorRoute(route)) {
                Settings.getInstance().acceptRoute(route);
            }
            return;
        }
        // Any type other than 1 and 3 does nothing.
        if (type != 1) {
            return;
        }
        // The list is opened read-only. A PIMException or IOException goes to the caller of
        // execute.
        PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        Vector withEmail = new Vector();
        Vector withPhone = new Vector();
        try {
            for (Enumeration e = list.items(); e.hasMoreElements();) {
                Contact contact = (Contact) e.nextElement();
                if (contact.countValues(Contact.FORMATTED_NAME) == 0) {
                    continue;
                }
                // A contact with both an e-mail address and a phone number goes into both lists.
                if (contact.countValues(Contact.EMAIL) > 0) {
                    withEmail.addElement(contact);
                }
                if (contact.countValues(Contact.TEL) > 0) {
                    withPhone.addElement(contact);
                }
            }
        } finally {
            // The list is closed even when reading a contact throws.
            list.close();
        }
        Contact[] contacts = new Contact[withEmail.size()];
        withEmail.copyInto(contacts);
        Contact[] favoriteContacts = new Contact[withPhone.size()];
        withPhone.copyInto(favoriteContacts);
        Settings settings = Settings.getInstance();
        // Both arrays are filled completely before either settings field is replaced.
        settings.contacts = contacts;
        settings.favoriteContacts = favoriteContacts;
        // The send-location page, if it is listing contacts, shows them now.
        if (ContactScreen.state == 4) {
            BasePage.screenManager.retryPage(24);
        }
    }
}
