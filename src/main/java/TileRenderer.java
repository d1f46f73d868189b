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
        buffer = Image.createImage(192, 160);
        graphics = buffer.getGraphics();
        widthTiles = mapWidth;
        heightTiles = mapHeight;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        drawTiles(directGraphics);
    }

    public void drawTiles(DirectGraphics graphics) {
        int j = -cameraY;
        int dataIndex = 0;
        for (int i = 0; i < heightTiles; i++) {
            int k = -cameraX;
            for (int m = 0; m < widthTiles; m++) {
                if (k > -8 && j > -8 && k < 192 && j < 160) {
                    byte id = mapData[dataIndex];
                    if (k < 0 || j < 0) {
                        // tile is clipped at the top or left edge, draw it row by row
                        int sx = 0;
                        int ax = k;
                        if (k < 0) {
                            sx = -k;
                            ax = 0;
                        }
                        int sy = 0;
                        int ay = j;
                        if (j < 0) {
                            sy = -j;
                            ay = 0;
                        }
                        int start = (sy * Player.TILE_SIZE) + sx;
                        for (int o = 0; o < Player.TILE_SIZE - sy; o++) {
                            graphics.drawPixels(tilePixels[id], tileAlpha[id], start, Player.TILE_SIZE,
                                    ax, ay + o, Player.TILE_SIZE - sx, 1, 0, 1);
                            start += Player.TILE_SIZE;
                        }
                    } else {
                        graphics.drawPixels(tilePixels[id], tileAlpha[id], 0, Player.TILE_SIZE,
                                k, j, Player.TILE_SIZE, Player.TILE_SIZE, 0, 1);
                    }
                }
                k += Player.TILE_SIZE;
                dataIndex++;
            }
            j += Player.TILE_SIZE;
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
