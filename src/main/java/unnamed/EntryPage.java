/*
 * Shows a list of entries loaded by Entry.loadAll and makes the chosen valid one the current
 * settings profile before opening page 1. Subclasses supply the list widget through isEmpty,
 * addEntry, getSelectedIndex and onClose.
 */
package unnamed;

public abstract class EntryPage extends BasePage {
   private Entry[] entries;

   public boolean onEnter() {
      this.entries = Entry.loadAll();
      Entry entry;
      // Without landmark lists, the first entry decides: a valid one opens screen 1
      // directly, otherwise an alert is shown. Returning false skips showing the list.
      if(!Entry.hasLandmarkLists()) {
         // entries[0] is read without a length check, so loadAll must return at least one entry on
         // this path.
         if((entry = this.entries[0]).isValid()) {
            settings.profile = entry;
            screenManager.showPage(1, true);
         } else {
            screenManager.showPage(this.pageId, false);
            screenManager.showError(Icons.getString((short)430), Icons.getString((short)494));
         }

         return false;
      } else {
         // Items are added only to an empty list, so entering the page again does not duplicate
         // them. Each label puts the count first; for example, 12 and "Work" give "12 Work".
         if(this.isEmpty()) {
            for(int i = 0; i < this.entries.length; ++i) {
               entry = this.entries[i];
               int count = entry.count();
               this.addEntry(count + " " + entry.name, entry.selected);
            }
         }

         return true;
      }
   }

   public final String getTitle() {
      return Icons.getString((short)485);
   }

   public abstract boolean isEmpty();

   public abstract void addEntry(String text, boolean selected);

   /**
    * An invalid entry only shows the error and leaves the current profile and page as they are.
    */
   public final void selectEntry() {
      int index = this.getSelectedIndex();
      Entry entry;
      if((entry = this.entries[index]).isValid()) {
         settings.profile = entry;
         screenManager.showPage(1, true);
      } else {
         screenManager.showError(Icons.getString((short)430), Icons.getString((short)494));
      }

   }

   public abstract int getSelectedIndex();

   public boolean canGoBack() {
      this.onClose();
      return false;
   }

   public abstract void onClose();
}
