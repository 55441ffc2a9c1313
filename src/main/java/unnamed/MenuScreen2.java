package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main menu shown as an implicit List of five icon entries; choosing one hands a mapped command
 * code to handleSelection.
 */
public final class MenuScreen2 extends MenuScreen4 {

    private List menuList;

    // maps list index to the value passed to handleSelection
    private short[] indexToCommand;

    public MenuScreen2() {
        String title = Icons.getString((short) 396);
        String[] labels = {
            Icons.getString((short) 219),
            Icons.getString((short) 32),
            Icons.getString((short) 430),
            Icons.getString((short) 35),
            Icons.getString((short) 94)
        };
        Image[] icons = {
            Icons.getCategoryIcon(4),
            Icons.getCategoryIcon(0),
            Icons.getCategoryIcon(1),
            Icons.getCategoryIcon(3),
            Icons.getCategoryIcon(5)
        };
        // Position i in the list sends indexToCommand[i], so the first entry sends 3 and the
        // second sends 0; keep this array aligned with labels and icons.
        indexToCommand = new short[]{3, 0, 1, 2, 4};
        // Type 3 is Choice.IMPLICIT, so picking an entry fires List.SELECT_COMMAND at once with no
        // separate confirm step.
        menuList = new List(title, 3, labels, icons);
        menuList.setCommandListener(this);
    }

    @Override
    public final boolean onEnter() {
        // Removing everything first keeps commands from piling up across refreshes and lets
        // extensionCommand vanish once its condition no longer holds.
        removeMenuCommands();
        addMenuCommands();
        return super.onEnter();
    }

    @Override
    public final Displayable getDisplayable() {
        return menuList;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            int selectedIndex = menuList.getSelectedIndex();
            // Throws ArrayIndexOutOfBoundsException if getSelectedIndex returns -1, which an empty
            // list would do; this list always has five entries.
            handleSelection(indexToCommand[selectedIndex]);
        } else {
            super.commandAction(command, displayable);
        }
    }

    /**
     * Opens the entry's page: 0 search (8), 1 place collections (30, which goes on to the places
     * of page 1), 2 map, 3 route planner, 4 settings.
     */
    private void handleSelection(short code) {
        screenManager.showPage(code == 0 ? 8 : code == 1 ? 30 : code, true);
    }

    private void addMenuCommands() {
        menuList.addCommand(activationCommand);
        menuList.addCommand(gpsStatusCommand);
        menuList.addCommand(sendLinkCommand);
        PendingRequest userRights;
        // The extension offer is shown only while the user capabilities are known and
        // include no locator service.
        if ((userRights = settings.userRights) != null && !userRights.available) {
            menuList.addCommand(extensionCommand);
        }
        menuList.addCommand(gpsSearchCommand);
        menuList.addCommand(sendLocationCommand);
        menuList.addCommand(helpCommand);
        menuList.addCommand(receivedCommand);
        // sendLocationCommand and backCommand are never removed, so they stay on the list after the
        // first refresh (adding a command already shown does nothing).
        menuList.addCommand(backCommand);
        menuList.addCommand(quitCommand);
    }

    private void removeMenuCommands() {
        menuList.removeCommand(activationCommand);
        menuList.removeCommand(gpsStatusCommand);
        menuList.removeCommand(sendLinkCommand);
        menuList.removeCommand(extensionCommand);
        menuList.removeCommand(helpCommand);
        menuList.removeCommand(receivedCommand);
        menuList.removeCommand(gpsSearchCommand);
        menuList.removeCommand(quitCommand);
    }
}
