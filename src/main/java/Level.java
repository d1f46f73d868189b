import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the tile map, camera and rescuers for one level. Maps are read one after another from a
 * single resource stream.
 */
public class Level {

    /** Camera pixel x position. */
    public int cameraX;
    /** Camera pixel y position. */
    public int cameraY;
    public Sprite tiles;
    public ResourceLoader resources;
    public DataInputStream mapStream;
    /**
     * The byte data that represents the game map to be rendered.
     */
    public byte[] mapData;
    /**
     * Map width in tiles
     */
    public int mapWidth;
    /**
     * Map height in tiles
     */
    public int mapHeight;
    public Rescuer objects[];
    /**
     * Index of the loaded level
     */
    public int currentLevel = -1;
    /** Map renderer that draws the tiles into an off-screen image once. */
    public TileRenderer renderer;
    public int[] timeLimits = new int[]{90, 60, 50, 50, 50, 45, 45, 45, 45, 40};
    public int[] passengerCounts = new int[]{2,3,3,4,4,5,5,6,6,6};
    
    public Level(ResourceLoader loader) {
        resources = loader;
        tiles = loader.getSprite("tiles.spr");
    }

    /**
     * Loading the current level again only respawns the objects. A new level reads the next map
     * record from the open stream, so every level after 0 must follow the previous one in order.
     */
    public void load(int level, GameScreen listener, Player player, Random rand) {
        if (currentLevel != level) {
            currentLevel = level;
            cameraX = 0;
            cameraY = 0;
            String mapName = "/res/map.dat";
            try {
                byte size[] = new byte[2];
                // Only level 0 reopens the resource. Every other level continues reading where the
                // previous one stopped.
                if (level == 0) {
                    if (mapStream != null) {
                        mapStream.close();
                    }
                    mapStream = new DataInputStream(getClass().getResourceAsStream(mapName));
                }
                // The header is two unsigned bytes, width then height in tiles. For example, 40
                // and 30 give a 1200-byte tile array.
                mapStream.readFully(size);
                mapWidth = ResourceLoader.unsignedByte(size[0]);
                mapHeight = ResourceLoader.unsignedByte(size[1]);
                mapData = new byte[mapWidth * mapHeight];
                mapStream.readFully(mapData);
                renderer = new TileRenderer(tiles, mapData, mapWidth, mapHeight);
                // This first pass counts the marker tiles so the objects array is sized exactly.
                int count = 0;
                for (int i = 0; i < mapData.length; i++) {
                    for (int j = 0; j < Player.objectTileIds.length; j++) {
                        if (mapData[i] == Player.objectTileIds[j]) {
                            count++;
                        }
                    }
                }
                objects = new Rescuer[count];
                int offset = 0;
                int i = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        for (int j = 0; j < Player.objectTileIds.length; j++) {
                            if (mapData[i] == Player.objectTileIds[j]) {
                                objects[offset] = new Rescuer(resources, rand, listener, player, j);
                                // Each object is placed one tile left of its marker. For example,
                                // column 5, row 3 gives pixel 32, 24.
                                objects[offset].spawn(this, (col * Player.TILE_SIZE) - Player.TILE_SIZE, (row * Player.TILE_SIZE));
                                offset++;
                            }
                        }
                        i++;
                    }
                }
            } catch (Exception ex) {
            }
        }
        // This runs on every call, so reloading the current level returns each object to its
        // stored position.
        for (int i = 0; i < objects.length; i++) {
            objects[i].spawn(this, objects[i].posX, objects[i].posY);
        }
    }

    public void updateObjects() {
        for (int i = 0; i < objects.length; i++) {
            objects[i].update();
        }
    }

    /**
     * Sets the top left bound of the current camera.
     * @param worldX
     * @param worldY
     */
    public void setCamera(int worldX, int worldY) {
        // The focus point sits 48 px right of and 32 px below the camera's top left. Below those
        // offsets the camera keeps its previous value.
        if (worldY > 32) {
            cameraY = worldY - 32;
        }
        if (worldX > 48) {
            cameraX = worldX - 48;
        }
        // Clamps to the last full 96 by 65 view. For example, a 40-tile map stops at cameraX 224.
        if (cameraX > (mapWidth * Player.TILE_SIZE) - 96) {
            cameraX = (mapWidth * Player.TILE_SIZE) - 96;
        }
        if (cameraY > (mapHeight * Player.TILE_SIZE) - 65) {
            cameraY = (mapHeight * Player.TILE_SIZE) - 65;
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i].updateSprites();
        }
        renderer.setCamera(cameraX, cameraY);
    }

    public void paint(Graphics g) {
        renderer.paint(g);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < objects.length; i++) {
            objects[i].paint(directGraphics);
        }
    }
}
