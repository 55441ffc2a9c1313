/*
 * Form-based editor view. It has two editable text fields that accept any input up to 255
 * characters, plus save and back commands whose events go to this object. The getter and setter
 * pairs read and write those fields directly, and addRow appends read-only label/value pairs below
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class EntryEditorForm extends CommandEditorScreen {
    private Form form;
    private TextField nameField ;
    private TextField valueField ;
    
    public EntryEditorForm() {
        String title = Icons.getString((short) 17);
        form = new Form(title);
        
        String nameLabel = Icons.getString((short) 0);
        nameField = new TextField(nameLabel, null, 255, TextField.ANY);
        
        String valueLabel = Icons.getString((short) 1);
        valueField = new TextField(valueLabel, null, 255, TextField.ANY);
        
        form.append(nameField);
        form.append(valueField);
        
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        
        // Without this listener the save and back commands would have no effect.
        form.setCommandListener(this);
    }
    
    public final boolean canGoBack() {
        return true;
    }
    
    public final Displayable getDisplayable() {
        return form;
    }
    
    public final void setName(String string) {
        nameField.setString(string);
    }
    
    public final String getName() {
        return nameField.getString();
    }
    
    public final void setValue(String string) {
        valueField.setString(string);
    }
    
    public final String getValue() {
        return valueField.getString();
    }
    
    /**
     * Each row appends two StringItems, the key as a label and the value as text, and each ends
     * its own line, so one row takes two lines. Rows are only ever appended, never removed here.
     */
    public final void addRow(String key, String value) {
        StringItem item;
        
        item = new StringItem(key, null);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
        
        item = new StringItem(null, value);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
    }
}
