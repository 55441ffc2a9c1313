/*
 * Base for screens that display a queue: cancel and choose commands map to cancel and sendItem,
 * and queue changes are passed to AppScreen.runLater so that showQueue later runs under this
 * screen's lock.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class ActionScreen extends QueueScreen implements CommandListener, Runnable {
    public Command cancelCommand;
    /**
     * Left unassigned here, so sendItem is reached only once a subclass sets this command.
     */
    public Command chooseCommand;

    public ActionScreen() {
        // The cancel command uses the CANCEL type and triggers cancel.
        cancelCommand = new Command(Icons.getString((short) 123), Command.CANCEL, 1);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            cancel();
        } else if (command == chooseCommand) {
            sendItem();
        }
    }
    
    public final void onQueueChanged() {
        ((AppScreen) screenManager).runLater(this);
    }
    
    /**
     * Holding the lock on this object keeps showQueue from overlapping other code that
     * synchronizes on the same screen.
     */
    public final void run() {
        synchronized (this) {
            showQueue();
        }
    }
}
