package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stands in for PIM of the JSR-75 PIM API, which no registry serves: the phone's address book. Its
 * contacts are read, each time the list is opened, from the file named by the system property
 * wmmg.contacts; with no file named the address book is empty.
 *
 * Contacts file (UTF-8): one contact a line, the formatted name, then any number of "tel:NUMBER" and
 * "email:ADDRESS" entries, separated by ';'. Lines starting with '#' and blank lines are skipped.
 */
public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    /** The system property naming the contacts file. */
    private static final String CONTACTS_PROPERTY = "wmmg.contacts";

    private static final PIM INSTANCE = new PIM();

    protected PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    /** Opens the address book; only the contact list exists, and it can only be read. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        // Any other type, even an invalid one, gives PIMException here, and any other mode
        // SecurityException. JSR-75 throws IllegalArgumentException for invalid ones.
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no such list: " + pimListType);
        }
        if (mode != READ_ONLY) {
            throw new SecurityException("the address book is read-only");
        }
        Vector contacts = new Vector();
        String file = System.getProperty(CONTACTS_PROPERTY);
        if (file != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            contacts.addElement(new FileContact(line));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException("cannot read " + file + ": " + e.getMessage());
            }
        }
        return new FileContactList(contacts);
    }
}
