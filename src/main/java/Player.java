/*
 * Simulates a thrust-driven craft on a tile map. Key callbacks set two input axes, and update()
 * moves a 16.16 fixed-point position by its velocity, then applies thrust, gravity and speed caps.
 * It then probes corner pixels against tile bitmaps to bounce, land or report a crash to the
 * GameScreen listener. On landing it searches the tile row for a pickup tile and tells the
 * passenger when that tile matches the target from setTarget; while landed it signals level
 * objects at the same height. start or reset must run before update because collision reads level,
 * and drawSprite places the sprite relative to the camera before render paints it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;

public class Player {

    /**
     * Position in 16.16 fixed point: the high half is pixels, so 70 << 16 is pixel 70.
     */
    public int posX = 70 << 16;
    public int posY = 10 << 16;
    /**
     * Same fixed-point units as the position and added to it once per update; 65536 is one pixel
     * per frame.
     */
    public int velX;
    public int velY;
    /** Player sprite. **/
    public Sprite sprite;
    /**
     * Set to 0 for up 1 for down and -1 for no input.
     */
    public int verticalInput = -1;
    /**
     * Set to 0 for left 1 for right and -1 for no input.
     */
    public int horizontalInput = -1;
    public static final int DIR_LEFT = 0;
    public static final int DIR_RIGHT = 1;
    //-----------
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    //-----------
    public Level level;
    /**
     * True while resting on a solid tile. It zeroes horizontal velocity, freezes the animation and
     * skips the wall and ceiling checks.
     */
    public boolean landed;
    //---------- key collision test points
    public int floorProbeX[] = new int[]{0, 7};
    public int floorProbeY[] = new int[]{7, 7};
    public int ceilProbeX[] = new int[]{0, 7};
    public int ceilProbeY[] = new int[2];
    public int leftProbeX[] = new int[2];
    public int leftProbeY[] = new int[]{0, 6};
    public int rightProbeX[] = new int[]{7, 7};
    public int rightProbeY[] = new int[]{0, 6};
    /** Pixel positions for starting each level. **/
    public int startX[] = new int[]{36, 168, 40, 40, 70, 130, 56, 88, 66, 46};
    public int startY[] = new int[]{14, 60, 55, 55, 100, 50, 100, 98, 47, 18};
    /** List of tiles the player can land on. **/
    public static int solidTileIds[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 61, 62, 63, 64, 65, 66};
    /** List of tiles that identify the type of a landing spot. **/
    public static int pickupTileIds[] = new int[]{41, 42, 43};
    /** List of tile indices that represent objects to be placed in the level. **/
    public static int objectTileIds[] = new int[]{33, 57};
    /** List of tiles the player can collide with. **/
    public static int blockingTileIds[] = new int[]{13, 14, 15, 16, 17, 26, 27, 28, 29, 0, 1, 2, 3, 4, 5, 6, 7, 61, 62, 63, 64, 65, 66};
    /** Id of the blank tile, which is never collided with. **/
    public static int emptyTileId = 24;

    /** Speed limit for horizontal and upward travel, also the crash threshold. */
    public static final int MAX_SPEED = 150000;
    /** Whether a target landing spot is currently set. **/
    public boolean targetSet;
    /** Type of the target landing spot. **/
    public int targetId;
    /**
     * Gets scanNearby(false) when the craft lands on the target spot.
     */
    public Rescuer passenger;
    /**
     * Receives triggerCrash on any crash.
     */
    public GameScreen listener;
    public boolean paused;
    public int pendingX;
    public int pendingY;
    /**
     * Pixel edge of a tile; the shifts by 3 used elsewhere rely on it being 8.
     */
    public static final int TILE_SIZE = 8;

    /**
     * Create the player and load its sprite
     */
    public Player(ResourceLoader loader, GameScreen gameScreen) {
        listener = gameScreen;
        sprite = loader.getSprite("cavecab.spr");
    }

    /**
     * Begin the game at the currently active level
     */
    public void start(Level l, int startLevel) {
        reset(l, startLevel);
    }

    /**
     * id is an index into pickupTileIds that a later landing must match; a matching landing clears
     * targetSet.
     */
    public void setTarget(int id) {
        targetId = id;
        targetSet = true;
    }

    /**
     * Tests whether the pixel at the given world position is solid
     * in one of the given tiles
     */
    private boolean isBlocked(int testX, int testY, int[] indices) {
        // Points above the map count as empty.
        if (testY < 0) {
            return false;
        }
        int mapPosX = testX >> 3;
        int mapPosY = testY >> 3;
        if (mapPosX < 0) {
            mapPosX = 0;
        }
        if (mapPosY < 0) {
            mapPosY = 0;
        }
        if (mapPosX >= level.mapWidth) {
            mapPosX = level.mapWidth - 1;
        }
        if (mapPosY >= level.mapHeight) {
            mapPosY = level.mapHeight - 1;
        }
        // The map is row-major with one byte per tile, read unsigned so ids above 127 compare as
        // positive.
        int tileIndex = ResourceLoader.unsignedByte(level.mapData[(testX >> 3) + ((testY >> 3) * level.mapWidth)]);
        if (tileIndex == emptyTileId) {
            return false;
        }
        // Only tiles listed in indices get the pixel test; any other tile is passable.
        for (int i = 0; i < indices.length; i++) {
            int tile = indices[i];
            if (tile == tileIndex) {
                int dx = testX - (mapPosX << 3);
                int dy = testY - (mapPosY << 3);
                if (dy < 0) {
                    dy = 0;
                }
                // Each tile row is a bit mask with the leftmost pixel in bit 7. Precedence makes
                // this 1 << (7 - dx) before the &, so dx = 2 tests mask 0x20.
                int value = level.tiles.pixels[tileIndex][dy] & 1 << 7 - (dx & 7);
                if (value > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pulses the vibrator for 40 ms only when sound is on; any exception from an unsupported
     * device is ignored.
     */
    public void vibrate() {
        if (MenuCanvas.isSoundOn()) {
            try {
                DeviceControl.startVibra(1, 40);
            } catch (Exception ex) {
                // vibra disabled or not supported
            }
        }
    }

    /**
     * Position moves by the previous frame's velocity before the inputs change that velocity, so
     * thrust shows up one frame later.
     */
    public void update() {
        if (verticalInput == -1 && horizontalInput == -1) {
            sprite.setFrame(0);
        } else // animate while moving
        {
            // The animation cycles only while airborne with some input held.
            if (!landed) {
                sprite.setFrame((sprite.getFrame() + 1) % sprite.frameCount);
            }
        }
        int oldX = posX;
        int oldY = posY;
        posX += velX;
        posY += velY;
        // Vertical controls
        if (verticalInput == 1) {
            // Down thrust plus the 8000 gravity below adds 28000 per frame.
            velY += 20000;
        }
        if (verticalInput == 0) {
            // Up thrust replaces gravity for a net -20000 per frame, lifts the craft off and
            // cancels every object's signal.
            velY -= 20000;
            landed = false;
            Rescuer objects[] = level.objects;
            for (int i = 0; i < objects.length; i++) {
                objects[i].cancelSignal();
            }
        } else {
            velY += 8000;
        }
        // Horizontal controls
        if (horizontalInput == DIR_LEFT) {
            velX -= 20000;
        }
        if (horizontalInput == DIR_RIGHT) {
            velX += 20000;
        }
        // Horizontal speed is capped at MAX_SPEED each way, about 2.3 pixels per frame.
        if (velX < -MAX_SPEED) {
            velX = -MAX_SPEED;
        }
        if (velX > MAX_SPEED) {
            velX = MAX_SPEED;
        }
        if (landed) {
            velX = 0;
        }

        // Rising is capped at MAX_SPEED but falling may reach 200000, so a free fall can pass the
        // crash threshold.
        if (velY < -MAX_SPEED) {
            velY = -MAX_SPEED;
        }
        if (velY > 200000) {
            velY = 200000;
        }
        // Stop at side walls
        if (posX < 0) {
            // Map edges push the craft back inside and bounce it at half speed.
            posX = 0;
            velX = -(velX / 2);
            vibrate();
        }
        // Ceiling collisions
        if (posY < 0) {
            posY = 0;
            velY = -(velY / 2);
            vibrate();
        }
        // Keeps the whole sprite inside the map: a 20-tile-wide map and an 8-pixel sprite give 160
        // - 1 - 8 = 151.
        if (posX >> 16 > (level.mapWidth << 3) - 1 - sprite.width) {
            posX = (((level.mapWidth << 3) - 1 - sprite.width) << 16);
            velX = -(velX / 2);
            vibrate();
        }
        if (posY >> 16 > (level.mapHeight << 3) - 1 - sprite.height) {
            posY = (((level.mapHeight << 3) - 1 - sprite.height) << 16);
            // At the bottom edge, falling faster than MAX_SPEED also crashes.
            if (Math.abs(velY) > MAX_SPEED) {
                listener.triggerCrash();
            }
            velY = -(velY / 2);
            vibrate();
        }
        // Set by any probe hit. At the end it restores the previous frame's position, so the
        // probes do not stay inside a tile.
        boolean collided = false;
        // Floor collisions test
        if (velY > 0) {
            if (isBlocked((posX >> 16) + floorProbeX[0], (posY >> 16) + floorProbeY[0], solidTileIds)
                    || // left side
                    isBlocked((posX >> 16) + floorProbeX[1], (posY >> 16) + floorProbeY[1], solidTileIds)) // right side
            {
                // Landing speed decides the outcome: above MAX_SPEED crashes and below 50000
                // lands. In between, the blocking test below bounces the craft, since every solid
                // id is also a blocking id.
                if (Math.abs(velY) > MAX_SPEED) {
                    listener.triggerCrash();
                }
                if (Math.abs(velY) < 50000) {
                    velY = 0;
                    velX = 0;
                    collided = true;
                    int index;
                    if (!landed) {
                        landed = true;
                        // index is the tile column of the sprite's left edge, and lineStart is
                        // where its tile row begins in mapData.
                        index = ((posX >> 16) >> 3);
                        int type = -1;
                        int lineStart = ((posY >> 16) >> 3) * level.mapWidth;
                        // Scans up to 9 tiles left and right within the row. A later match
                        // overwrites an earlier one, so the match farthest away wins, and the
                        // right side wins at equal distance; type ends as its pickupTileIds index,
                        // or -1 if none.
                        for (int i = 0; i < 10; i++) {
                            if ((0 <= (-i + index))) {
                                byte t = level.mapData[(-i + index) + lineStart];
                                for (int j = 0; j < pickupTileIds.length; j++) {
                                    if (t == pickupTileIds[j]) {
                                        type = j;
                                        break;
                                    }
                                }
                            }
                            if (i + index < level.mapWidth) {
                                byte t = level.mapData[(i + index) + lineStart];
                                for (int j = 0; j < pickupTileIds.length; j++) {
                                    if (t == pickupTileIds[j]) {
                                        type = j;
                                        break;
                                    }
                                }
                            }
                        }
                        // Reaching the chosen spot notifies the passenger and clears the target,
                        // so this fires once.
                        if (targetSet && type == targetId) {
                            passenger.scanNearby(false);
                            targetSet = false;
                        }
                    }
                }
            }
            // Blocking collisions
            if (isBlocked((posX >> 16) + floorProbeX[0], (posY >> 16) + floorProbeY[0], blockingTileIds)
                    || // left side
                    isBlocked((posX >> 16) + floorProbeX[1], (posY >> 16) + floorProbeY[1], blockingTileIds)) // right side 
            {
                // Bounces off blocking tiles at half speed; after a landing velY is already 0, so
                // only the rollback flag matters.
                collided = true;
                velY = -(velY / 2);
            }
        }
        if (!landed) {
            // Ceiling collisions
            if (velY < 0) {
                if (isBlocked((posX >> 16) + ceilProbeX[0], (posY >> 16) + ceilProbeY[0], blockingTileIds)
                        || // left side
                        isBlocked((posX >> 16) + ceilProbeX[1], (posY >> 16) + ceilProbeY[1], blockingTileIds)) // right side
                {
                    collided = true;
                    // Hits at MAX_SPEED or more crash; slower hits vibrate and rebound at half
                    // speed.
                    if (Math.abs(velY) >= MAX_SPEED) {
                        listener.triggerCrash();
                    } else {
                        vibrate();
                    }
                    velY = -(velY / 2);
                }

            }

            // Left wall collisions
            if (velX < 0) {
                if (isBlocked((posX >> 16) + leftProbeX[0], (posY >> 16) + leftProbeY[0], blockingTileIds)
                        || // top
                        isBlocked((posX >> 16) + leftProbeX[1], (posY >> 16) + leftProbeY[1], blockingTileIds)) // bottom
                {
                    collided = true;
                    // Same crash rule as the ceiling, applied to horizontal speed.
                    if (Math.abs(velX) >= MAX_SPEED) {
                        listener.triggerCrash();
                    } else {
                        vibrate();
                    }
                    velX = -velX / 2;
                }
            }

            // Right wall collisions
            if (velX > 0) {
                if (isBlocked((posX >> 16) + rightProbeX[0], (posY >> 16) + rightProbeY[0], blockingTileIds)
                        || // top
                        isBlocked((posX >> 16) + rightProbeX[1], (posY >> 16) + rightProbeY[1], blockingTileIds)) // bottom
                {
                    collided = true;
                    if (Math.abs(velX) >= MAX_SPEED) {
                        listener.triggerCrash();
                    } else {
                        vibrate();
                    }
                    velX = -velX / 2;
                }
            }
        }
        if (collided) {
            posX = oldX;
            posY = oldY;
        }
        // While landed with no target set, each object whose y is within 4 pixels of the craft's
        // top edge is signalled again every frame.
        if (landed) {
            // Signal the objects at the same height as the landed player
            Rescuer objects[] = level.objects;
            for (int i = 0; i < objects.length; i++) {
                if (Math.abs((posY >> 16) - objects[i].getPosY()) < 5) {
                    if (!targetSet) {
                        objects[i].startSignal();
                    }
                }
            }
        }
    }

    /**
     * Reset the player back to the level start
     */
    public void reset(Level l, int startLevel) {
        level = l;
        // The start tables hold pixels, so they are shifted into fixed point, and the camera is
        // moved to the start pixel.
        posX = startX[startLevel] << 16;
        posY = startY[startLevel] << 16;
        l.setCamera(posX >> 16, posY >> 16);
        landed = false;
        targetSet = false;
        targetId = -1;
        // Clears velocity and inputs so no momentum or held key carries into the new attempt.
        velX = 0;
        velY = 0;
        verticalInput = -1;
        horizontalInput = -1;
    }

    /**
     * Force the player to stop depending on keys pushed
     */
    public void stopMoving() {
        // Drops both input axes but leaves velocity alone, so the craft keeps drifting under
        // gravity.
        verticalInput = -1;
        horizontalInput = -1;
    }

    /**
     * Position the render components such that they're at the player's location
     */
    public void drawSprite() {
        // Converts the fixed-point position to screen pixels relative to the level camera; call it
        // before render.
        sprite.setPosition((posX >> 16) - level.cameraX, (posY >> 16) - level.cameraY);
    }

    public void onKeyPressed(int key) {
        // Downward and sideways thrust need the craft airborne; key 2 always thrusts up and lifts
        // off.
        if (key == Canvas.KEY_NUM8 && !landed) {
            verticalInput = 1;
        }
        if (key == Canvas.KEY_NUM2) {
            verticalInput = 0;
            landed = false;
        }
        if (key == Canvas.KEY_NUM4 && !landed) {
            horizontalInput = DIR_LEFT;
        }
        if (key == Canvas.KEY_NUM6 && !landed) {
            horizontalInput = DIR_RIGHT;
        }
    }

    public void onKeyReleased(int key) {
        // Releasing either key of an axis clears that whole axis.
        if (key == Canvas.DOWN) {
            verticalInput = -1;
        }
        if (key == Canvas.UP) {
            verticalInput = -1;
        }
        if (key == Canvas.LEFT) {
            horizontalInput = -1;
        }
        if (key == Canvas.RIGHT) {
            horizontalInput = -1;
        }
    }

    public void render(DirectGraphics directGraphics) {
        sprite.paint(directGraphics);
    }
}
