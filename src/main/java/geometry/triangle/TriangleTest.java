package geometry.triangle;

/**
 * Point-in-triangle test using the same-side method
 * 
 */
public abstract class TriangleTest {
    /**
     * Tests if x,y lies inside or on the border of the triangle a1,b1 a2,b2
     * a3,b3
     */
    static boolean containsPoint(int x, int y, int a1, int b1, int a2, int b2, int a3, int b3) {
        // A point outside the bounding box is rejected before any products are computed.
        if ((x < minOf(a1, a2, a3)) || (x > maxOf(a1, a2, a3)) || (y < minOf(b1, b2, b3)) || (y > maxOf(b1, b2, b3))) {
            return false;
        }
        boolean f1 = sameSide(x, y, a1, b1, a2, b2, a3, b3);
        boolean f2 = sameSide(x, y, a2, b2, a1, b1, a3, b3);
        boolean f3 = sameSide(x, y, a3, b3, a1, b1, a2, b2);
        // The point counts as inside only when all three edges agree.
        if ((f1 && f2) && f3) {
            return true;
        }
        return false;
    }

    /**
     * Tests if x,y is on the same side as a1,b1 related to the line a2,b2 and
     * a3,b3
     */
    private static boolean sameSide(int x, int y, int a1, int b1, int a2, int b2, int a3, int b3) {
        long reference = (x - a2) * (b3 - b2) - (a3 - a2) * (y - b2);
        long value = (a1 - a2) * (b3 - b2) - (a3 - a2) * (b1 - b2);
        // Each value is a cross product whose sign tells the side of the line. A zero counts as
        // the same side, so points on an edge are inside.
        boolean sameSide = (reference * value) >= 0;
        return sameSide;
    }

    private static int minOf(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }

    private static int maxOf(int a, int b, int c) {
        return Math.max(Math.max(a, b), c);
    }
}
