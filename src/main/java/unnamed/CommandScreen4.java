package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Base for screens with a primary and a secondary command; subclasses may replace either field.
 */
public abstract class CommandScreen4
    extends BaseScreen implements CommandListener {

    /**
     * The primary command of the screen.
     * <P>
     * This command defaults to Commands.backCommand.
     */
    public Command primaryCommand = Commands.backCommand;
    
    
    /**
     * The secondary command of the screen.
     * <P>
     * This command defaults to Commands.helpCommand.
     */
    public Command secondaryCommand = Commands.helpCommand;

}
