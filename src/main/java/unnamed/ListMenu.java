package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ListMenu extends ActionPage {
  private List choices;

  public final Displayable getDisplayable() {
    return choices;
  }

  public ListMenu() {
    super();
    // The list is implicit, so selecting a row fires SELECT_COMMAND, which is used as the action
    // command.
    choices = new List(title, List.IMPLICIT);
    for (int i = 0; i < receiver.sources.length; i++)
      choices.append(receiver.sources[i].getTitle(), null);

    actionCommand = List.SELECT_COMMAND;
    choices.addCommand(exitCommand);
    choices.setCommandListener(this);
  }

  /**
   * Does nothing when no row is selected (index -1).
   */
  public final void performAction() {
    int i;
    if ((i = choices.getSelectedIndex()) >= 0)
      openItem(receiver.sources[i]);
  }
}
