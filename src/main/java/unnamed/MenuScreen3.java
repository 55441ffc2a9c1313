/*
 * Builds a menu page with two modes: a Form whose first three items are a top message, a bottom
 * warning and a spacer, and a List of four menu choices. Each picture item on the form is a
 * text-and-icon image made by renderItem, acting as a hyperlink on the shared prevCommand, and
 * commandAction(Command, Item) routes it by item. settings.stepCounter decides what getDisplayable
 * returns: 0 gives the form, 1 the full list, and any other value the list without its first
 * choice, with the selected index shifted back to match. Help, options and exit items are added
 * after the three base items only while settings.currentState is set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;

public final class MenuScreen3 extends MenuPage implements ItemCommandListener {
    private Form form;
    private ImageItem topText;
    private ImageItem bottomText;
    private ImageItem optionsImage;
    private ImageItem exitImage;
    private List choiceList;
    private ImageItem helpImage;
    private Spacer spacer;
    private ScreenManager imageRenderer;
    /**
     * Number of choices when the first entry is present; getDisplayable compares the list size
     * with it to tell whether that entry is currently removed.
     */
    private int choiceCount;

    public MenuScreen3()
    {
        this.form = new Form(Icons.getString((short)219));
        this.imageRenderer = (ScreenManager)this.screenManager;
        // 16384 is Item.LAYOUT_2 and 1 is Item.HYPERLINK, so each picture uses the MIDP 2 layout
        // rules and fires its default command when pressed.
        this.optionsImage = new ImageItem(null, this.renderItem(Icons.getString((short)191),
                Icons.getCategoryIcon(12)), 16384, null, 1);
        this.exitImage = new ImageItem(null, this.renderItem(Icons.getString((short)473),
                Icons.getCategoryIcon(19)), 16384, null, 1);
        this.helpImage = new ImageItem(null, this.renderItem(Icons.getString((short)218),
                Icons.getCategoryIcon(3)), 16384, null, 1);
        // The gap below the message items spans the form width and is half the help item's minimum
        // height.
        this.spacer = new Spacer(this.form.getWidth(), this.helpImage
                .getMinimumHeight() / 2);
        this.topText = new ImageItem(null, this.renderItem(
                Icons.getString((short)61), Icons.getCategoryIcon(0)), 16384, null, 1);
        this.bottomText = new ImageItem(null, this.renderItem(
                Icons.getString((short)61), Icons.getCategoryIcon(1)), 16384, null, 1);
        String[] array;
        array = new String[] { Icons.getString((short)147), Icons.getString((short)32),
                Icons.getString((short)64), Icons.getString((short)65) };
        this.choiceCount = array.length;
        this.choiceList = new List("", List.IMPLICIT, array, null);
        this.choiceList.setCommandListener(this);
        this.optionsImage.setDefaultCommand(super.prevCommand);
        this.optionsImage.addCommand(super.prevCommand);
        this.optionsImage.setItemCommandListener(this);
        this.helpImage.setDefaultCommand(super.prevCommand);
        this.exitImage.setDefaultCommand(super.prevCommand);
        this.exitImage.addCommand(super.prevCommand);
        this.exitImage.setItemCommandListener(this);
        this.topText.setDefaultCommand(super.prevCommand);
        this.bottomText.setDefaultCommand(super.prevCommand);
        this.helpImage.addCommand(super.prevCommand);
        this.topText.addCommand(super.prevCommand);
        this.bottomText.addCommand(super.prevCommand);
        this.topText.setItemCommandListener(this);
        this.bottomText.setItemCommandListener(this);
        this.helpImage.setItemCommandListener(this);
        this.form.setCommandListener(this);
        // The three base items go in first, and getDisplayable and reset rely on them staying at
        // positions 0 to 2.
        this.appendItems();
    }

    public final Displayable getDisplayable() {
        if (settings.stepCounter == 0) {
            if (settings.currentState != null) {
                // Fewer than four items means only the base three are present, so the three extra
                // items are appended once and are not duplicated on later calls.
                if (this.form.size() < 4) {
                    this.form.append(this.helpImage);
                    this.form.append(this.optionsImage);
                    this.form.append(this.exitImage);
                }
            }
            else if (this.form.size() > 3) {
                for (int i = 0; i < 3; ++i) {
                    this.form.delete(this.form.size() - 1);
                }
            }
            this.showStatusMessage();
            this.showDefaultStatus();
            this.refreshView();
            if (!super.active && settings.zoomLevel == 0) {
                this.form.removeCommand(clearRouteCommand);
            }
            if (settings.currentState == null) {
                this.form.removeCommand(simulateCommand);
                this.form.removeCommand(stopSimulationCommand);
            }
            if (!this.allowContinue()) {
                return null;
            }
            return this.form;
        }
        // Mode 1 puts the first choice back at position 0 if another mode removed it; other
        // non-zero modes remove it once, while the list is still full.
        if (settings.stepCounter == 1) {
            if (this.choiceList.size() < this.choiceCount) {
                this.choiceList.insert(0, Icons.getString((short)147), null);
            }
        }
        else if (this.choiceList.size() == this.choiceCount) {
            this.choiceList.delete(0);
        }
        // Both list modes answer selections with List.SELECT_COMMAND and offer closeCommand, which
        // sets stepCounter back to 0.
        this.choiceList.setSelectCommand(List.SELECT_COMMAND);
        this.choiceList.addCommand(closeCommand);
        return this.choiceList;
    }

    private void appendItems() {
        this.form.append(this.topText);
        this.form.append(this.bottomText);
        this.form.append(this.spacer);
    }

    public final void reset() {
        super.reset();
        this.showStatusMessage();
        this.showWarning(Icons.getString((short)61));
        this.resetCommands();
        while (this.form.size() > 3) {
            this.form.delete(this.form.size() - 1);
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (displayable == this.choiceList) {
            if (command == List.SELECT_COMMAND) {
                int selectedIndex = this.choiceList.getSelectedIndex();
                if (settings.stepCounter == 2) {//此模式下列表首项已被删除,所以索引加1
                    ++selectedIndex;
                }
                // The cases follow the order of the full list; e.g. in mode 2 the first visible
                // row is choice 1, so index 0 becomes 1 and opens page 8.
                switch (selectedIndex) {
                    case 0: {
                        // zoomLevel is set to 2 before the connection check, so it stays 2 even
                        // when checkConnection fails and the page does not change.
                        settings.zoomLevel = 2;
                        if (this.checkConnection()) {
                            settings.stepCounter = 0;
                            screenManager.showPage(3, false);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        screenManager.showPage(8, true);
                        break;
                    }
                    case 2: {
                        screenManager.showPage(30, true);
                        break;
                    }
                    case 3: {
                        settings.lastCost = 5;
                        screenManager.showPage(2, true);
                        break;
                    }
                    case 4: {
                        screenManager.showPage(3, true);
                        break;
                    }
                }
            }
            else if (command == closeCommand) {
                settings.stepCounter = 0;
                screenManager.showPage(3, false);
            }
        }
        else {
            super.commandAction(command, displayable);
        }
    }

    public final void commandAction(final Command command, final Item item) {
        if (item == this.topText) {
            // stepCounter 1 makes the next getDisplayable return the full list; the bottom item
            // uses 2, which drops the first choice and also marks the page active.
            settings.stepCounter = 1;
            screenManager.showPage(3, false);
        } else if (item == this.bottomText) {
            super.active = true;
            settings.stepCounter = 2;
            screenManager.showPage(3, false);
        } else if (item == this.optionsImage) {
            super.showPage(20);
        } else if (item == this.helpImage) {
            super.showPage(2);
        } else if (item == this.exitImage) {
            super.showPage(28);
        }
    }

    private void setTopText(final String text) {
        this.topText.setImage(this.renderItem(text, Icons.getCategoryIcon(11)));
    }

    /**
     * At zoomLevel 2 the text is not truncated, so renderItem wraps all of it over as many lines
     * as it needs; other levels first cut it to getTextWidth.
     */
    public final void showMessage(final String s) {
        String text = s;
        if (settings.zoomLevel != 2) {
            text = UnitFormatter.truncateToWidth(s, this.getTextWidth(), this
                    .defaultFont());
        }
        this.setTopText(text);
    }

    public final void showWarning(final String s) {
        this.bottomText.setImage(this.renderItem(UnitFormatter.truncateToWidth(s, this
                .getTextWidth(), this.defaultFont()), Icons.getCategoryIcon(12)));
    }

    public final void onHide() {
    }

    /**
     * Every picture from renderItem is 225 pixels wide, so this is 225 minus twice the width of
     * category icon 12, e.g. 225 - 2*16 = 193 for a 16-pixel icon.
     */
    public final int getTextWidth() {
        return this.topText.getImage().getWidth() - 2 * Icons.getCategoryIcon(12).getWidth();
    }

    public final Font defaultFont() {
        return Font.getDefaultFont();
    }

    public final void refreshView() {
        // Adding a command that is already on the form has no effect in MIDP, so these calls can
        // repeat on every refresh.
        this.form.addCommand(closeCommand);
        this.form.addCommand(clearRouteCommand);
        this.form.addCommand(helpCommand);
        // While the route is simulated, stop is offered instead of simulate.
        if (super.receiver.isCpActive()) {
            this.form.removeCommand(simulateCommand);
            this.form.addCommand(stopSimulationCommand);
        }
        else {
            this.form.removeCommand(stopSimulationCommand);
            this.form.addCommand(simulateCommand);
        }
        // nextCommand is removed first so that it disappears whenever the route condition below
        // stops holding.
        this.form.removeCommand(nextCommand);
        if (super.active && settings.zoomLevel != 0 && settings.needsNewRoute()) {
            this.form.addCommand(nextCommand);
        }
    }

    public final void resetCommands() {
        // Only close and help remain, as reset expects.
        this.form.removeCommand(simulateCommand);
        this.form.removeCommand(stopSimulationCommand);
        this.form.removeCommand(nextCommand);
        this.form.removeCommand(clearRouteCommand);
        this.form.addCommand(closeCommand);
        this.form.addCommand(helpCommand);
    }

    @Override
    public final boolean canGoBack() {
        return true;
    }

    /**
     * Draws text beside an image into a picture 225 pixels wide, in the system face, bold, medium
     * size. The text wraps to 225 minus the icon width minus 2, and the height is the taller of
     * the text lines and the icon: e.g. two 15-pixel lines next to a 40-pixel icon give 40, and
     * next to a 20-pixel icon give 30. A null image gives a text-only picture.
     */
    private Image renderItem(final String s, final Image image) {
        final Font font = Font.getFont(0, 1, 0);
        int width = 0;
        int height = 0;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
        final String[] lines = TextWrapper2.wrapText(s, font, 225 - width - 2, 225);
        int itemHeight;
        if ((itemHeight = font.getHeight() * lines.length) < height) {
            itemHeight = height;
        }
        return this.imageRenderer.renderText(null, lines, image, font, null, 225, itemHeight);
    }
}
