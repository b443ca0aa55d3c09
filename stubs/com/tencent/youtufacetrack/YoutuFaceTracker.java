package com.tencent.youtufacetrack;

import android.graphics.Rect;

/**
 * Stand-in for Tencent YouTu's face tracker (native, not served). On an upright NV21 frame it finds
 * the face as the largest skin-coloured region (YCrCb skin range), its eyes as the darkest spots in
 * the left and right of the face's upper half, and from them the head's angles in degrees: roll
 * from the eye line, yaw and pitch from where the eyes sit in the face box.
 */
public class YoutuFaceTracker {

    public static class FaceStatus {
        public final Rect face;
        public final float yaw;
        public final float pitch;
        public final float roll;
        /**
         * 1 when both eyes were found, else 0.
         */
        public final float pointsVis;

        FaceStatus(Rect face, float yaw, float pitch, float roll, float pointsVis) {
            this.face = face;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            this.pointsVis = pointsVis;
        }
    }

    public static FaceStatus track(byte[] nv21, int width, int height) {
        int[] rows = new int[height];
        int[] cols = new int[width];
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                if (skin(nv21, width, height, x, y)) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int[] ySpan = span(rows);
        int[] xSpan = span(cols);
        if (ySpan == null || xSpan == null) {
            return null;
        }
        Rect face = new Rect(xSpan[0], ySpan[0], xSpan[1] + 2, ySpan[1] + 2);
        int skin = 0;
        int all = 0;
        for (int y = face.top; y < face.bottom; y += 2) {
            for (int x = face.left; x < face.right; x += 2) {
                skin += skin(nv21, width, height, x, y) ? 1 : 0;
                all++;
            }
        }
        if (face.width() * face.height() < width * height / 100 || skin < all * 4 / 10) {
            return null;
        }
        float[] left = eye(nv21, width, face, face.left, face.centerX());
        float[] right = eye(nv21, width, face, face.centerX(), face.right);
        if (left == null || right == null) {
            return new FaceStatus(face, 0, 0, 0, 0);
        }
        float roll = (float) Math.toDegrees(Math.atan2(right[1] - left[1], right[0] - left[0]));
        float yaw = ((left[0] + right[0]) / 2 - face.exactCenterX()) / face.width() * 90;
        float pitch = ((left[1] + right[1]) / 2 - (face.top + face.height() * 0.4f)) / face.height() * 90;
        return new FaceStatus(face, yaw, pitch, roll, 1);
    }

    private static boolean skin(byte[] nv21, int width, int height, int x, int y) {
        int luma = nv21[y * width + x] & 0xff;
        int uv = width * height + (y / 2) * width + (x & ~1);
        int cr = nv21[uv] & 0xff;
        int cb = nv21[uv + 1] & 0xff;
        return luma > 40 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
    }

    /**
     * The stretch where the histogram stays above a third of its peak.
     */
    private static int[] span(int[] histogram) {
        int peak = 0;
        for (int value : histogram) {
            peak = Math.max(peak, value);
        }
        if (peak < 4) {
            return null;
        }
        int first = -1;
        int last = -1;
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] * 3 >= peak) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return new int[]{first, last};
    }

    /**
     * The centre of the dark pixels between x0 and x1 in the band from 20% to 55% of the face's height.
     */
    private static float[] eye(byte[] nv21, int width, Rect face, int x0, int x1) {
        long sx = 0;
        long sy = 0;
        int n = 0;
        int top = face.top + face.height() / 5;
        int bottom = face.top + face.height() * 55 / 100;
        for (int y = top; y < bottom; y++) {
            for (int x = x0; x < x1; x++) {
                if ((nv21[y * width + x] & 0xff) < 70) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return n < 4 ? null : new float[]{(float) sx / n, (float) sy / n};
    }
}
