package phonefix;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Not part of the program: what the emulator's drawRGB, as PhoneAgent corrects it, calls. */
public final class Pixels {

    private Pixels() {
    }

    /**
     * Draws ARGB pixels (offset, scan length) at x, y through the Graphics, with its translation
     * and clip, blending them by their alpha; the image it draws on is the Graphics' own.
     */
    public static void drawRGB(BufferedImage target, int x, int y, int width, int height, int[] rgb, int offset,
            int scanLength, Graphics2D g) {
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        pixels.setRGB(0, 0, width, height, rgb, offset, scanLength);
        g.drawImage(pixels, x, y, null);
    }
}
