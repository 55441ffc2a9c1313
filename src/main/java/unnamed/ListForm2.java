/*
 * Shows a titled form of hyperlink entries, each either plain text or text drawn into an image by
 * ScreenManager.renderText. When an entry is chosen, the form records its position and hands the
 * command to the base class's handler for the whole form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class ListForm2 extends FormBase implements ItemCommandListener {
    private Form form;
    private int selectedIndex;
    private ScreenManager controller;

    public ListForm2() {
        this.controller = (ScreenManager) screenManager;

        String title = Icons.getString((short) 461);

        this.form = new Form(title);
        this.form.addCommand(backCommand);
        this.form.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        return this.form;
    }

    public final void showHeader(String title) {
        this.form.setTitle(title);
    }

    /**
     * Returns the position recorded by the last commandAction, not the number of entries. It stays
     * 0 until a command arrives.
     */
    public final int itemCount() {
        return this.selectedIndex;
    }

    /**
     * Image entries give an empty string, since only StringItems carry text here.
     */
    public final String currentItem() {
        Item item;
        if ((item = this.form.get(this.selectedIndex)) instanceof StringItem) {
            return ((StringItem) item).getText();
        }
        return "";
    }

    public final void clearItems() {
        this.form.deleteAll();
    }

    public final void addItem(String text) {
        StringItem item;
        (item = new StringItem(null, text, Item.HYPERLINK)).setDefaultCommand(helpCommand);
        item.setItemCommandListener(this);
        item.setLayout(Item.LAYOUT_2);
        this.form.append(item);
    }

    public final void addItem(String text, Image image) {
        ImageItem item;
        (item = this.createImageItem(text, image)).setLayout(Item.LAYOUT_2);
        item.setDefaultCommand(helpCommand);
        item.setItemCommandListener(this);
        this.form.append(item);
    }

    /**
     * Finds the item's position by identity. An item not on the form leaves the selection
     * unchanged and the command is not passed on.
     */
    public final void commandAction(Command command, Item item) {
        for (int i = 0; i < this.form.size(); ++i) {
            if (this.form.get(i) == item) {
                this.selectedIndex = i;
                super.commandAction(command, this.form);
                break;
            }
        }
    }

    public final ImageItem createImageItem(String text, Image image) {
        Font font = Font.getFont(Font.FONT_STATIC_TEXT);
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // With no image the width is -2, so the first line width below becomes exactly 225.
        int imageWidth = -2;
        if (image != null) {
            imageWidth = image.getWidth();
        }

        Image rendered;

        int split = text.indexOf(',');

        int hasPrefix = 0;
        int lineWidth = 225 - imageWidth - 2;

        String[] prefixLines = null;
        // The prefix runs through the comma and the character after it, and is wrapped in bold
        // beside the image; the rest then uses the full 225. For example, "Main St, Leeds" splits
        // at 9 into "Main St, " and "Leeds". Math.min keeps the split inside the text when the
        // comma is last.
        if (split != -1) {
            split = Math.min(split + 2, text.length());

            String prefix = text.substring(0, split);
            text = text.substring(split);
            prefixLines = TextWrapper2.wrapText(prefix, boldFont, lineWidth, 225);

            lineWidth = 225;
            hasPrefix = 1;
        }

        String[] textLines = TextWrapper2.wrapText(text, font, lineWidth, 225);

        // Height sums the lines of each font. Without a comma, prefixLines stays null and is
        // passed as null.
        int height = font.getHeight() * textLines.length;
        if (hasPrefix != 0) {
            height += boldFont.getHeight() * prefixLines.length;
        }

        rendered = this.controller.renderText(prefixLines, textLines, image, font, boldFont, 225, height);

        return new ImageItem(null, rendered, ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
    }
}
