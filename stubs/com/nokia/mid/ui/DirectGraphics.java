/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * only drawPixels in format 1 (one bit a pixel, eight to a byte, most
 * significant bit first, a set bit black), drawn on a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels at x, y. Offset and scanlength count pixels.
     * A pixel is drawn where its mask bit is set, or always for a null mask.
     * Each row is drawn as runs of one colour, which the Graphics clips at the
     * edge of what it draws on, as the phone does.
     */
    public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        int color = graphics.getColor();
        for(int row = 0; row < height; row++)
        {
            int rowStart = offset + row * scanlength;
            int runStart = 0;
            int runValue = value(pixels, transparencyMask, rowStart);
            for(int col = 1; col <= width; col++)
            {
                int next = col < width ? value(pixels, transparencyMask, rowStart + col) : -1;
                if(next != runValue)
                {
                    if(runValue >= 0)
                    {
                        graphics.setColor(runValue);
                        graphics.fillRect(x + runStart, y + row, col - runStart, 1);
                    }
                    runStart = col;
                    runValue = next;
                }
            }
        }
        graphics.setColor(color);
    }

    /**
     * Returns the colour of the given pixel, or -1 where the mask leaves it out.
     */
    private static int value(byte[] pixels, byte[] transparencyMask, int bit)
    {
        if(transparencyMask != null && !isSet(transparencyMask, bit))
        {
            return -1;
        }
        return isSet(pixels, bit) ? 0x000000 : 0xffffff;
    }

    private static boolean isSet(byte[] bits, int index)
    {
        return (bits[index >> 3] & (0x80 >> (index & 7))) != 0;
    }
}
