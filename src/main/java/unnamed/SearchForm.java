/*
 * Builds a form for entering a name and a value, with an optional checkbox that, while ticked,
 * swaps the value field for a plain label. itemStateChanged rearranges the items by index and uses
 * the expected sizes to tell which layout is shown; applyChoice drives the same path from code.
 * Through commandAction, the status link calls pickRegion and the button item calls runSearch.
 * getName, getValue and isChoiceOn read the entries back.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends SaveScreen implements ItemStateListener, ItemCommandListener {
   private Form form;
   private TextField nameField;
   private TextField valueField;
   private StringItem valueLabel;
   private StringItem hintItem;
   private StringItem statusItem;
   private ChoiceGroup choice;
   private Spacer spacer;
   private StringItem helpItem;
   /**
    * Read in the constructor. Because it starts true, the spacer and button are built and the back
    * command is left off the form.
    */
   private boolean showHelp = true;
   /**
    * These are the expected form sizes with the value fields hidden (3) or shown (5). When help is
    * shown, the spacer and help item add 2 to each. itemStateChanged compares against them to tell
    * which layout is active.
    */
   private int valuesHiddenSize = 3;
   private int valuesShownSize = 5;

   public SearchForm() {
      String title = this.getTitleText();
      this.form = new Form(title);
      String nameText = Icons.getString((short)456);
      // INITIAL_CAPS_SENTENCE applied to ANY input, with a limit of 255 characters.
      this.nameField = new TextField(nameText, null, 255, TextField.INITIAL_CAPS_SENTENCE);
      this.form.append(this.nameField);
      String valueText = Icons.getString((short)457);
      this.valueLabel = new StringItem(valueText, null);
      this.valueField = new TextField(valueText, null, 255, TextField.INITIAL_CAPS_SENTENCE);
      String hintText = Icons.getString((short)52);
      this.hintItem = new StringItem(hintText, null);
      this.hintItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      // The hyperlink and the button both carry helpCommand as their default command, so
      // commandAction tells them apart by item, not by command.
      this.statusItem = new StringItem(null, null, Item.HYPERLINK);
      this.statusItem.setDefaultCommand(this.helpCommand);
      this.statusItem.setItemCommandListener(this);
      if(this.showHelp) {
         this.spacer = new Spacer(0, 15);
         this.spacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
         this.helpItem = new StringItem(Icons.getString((short)32), null, Item.BUTTON);
         this.helpItem.setDefaultCommand(this.helpCommand);
         this.helpItem.setItemCommandListener(this);
      }

      // With the checkbox, the form starts as name, label and checkbox at indices 0 to 2 even
      // though the box is unticked, so the value field appears only after the first state change
      // or applyChoice(false). Without it, the value field, hint and status follow the name.
      if(this.supportsChoice()) {
         this.choice = new ChoiceGroup(null, Choice.MULTIPLE);
         String choiceText = Icons.getString((short)462);
         this.choice.append(choiceText, null);
         this.form.append(this.valueLabel);
         this.form.append(this.choice);
         this.form.setItemStateListener(this);
      } else {
         this.form.append(this.valueField);
         this.form.append(this.hintItem);
         this.form.append(this.statusItem);
      }

      if(this.showHelp) {
         this.form.append(this.spacer);
         this.form.append(this.helpItem);
         this.valuesHiddenSize += 2;
         this.valuesShownSize += 2;
      }

      this.form.addCommand(this.saveCommand);
      if(!this.showHelp) {
         this.form.addCommand(this.backCommand);
      }

      this.form.addCommand(this.selectCommand);
      this.form.addCommand(this.exitCommand);
      this.form.setCommandListener(this);
   }

   /**
    * The title is re-read on every call so it follows getTitleText.
    */
   public final Displayable getDisplayable() {
      this.form.setTitle(this.getTitleText());
      return this.form;
   }

   public final void setStatus(String text) {
      this.statusItem.setText(text);
   }

   public final boolean canGoBack() {
      return true;
   }

   public final boolean isChoiceOn() {
      return this.isChoiceSelected();
   }

   /**
    * A ticked box returns an empty string instead of the field's contents, which stay as typed.
    */
   public final String getValue() {
      return !this.isChoiceSelected()?this.valueField.getString():"";
   }

   public final String getName() {
      return this.nameField.getString();
   }

   /**
    * Unticked with the hidden layout: replacing index 1 and inserting at 3 and 4 turns name,
    * label, checkbox into name, field, checkbox, hint, status. Ticked with the shown layout:
    * deleting at 1, 2 and 2 removes the field, hint and status, and the label returns to index 1.
    * The size checks make a repeated call in the same state do nothing.
    */
   public final void itemStateChanged(Item item) {
      if(item == this.choice) {
         if(!this.choice.isSelected(0)) {
            if(this.form.size() == this.valuesHiddenSize) {
               this.form.delete(1);
               this.form.insert(1, this.valueField);
               this.form.insert(3, this.hintItem);
               this.form.insert(4, this.statusItem);
            }
         } else if(this.form.size() == this.valuesShownSize) {
            this.form.delete(1);
            this.form.delete(2);
            this.form.delete(2);
            this.form.insert(1, this.valueLabel);
         }
      }

   }

   public final void setName(String name) {
      this.nameField.setString(name);
   }

   public final void setValue(String value) {
      this.valueField.setString(value);
   }

   public final void setChoice(boolean selected) {
      this.applyChoice(selected);
   }

   /**
    * Does nothing without a checkbox. Otherwise it sets the box and reruns the layout change
    * itself, because programmatic setSelectedIndex does not notify the item state listener.
    */
   private void applyChoice(boolean selected) {
      if(this.choice != null) {
         this.choice.setSelectedIndex(0, selected);
         this.itemStateChanged(this.choice);
      }

   }

   private boolean isChoiceSelected() {
      return this.choice != null?this.choice.isSelected(0):false;
   }

   /**
    * Items other than the status link and the button are ignored.
    */
   public final void commandAction(Command command, Item item) {
      if(item == this.statusItem) {
         this.pickRegion();
      } else if(item == this.helpItem) {
         this.runSearch();
      }

   }
}
