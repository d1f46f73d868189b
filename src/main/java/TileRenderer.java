/*
 * Draws a tile map into a 192x160 off-screen image and copies that image to the screen with a
 * camera offset. The constructor builds the buffer and draws the tiles once with the camera at
 * 0,0; setCamera only changes the offset used by later drawTiles and paint calls. Tiles are 8x8,
 * taken from the tileset's pixel and alpha arrays by tile id.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer {

    public Sprite tileset;
    public byte[] mapData;
    public int widthTiles;
    public int heightTiles;
    public byte tilePixels[][];
    public byte tileAlpha[][];
    public Image buffer;
    public Graphics graphics;
    public int cameraX;
    public int cameraY;

    public TileRenderer(Sprite tileset, byte[] mapData, int mapWidth, int mapHeight) {
        tileAlpha = tileset.alpha;
        tilePixels = tileset.pixels;
        this.mapData = mapData;
        // The buffer is fixed at 192 by 160, and drawTiles culls against the same size.
        buffer = Image.createImage(192, 160);
        graphics = buffer.getGraphics();
        widthTiles = mapWidth;
        heightTiles = mapHeight;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        drawTiles(directGraphics);
    }

    public void drawTiles(DirectGraphics directGraphics) {
        int y = -cameraY;
        // Advances for every tile, drawn or not, so it always equals i * widthTiles + m.
        int dataIndex = 0;
        for (int i = 0; i < heightTiles; i++) {
            int x = -cameraX;
            for (int m = 0; m < widthTiles; m++) {
                // Keeps only tiles at least partly inside the buffer; x > -8 admits tiles hanging
                // off the left.
                if (x > -Player.TILE_SIZE && y > -Player.TILE_SIZE && x < 192 && y < 160) {
                    byte id = mapData[dataIndex];
                    // Tiles clipped on the right or bottom are drawn whole and left to the
                    // graphics clip.
                    if (x < 0 || y < 0) {
                        // tile is clipped at the top or left edge, draw it row by row
                        int sx = 0;
                        int ax = x;
                        if (x < 0) {
                            sx = -x;
                            ax = 0;
                        }
                        int sy = 0;
                        int ay = y;
                        if (y < 0) {
                            sy = -y;
                            ay = 0;
                        }
                        // For x = -3 and y = -2: sx 3, sy 2 and start 19, then 6 rows of 5 pixels
                        // drawn at (0,0) to (0,5).
                        int start = (sy * Player.TILE_SIZE) + sx;
                        for (int o = 0; o < Player.TILE_SIZE - sy; o++) {
                            directGraphics.drawPixels(tilePixels[id], tileAlpha[id], start, Player.TILE_SIZE,
                                    ax, ay + o, Player.TILE_SIZE - sx, 1, 0, 1);
                            start += Player.TILE_SIZE;
                        }
                    } else {
                        directGraphics.drawPixels(tilePixels[id], tileAlpha[id], 0, Player.TILE_SIZE,
                                x, y, Player.TILE_SIZE, Player.TILE_SIZE, 0, 1);
                    }
                }
                x += Player.TILE_SIZE;
                dataIndex++;
            }
            y += Player.TILE_SIZE;
        }
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, -cameraX, -cameraY, 0);
    }

    public void setCamera(int cameraX, int cameraY) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
    }
}
