/*
 * Base for a page that shows an image, a status message and a progress percentage: setProgress
 * stores the percent, rebuilds the message text from it, then calls the subclass hook
 * onProgressChanged, while quit hands exit to the MIDlet given at construction.
 */
package unnamed;

import wmmg.MIDletBoot;

public abstract class Screen extends BasePage {

    public String imageName;
    private MIDletBoot midlet;
    public String message;
    public boolean fatal;
    public int progress;

    public Screen(MIDletBoot midletboot) {
        imageName = "splash.png";
        midlet = midletboot;
        // Starts as a single space, which differs from the empty text that progress 100 produces.
        message = " ";
        new StringBuffer(20);
    }

    public final void quit() {
        midlet.exitApp();
    }

    public final void setProgress(int percent) {
        progress = percent;
        // message is updated first so onProgressChanged sees the new value.
        updateText();
        onProgressChanged();
    }

    public abstract void onProgressChanged();

    public abstract void showMessage(String s, boolean flag);

    private void updateText() {
        // 100 clears the message; other values show as a percentage, e.g. 42 gives "42%".
        if (progress == 100) {
            message = "";
        } else {
            StringBuffer stringbuffer = new StringBuffer(20);
            stringbuffer.append(progress);
            stringbuffer.append("%");
            message = stringbuffer.toString();
        }
    }
}
