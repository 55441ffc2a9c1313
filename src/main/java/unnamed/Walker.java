/*
 * Animates a sprite cut into 32x30 frames from category icon 18 and anchored at its bottom edge;
 * advanceFrame steps it at most once every 100 ms while it is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Walker {
   private final Sprite sprite;
   private boolean visible;
   public boolean animating;
   private long lastFrameTime = 0L;

   public Walker(IconLoader icons) {
      // A 1x1 placeholder satisfies the Sprite constructor until the real frame image is set.
      this.sprite = new Sprite(Image.createImage(1, 1));
      Image image = icons.getCategoryIcon(18);
      this.sprite.setImage(image, 32, 30);
   }

   public final void setPosition(int x, int y) {
      // Subtracting the frame height puts the sprite's bottom edge at y; for example, y 100 with
      // 30-pixel frames gives a top of 70.
      this.sprite.setPosition(x, y - this.sprite.getHeight());
   }

   public final void paint(Graphics graphics) {
      this.sprite.paint(graphics);
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
      this.animating = this.visible;
      // Hiding resets to frame 0 so the animation restarts from its first frame.
      if(!visible) {
         this.sprite.setFrame(0);
      }

   }

   public final void advanceFrame() {
      if(this.visible && this.animating && System.currentTimeMillis() - this.lastFrameTime > 100L) {
         this.sprite.nextFrame();
         this.lastFrameTime = System.currentTimeMillis();
      }

   }
}
