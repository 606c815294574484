/*
 * Integer fixed-point arithmetic with 16 fractional bits, where 65536 is 1.0, plus a 12-bit
 * variant that covers larger distances without overflow. mul and div widen to long and shift back,
 * and sqrt runs Newton steps built on div. sin, cos and asin evaluate short polynomials after
 * folding the argument into a first range. The distance functions and heading combine these into
 * one value for two points and an angle.
 */
import java.util.Random;

final class FixedMath {
    static Random random = new Random();

    public static int asin(int x) {
        if (x == 65536) {
            return 102943;
        }
        int i = sqrt(65536 - x);
        int i1 = 0;
        i1 = mul(-1228, x);
        i1 += 4866;
        i1 = mul(i1, x);
        i1 -= 13901;
        i1 = mul(i1, x);
        i1 += 102939;
        i1 = 102943 - mul(i, i1);
        return i1;
    }

    public static int randomInt(int i) {
        int j = Math.abs(random.nextInt());
        return j % i;
    }

    public static int toInt(int x) {
        return x >> 16;
    }

    public static int toFixed(int x) {
        return x << 16;
    }

    /**
     * Example: 2.0 times 3.0 is 131072 * 196608 = 25769803776 in a long, and shifting right 16
     * gives 393216, which is 6.0.
     */
    public static int mul(int a, int b) {
        long l = a;
        l *= b;
        return (int) (l >> 16);
    }

    /**
     * The dividend is shifted up 32 before dividing and down 16 after, so the quotient keeps 16
     * fraction bits: 131072 / 65536 yields 131072, that is 2.0 / 1.0 = 2.0.
     */
    public static int div(int a, int b) {
        long l = a;
        l <<= 32;
        l /= b;
        return (int) (l >> 16);
    }

    public static int sqrt(int x) {
        // The shift binds looser than the addition, so the start guess is (x + 256) / 2 and each
        // step averages i with x / i; sixteen steps run with no convergence test.
        int i = x + 256 >> 1;

        // Newton iterations
        for (int j = 0; j < 16; j++) {
            i = i + div(x, i) >> 1;
        }

        return i;
    }

    public static int abs(int x) {
        if (x < 0) {
            x *= -1;
        }
        return x;
    }

    public static int sin(int x) {
        int i = 1;

        // Inputs above 102943 are reflected back into 0..102943 around 205887 and 411774, with the
        // sign flipped for the two upper ranges, so one odd polynomial serves every range.
        if ((x > 102943) && (x <= 205887)) {
            x = 205887 - x;
        } else if ((x > 205887) && (x <= 308830)) {
            x -= 205887;
            i = -1;
        } else if (x > 308830) {
            x = 411774 - x;
            i = -1;
        }

        int i1 = mul(x, x);

        int i2 = mul(498, i1);
        i2 -= 10882;
        i2 = mul(i2, i1);
        i2 += 65536;

        return i * mul(i2, x);
    }

    public static int cos(int x) {
        int i = 1;

        if ((x > 102943) && (x <= 205887)) {
            x = 205887 - x;
            i = -1;
        } else if ((x > 102943) && (x <= 308830)) {
            x -= 205887;
            i = -1;
        } else if (x > 308830) {
            x = 411774 - x;
        }

        int i1 = mul(x, x);

        int i2 = mul(2328, i1);
        i2 -= 32551;
        i2 = mul(i2, i1);
        i2 += 65536;

        return i2 * i;
    }

    public static int shiftDown4(int x) {
        return x >> 4;
    }

    public static int shiftUp4(int x) {
        return x << 4;
    }

    public static int shiftDown12(int x) {
        return x >> 12;
    }

    public static int mulShift12(int a, int b) {
        long l = a;
        l *= b;
        return (int) (l >> 12);
    }

    public static int divShift12(int a, int b) {
        long l = a;
        l <<= 24;
        l /= b;
        return (int) (l >> 12);
    }

    public static int sqrtShift2(int x) {
        int i = x + 256 >> 1;

        for (int j = 0; j < 16; j++) {
            i = i + div(x, i) >> 1;
        }

        // Because div scales by 16 bits, the Newton result for a 12-bit input carries 14 fraction
        // bits; shifting right 2 returns it to 12.
        return i >> 2;
    }

    public static int scaleAngle(int angle) {
        return div(mul(angle, 205887), toFixed(180));
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = abs(x1 - x2);
        int dy = abs(y1 - y2);
        int i4 = mul(dx, dx) + mul(dy, dy);

        if (i4 > 1) {
            i4 = sqrt(i4);
        }

        return i4;
    }

    public static int distance4(int x1, int y1, int x2, int y2) {
        // Dropping 4 bits turns the deltas into 12-fraction-bit values whose squared sum fits an
        // int for larger distances; shiftUp4 restores 16 fraction bits.
        int dx = shiftDown4(abs(x1 - x2));
        int dy = shiftDown4(abs(y1 - y2));

        int dist = mulShift12(dx, dx) + mulShift12(dy, dy);
        if (dist > 1) {
            dist = sqrtShift2(dist);
        }

        return shiftUp4(dist);
    }

    private static int distanceClamped(int x1, int y1, int x2, int y2) {
        int dx = mul(655360, shiftDown4(abs(x1 - x2)));
        int dy = mul(655360, shiftDown4(abs(y1 - y2)));
        int dist = mulShift12(dx, dx) + mulShift12(dy, dy);

        if (dist > 1) {
            dist = sqrtShift2(dist);
        }

        dist = shiftUp4(dist);

        return div(dist, 655360);
    }

    public static int metresToYards(int x) {
        return toInt(mul(x, 71671));
    }

    public static int heading(int x1, int y1, int x2, int y2, int angle) {
        int i3 = 0;
        // When the coarse 12-bit distance is below 1.0 it is recomputed at full precision. If it
        // is still below 1.0, distanceClamped scales the deltas by 10.0 first and divides the
        // result back down.
        if ((i3 = distance4(x1, y1, x2, y2)) < 65536) {
            i3 = distance(x1, y1, x2, y2);

            if (i3 < 65536) {
                i3 = distanceClamped(x1, y1, x2, y2);
            }
        }

        int i1 = abs(y1 - y2);
        if (i1 == 0) {
            i1 = 1;
        }

        if (i3 == 0) {
            i3 = 1;
        }

        i1 = div(i1, i3);
        i1 = asin(i1);
        i1 += scaleAngle(toFixed(angle));

        return i1;
    }
}
