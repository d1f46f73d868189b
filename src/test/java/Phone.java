import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * CaveCab started once in MicroEmulator without a window, on the phone's
 * 96x65 screen with the record store in memory, and the keys and waits
 * the tests drive it with.
 */
public class Phone
{
    /**
     * These are Nokia key codes, as FullCanvas defines them: -6 and -7 are the soft keys, -5 is
     * select, and -1 and -2 are the up and down arrows.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;

    /**
     * The MIDlet is started once, when the class is first used, and shared by every test class
     * that extends Phone.
     */
    public static final CaveCab midlet = start();

    private static CaveCab start()
    {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "96", "65", "CaveCab"});
        return CaveCab.instance;
    }

    public static MenuCanvas menu()
    {
        return midlet.menuScreen;
    }

    public static GameScreen game()
    {
        return midlet.gameScreen;
    }

    public static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Waits until the condition holds, and fails when it has not after the given time.
     */
    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException
    {
        // The condition is tested before the clock, so one that already holds passes even with no
        // time left. After that it is polled every 5 ms.
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Starts a game from the menu through the two instruction screens, and
     * waits for it to be played.
     */
    public static GameScreen startGame() throws InterruptedException
    {
        MenuCanvas menu = menu();
        GameScreen game = game();
        await("the menu", 10000, () -> current() == menu && menu.menuReady);
        // Rows wrap, so stepping down always reaches row 2, which starts the game.
        while(menu.menuRow != 2)
        {
            menu.keyPressed(DOWN);
        }
        menu.keyPressed(LEFT_SOFT);
        await("the instructions", 1000, () -> menu.instructionsSprite.visible);
        menu.keyPressed(LEFT_SOFT);
        await("the second instructions", 1000, () -> menu.instructions2Sprite.visible);
        menu.keyPressed(LEFT_SOFT);
        await("get ready", 1000, () -> current() == game && game.state == GameScreen.STATE_GET_READY);
        await("play", 3000, () -> game.state == GameScreen.STATE_PLAYING);
        return game;
    }

    /**
     * Pauses the game, places the cab, and resumes it.
     */
    public static void teleport(GameScreen game, int x, int y, int vx, int vy) throws InterruptedException
    {
        // The cab is moved while the game is paused, so the game's loop does not step it half set.
        // The 60 ms wait lets the pause take hold first.
        game.keyPressed(LEFT_SOFT);
        Thread.sleep(60);
        place(game.player, x, y, vx, vy);
        game.keyPressed(LEFT_SOFT);
    }

    /**
     * Puts the cab at x, y (pixels) flying at vx, vy (pixels a frame, times 65536).
     */
    public static void place(Player cab, int x, int y, int vx, int vy)
    {
        // Positions are fixed point with 16 bits of fraction: 40 pixels is 40 << 16 = 2621440.
        cab.posX = x << 16;
        cab.posY = y << 16;
        cab.velX = vx;
        cab.velY = vy;
        // This is cleared so the cab is not held as landed where it was before.
        cab.landed = false;
    }
}
