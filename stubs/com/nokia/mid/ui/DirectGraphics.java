/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only what GameCanvas calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills the polygon of the first nPoints points, blending the ARGB colour over what is there. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
