/*
 * Integer trigonometry for whole degrees. A 91-entry table holds sine from 0 to 90 degrees times
 * 1024. sin1024 folds any angle onto that table, and scaledSin and scaledCos scale the result to a
 * radius with rounding. angleOf inverts the table by scanning it.
 */
package unnamed;

// Integer trigonometry in whole degrees, y pointing down.
public class Angles
{
    // sin of 0..90 degrees, times 1024
    private static final short[] SIN = new short[91];

    static {
        for (int i = 0; i <= 90; ++i) {
            // Rounds to nearest, so SIN[90] is 1024 and SIN[30] is 512.
            Angles.SIN[i] = (short)Math.floor(Math.sin(Math.toRadians(i)) * 1024.0 + 0.5);
        }
    }

    private static int sin1024(int deg) {
        // Java's % keeps the sign, so -30 stays -30 here and becomes 330 below, giving -SIN[30] =
        // -512.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return Angles.SIN[deg];
        }
        if (deg <= 180) {
            return Angles.SIN[180 - deg];
        }
        if (deg <= 270) {
            return -Angles.SIN[deg - 180];
        }
        return -Angles.SIN[360 - deg];
    }

    public static int scaledSin(final int deg, final int r) {
        final int v = Angles.sin1024(deg) * r;
        // Rounds half away from zero on both signs. With deg 30 and r 10, v is 5120 and (5120 +
        // 512) >> 10 gives 5; with -5120 it gives -5.
        return (v >= 0) ? ((v + 512) >> 10) : -((-v + 512) >> 10);
    }

    public static int scaledCos(final int deg, final int r) {
        // cos(d) equals sin(d + 90).
        return scaledSin(deg + 90, r);
    }

    // Direction of (x, y) in degrees 0..359: the angle whose cos and sin point that way.
    public static int angleOf(final int x, final int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        final int ax = (x < 0) ? -x : x;
        final int ay = (y < 0) ? -y : y;
        int deg = 0;
        // Stops at the first deg whose tangent is at least ay/ax; the products are long so large
        // coordinates cannot overflow. For (1, 1) it stops at 45.
        while (deg < 90 && (long)Angles.SIN[deg] * ax < (long)Angles.SIN[90 - deg] * ay) {
            ++deg;
        }
        // Mirrors into the other quadrants: (-1, -1) goes 45, then 135, then 225.
        if (x < 0) {
            deg = 180 - deg;
        }
        if (y < 0) {
            deg = 360 - deg;
        }
        return deg % 360;
    }
}
