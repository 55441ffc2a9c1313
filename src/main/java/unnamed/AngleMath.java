package unnamed;

public final class AngleMath {
    // Angle of (dx, dy) measured from the y axis towards the x axis, in [0, 2*pi).
    public static final double atan2(int dx, int dy) {
        double x = dx;
        double y = dy;
        if (x == 0.0d && y == 0.0d) {
            return 0.0d;
        }
        if (y == 0.0d) {
            return x > 0.0d ? 1.5707963267948966d : 4.71238898038469d;
        }
        // Quotient is x/y because the angle runs from the y axis; y is nonzero here, so no
        // division by zero.
        double atan = Atan.atan(x / y);
        if (y > 0.0d && x >= 0.0d) {
            return atan;
        }
        if (y < 0.0d && x >= 0.0d) {
            return Math.PI + atan;
        }
        if (y < 0.0d && x <= 0.0d) {
            return Math.PI + atan;
        }
        // Remaining case is y > 0 with x < 0, where atan is negative, so adding 2*pi brings it
        // into [0, 2*pi).
        return 6.283185307179586d + atan;
    }

    // Smallest difference between two angles given in radians.
    public static final double angularDistance(double a1, double a2) {
        double a;
        double b;
        if (a1 < a2) {
            a = a1;
            b = a2;
        } else {
            a = a2;
            b = a1;
        }
        // Assumes both inputs lie in [0, 2*pi); e.g. 0.1 and 6.2 give min(6.1, 0.183), about
        // 0.183.
        return Math.min(b - a, (a + 6.283185307179586d) - b);
    }
}
