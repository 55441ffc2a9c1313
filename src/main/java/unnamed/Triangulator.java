/*
 * Splits a simple polygon, given as a flat x,y int array, into triangles of vertex indices stored
 * in triangles. triangulate handles three- and four-vertex shapes directly and otherwise clips
 * ears: it walks a shrinking ring of vertex indices, cuts off each corner that turns left and
 * whose triangle holds no other vertex, and stops at three vertices. isLeftTurn and
 * isInsideTriangle test the signs of 2D cross products on coords.
 */
package unnamed;

public final class Triangulator {
    public short[][] triangles;
    private int vertexCount = 0;
    private int[] coords;

    public Triangulator(int[] coords) {
        this.coords = coords;
        this.vertexCount = coords.length >> 1;
        // A simple polygon with n vertices yields n - 2 triangles, e.g. 5 vertices fill 3 rows.
        this.triangles = new short[this.vertexCount - 2][3];
    }

    // Ear-clipping triangulation of the polygon given as x,y pairs; false if no ear can be found.
    public final boolean triangulate() {
        short[] remaining;
        // Fewer than three vertices leave triangles unfilled and still report success.
        if (this.coords.length < 6) {
            return true;
        }
        if (this.coords.length == 6) {
            this.triangles[0][0] = 0;
            this.triangles[0][1] = 1;
            this.triangles[0][2] = 2;
            return true;
        }
        // A quad is split along the 0-2 diagonal when vertices 1 and 3 lie on opposite sides of
        // it, else (a reflex corner at 1 or 3) along the 1-3 diagonal.
        if (this.coords.length == 8) {
            // e.g. the square (0,0),(2,0),(2,2),(0,2): vertex 1 is a right turn from 0-2 and
            // vertex 3 a left one, so d is 0 and the triangles are 0,1,2 and 2,3,0.
            short d = (short) (isLeftTurn(0, 2, 1) != isLeftTurn(0, 2, 3) ? 0 : 1);
            this.triangles[0][0] = d;
            this.triangles[0][1] = (short) (d + 1);
            this.triangles[0][2] = (short) (d + 2);
            this.triangles[1][0] = (short) (d + 2);
            this.triangles[1][1] = (short) ((d + 3) % 4);
            this.triangles[1][2] = d;
            return true;
        }
        short[] index = new short[this.vertexCount];
        for (int i = 0; i < this.vertexCount; i++) {
            index[i] = (short) i;
        }
        int ear = 0;
        int stalledPasses = 0;
        int lastLength = 0;
        int triangleCount = 0;
        while (index.length >= 4) {
            // stalledPasses counts passes with no ear removed; more than vertexCount of them means
            // no ear exists, so the method gives up.
            if (index.length == lastLength) {
                stalledPasses++;
            } else {
                stalledPasses = 0;
            }
            lastLength = index.length;
            if (stalledPasses > this.vertexCount) {
                return false;
            }
            // Adding index.length keeps ear - 1 non-negative before the modulo.
            int prevPos = (ear - 1) + index.length;
            short prev = index[prevPos % index.length];
            short vertex = index[ear];
            int nextPos = ((ear + 1) + index.length) % index.length;
            short next = index[nextPos];
            try {
                // Only a left or straight turn at vertex can be an ear, so the polygon is expected
                // in the order in which convex corners turn left.
                if (isLeftTurn(prev, vertex, next)) {
                    boolean isEar = true;
                    // The index.length - 3 positions from ear + 2 onwards cover every ring vertex
                    // except prev, vertex and next.
                    for (int other = 0; other < index.length - 3; other++) {
                        if (isInsideTriangle(prev, vertex, next, index[(ear + 2 + other) % index.length])) {
                            isEar = false;
                            break;
                        }
                    }
                    if (isEar) {
                        remaining = new short[index.length - 1];
                        for (int pos = 0; pos < index.length; pos++) {
                            if (pos < ear) {
                                remaining[pos] = index[pos];
                            } else if (pos > ear) {
                                remaining[pos - 1] = index[pos];
                            }
                        }
                        this.triangles[triangleCount][0] = prev;
                        this.triangles[triangleCount][1] = vertex;
                        this.triangles[triangleCount][2] = next;
                        triangleCount++;
                        index = remaining;
                        // Stepping back one re-tests the former prev, whose corner has changed;
                        // e.g. removing position 2 from a ring of 5 leaves 4 entries and sets ear
                        // to 1.
                        ear = ((ear - 1) + index.length) % index.length;
                    } else {
                        ear = (ear + 1) % index.length;
                    }
                } else {
                    ear = (ear + 1) % index.length;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("last ").append((int) prev).toString());
                System.out.println(new StringBuffer().append("index ").append((int) vertex).toString());
                System.out.println(new StringBuffer().append("next ").append((int) next).toString());
            }
        }
        // The loop ends with three indices left, and they form the last triangle.
        if (index.length >= 3) {
            this.triangles[triangleCount][0] = index[0];
            this.triangles[triangleCount][1] = index[1];
            this.triangles[triangleCount][2] = index[2];
            return true;
        }
        return true;
    }

    // True if the fourth vertex lies strictly inside the triangle of the first three.
    private boolean isInsideTriangle(short a, short b, short c, short point) {
        // Each cross product must be positive, so a point on an edge counts as outside and a
        // triangle in the other winding never contains anything.
        int x0 = this.coords[a << 1];
        int y0 = this.coords[(a << 1) + 1];
        int x1 = this.coords[b << 1];
        int y1 = this.coords[(b << 1) + 1];
        int x2 = this.coords[c << 1];
        int y2 = this.coords[(c << 1) + 1];
        int x3 = this.coords[point << 1];
        int y3 = this.coords[(point << 1) + 1];
        if ((x1 - x0) * (y3 - y0) - (y1 - y0) * (x3 - x0) <= 0) {
            return false;
        }
        if ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1) <= 0) {
            return false;
        }
        if ((x0 - x2) * (y3 - y2) - (y0 - y2) * (x3 - x2) <= 0) {
            return false;
        }
        return true;
    }

    private boolean isLeftTurn(int a, int b, int c) {
        int cross = ((this.coords[b << 1] - this.coords[a << 1]) * (this.coords[(c << 1) + 1] - this.coords[(b << 1) + 1])) - ((this.coords[(b << 1) + 1] - this.coords[(a << 1) + 1]) * (this.coords[c << 1] - this.coords[b << 1]));
        // A cross product of zero, meaning three collinear vertices, also counts as a left turn.
        if (cross >= 0) {
            return true;
        }
        return false;
    }
}
