/*
 * Drives a multi-step search dialog as a state machine kept in state. Each ok press moves it
 * forward through states 0 to 8 and records the state it left on stateStack. The abstract hooks
 * supply the list selection, the entered text and the item kinds. State 8 copies the collected
 * kind, phase, search text and field into settings and opens page 13. Back pops the stack to
 * return to the previous step, or leaves the page once the stack is empty.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.Contact;

public abstract class CommandPage extends ContactScreen implements CommandListener {
   public Command okCommand;
   private Command secondOkCommand;
   public Command backCommand;
   /**
    * Holds the boxed states left by forward steps. Back pops one, and an empty stack means back
    * leaves the page.
    */
   public Stack stateStack = null;

   public CommandPage() {
      this.okCommand = Commands.backCommand;
      this.secondOkCommand = Commands.helpCommand;
      this.backCommand = Commands.cancelCommand;
      this.stateStack = new Stack();
   }

   public void commandAction(Command command, Displayable displayable) {
      // A null command counts as ok as well, so a step can be advanced without a command; state 8
      // then skips handleCommand.
      if(command == this.okCommand || command == this.secondOkCommand || command == null) {
         int selection = this.getSelection();
         // pushPrevious stays true for an ordinary step. The branches that stay put, fall back or
         // leave the page clear it, so nothing is pushed for them.
         boolean pushPrevious = true;
         int previousState = this.state;
         switch(this.state) {
         // Kind 4 skips the phase question in state 1: it fixes phase 1 and jumps to state 2,
         // which leads straight on to state 3.
         case 0:
            this.kind = this.getKind(selection);
            this.state = 1;
            if(this.kind == 4) {
               this.phase = 1;
               this.state = 2;
            }
            break;
         // Selection 0 picks phase 1 and any other row picks phase 2. Phase later decides whether
         // email or phone is read and which settings branch runs in state 8.
         case 1:
            if(selection == 0) {
               this.phase = 1;
            } else {
               this.phase = 2;
            }

            this.state = 3;
            break;
         case 2:
            this.state = 3;
            break;
         case 3:
            // In eco mode the contact list in state 4 is skipped and input always goes to state 5.
            // Otherwise selection 0 opens the contact list and any other row opens the text input.
            if(settings.travelMode == Settings.MODE_ECO) {
               this.state = 5;
            } else {
               this.state = selection == 0?4:5;
            }
            break;
         case 4:
            // With no contacts the dialog falls back to state 3 without pushing. The pop drops the
            // 3 that was pushed when state 3 moved to 4, so the stack stays in step; for example,
            // a stack of 0,1,3 becomes 0,1.
            if(this.contacts == null || this.contacts.length == 0) {
               this.state = 3;
               pushPrevious = false;
               if(this.stateStack.size() > 0) {
                  this.popState();
               }
               break;
            }

            // Phase 1 reads the email address and phase 2 the phone number. A contact with several
            // values goes to the pick list in state 6.
            this.propertyKey = this.phase == 1?Contact.EMAIL:Contact.TEL;
            if(this.contacts[selection].countValues(this.propertyKey) > 1) {
               this.state = 6;
               this.currentContact = this.contacts[selection];
            } else {
               this.state = 7;
               this.searchText = this.contacts[selection].getString(this.propertyKey, 0);
            }
            break;
         // Phase 1 reads the input with getInputText and phase 2 with takeInputText. Empty or null
         // text leaves the dialog in state 5 with nothing pushed.
         case 5:
            if(this.phase == 1) {
               this.searchText = this.getInputText();
            } else {
               this.searchText = this.takeInputText();
            }

            if(this.searchText == null || this.searchText.length() == 0) {
               pushPrevious = false;
               break;
            }

            this.state = 7;
            break;
         // selection indexes the chosen contact's values for the property fixed in state 4.
         case 6:
            this.searchText = this.currentContact.getString(this.propertyKey, selection);
            this.state = 7;
            break;
         // The chosen field text is kept in lastSearch and copied to settings in state 8.
         case 7:
            this.lastSearch = this.getFieldText(selection);
            this.state = 8;
            break;
         // The final step writes the results and opens page 13 without pushing, because the dialog
         // is left rather than advanced.
         case 8:
            settings.lastSearch = this.lastSearch;
            if(this.phase == 1) {
               settings.searchText = this.searchText;
               settings.useFallback = false;

               // Any exception in this phase-1 block is swallowed, so page 13 is still shown with
               // whatever settings were written before it.
               try {
                  if(this.kind == 4) {
                     settings.menuIndex = 6;
                  } else {
                     settings.menuIndex = 17;
                     Bounds point = null;
                     // menuIndex stays 17 unless kind 5 changes it to 4. Kind 1 takes a GPS
                     // snapshot only when there is a fix and labels it with string 565, kind 2
                     // takes the world view's selected point, and kind 3 takes settings.toPoint. A
                     // null point leaves homePoint unchanged.
                     switch(this.kind) {
                     case 1:
                        if(GpsReceiver.getInstance().hasFix()) {
                           point = GpsReceiver.getInstance().toSnapshot();
                           ((StoredRecord)point).name = Icons.getString((short)565);
                           ((StoredRecord)point).description = Icons.getString((short)565);
                        }
                        break;
                     case 2:
                        point = settings.worldView.getSelectedPoint();
                        break;
                     case 3:
                        point = settings.toPoint;
                        break;
                     case 5:
                        settings.menuIndex = 4;
                        break;
                     default:
                        break;
                     }

                     if(point != null) {
                        settings.homePoint = point;
                     }
                  }

                  if(command != null) {
                     this.handleCommand(command);
                  }
               } catch (Exception ignored) {
               }
            } else {
               // Phase 2 sets useFallback, appends a fixed suffix to the text and uses menuIndex
               // 16, or 15 for kind 5. It picks the point as phase 1 does, except that the GPS
               // snapshot is not renamed.
               settings.searchText = this.searchText + ":16235";
               settings.useFallback = true;
               if(this.searchText == null) {
                  return;
               }

               Bounds point = null;
               settings.menuIndex = 16;
               switch(this.kind) {
               case 1:
                  if(GpsReceiver.getInstance().hasFix()) {
                     point = GpsReceiver.getInstance().toSnapshot();
                  }
                  break;
               case 2:
                  point = settings.worldView.getSelectedPoint();
                  break;
               case 3:
                  point = settings.toPoint;
                  break;
               case 5:
                  settings.menuIndex = 15;
                  break;
               default:
                  break;
               }

               if(point != null) {
                  settings.homePoint = point;
               }

               if(command != null) {
                  this.handleCommand(command);
               }
            }

            screenManager.showPage(13, true);
            pushPrevious = false;
            break;
         default:
            break;
         }

         // The state left is pushed only after a real step, so back returns to it: after 0 to 1 to
         // 3, the stack holds 0 and 1.
         if(pushPrevious) {
            this.pushState(previousState);
         }

      } else if(command == this.backCommand) {
         // Back with an empty stack leaves the page; otherwise it restores the last pushed state
         // and leaves kind, phase and text untouched.
         if(this.stateStack.size() == 0) {
            this.goBack();
         } else {
            this.state = this.popState();
         }

      }
   }

   public abstract String takeInputText();

   public abstract String getFieldText(int index);

   public abstract int getKind(int index);

   public abstract int getSelection();

   public abstract String getInputText();

   /**
    * Boxes the state because Stack holds only objects.
    */
   public final void pushState(int state) {
      this.stateStack.push(new Integer(state));
   }

   public final int popState() {
      return ((Integer)this.stateStack.pop()).intValue();
   }

   public abstract void handleCommand(Command command);
}
