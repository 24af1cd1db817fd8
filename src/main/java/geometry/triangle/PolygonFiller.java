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
        Stack subdivisions = new Stack();
        PolygonFiller.fillEarClip(g, x, y, subdivisions);
        while (!subdivisions.isEmpty()) {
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
        outer: while (x.length > 2) {
            int[] tmp = x;
            /* find x minimum (left vertex of the polygon) */
            int i1 = 0;
            int jMin = tmp[0];
            for (int j = 1; j < tmp.length; ++j) {
                if (tmp[j] < jMin) {
                    i1 = j;
                    jMin = tmp[j];
                }
            }
            int i2 = i1;
            int i3 = (i2 + 1) % x.length;
            int i4 = (i2 > 0) ? (i2 - 1) : (x.length - 1);
            /* test the left vertex if an ear region lies inside it */
            boolean foundDivisionVertex = false;
            int divisionVertex = -1;
            if (x.length > 3) {
                for (int i5 = 0; i5 < x.length; i5++) {
                    if ((i5 != i2) && (i5 != i3) && (i5 != i4)) {
                        if (TriangleTest.containsPoint(x[i5], y[i5], x[i2], y[i2], x[i3], y[i3], x[i4], y[i4])) {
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
                int[][][] subpolygons = new int[2][][];
                subpolygons[0] = p1;
                subpolygons[1] = p2;
                p1 = subpolygons[0];
                p2 = subpolygons[1];
                /* push the remaining polygon subdivision to the stack */
                subdivisions.push(p2[1]);
                subdivisions.push(p2[0]);
                subdivisions.push(p1[1]);
                subdivisions.push(p1[0]);
                break outer;
            }
            /* fill the triangle at the x minimum vertex */
            graphics.fillTriangle(x[i2], y[i2], x[i3], y[i3], x[i4], y[i4]);
            /* remove the x minimum vertex from the polygon and repeat */
            int i = i2;
            int[] ox = x;
            int[] oy = y;
            int[] nx = new int[ox.length - 1];
            int[] ny = new int[oy.length - 1];
            int k = 0;
            for (int l = 0; l < ox.length; l++) {
                if (l != i) {
                    nx[k] = ox[l];
                    ny[k] = oy[l];
                    k++;
                }
            }
            xy: {
                int[][] pxy;
                pxy = new int[2][];
                pxy[0] = nx;
                pxy[1] = ny;
                x = pxy[0];
                y = pxy[1];
            }
        }
    }
}
