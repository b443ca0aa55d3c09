package com.webank.server;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in OCR's reading of a card picture: the card's fields sit on the card as a grid of dark
 * and light cells (a length byte, the UTF-8 text, an XOR check byte), inset 1/16 from the card's
 * edges. encode gives the cells for a text; decode finds the card in a grey picture (the region
 * that stands out from the picture's border) and reads its cells back.
 */
public class CardCode {

    public static final int COLS = 40;
    public static final int ROWS = 24;

    public static boolean[][] encode(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        if (payload.length > COLS * ROWS / 8 - 2) {
            throw new IllegalArgumentException("text too long for a card: " + text);
        }
        byte[] bytes = new byte[payload.length + 2];
        bytes[0] = (byte) payload.length;
        byte check = 0;
        for (int i = 0; i < payload.length; i++) {
            bytes[i + 1] = payload[i];
            check ^= payload[i];
        }
        bytes[bytes.length - 1] = check;
        boolean[][] cells = new boolean[ROWS][COLS];
        for (int bit = 0; bit < bytes.length * 8; bit++) {
            cells[bit / COLS][bit % COLS] = ((bytes[bit / 8] >> (7 - bit % 8)) & 1) == 1;
        }
        return cells;
    }

    /**
     * The cell's rectangle {left, top, right, bottom} on a card with the given edges.
     */
    public static float[] cell(float left, float top, float right, float bottom, int row, int col) {
        float x0 = left + (right - left) / 16, y0 = top + (bottom - top) / 16;
        float w = (right - left) * 14 / 16 / COLS, h = (bottom - top) * 14 / 16 / ROWS;
        return new float[]{x0 + col * w, y0 + row * h, x0 + (col + 1) * w, y0 + (row + 1) * h};
    }

    /**
     * The text on the card in a grey picture (row by row), or null when there is no readable card
     * (a card without text is none).
     */
    public static String decode(int[] grey, int width, int height) {
        int threshold = otsu(grey);
        int borderBright = 0;
        for (int x = 0; x < width; x++) {
            borderBright += (grey[x] > threshold ? 1 : 0) + (grey[(height - 1) * width + x] > threshold ? 1 : 0);
        }
        boolean cardBright = borderBright < width;
        // rows and columns where the card's colour fills a tenth of the line
        int[] box = {-1, -1, -1, -1};
        for (int y = 0; y < height; y++) {
            int n = 0;
            for (int x = 0; x < width; x++) {
                n += (grey[y * width + x] > threshold) == cardBright ? 1 : 0;
            }
            if (n > width / 10) {
                box[1] = box[1] < 0 ? y : box[1];
                box[3] = y;
            }
        }
        for (int x = 0; x < width; x++) {
            int n = 0;
            for (int y = 0; y < height; y++) {
                n += (grey[y * width + x] > threshold) == cardBright ? 1 : 0;
            }
            if (n > height / 10) {
                box[0] = box[0] < 0 ? x : box[0];
                box[2] = x;
            }
        }
        if (box[0] < 0 || box[1] < 0) {
            return null;
        }
        byte[] bytes = new byte[COLS * ROWS / 8];
        for (int bit = 0; bit < COLS * ROWS; bit++) {
            float[] c = cell(box[0], box[1], box[2] + 1, box[3] + 1, bit / COLS, bit % COLS);
            int cx = (int) ((c[0] + c[2]) / 2), cy = (int) ((c[1] + c[3]) / 2);
            long sum = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    sum += grey[Math.min(height - 1, Math.max(0, cy + dy)) * width + Math.min(width - 1, Math.max(0, cx + dx))];
                }
            }
            if ((sum / 9 > threshold) != cardBright) {
                bytes[bit / 8] |= 1 << (7 - bit % 8);
            }
        }
        int length = bytes[0] & 0xff;
        if (length == 0 || length > bytes.length - 2) {
            return null;
        }
        byte check = 0;
        for (int i = 1; i <= length; i++) {
            check ^= bytes[i];
        }
        return check == bytes[length + 1] ? new String(bytes, 1, length, StandardCharsets.UTF_8) : null;
    }

    static int otsu(int[] grey) {
        int[] histogram = new int[256];
        for (int value : grey) {
            histogram[value]++;
        }
        long sumAll = 0;
        for (int i = 0; i < 256; i++) {
            sumAll += (long) i * histogram[i];
        }
        long sumBack = 0, weightBack = 0;
        double best = -1;
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            weightBack += histogram[t];
            if (weightBack == 0 || weightBack == grey.length) {
                continue;
            }
            sumBack += (long) t * histogram[t];
            double d = (double) sumBack / weightBack - (double) (sumAll - sumBack) / (grey.length - weightBack);
            double between = (double) weightBack * (grey.length - weightBack) * d * d;
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }
}
