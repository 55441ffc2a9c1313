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
    private int choiceCount;

    public MenuScreen3()
    {
        this.form = new Form(icons.getText((short)219));
        this.imageRenderer = (ScreenManager)this.screenManager;
        this.optionsImage = new ImageItem(null, this.renderItem(icons.getText((short)191),
                icons.getMenuImage(12)), 16384, null, 1);
        this.exitImage = new ImageItem(null, this.renderItem(icons.getText((short)473),
                icons.getMenuImage(19)), 16384, null, 1);
        this.helpImage = new ImageItem(null, this.renderItem(icons.getText((short)218),
                icons.getMenuImage(3)), 16384, null, 1);
        this.spacer = new Spacer(this.form.getWidth(), this.helpImage
                .getMinimumHeight() / 2);
        this.topText = new ImageItem(null, this.renderItem(
                icons.getText((short)61), icons.getMenuImage(0)), 16384, null, 1);
        this.bottomText = new ImageItem(null, this.renderItem(
                icons.getText((short)61), icons.getMenuImage(1)), 16384, null, 1);
        String[] array;
        array = new String[] { icons.getText((short)147), icons.getText((short)32),
                icons.getText((short)64), icons.getText((short)65) };
        this.choiceCount = array.length;
        final int type = 3;
        this.choiceList = new List("", type, array, null);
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
        this.appendItems();
    }

    public final Displayable buildDisplay() {
        if (Game.listMode == 0) {
            if (Game.activeItem != null) {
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
            this.updateItems();
            this.updateLabels();
            this.refreshView();
            if (!super.bottomSelected && Game.sourceMode == 0) {
                this.form.removeCommand(startCommand);
            }
            if (Game.activeItem == null) {
                this.form.removeCommand(newCommand);
                this.form.removeCommand(loadCommand);
            }
            if (!this.isReady()) {
                return null;
            }
            return this.form;
        }
        if (Game.listMode == 1) {
            if (this.choiceList.size() < this.choiceCount) {
                this.choiceList.insert(0, icons.getText((short)147), null);
            }
        }
        else if (this.choiceList.size() == this.choiceCount) {
            this.choiceList.delete(0);
        }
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
        this.updateItems();
        this.showWarning(icons.getText((short)61));
        this.resetCommands();
        while (this.form.size() > 3) {
            this.form.delete(this.form.size() - 1);
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (displayable == this.choiceList) {
            if (command == List.SELECT_COMMAND) {
                int selectedIndex = this.choiceList.getSelectedIndex();
                if (Game.listMode == 2) {//此模式下列表首项已被删除,所以索引加1
                    ++selectedIndex;
                }
                switch (selectedIndex) {
                    case 0: {
                        Game.sourceMode = 2;
                        if (this.prepareSource()) {
                            Game.listMode = 0;
                            screenManager.show(3, false);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        screenManager.show(8, true);
                        break;
                    }
                    case 2: {
                        screenManager.show(30, true);
                        break;
                    }
                    case 3: {
                        Game.listType = 5;
                        screenManager.show(2, true);
                        break;
                    }
                    case 4: {
                        screenManager.show(3, true);
                        break;
                    }
                }
            }
            else if (command == closeCommand) {
                Game.listMode = 0;
                screenManager.show(3, false);
            }
        }
        else {
            super.commandAction(command, displayable);
        }
    }

    public final void commandAction(final Command command, final Item item) {
        if (item == this.topText) {
            Game.listMode = 1;
            screenManager.show(3, false);
        } else if (item == this.bottomText) {
            super.bottomSelected = true;
            Game.listMode = 2;
            screenManager.show(3, false);
        } else if (item == this.optionsImage) {
            super.openPage(20);
        } else if (item == this.helpImage) {
            super.openPage(2);
        } else if (item == this.exitImage) {
            super.openPage(28);
        }
    }

    private void setTopText(final String mCName) {
        this.topText.setImage(this.renderItem(mCName, icons.getItemImage(11)));
    }

    public final void showMessage(final String s) {
        String truncateToWidth = s;
        if (Game.sourceMode != 2) {
            truncateToWidth = UnitFormatter.truncateToWidth(s, this.getTextWidth(), this
                    .defaultFont());
        }
        this.setTopText(truncateToWidth);
    }

    public final void showWarning(final String s) {
        this.bottomText.setImage(this.renderItem(UnitFormatter.truncateToWidth(s, this
                .getTextWidth(), this.defaultFont()), icons.getItemImage(12)));
    }

    @Override
    public final void onHide() {
    }

    public final int getTextWidth() {
        return this.topText.getImage().getWidth() - 2 * icons.getItemImage(12).getWidth();
    }

    @Override
    public final Font defaultFont() {
        return Font.getDefaultFont();
    }

    public final void refreshView() {
        this.form.addCommand(closeCommand);
        this.form.addCommand(startCommand);
        this.form.addCommand(helpCommand);
        if (super.storage.hasData()) {
            this.form.removeCommand(newCommand);
            this.form.addCommand(loadCommand);
        }
        else {
            this.form.removeCommand(loadCommand);
            this.form.addCommand(newCommand);
        }
        this.form.removeCommand(nextCommand);
        if (super.bottomSelected && Game.sourceMode != 0 && Game.hasNext()) {
            this.form.addCommand(nextCommand);
        }
    }

    public final void resetCommands() {
        this.form.removeCommand(newCommand);
        this.form.removeCommand(loadCommand);
        this.form.removeCommand(nextCommand);
        this.form.removeCommand(startCommand);
        this.form.addCommand(closeCommand);
        this.form.addCommand(helpCommand);
    }

    @Override
    public final boolean allowsBack() {
        return true;
    }

    private Image renderItem(final String s, final Image image) {
        final Font font = Font.getFont(0, 1, 0);
        int width = 0;
        int height = 0;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
        final String[] lines = TextWrapper2.splitLines(s, font, 225 - width - 2, 225);
        int n;
        if ((n = font.getHeight() * lines.length) < height) {
            n = height;
        }
        return this.imageRenderer.renderText(null, lines, image, font, null, 225, n);
    }
}
