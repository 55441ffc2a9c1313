package unnamed;

import wmmg.MIDletBoot;

public abstract class ProgressScreen extends BasePage {

    public String imageName;
    private MIDletBoot midlet;
    public String text;
    public boolean complete;
    public int progress;

    public ProgressScreen(MIDletBoot midletboot) {
        imageName = "splash.png";
        midlet = midletboot;
        text = " ";
        new StringBuffer(20);
    }

    public final void exit() {
        midlet.exitApp();
    }

    public final void setProgress(int i) {
        progress = i;
        // text is updated first so onProgressChanged sees the new value.
        updateText();
        onProgressChanged();
    }

    public abstract void onProgressChanged();

    public abstract void load(String s, boolean flag);

    private void updateText() {
        // 100 clears the text; other values show as a percentage, e.g. 42 gives "42%".
        if (progress == 100) {
            text = "";
        } else {
            StringBuffer stringbuffer = new StringBuffer(20);
            stringbuffer.append(progress);
            stringbuffer.append("%");
            text = stringbuffer.toString();
        }
    }
}
