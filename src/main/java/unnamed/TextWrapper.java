/*
 * Holds a text and, through wrap, records up to ten line ends in breaks for lines about 232 pixels
 * wide in the default font, estimated from the average character width. The remaining fields carry
 * timing: startTime is set at construction, timeLeft starts at -1 and elapse subtracts elapsed
 * milliseconds from it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    private final char[] chars;
    private int[] breaks;
    public int timeLeft;
    public long startTime;
    public int speed;

    public TextWrapper(String text, int seconds) throws NullPointerException, IllegalArgumentException {
        if(null == text) {
            throw new NullPointerException();
        } else if(seconds >= 1 && seconds <= 100) {
            this.chars = text.toCharArray();
            this.timeLeft = -1;
            this.speed = 1;
            this.startTime = System.currentTimeMillis();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final void wrap() {
        this.breaks = new int[10];
        char[] c = this.chars;
        Font font = Font.getDefaultFont();
        int totalWidth = font.charsWidth(c, 0, this.chars.length);
        // Average character width times 100, so 23200 / charWidth gives characters per 232 pixels;
        // e.g. width 6.00 gives 600 and 38 characters. Empty text takes 1, so its one line ends at 0.
        int charWidth = c.length > 0 ? totalWidth * 100 / c.length : 1;
        int start = 0;
        // Text longer than ten lines stops after the tenth break, with no entry equal to the text
        // length.
        for(int line = 0; line < 10; ++line) {
            int idealEnd = start + 23200 / charWidth;
            if(idealEnd >= c.length) {
                this.breaks[line] = c.length;
                return;
            }

            // Searches back from the estimated end to the line start for a space; with none, the
            // line is cut mid-word at the estimate.
            int i = idealEnd;
            boolean done = false;
            do {
                if(c[i] == 32) {
                    done = true;
                    break;
                }
                --i;
            } while(i >= start);

            if(!done) {
                i = idealEnd;
            }

            this.breaks[line] = i;
            // A space or tab at the break is skipped so the next line does not start with it.
            if(c[i] == 32 || c[i] == 9) {
                start = i + 1;
            } else {
                start = i;
            }
        }

    }

    public final void elapse(long millis) {
        timeLeft = (int)(timeLeft - millis);
    }
}
