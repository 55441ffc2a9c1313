package unnamed;

public final class Triangulator {
    public short[][] triangles;
    private int vertexCount = 0;
    private int[] coords;

    public Triangulator(int[] coords) {
        this.coords = coords;
        this.vertexCount = coords.length >> 1;
        // Holds vertexCount - 2 triangles; fewer than two vertices gives a negative size and
        // throws.
        this.triangles = new short[this.vertexCount - 2][3];
    }

    // Ear-clipping triangulation of the polygon given as x,y pairs; false if no ear can be found.
    public final boolean triangulate() {
        short[] tempa;
        // Fewer than three vertices form no triangle, so this returns true with nothing written.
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
        int k2 = 0;
        int lastSize = 0;
        int same = 0;
        int l = 0;
        while (index.length >= 4) {
            // lastSize counts passes with no ear removed; more than vertexCount of them means no
            // ear exists, so the method gives up.
            if (index.length == same) {
                lastSize++;
            } else {
                lastSize = 0;
            }
            same = index.length;
            if (lastSize > this.vertexCount) {
                return false;
            }
            // Adding index.length keeps k2 - 1 non-negative before the modulo.
            int i1 = (k2 - 1) + index.length;
            short last = index[i1 % index.length];
            short first = index[k2];
            int i2 = ((k2 + 1) + index.length) % index.length;
            short next = index[i2];
            try {
                if (isLeftTurn(last, first, next)) {
                    boolean b = true;
                    // The ear is rejected if any of the other index.length - 3 vertices lies
                    // inside the candidate triangle.
                    for (int s = 0; s < index.length - 3; s++) {
                        if (isConvexQuad(last, first, next, index[(k2 + 2 + s) % index.length])) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        tempa = new short[index.length - 1];
                        for (int s2 = 0; s2 < index.length; s2++) {
                            if (s2 < k2) {
                                tempa[s2] = index[s2];
                            } else if (s2 > k2) {
                                tempa[s2 - 1] = index[s2];
                            }
                        }
                        this.triangles[l][0] = last;
                        this.triangles[l][1] = first;
                        this.triangles[l][2] = next;
                        l++;
                        index = tempa;
                        // Steps back one so the previous vertex, whose angle has just changed, is
                        // tested next.
                        k2 = ((k2 - 1) + index.length) % index.length;
                    } else {
                        k2 = (k2 + 1) % index.length;
                    }
                } else {
                    k2 = (k2 + 1) % index.length;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("last ").append((int) last).toString());
                System.out.println(new StringBuffer().append("index ").append((int) first).toString());
                System.out.println(new StringBuffer().append("next ").append((int) next).toString());
            }
        }
        // The last three remaining vertices form the final triangle.
        if (index.length >= 3) {
            this.triangles[l][0] = index[0];
            this.triangles[l][1] = index[1];
            this.triangles[l][2] = index[2];
            return true;
        }
        return true;
    }

    // True if the fourth vertex lies strictly inside the triangle of the first three.
    private boolean isConvexQuad(short last, short index, short next, short k1) {
        int x0 = this.coords[last << 1];
        int y0 = this.coords[(last << 1) + 1];
        int x1 = this.coords[index << 1];
        int y1 = this.coords[(index << 1) + 1];
        int x2 = this.coords[next << 1];
        int y2 = this.coords[(next << 1) + 1];
        int x3 = this.coords[k1 << 1];
        int y3 = this.coords[(k1 << 1) + 1];
        // Each test takes the sign of a cross product; a point on an edge counts as outside.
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

    private boolean isLeftTurn(int I1, int I2, int I3) {
        int a = ((this.coords[I2 << 1] - this.coords[I1 << 1]) * (this.coords[(I3 << 1) + 1] - this.coords[(I2 << 1) + 1])) - ((this.coords[(I2 << 1) + 1] - this.coords[(I1 << 1) + 1]) * (this.coords[I3 << 1] - this.coords[I2 << 1]));
        // Collinear points (cross product 0) count as a left turn.
        if (a >= 0) {
            return true;
        }
        return false;
    }
}
