package geometry.triangle;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Polygon filler using ear clipping with a stack to avoid recursion
 * 
 */
public final class PolygonFiller {
    /**
     * Fills the polygon with triangles
     * 
     * @param g the graphics to draw on
     * @param x the polygon x coordinates
     * @param y the polygon y coordinates
     */
    public static void fillPolygon(Graphics g, int[] x, int[] y) {
        // Pending sub-polygons are kept on this stack instead of recursing. Each one is pushed as
        // its y array, then its x array.
        Stack subdivisions = new Stack();
        PolygonFiller.fillEarClip(g, x, y, subdivisions);
        while (!subdivisions.isEmpty()) {
            // Arguments are evaluated left to right, so the first pop is the x array, which was
            // pushed last, and the second is the y array.
            PolygonFiller.fillEarClip(g, (int[]) subdivisions.pop(), (int[]) subdivisions.pop(), subdivisions);
        }
    }

    /**
     * Finds an ear in the polygon and fills a triangle with it. Store remaining
     * subdivision on the stack
     * 
     * @param graphics the graphics to draw on
     * @param x the polygon x coordinates
     * @param y the polygon y coordinates
     * @param subdivisions a stack to keep remaining subdivision
     */
    private static void fillEarClip(Graphics graphics, int[] x, int[] y, Stack subdivisions) {
        // Fewer than three vertices enclose no area, so such a polygon is dropped without drawing.
        outer: while (x.length > 2) {
            /* find x minimum (left vertex of the polygon) */
            int i2 = 0;
            int jMin = x[0];
            for (int j = 1; j < x.length; ++j) {
                if (x[j] < jMin) {
                    i2 = j;
                    jMin = x[j];
                }
            }
            // i3 and i4 are the vertices after and before the leftmost vertex, wrapping at both
            // ends of the arrays.
            int i3 = (i2 + 1) % x.length;
            int i4 = (i2 > 0) ? (i2 - 1) : (x.length - 1);
            /* test the left vertex if an ear region lies inside it */
            boolean foundDivisionVertex = false;
            int divisionVertex = -1;
            // A triangle has no other vertex to test, so it is filled as it is.
            if (x.length > 3) {
                for (int i5 = 0; i5 < x.length; i5++) {
                    if ((i5 != i2) && (i5 != i3) && (i5 != i4)) {
                        if (TriangleTest.containsPoint(x[i5], y[i5], x[i2], y[i2], x[i3], y[i3], x[i4], y[i4])) {
                            // Among the vertices inside the candidate ear, the leftmost becomes
                            // the cut point. On equal x, the first one found is kept.
                            if ((!foundDivisionVertex) || (x[i5] < x[divisionVertex])) {
                                foundDivisionVertex = true;
                                divisionVertex = i5;
                            }
                        }
                    }
                }
            }
            if (foundDivisionVertex) {
                /* cut the polygon using the division vertex found */
                int start, len1, len2;
                // Both pieces contain the leftmost vertex and the division vertex, so len1 + len2
                // = n + 2. Example with n=6, i2=4, divisionVertex=1: len1=4 (vertices 4,5,0,1) and
                // len2=4 (vertices 1,2,3,4).
                if (divisionVertex < i2) {
                    start = i2;
                    len1 = x.length - i2 + divisionVertex + 1;
                    len2 = x.length - len1 + 2;
                } else {
                    start = i2;
                    len1 = divisionVertex - i2 + 1;
                    len2 = x.length - len1 + 2;
                }
                int[][] p1 = new int[2][len1];
                int[][] p2 = new int[2][len2];
                for (int i = 0; i < len1; i++) {
                    int kdx = (start + i) % x.length;
                    p1[0][i] = x[kdx];
                    p1[1][i] = y[kdx];
                }
                for (int i = 0; i < len2; i++) {
                    int kdx = (divisionVertex + i) % x.length;
                    p2[0][i] = x[kdx];
                    p2[1][i] = y[kdx];
                }
                /* push the remaining polygon subdivision to the stack */
                subdivisions.push(p2[1]);
                subdivisions.push(p2[0]);
                subdivisions.push(p1[1]);
                subdivisions.push(p1[0]);
                // After a cut, nothing is drawn in this call. Both halves are filled later, when
                // they come off the stack.
                break outer;
            }
            /* fill the triangle at the x minimum vertex */
            graphics.fillTriangle(x[i2], y[i2], x[i3], y[i3], x[i4], y[i4]);
            /* remove the x minimum vertex from the polygon and repeat */
            int[] nx = new int[x.length - 1];
            int[] ny = new int[y.length - 1];
            int k = 0;
            // The vertices are copied without the clipped one, keeping their order, so the winding
            // stays the same.
            for (int l = 0; l < x.length; l++) {
                if (l != i2) {
                    nx[k] = x[l];
                    ny[k] = y[l];
                    k++;
                }
            }
            x = nx;
            y = ny;
        }
    }
}
