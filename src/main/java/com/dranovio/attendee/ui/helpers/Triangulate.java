package com.dranovio.attendee.ui.helpers;

import android.graphics.PointF;

import java.util.List;

/**
 * Cuts a simple polygon into triangles by ear clipping. Each triangle is added to the result as
 * three points, wound counter-clockwise whichever way the contour runs.
 */
public class Triangulate {

    private static final float EPSILON = 1e-10f;

    /**
     * Returns false, leaving any triangles found so far in result, for fewer than three points or
     * when no ear can be cut (a self-crossing or degenerate contour).
     */
    public static boolean Process(PointF[] contour, List<PointF> result) {
        int n = contour.length;
        if (n < 3) {
            return false;
        }

        // Walk the points counter-clockwise.
        int[] v = new int[n];
        boolean counterClockwise = area(contour) > 0f;
        for (int i = 0; i < n; i++) {
            v[i] = counterClockwise ? i : (n - 1) - i;
        }

        int nv = n;
        int count = 2 * nv;
        for (int m = nv - 1; nv > 2; ) {
            if (count-- <= 0) {
                return false;
            }
            int u = m;
            if (nv <= u) u = 0;
            m = u + 1;
            if (nv <= m) m = 0;
            int w = m + 1;
            if (nv <= w) w = 0;

            if (snip(contour, u, m, w, nv, v)) {
                result.add(contour[v[u]]);
                result.add(contour[v[m]]);
                result.add(contour[v[w]]);
                // Drop the ear's tip from the remaining polygon.
                for (int s = m, t = m + 1; t < nv; s++, t++) {
                    v[s] = v[t];
                }
                nv--;
                count = 2 * nv;
            }
        }
        return true;
    }

    /**
     * Signed area of the contour: positive when it runs counter-clockwise.
     */
    static float area(PointF[] contour) {
        int n = contour.length;
        float a = 0f;
        for (int p = n - 1, q = 0; q < n; p = q++) {
            a += contour[p].x * contour[q].y - contour[q].x * contour[p].y;
        }
        return a * 0.5f;
    }

    private static boolean snip(PointF[] contour, int u, int m, int w, int nv, int[] v) {
        PointF a = contour[v[u]];
        PointF b = contour[v[m]];
        PointF c = contour[v[w]];
        // A reflex or flat corner is no ear.
        if (EPSILON > ((b.x - a.x) * (c.y - a.y)) - ((b.y - a.y) * (c.x - a.x))) {
            return false;
        }
        for (int p = 0; p < nv; p++) {
            if (p == u || p == m || p == w) {
                continue;
            }
            if (insideTriangle(a, b, c, contour[v[p]])) {
                return false;
            }
        }
        return true;
    }

    private static boolean insideTriangle(PointF a, PointF b, PointF c, PointF p) {
        float abp = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
        float bcp = (c.x - b.x) * (p.y - b.y) - (c.y - b.y) * (p.x - b.x);
        float cap = (a.x - c.x) * (p.y - c.y) - (a.y - c.y) * (p.x - c.x);
        return abp >= 0f && bcp >= 0f && cap >= 0f;
    }
}
