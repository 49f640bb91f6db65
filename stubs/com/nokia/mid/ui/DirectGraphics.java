/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Drawing with an ARGB colour; got from DirectUtils.getDirectGraphics.
 */
package com.nokia.mid.ui;

/**
 * Declares only fillPolygon, unlike Nokia's DirectGraphics, which also has triangle,
 * polygon-outline and pixel-array drawing methods.
 */
public interface DirectGraphics {
    /**
     * Fills the polygon of nPoints corners xPoints[xOffset + i], yPoints[yOffset + i] with
     * argbColor, whose top byte is the alpha.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}
