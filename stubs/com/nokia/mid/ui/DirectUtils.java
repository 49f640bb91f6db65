/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Its DirectGraphics paints a translucent polygon with MIDP 2.0 only: the polygon is
 * scan-converted (even-odd, pixel centres, like fillRect for a rectangle) into an ARGB buffer
 * over its bounding box within the clip, then drawn as an RGB image with alpha, which MIDP blends
 * over what is there (MicroEmulator's drawRGB copies the pixels without blending or clipping).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics is provided, unlike Nokia's DirectUtils, which also has createImage
 * methods.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    static class Direct implements DirectGraphics {
        private Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                int argbColor) {
            if (nPoints < 3)
                return;
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                int x = xPoints[xOffset + i], y = yPoints[yOffset + i];
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
            // Only the part inside the clip can show.
            int cx = g.getClipX(), cy = g.getClipY();
            if (minX < cx) minX = cx;
            if (minY < cy) minY = cy;
            if (maxX > cx + g.getClipWidth()) maxX = cx + g.getClipWidth();
            if (maxY > cy + g.getClipHeight()) maxY = cy + g.getClipHeight();
            int w = maxX - minX, h = maxY - minY;
            if (w <= 0 || h <= 0)
                return;
            int[] rgb = new int[w * h];
            double[] xs = new double[nPoints];
            for (int row = 0; row < h; row++) {
                double yc = minY + row + 0.5;
                int n = 0;
                for (int i = 0; i < nPoints; i++) {
                    int j = (i + 1) % nPoints;
                    double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                    double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                    if ((y1 <= yc && yc < y2) || (y2 <= yc && yc < y1))
                        xs[n++] = x1 + (yc - y1) * (x2 - x1) / (y2 - y1);
                }
                // insertion sort of the crossings
                for (int i = 1; i < n; i++) {
                    double v = xs[i];
                    int k = i - 1;
                    while (k >= 0 && xs[k] > v) {
                        xs[k + 1] = xs[k];
                        k--;
                    }
                    xs[k + 1] = v;
                }
                for (int i = 0; i + 1 < n; i += 2) {
                    // pixels whose centre px + 0.5 lies in [xs[i], xs[i + 1])
                    int from = (int) Math.ceil(xs[i] - 0.5) - minX;
                    int to = (int) Math.ceil(xs[i + 1] - 0.5) - minX;
                    if (from < 0) from = 0;
                    if (to > w) to = w;
                    for (int px = from; px < to; px++)
                        rgb[row * w + px] = argbColor;
                }
            }
            g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
