/*
 * Measures each move along a route. After the base class advances, stepMeters is the truncated
 * distance between the old and new dx, dy, and heading is their atan2 angle.
 */
package unnamed;

import java.io.IOException;

public final class PathCursor extends Position {
    public double heading;
    public int stepMeters;

    public final void advance(boolean readMarked) throws IOException {
        short prevX = this.dx;
        short prevY = this.dy;

        MiniMapLayer layer = this.header;
        super.advance(readMarked);

        // On a layer change, a marked position returns without updating the step. Otherwise the
        // step is measured from the new header's widthTiles and heightTiles.
        if (layer != this.header) {
            if (this.isMarked()) {
                return;
            }

            prevX = this.header.widthTiles;
            prevY = this.header.heightTiles;
        }

        int deltaX = this.dx - prevX;
        int deltaY = this.dy - prevY;

        // A move of 3 and 4 gives 5. A zero step keeps the last heading.
        this.stepMeters = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        if (this.stepMeters > 0) {
            this.heading = AngleMath.atan2(deltaX, deltaY);
        }
    }

    public PathCursor(RouteFileParser parser) throws IOException {
        super(parser);
    }
}
