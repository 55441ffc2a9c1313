/*
 * Drives a page of several steps, picked by the inherited state (0 to 8) and phase values. Each
 * step is an implicit List or a Form. getDisplayable builds an empty screen for the current state,
 * and update then fills it, so the two must run in that order. commandAction lets the parent move
 * between steps; while page 24 is still current, it re-shows and refills the page for the new
 * state. The caller reads results back through getSelection, takeInputText, getInputText,
 * getFieldText and getKind. The static okOffered flag links handleCommand to the next build, so OK
 * can be left off the mode 8 form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;

public final class MenuScreen5 extends CommandPage {
    private Displayable screen;
    private int fallbackIndex;
    private TextField inputField;
    private TextField valueField;
    /**
     * Static, so it is shared by every instance. handleCommand clears it, and the next buildScreen
     * consults it (only mode 8 does) and then sets it back to true.
     */
    private static boolean okOffered = true;

    /**
     * Makes a new screen object on every call, with title, select or OK command, and back command
     * for the state. A state outside 0 to 8 matches no case and leaves the previous screen in
     * place.
     */
    private void buildScreen() {
        switch(state) {
            case 0:
                // An IMPLICIT list fires the select command when an entry is picked, and that
                // command is set to okCommand.
                this.screen = new List(Icons.getString((short)393), List.IMPLICIT);
                ((List)this.screen).setSelectCommand(okCommand);
                ((List)this.screen).addCommand(backCommand);
                break;
            case 1:
                this.screen = new List(Icons.getString((short)394), List.IMPLICIT);
                ((List)this.screen).setSelectCommand(okCommand);
                ((List)this.screen).addCommand(backCommand);
                break;
            case 2:
                this.screen = new List(Icons.getString((short)395), List.IMPLICIT);
                ((List)this.screen).setSelectCommand(okCommand);
                ((List)this.screen).addCommand(backCommand);
                break;
            case 3:
                this.screen = new List(Icons.getString((short)396), List.IMPLICIT);
                ((List)this.screen).setSelectCommand(okCommand);
                ((List)this.screen).addCommand(backCommand);
                break;
            case 4:
                // Phase 1 picks a different title for the same contact list.
                this.screen = new List(Icons.getString(phase == 1 ? (short)399 : (short)397), List.IMPLICIT);
                ((List)this.screen).setSelectCommand(okCommand);
                ((List)this.screen).addCommand(backCommand);

                // In fast travel mode a message is queued each time the contact list is built.
                if (settings.travelMode == Settings.MODE_FAST)
                    settings.messageQueue.enqueue(new QueuedMessage(1, 50, Icons.getString((short)250)));
                break;
            case 6:
                this.screen = new List(Icons.getString((short)397), List.IMPLICIT);
                ((List)this.screen).setSelectCommand(okCommand);
                ((List)this.screen).addCommand(backCommand);
                break;
            case 5:
                this.screen = new Form(Icons.getString(phase == 1 ? (short)398 : (short)316));
                ((Form)this.screen).addCommand(okCommand);
                ((Form)this.screen).addCommand(backCommand);
                break;
            case 7:
                this.screen = new Form(Icons.getString((short)400));
                ((Form)this.screen).addCommand(okCommand);
                ((Form)this.screen).addCommand(backCommand);
                break;
            case 8:
                this.screen = new Form(Icons.getString((short)132));
                // OK appears unless handleCommand cleared the flag since the last build.
                if (okOffered) ((Form)this.screen).addCommand(okCommand);
                ((Form)this.screen).addCommand(backCommand);
                break;
        }
        // The reset limits a removal made through handleCommand to the single next build.
        okOffered = true;
        this.screen.setCommandListener(this);
    } // buildScreen()

    /**
     * Must run after buildScreen, because each mode casts screen to the type that buildScreen
     * made. Entries are appended, so a second call without a new build lists them twice; only the
     * contact list (mode 4) is cleared first.
     */
    private synchronized void fillItems() {
        switch(state) {
            case 0:
                List list = (List)this.screen;
                // Each flag bit enables one entry, and entries are appended in bit order. Bits 1
                // and 2 depend on opposite fix states, so at most one of those two entries shows.
                // Example: flags 5 with a fix and a target point set gives two entries.
                if ((flags & 1) != 0 && GpsReceiver.getInstance().hasFix())
                    list.append(Icons.getString((short)401), null);
                if ((flags & 2) != 0 && !GpsReceiver.getInstance().hasFix())
                    list.append(Icons.getString((short)402), null);
                if ((flags & 4) != 0 && settings.toPoint != null)
                    list.append(Icons.getString((short)403), null);
                if ((flags & 8) != 0 && settings.currentState != null)
                    list.append(Icons.getString((short)117), null);
                if ((flags & 16) != 0 && settings.homePoint != null)
                    list.append(Icons.getString((short)404), null);
                break;
            case 1:
                ((List)this.screen).append(Icons.getString((short)398), null);
                ((List)this.screen).append(Icons.getString((short)405), null);
                break;
            case 2:
                ((List)this.screen).append(Icons.getString((short)406), null);
                ((List)this.screen).append(Icons.getString((short)407), null);
                break;
            case 3:
                List list2 = (List)this.screen;
                if (settings.travelMode != Settings.MODE_ECO)
                    list2.append(Icons.getString((short)203), null);
                ((List)this.screen).append(Icons.getString((short)408), null);
                break;
            case 4:
                // In eco mode the state becomes 3, but the list already built for mode 4 stays on
                // screen with no entries.
                if (settings.travelMode == Settings.MODE_ECO) {
                    state = 3;
                    break;
                }
                // The chosen array is kept in the inherited contacts field, so list position i
                // matches contacts[i].
                if (phase == 1) contacts = settings.contacts;
                else contacts = settings.favoriteContacts;

                List list3 = (List)this.screen;
                // Filled again when the contacts queued above arrive (QueuedMessage).
                list3.deleteAll();

                // A null array leaves the list empty. An empty array shows one placeholder entry.
                // Otherwise each contact adds its formatted name.
                if (contacts != null) {
                    if (contacts.length == 0) {
                        list3.append(Icons.getString((short)451), null);
                        break;
                    }
                    for (int i = 0; i < contacts.length; ++i)
                        list3.append(contacts[i].getString(Contact.FORMATTED_NAME, 0), null);
                }
                break;
            case 5:
                int constraints;
                int length;
                // Phase 1 asks for an e-mail address of up to 100 characters; any other phase asks
                // for a phone number of up to 30. Both fields have an empty label and no text.
                if (phase == 1) {
                    constraints = TextField.NON_PREDICTIVE | TextField.EMAILADDR;
                    length = 100;
                } else {
                    constraints = TextField.NON_PREDICTIVE | TextField.PHONENUMBER;
                    length = 30;
                }
                inputField = new TextField("", null, length, constraints);
                ((Form)this.screen).append(inputField);
                break;
            case 6:
                List list4 = (List)this.screen;
                // Lists every value of propertyKey on currentContact, in index order.
                for (int i = 0; i < currentContact.countValues(propertyKey); ++i)
                    list4.append(currentContact.getString(propertyKey, i), null);
                break;
            case 7:
                // Kind picks the preset text, and kinds 1 and 2 share one. Kind 5 gets a capacity
                // from computeMaxLength instead of 100, and its text is cut to fit it.
                switch(kind) {
                    case 1: // Fall through
                    case 2:
                        valueField = new TextField(null, Icons.getString((short)409), 100, TextField.ANY);
                        break;
                    case 3:
                        valueField = new TextField(null, Icons.getString((short)410), 100, TextField.ANY);
                        break;
                    case 4:
                        valueField = new TextField(null, Icons.getString((short)426), 100, TextField.ANY);
                        break;
                    case 5:
                        int maxLength = computeMaxLength();
                        String s = Icons.getString((short)411);
                        // Truncate the text if it does not fit the available length
                        if (maxLength >= s.length()) {
                            valueField = new TextField(null, s, maxLength, TextField.ANY);
                        }
                        else {
                            // Example: maxLength 20 and a 30-character text give the first 17
                            // characters plus "...", 20 in all; below 3 the text is only cut.
                            valueField = new TextField(null,
                                maxLength >= 3 ? s.substring(0, maxLength - 3) + "..." : s.substring(0, maxLength),
                                maxLength, TextField.ANY);
                        }
                        break;
                    case 6:
                        valueField = new TextField(null, Icons.getString((short)427), 100, TextField.ANY);
                        break;
                }
                ((Form)this.screen).append(valueField);
                break;
            case 8:
                Form f = (Form)this.screen;
                String subject;

                // Phase 1 picks a different label. The item shows searchText and lastSearch on two
                // lines under it.
                subject = Icons.getString(phase == 1 ? (short)59 : (short)316);

                String title = subject + "\n";
                StringItem stringItem = new StringItem(title,
                    searchText + "\n" + lastSearch, Item.PLAIN);
                f.append(stringItem);
                break;
        }
    } // fillItems()

    // Determine the maximum number of characters available for the text
    private int computeMaxLength() {
        StringBuffer sb = new StringBuffer();

        sb.append("//WAYF");

        sb.append('F');

        Bounds where = settings.homePoint;
        int[] coordinates = {
            where.getLatitude(), where.getLongitude() };
        int checkSum = 0;
        for (int i = 0; i < coordinates.length; ++i) {
            double radians;

            radians = UnitFormatter.binaryAngleToRadians(coordinates[i]);

            // The radians are scaled by 10^8 and truncated toward zero, so 0.9 rad becomes
            // 90000000.
            coordinates[i] = (int)(radians * 1.0E8);

            sb.append(coordinates[i]);
            sb.append(" ");
            // XORs the low bytes of both scaled coordinates. With low bytes 0x12 and 0x34 the sum
            // is 0x26; XOR with 'W' (0x57) gives 113, appended as "113".
            checkSum ^= coordinates[i] & 0xFF;
        }
        sb.append(checkSum ^ 'W');
        sb.append(" ");
        sb.append(where.getName());

        // When name plus address reach 100 characters, the address keeps 100 minus the name
        // length (none past a 100-character name), then "...". A 30-character name and
        // 80-character address keep 70.
        String address = where.getDescription().length() + where.getName().length() >= 100 ? 
            where.getDescription().substring(0, Math.min(where.getDescription().length(), Math.max(0, 100 - where.getName().length()))) + "..." : where.getDescription();
        sb.append(address);

        for (int i = 0; i < 3; ++i)
            sb.append("");

        for (int i = 0; i < 6; ++i)
            sb.append("}");

        // Characters from this set are counted twice
        int specialCharCount = 0;
        // Each character from the set adds one more to the count it already has through the
        // length. The six closing braces alone therefore count 12.
        for (int i = 0; i < sb.length(); ++i)
            if ("^{}\\[~]|?".indexOf(sb.charAt(i)) != -1) ++specialCharCount;

        // Start from an absolute maximum of 152 characters
        int remaining = 152 - sb.length() - specialCharCount;

        System.gc();

        // A result of zero or less becomes 1, because a TextField needs a maximum size above zero.
        if (remaining > 0) return remaining;
        else return 1;
    }

    /**
     * Builds a new, empty screen on each call. Entries appear only after update.
     */
    public final Displayable getDisplayable() {
        buildScreen();
        return this.screen;
    }

    public final void update() {
        fillItems();
    }

    /**
     * For a List this gives the selected index, which is -1 when nothing is selected. For a Form
     * it returns fallbackIndex.
     */
    public final int getSelection() {
        if (screen instanceof List) return ((List)screen).getSelectedIndex();
        return fallbackIndex;
    }

    /**
     * Needs the mode 5 field to have been created. The field is cleared after reading, so the next
     * read gets an empty string.
     */
    public final String takeInputText() {
        String result;
        result = inputField.getString();
        inputField.setString("");
        return result;
    }

    public final String getInputText() {
        String txt = inputField.getString();

        if (txt.length() == 0) return null;

        int at = txt.indexOf('@');
        int dot = txt.lastIndexOf('.');

        if (at > 0 &&
            dot >= 0 &&
            at <= dot &&
            txt.indexOf('@', at + 1) <= 0) {
            if (dot != txt.length() - 1) return txt;
        }

        // Failed validation
        return null;
    }

    /**
     * Returns null when the screen is a List. Item i must be a TextField; in modes 5 and 7 the
     * single field is item 0.
     */
    public final String getFieldText(int i) {
        String result = null;

        if (this.screen instanceof Form) {
            Form f = (Form)screen;
            result = ((TextField)f.get(i)).getString();
        }

        return result;
    }

    // Map the selected item to a kind code
    public final int getKind(int i) {
        int result;

        switch(i) {
            case 0:
                result = GpsReceiver.getInstance().hasFix() ? 1 : 2;
                break;
            case 1:
                result = 3;
                break;
            case 2:
                result = 4;
                break;
            case 3:
                result = 5;
                break;
            default:
                result = 0;
        }
        return result;
    }

    public final void commandAction(Command c, Displayable d) {
        // The state before the parent acts is kept, so an OK taken in mode 4 can be told apart
        // after the parent changes state.
        int previous = state;
        // Let the parent handle the command
        super.commandAction(c, d);
        if (c == okCommand && previous == 4) {
            switch(state) {
                // OK on an empty contact list (mode 4, back in mode 3) moves on to the typed
                // address in mode 5 before the page is shown again.
                case 3:
                    state = 5;
                    break;
            }
        }
        // Unless the step left the page (back from the first step, or the send), the screen of the
        // new state is built and filled on this same page, which keeps its stack of steps.
        if (screenManager.getCurrentPage() == 24) {
            screenManager.onPageShown(24);
            update();
        }
    } // commandAction()

    public final boolean canGoBack() {
        return true;
    }

    /**
     * The command leaves the current screen at once. Clearing okOffered also keeps OK off the next
     * mode 8 form.
     */
    public final void handleCommand(Command c) {
        screen.removeCommand(c);
        okOffered = false;
    }

} // MenuScreen5
