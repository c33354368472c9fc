/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only what GameCanvas calls. The polygon is drawn as an ARGB image, which the emulator blends
 * where the Graphics' translation and clip put it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
                if (n < 3) {
                    return;
                }
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    minX = Math.min(minX, xs[xOffset + i]);
                    maxX = Math.max(maxX, xs[xOffset + i]);
                    minY = Math.min(minY, ys[yOffset + i]);
                    maxY = Math.max(maxY, ys[yOffset + i]);
                }
                int w = maxX - minX + 1, h = maxY - minY + 1;
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (inside(xs, xOffset, ys, yOffset, n, minX + x + 0.5, minY + y + 0.5)) {
                            rgb[y * w + x] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    /** Even-odd rule: a point is inside when a ray to its right crosses the edges an odd number of times. */
    static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, double px, double py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
