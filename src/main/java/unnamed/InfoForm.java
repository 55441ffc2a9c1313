/*
 * Details view built on a Form. It starts with back, send and help commands and appends
 * label/value rows and images as they are supplied. setHasMessage and setLinkEnabled update the
 * superclass state and then add or remove the note or link command. showDetails and hideDetails
 * add or remove the set-end, set-start, edit and map commands as a group.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends PictureScreen {
    private Form form ;
    
    public InfoForm() {
        String title = Icons.getString((short) 46);
        form = new Form(title);
        form.addCommand(backCommand);
        form.addCommand(sendCommand);
        form.addCommand(helpCommand);
        form.setCommandListener(this);
    }
    
    public final boolean canGoBack() {
        return true;
    }
    
    public final Displayable getDisplayable() {
        return form ;
    }
    
    /**
     * Each entry adds a label item and a value item, and each breaks the line after itself, so one
     * entry takes two lines.
     */
    public final void addEntry(String label, String value) {
        StringItem item;
        
        item = new StringItem(label, null);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
        
        item = new StringItem(null, value);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
    }
    
    public final void showPicture(String message, Image picture) {
        // The string "image" is the alternative text shown by devices that cannot display the
        // picture. Each call appends a new item instead of replacing an earlier one.
        ImageItem image = new ImageItem(message, picture, Item.LAYOUT_DEFAULT, "image");
        form.append(image);
    }
    
    public final void setHasMessage(boolean hasMsg) {
        super.setHasMessage(hasMsg);
        
        if (hasMsg) {
            form.addCommand(noteCommand);
        } else if (noteCommand != null) {
            form.removeCommand(noteCommand);
        }
    }
    
    public final void setLinkEnabled(boolean enable) {
        super.setLinkEnabled(enable);
        
        if (enable) {
            form.addCommand(linkCommand);
        } else if (linkCommand != null) {
            form.removeCommand(linkCommand);
        }
    }
    
    /**
     * Returns the form width in pixels.
     */
    public final int getFormWidth() {
        return form.getWidth();
    }

    public final void showDetails() {
        form.addCommand(setEndCommand);
        form.addCommand(setStartCommand);
        form.addCommand(editCommand);
        // From page 2 the map command is left off; hideDetails removes it anyway, which is harmless
        // if it was never added.
        if (pageId != 2) {
            form.addCommand(mapCommand);
        }
    }
    
    public final void hideDetails() {
        form.removeCommand(setEndCommand);
        form.removeCommand(setStartCommand);
        form.removeCommand(editCommand);
        form.removeCommand(mapCommand);
    }
}
