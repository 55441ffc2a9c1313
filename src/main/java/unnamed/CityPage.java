package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class CityPage extends EntryPage implements CommandListener {
   public Image image;
   public Image icon;
   public Command exitCommand;
   public Command selectCommand;

   public CityPage() {
      this.exitCommand = Commands.exitCommand;
   }

   /**
    * The icon and image are loaded on entry and released in canGoBack, so they are held only
    * while the page is shown.
    */
   public final boolean onEnter() {
      this.icon = Icons.getCategoryIcon(1);
      this.image = settings.worldView.loadImage("bcityCentre");
      return super.onEnter();
   }

   public final boolean canGoBack() {
      this.icon = null;
      this.image = null;
      return super.canGoBack();
   }

   /**
    * The select command picks the highlighted entry, while exit goes back.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.selectCommand) {
         this.selectEntry();
      } else if(command == this.exitCommand) {
         this.goBack();
      }

   }
}
