/*
 * Euclidean distance between two points, computed with Math.hypot.
 */
package com.webank.mbank.ocr.util;

import android.graphics.Point;

public class GeometryUtils {

    public static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
