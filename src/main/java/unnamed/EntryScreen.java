/*
 * Shows a list of text links and picture rows in an LCDUI Form for ActionScreen2's commands. A
 * command fired on a row is traced to that row's position in the form, stored as selectedIndex,
 * and passed on to the inherited form-level command handling. Picture rows are rendered, text and
 * image together, into one 225-pixel-wide image by the ScreenManager. Clearing replaces the whole
 * Form, and the new one goes on the display if the old one was showing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class EntryScreen extends ActionScreen2 implements
        ItemCommandListener {
    private Form form;
    /**
     * Form position of the item whose command last fired; itemCount returns this value.
     */
    private int selectedIndex;
    private ScreenManager controller;

    public EntryScreen() {
        controller = (ScreenManager) screenManager;
        buildForm();
    }

    private void buildForm() {
        String title = Icons.getString((short) 461);
        form = new Form(title);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public final boolean onEnter() {
        super.onEnter();
        if (jumped) {
            rebuildForm();
        }
        return true;
    }

    /**
     * A null form is built anew; a non-empty one is replaced by a new empty Form, which goes on
     * the display only if the old one was showing; an empty form is kept.
     */
    private void rebuildForm() {
        if (form == null) {
            buildForm();
            return;
        }
        int size;
        if ((size = form.size()) > 0) {
            Display display;
            int wasCurrent = (display = controller.getDisplay()).getCurrent() == form ? 1
                    : 0;
            form = null;
            buildForm();
            if (wasCurrent != 0) {
                display.setCurrent(getDisplayable());
            }
        }
    }

    /**
     * These commands are given to single rows; removing one that is not on the form is ignored by
     * LCDUI.
     */
    public final Displayable getDisplayable() {
        form.removeCommand(setEndCommand);
        form.removeCommand(setDestinationCommand);
        form.removeCommand(setStartCommand);
        form.removeCommand(selectTargetCommand);
        form.removeCommand(searchCommand);
        form.removeCommand(navigateCommand);
        return form;
    }

    public final void showHeader(String title) {
        form.setTitle(title);
    }

    public final int itemCount() {
        return selectedIndex;
    }

    public final String currentItem() {
        Item item;
        // Picture rows give an empty string.
        if ((item = form.get(selectedIndex)) instanceof StringItem) {
            return ((StringItem) item).getText();
        }
        return "";
    }

    public final void clearItems() {
        rebuildForm();
    }

    public final void addItem(String text) {
        StringItem item = new StringItem(null, text, Item.HYPERLINK);
        item.setDefaultCommand(selectCommand);
        item.setItemCommandListener(this);
        item.setLayout(Item.LAYOUT_2);
        form.append(item);
    }

    public final void addRow(String text, Image image, boolean editable) {
        ImageItem item;
        (item = createImageItem(text, image)).setLayout(Item.LAYOUT_2);
        // With stepCounter non-zero select is the default command; otherwise editable rows default
        // to setStart and other rows have none.
        if (settings.stepCounter != 0) {
            item.setDefaultCommand(selectCommand);
        } else if (editable) {
            item.setDefaultCommand(setStartCommand);
        }
        item.addCommand(selectTargetCommand);
        item.addCommand(searchCommand);
        if (editable) {
            addEditCommands(item);
        }
        item.addCommand(breakCommand);
        item.setItemCommandListener(this);
        if (settings.stepCounter != 0) {
            item.removeCommand(selectCommand);
            item.setDefaultCommand(selectCommand);
        } else if (editable) {
            item.removeCommand(setStartCommand);
            item.setDefaultCommand(setStartCommand);
        }
        form.append(item);
    }

    private void addEditCommands(Item item) {
        if (settings.stepCounter == 0) {
            item.addCommand(setEndCommand);
        }
        item.addCommand(navigateCommand);
        item.addCommand(setDestinationCommand);
    }

    public final void commandAction(Command command, Item item) {
        // Items are matched by identity; a command from an item no longer in the form is ignored.
        for (int i = 0; i < form.size(); ++i) {
            if (form.get(i) == item) {
                selectedIndex = i;
                super.commandAction(command, form);
                return;
            }
        }
    }

    // Text before the first comma becomes a bold heading above the rest, both rendered into one image.
    public final ImageItem createImageItem(String text, Image image) {
        Font font = Font.getFont(Font.FONT_STATIC_TEXT);
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int imageWidth = -2;
        if (image != null) {
            imageWidth = image.getWidth();
        }
        int commaIndex = text.indexOf(',');
        // Text beside the image gets 225 minus its width minus a 2-pixel gap; without an image the
        // -2 start makes that 225.
        int textWidth = 225 - imageWidth - 2;
        String[] headLines = null;
        if (commaIndex != -1) {
            // The heading keeps the comma and the character after it: "Cafe, open late" gives
            // "Cafe, " and "open late"; the body then wraps at the full 225.
            commaIndex = Math.min(commaIndex + 2, text.length());
            String head = text.substring(0, commaIndex);
            text = text.substring(commaIndex);
            headLines = TextWrapper2.wrapText(head, boldFont, textWidth, 225);
            textWidth = 225;
        }
        String[] bodyLines = TextWrapper2.wrapText(text, font, textWidth, 225);
        // The rendered image height is each font's line height times its line count, summed.
        int textHeight = font.getHeight() * bodyLines.length;
        if (headLines != null) {
            textHeight += boldFont.getHeight() * headLines.length;
        }
        Image rendered = controller.renderText(headLines, bodyLines, image, font, boldFont,
                225, textHeight);
        return new ImageItem(null, rendered, ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
    }
}
