package com.tencent.fujikoli.recdetectdemo.Jni;

/**
 * Stand-in for the native card detector (libScanRec, not served): the same calls in Java.
 * nativeYUV2RGB keeps the luma of the crop, nativeBlurDetect scores its sharpness (0..1, from the
 * mean absolute Laplacian), and the card detectors find the card as the region that stands out
 * from the crop's border (Otsu threshold) and write its four corners in frame coordinates, or
 * zeros when there is no card of a long/short side ratio between the two given bounds.
 */
public class ScanRecNative {

    private static int[] luma = new int[0];
    private static int cropWidth;
    private static int cropHeight;
    private static int cropLeft;
    private static int cropTop;

    public static synchronized void nativeYUV2RGB(byte[] nv21, int width, int height, int left, int top, int right, int bottom) {
        cropLeft = Math.max(0, Math.min(left, width));
        cropTop = Math.max(0, Math.min(top, height));
        cropWidth = Math.max(0, Math.min(right, width) - cropLeft);
        cropHeight = Math.max(0, Math.min(bottom, height) - cropTop);
        luma = new int[cropWidth * cropHeight];
        for (int y = 0; y < cropHeight; y++) {
            for (int x = 0; x < cropWidth; x++) {
                luma[y * cropWidth + x] = nv21[(cropTop + y) * width + cropLeft + x] & 0xff;
            }
        }
    }

    public static synchronized double nativeBlurDetect() {
        long sum = 0;
        int count = 0;
        for (int y = 1; y < cropHeight - 1; y++) {
            for (int x = 1; x < cropWidth - 1; x++) {
                int i = y * cropWidth + x;
                sum += Math.abs(4 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - cropWidth] - luma[i + cropWidth]);
                count++;
            }
        }
        return count == 0 ? 0 : 1 - Math.exp(-(double) sum / count / 8);
    }

    public static synchronized void nativeIDCardDetect(int[] points, double minRatio, double maxRatio) {
        detect(points, minRatio, maxRatio);
    }

    public static synchronized void nativeBankCardDetect(int[] points, double minRatio, double maxRatio) {
        detect(points, minRatio, maxRatio);
    }

    private static void detect(int[] points, double minRatio, double maxRatio) {
        java.util.Arrays.fill(points, 0);
        if (cropWidth < 8 || cropHeight < 8) {
            return;
        }
        int threshold = otsu();
        // the class most of the crop's border belongs to is the background
        int border = 0;
        int borderBright = 0;
        for (int x = 0; x < cropWidth; x++) {
            borderBright += bright(x, 0, threshold) + bright(x, cropHeight - 1, threshold);
            border += 2;
        }
        for (int y = 0; y < cropHeight; y++) {
            borderBright += bright(0, y, threshold) + bright(cropWidth - 1, y, threshold);
            border += 2;
        }
        int card = borderBright * 2 < border ? 1 : 0;
        int minX = cropWidth, minY = cropHeight, maxX = -1, maxY = -1;
        long cardSum = 0, restSum = 0;
        int cardCount = 0;
        for (int y = 0; y < cropHeight; y++) {
            for (int x = 0; x < cropWidth; x++) {
                if (bright(x, y, threshold) == card) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    cardSum += luma[y * cropWidth + x];
                    cardCount++;
                } else {
                    restSum += luma[y * cropWidth + x];
                }
            }
        }
        int restCount = cropWidth * cropHeight - cardCount;
        if (cardCount == 0 || restCount == 0 || Math.abs(cardSum / cardCount - restSum / restCount) < 40) {
            return;
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        double ratio = (double) Math.max(w, h) / Math.min(w, h);
        if (ratio < minRatio || ratio > maxRatio || cardCount < w * h * 0.4) {
            return;
        }
        int[] corners = {minX, minY, maxX, minY, maxX, maxY, minX, maxY};
        for (int i = 0; i < 8; i++) {
            points[i] = corners[i] + (i % 2 == 0 ? cropLeft : cropTop);
        }
    }

    private static int bright(int x, int y, int threshold) {
        return luma[y * cropWidth + x] > threshold ? 1 : 0;
    }

    private static int otsu() {
        int[] histogram = new int[256];
        for (int value : luma) {
            histogram[value]++;
        }
        long total = luma.length;
        long sumAll = 0;
        for (int i = 0; i < 256; i++) {
            sumAll += (long) i * histogram[i];
        }
        long sumBack = 0;
        long weightBack = 0;
        double best = -1;
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            weightBack += histogram[t];
            if (weightBack == 0 || weightBack == total) {
                continue;
            }
            sumBack += (long) t * histogram[t];
            double meanBack = (double) sumBack / weightBack;
            double meanFore = (double) (sumAll - sumBack) / (total - weightBack);
            double between = (double) weightBack * (total - weightBack) * (meanBack - meanFore) * (meanBack - meanFore);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }
}
