/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    /**
     * Returns a DirectGraphics that draws on the given Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new DirectGraphics(graphics);
    }
}
