/*
 * Checks the game's rules on a GameScreen built in setUp with a seeded Random and never shown, so
 * no loop runs and each test drives the game by hand. step moves the cab and then the passengers
 * once, and the tests write states, inputs and clocks straight into the fields. A fresh screen is
 * made before every test, so no test depends on another. The score test uses a store name of its
 * own, which keeps its records apart from the game's store that CaveCabTest reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a game screen of the tests' own that
 * nothing runs: the tests step its cab and passengers as GameScreen.run does.
 */
public class RulesTest extends Phone
{
    private GameScreen screen;
    private Player cab;
    private Level level;

    @Before
    public void setUp()
    {
        // Seed 7 makes every random choice the same from run to run, so the direction chooseAction
        // picks can be asserted.
        screen = new GameScreen(new ResourceLoader(), new SaveData(), new Random(7));
        cab = screen.player;
        level = screen.level;
    }

    private void step()
    {
        cab.update();
        level.updateObjects();
    }

    /**
     * Puts the cab at x, y falling at vy and steps until it has landed,
     * crashed or had the given number of steps.
     */
    private void drop(int x, int y, int vy, int steps)
    {
        // place clears landed, so the loop below stops only on a new landing, a crash or the step
        // limit.
        place(cab, x, y, 0, vy);
        for(int i = 0; i < steps && !cab.landed && !screen.crashed; i++)
        {
            step();
        }
    }

    @Test
    public void slowLandingHoldsFasterBouncesFastestCrashes()
    {
        // 30000 is under half a pixel a step (30000 / 65536 ≈ 0.46) and settles within ten steps.
        // 100000, about 1.5 pixels, bounces back up on the first step without a crash, and 160000,
        // about 2.4 pixels, crashes on the first step.
        drop(16, 24, 30000, 10);
        assertTrue(cab.landed);
        drop(16, 24, 100000, 1);
        assertFalse(cab.landed);
        assertTrue(cab.velY < 0);
        assertFalse(screen.crashed);
        drop(16, 24, 160000, 1);
        assertTrue(screen.crashed);
    }

    @Test
    public void aCeilingOrWallHitAtFullSpeedCrashesASlowerOneBounces()
    {
        // At y 42, going up at full speed, the cab hits the ceiling on the first step; with
        // verticalInput untouched it bounces down, but with verticalInput set to 0 the same hit
        // crashes.
        place(cab, 16, 42, 0, -Player.MAX_SPEED);
        step();
        assertFalse(screen.crashed);
        assertTrue(cab.velY > 0);
        place(cab, 16, 42, 0, -Player.MAX_SPEED);
        cab.verticalInput = 0;
        step();
        assertTrue(screen.crashed);

        screen.crashed = false;
        // The input goes back to -1, meaning no input, and the crash flag is cleared by hand
        // before each check.
        cab.verticalInput = -1;
        // Full speed into the left wall from x 10, or into the right wall from x 175, crashes in
        // one step.
        place(cab, 10, 44, -Player.MAX_SPEED, -8000);
        step();
        assertTrue(screen.crashed);
        screen.crashed = false;
        place(cab, 175, 44, Player.MAX_SPEED, -8000);
        step();
        assertTrue(screen.crashed);
    }

    @Test
    public void landingFindsThePadTypeOfItsPlatform()
    {
        Rescuer passenger = level.objects[0];
        // The passenger is put in the cab by hand, with target 2.
        passenger.state = Rescuer.STATE_RESCUED;
        cab.passenger = passenger;
        cab.setTarget(2);
        drop(40, 24, 0, 10);
        // Landing at 144, 64 keeps the target and the passenger aboard, so that pad does not
        // match; landing at 48, 112 clears the target and lets the passenger out, fleeing right.
        drop(144, 64, 0, 10);
        assertTrue(cab.landed);
        assertTrue(cab.targetSet);
        assertEquals(Rescuer.STATE_RESCUED, passenger.state);
        drop(48, 112, 0, 10);
        assertFalse(cab.targetSet);
        assertEquals(Rescuer.STATE_FLEE_RIGHT, passenger.state);
    }

    @Test
    public void aCallIsCancelledByTakingOffAndGivenUpAfterEighteenSeconds()
    {
        Rescuer passenger = level.objects[1];
        // With two passengers left, chooseAction sends this passenger walking left, and its sign
        // names a door other than its own, index 1.
        screen.setPassengersLeft(2);
        passenger.chooseAction();
        assertEquals(Rescuer.STATE_WALK_LEFT, passenger.state);
        assertTrue(passenger.signFrame != 1);
        // Up to 30 steps are allowed for the walk to end in a call for help.
        for(int i = 0; i < 30 && passenger.state != Rescuer.STATE_CALL_HELP; i++)
        {
            step();
        }
        assertEquals(Rescuer.STATE_CALL_HELP, passenger.state);
        // Landing 24 pixels to its left makes it signal.
        drop(passenger.posX - 24, passenger.posY, 0, 10);
        assertEquals(Rescuer.STATE_SIGNAL, passenger.state);

        // The screen was never started, so it is set to playing with stopTime -1 before keyPressed
        // takes the key as thrust; taking off then cancels the signal, and the passenger calls
        // again.
        screen.state = GameScreen.STATE_PLAYING;
        screen.stopTime = -1L;
        screen.keyPressed(Canvas.KEY_NUM2);
        step();
        assertEquals(Rescuer.STATE_CALL_HELP, passenger.state);

        // Moving the start back 18001 ms puts the wait one millisecond past eighteen seconds, so
        // the passenger gives up and hides. It then returns to its spawn point and goes idle,
        // without changing the count or the score.
        passenger.waitStart -= 18001;
        step();
        assertEquals(Rescuer.STATE_HIDE_RIGHT, passenger.state);
        for(int i = 0; i < 30 && passenger.state != Rescuer.STATE_IDLE; i++)
        {
            step();
        }
        assertEquals(passenger.spawnX, passenger.posX);
        assertEquals(2, screen.passengersLeft);
        assertEquals(0, screen.score);
    }

    @Test
    public void highScoresAreOrderedAndKeptInTheRecordStore()
    {
        SaveData data = new SaveData();
        // This store starts empty, so load fails and the default table is used; 200 is the least
        // score that enters that table.
        data.storeName = "RulesTest";
        assertFalse(data.load());
        assertTrue(data.qualifies(200));
        assertFalse(data.qualifies(199));
        // Scores are kept as strings, in order: 500 goes between 600 and 400, the lowest entry
        // drops out, and three entries are left.
        data.addScore("NEW", 500);
        assertArrayEquals(new String[] {"TOE", "NEW", "KMS"}, data.names);
        assertArrayEquals(new String[] {"600", "500", "400"}, data.scores);
        // The setting is saved and loaded along with the table.
        data.setSetting(1);
        assertTrue(data.save());

        SaveData loaded = new SaveData();
        loaded.storeName = "RulesTest";
        assertTrue(loaded.load());
        assertArrayEquals(data.names, loaded.names);
        assertArrayEquals(data.scores, loaded.scores);
        assertEquals(1, loaded.getSetting());
    }

    @Test
    public void eachDoorOfTheMapGetsAPassengerThatALoadAgainPutsBack()
    {
        int doors = 0;
        // Door tiles are map bytes 33 and 57, and there must be one passenger for each door.
        for(int i = 0; i < level.mapData.length; i++)
        {
            if(level.mapData[i] == 33 || level.mapData[i] == 57)
            {
                doors++;
            }
        }
        assertEquals(doors, level.objects.length);
        for(int i = 0; i < level.objects.length; i++)
        {
            Rescuer passenger = level.objects[i];
            // Tiles are 8 pixels, so the spawn tile is at row spawnY >> 3, column spawnX >> 3, and
            // the door is the next tile to the right: a spawn at 40, 104 reads row 13, column 6.
            byte door = level.mapData[(passenger.spawnY >> 3) * level.mapWidth + (passenger.spawnX >> 3) + 1];
            assertTrue(door == 33 || door == 57);
        }
        Rescuer first = level.objects[0];
        // After the first passenger is moved and set falling, loading level 0 again puts that same
        // object back at its spawn point, idle.
        first.setPosition(0, 0);
        first.state = Rescuer.STATE_FALLING;
        level.load(0, screen, cab, new Random(1));
        assertEquals(first, level.objects[0]);
        assertEquals(first.spawnX, first.posX);
        assertEquals(Rescuer.STATE_IDLE, first.state);

        // Level 1 has the same number of doors.
        level.load(1, screen, cab, new Random(1));
        assertEquals(1, level.currentLevel);
        assertEquals(doors, level.objects.length);
    }

    /**
     * Gives at most five bytes a read, as a resource stream on the phone may.
     */
    private static InputStream dribble(InputStream in)
    {
        return new FilterInputStream(in)
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                // Only array reads are capped; a single-byte read passes through unchanged.
                return super.read(b, off, Math.min(len, 5));
            }
        };
    }

    @Test
    public void artAndMapAreReadWholeFromAStreamThatGivesAFewBytesAtATime() throws Exception
    {
        // Only ResourceLoader is defined by this loader, from the same class path entry, so its
        // resource reads come through the override below five bytes at a time. Every other class,
        // Sprite among them, comes from the parent, which lets the cast below hold.
        URL classes = ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader dribbling = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader())
        {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                return name.equals("ResourceLoader") ? findClass(name) : super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name)
            {
                return dribble(super.getResourceAsStream(name));
            }
        };
        // Reflection is needed because this ResourceLoader is a different class from the one the
        // test was compiled against.
        Object loader = dribbling.loadClass("ResourceLoader").getConstructor().newInstance();
        Sprite[] sprites = (Sprite[]) loader.getClass().getField("sprites").get(loader);
        Sprite[] whole = new ResourceLoader().sprites;
        // Every sprite must match, pixel bytes and mask bytes, the sprite read from an unchunked
        // stream.
        for(int i = 0; i < whole.length; i++)
        {
            assertArrayEquals(whole[i].pixels, sprites[i].pixels);
            assertArrayEquals(whole[i].alpha, sprites[i].alpha);
        }

        // Level 1, read from the map file five bytes at a time, must give the same layout as the
        // one already loaded.
        byte[] firstLayout = level.mapData;
        level.mapStream = new DataInputStream(dribble(getClass().getResourceAsStream("/res/map.dat")));
        level.load(1, screen, cab, new Random(1));
        assertArrayEquals(firstLayout, level.mapData);
    }

    @Test
    public void cameraFollowsTheCabWithinTheMap()
    {
        // The camera centres on the point, in whole numbers: 60 - 96 / 2 = 12 and 40 - 65 / 2 = 8.
        // Near the far corner it stops at the map's size less the 96 x 65 screen.
        level.setCamera(60, 40);
        assertEquals(12, level.cameraX);
        assertEquals(8, level.cameraY);
        level.setCamera(180, 150);
        assertEquals(level.mapWidth * 8 - 96, level.cameraX);
        assertEquals(level.mapHeight * 8 - 65, level.cameraY);
    }

    @Test
    public void spriteAcrossTheTopLeftEdgeIsDrawnInPart()
    {
        Sprite sprite = new Sprite();
        sprite.width = 8;
        sprite.height = 8;
        // The sprite's one mask entry is null, which DirectGraphics treats as drawing every pixel.
        // Read one bit a pixel, byte 2's 0x10 is bit 19, which is row 2, column 3. Placed at -3,
        // -2, that pixel lands on 0, 0 in black, and its neighbour at column 4 lands on 1, 0 in
        // white.
        sprite.pixels = new byte[][] {{0, 0, 0x10, 0, 0, 0, 0, 0}};
        sprite.alpha = new byte[1][];
        sprite.setPosition(-3, -2);
        Image image = Image.createImage(8, 8);
        sprite.paint(DirectUtils.getDirectGraphics(image.getGraphics()));
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0x000000, rgb[0] & 0xffffff);
        assertEquals(0xffffff, rgb[1] & 0xffffff);
    }

    @Test
    public void nameEntryWrapsLettersAndCursor()
    {
        // Entry is switched on by hand, and the first initial starts at A.
        screen.state = GameScreen.STATE_NAME_ENTRY;
        screen.nameEntry = true;
        // DOWN from A gives 0, and UP brings A back.
        screen.keyPressed(DOWN);
        assertEquals('0', screen.alphabet.charAt(screen.initials[0]));
        screen.keyPressed(UP);
        assertEquals('A', screen.alphabet.charAt(screen.initials[0]));
        // The right soft key moves the cursor back, wrapping from the first of three initials to
        // the last; the left soft key on the last initial ends entry and resets the cursor to 0.
        screen.keyPressed(RIGHT_SOFT);
        assertEquals(2, screen.initialCursor);
        screen.keyPressed(LEFT_SOFT);
        assertFalse(screen.nameEntry);
        assertEquals(0, screen.initialCursor);
    }
}
