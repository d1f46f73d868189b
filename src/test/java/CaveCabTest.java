/*
 * Plays the emulated game end to end, pressing keys on the menu and game screens and polling with
 * await for the result a player would see. JUnit runs the tests in name order, and all of them
 * share the one MIDlet that Phone starts, so each test begins where the last one left off. t02 to
 * t04 work on the menu the splash led to, t06 flies the game t05 began, t07 spends its lives and
 * returns to the menu, and t12 ends the MIDlet for good. Where play would take long, carry places
 * the cab through teleport, which pauses around the write, while callPassenger winds the game's
 * clocks back directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game's jobs, one after another on the one phone, as a player would
 * go through them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaveCabTest extends Phone
{
    @Test
    public void t01_startShowsTheSplashThenTheMenu() throws Exception
    {
        SplashScreen splash = midlet.splashScreen;
        // Each wait counts from the end of the one before, so the splash has up to eight seconds
        // in all; the logo must give way to the support screen before the menu appears.
        await("the splash logo", 2000, () -> current() == splash && splash.logo.visible);
        await("the support screen", 3000, () -> splash.support.visible && !splash.logo.visible);
        await("the menu", 3000, () -> current() == menu() && menu().running);
    }

    @Test
    public void t02_menuIntroIsSkippedAndUpDownMoveBetweenRows() throws Exception
    {
        MenuCanvas menu = menu();
        // The menu's intro is still running when the menu first shows, so the rows are not ready
        // yet.
        assertFalse(menu.menuReady);
        // The left soft key skips the intro: the rows appear, and the menu's tick is then found at
        // 10000 or more.
        menu.keyPressed(LEFT_SOFT);
        await("the menu rows", 1000, () -> menu.menuReady && menu.arrowSprite.visible);
        assertTrue(menu.tick >= 10000);
        // Kept so the test can check that wrapping back to row 0 puts the arrow back where it
        // began.
        int top = menu.arrowSprite.y;
        menu.keyPressed(DOWN);
        assertEquals(1, menu.menuRow);
        // Each row moves the arrow down, and two rows take it more than 10 pixels below the top.
        menu.keyPressed(DOWN);
        assertEquals(2, menu.menuRow);
        assertTrue(menu.arrowSprite.y > top + 10);
        // There are three rows, 0 to 2: DOWN from row 2 wraps to 0, and UP from row 0 wraps to 2.
        menu.keyPressed(DOWN);
        assertEquals(0, menu.menuRow);
        menu.keyPressed(UP);
        assertEquals(2, menu.menuRow);
        menu.keyPressed(UP);
        menu.keyPressed(UP);
        assertEquals(0, menu.menuRow);
        assertEquals(top, menu.arrowSprite.y);
    }

    @Test
    public void t03_highScoreTableOpensAndCloses()
    {
        MenuCanvas menu = menu();
        // t02 left the arrow on row 0, where the left soft key opens the high-score table as
        // overlay 1.
        menu.keyPressed(LEFT_SOFT);
        assertEquals(1, menu.overlayMode);
        // While the table is open, DOWN leaves the row where it was; the right soft key closes the
        // table.
        menu.keyPressed(DOWN);
        assertEquals(0, menu.menuRow);
        menu.keyPressed(RIGHT_SOFT);
        assertEquals(0, menu.overlayMode);
    }

    @Test
    public void t04_soundToggleIsSaved()
    {
        MenuCanvas menu = menu();
        // Row 1 is the sound toggle, and sound starts on.
        menu.keyPressed(DOWN);
        assertTrue(MenuCanvas.isSoundOn());
        menu.keyPressed(LEFT_SOFT);
        // Switching sound off shows the row's second sprite and saves setting 1 to the record
        // store, as a fresh SaveData reading it back shows; switching it on again saves 0.
        assertFalse(MenuCanvas.isSoundOn());
        assertTrue(menu.menuSprites[1][1].visible);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertEquals(1, saved.getSetting());
        menu.keyPressed(LEFT_SOFT);
        assertTrue(MenuCanvas.isSoundOn());
        saved.load();
        assertEquals(0, saved.getSetting());
    }

    @Test
    public void t05_gameStartsThroughTheInstructionsAtLevelOne() throws Exception
    {
        // startGame walks down from row 1, where t04 left the menu, to row 2, and then through
        // both instruction screens.
        GameScreen game = startGame();
        // Level one shows as a single digit 1 with the second digit hidden, and the game starts
        // with three lives, no score and the passenger count at index 0.
        assertEquals(1, game.levelDigits[0].getFrame());
        assertFalse(game.levelDigits[1].visible);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        assertEquals(game.level.passengerCounts[0], game.passengersLeft);
    }

    @Test
    public void t06_flying() throws Exception
    {
        GameScreen game = game();
        Player cab = game.player;
        await("a slow landing at the start", 2000, () -> cab.landed);
        // Positions are pixels times 65536, so shifting right by 16 gives whole pixels; the cab
        // must stay on that row while it is landed.
        int landed = cab.posY >> 16;
        Thread.sleep(200);
        assertTrue(cab.landed);
        assertEquals(landed, cab.posY >> 16);

        // Keypad 2, 6, 4 and 8 thrust up, right, left and down; a velY below zero means the cab is
        // moving up.
        game.keyPressed(Canvas.KEY_NUM2);
        await("thrust up", 500, () -> cab.velY < 0 && !cab.landed);
        game.keyPressed(Canvas.KEY_NUM6);
        await("thrust right", 500, () -> cab.velX > 0);
        game.keyReleased(Canvas.KEY_NUM6);
        // Releasing a key sets the input back to -1, which is the value for no key held.
        assertEquals(-1, cab.horizontalInput);
        game.keyPressed(Canvas.KEY_NUM4);
        await("thrust left", 500, () -> cab.velX < 0);
        game.keyReleased(Canvas.KEY_NUM4);
        assertEquals(-1, cab.horizontalInput);
        // The cab is still climbing here, so the down thrust shows as velY rising above this
        // value, not as velY turning positive.
        int climbing = cab.velY;
        game.keyPressed(Canvas.KEY_NUM8);
        await("thrust down", 500, () -> cab.velY > climbing);
        game.keyReleased(Canvas.KEY_NUM8);
        assertEquals(-1, cab.verticalInput);

        // Held at rest in open air, gravity alone must build velY past 20000 within half a second.
        teleport(game, 40, 44, 0, 0);
        await("gravity", 500, () -> cab.velY > 20000);
        // Flying left at 100000 toward the left wall from x 10, the cab bounces back to the right,
        // stays at x 8 or more, and is not crashed at this speed.
        teleport(game, 10, 44, -100000, -30000);
        await("a bounce off the wall", 500, () -> cab.velX > 0);
        assertTrue(cab.posX >= 8 << 16);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
    }

    @Test
    public void t07_livesAreLostToACrashAndTheClockThenTheGameIsOver() throws Exception
    {
        GameScreen game = game();
        // Falling at 190000 makes the cab crash (RulesTest already crashes at 160000); the crash
        // costs one life and restarts the level.
        teleport(game, 16, 20, 0, 190000);
        await("the crash", 2000, () -> game.state == GameScreen.STATE_CRASHED);
        assertEquals(2, game.lives);
        await("the level again", 6000, () -> game.state == GameScreen.STATE_PLAYING);

        // Winding the level start back 90 seconds makes the level's clock run out at once, which
        // also costs a life.
        game.levelStart -= 90000;
        await("out of time", 1000, () -> game.state == GameScreen.STATE_OUT_OF_TIME);
        assertEquals(1, game.lives);
        await("the level again", 5000, () -> game.state == GameScreen.STATE_PLAYING);

        game.levelStart -= 90000;
        // With the last life spent, the game shows game over and then returns to the menu by
        // itself.
        await("game over", 3000, () -> game.state == GameScreen.STATE_GAME_OVER);
        assertEquals(0, game.lives);
        await("the menu", 5000, () -> current() == menu());
    }

    @Test
    public void t08_passengersAreCarriedUntilTheLevelIsDone() throws Exception
    {
        // t07 ended on the menu, so a new game is started; the first level has two passengers, as
        // the one left after the first carry shows.
        GameScreen game = startGame();
        Rescuer first = callPassenger(game);
        carry(game, first);
        assertEquals(1, game.passengersLeft);
        assertEquals(0, game.leftBar.getFrame());
        int score = game.score;
        // The first delivery scores at least 5 points.
        assertTrue(score >= 5);

        carry(game, callPassenger(game));
        // The second delivery completes the level, and the completion screen adds to the score
        // before level 2's get-ready, where the cab restarts at x 168.
        await("the level complete screen", 3000, () -> game.state == GameScreen.STATE_LEVEL_COMPLETE_BG);
        assertTrue(game.score > score);
        await("level 2", 7000, () -> game.state == GameScreen.STATE_GET_READY);
        // currentLevel counts from 0, so 1 is the second level.
        assertEquals(1, game.level.currentLevel);
        assertEquals(game.level.passengerCounts[1], game.passengersLeft);
        assertEquals(168, game.player.posX >> 16);
        await("play", 3000, () -> game.state == GameScreen.STATE_PLAYING);

        // A passenger the cab touches, here by landing 2 pixels above it, falls, then goes back to
        // its spawn point and waits idle, and it is not counted as carried.
        Rescuer touched = callPassenger(game);
        teleport(game, touched.posX, touched.posY - 2, 0, 0);
        await("the touched passenger falling", 500, () -> touched.state == Rescuer.STATE_FALLING);
        await("the passenger back at the door", 3000, () -> touched.state == Rescuer.STATE_IDLE);
        assertEquals(touched.spawnX, touched.posX);
        assertEquals(game.level.passengerCounts[1], game.passengersLeft);
    }

    @Test
    public void t09_pauseResumeAndQuit() throws Exception
    {
        GameScreen game = game();
        // The cab is placed in open air, so it would fall if the game ran.
        teleport(game, 100, 40, 0, 0);
        game.keyPressed(LEFT_SOFT);
        assertTrue(game.paused);
        // The wait after pausing lets a frame already under way finish before posY is read.
        Thread.sleep(60);
        int y = game.player.posY;
        int timeLeft = game.timeLeft;
        // Over two seconds of pause the cab must not move, and once play resumes the level clock
        // must have lost at most one second, so the clock stops while paused.
        Thread.sleep(2100);
        assertEquals(y, game.player.posY);
        game.keyPressed(LEFT_SOFT);
        assertFalse(game.paused);
        await("the cab falling again", 500, () -> game.player.posY > y);
        assertTrue(timeLeft - game.timeLeft <= 1);
        // Pausing and starting the MIDlet through the emulator must come back to the game screen,
        // not to the menu.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        phone.startApp();
        Thread.sleep(100);
        assertSame(game, current());

        // In the pause, SELECT quits to the menu.
        game.keyPressed(LEFT_SOFT);
        game.keyPressed(SELECT);
        await("the menu", 1000, () -> current() == menu());
    }

    @Test
    public void t10_aQualifyingScoreIsEnteredIntoTheTable() throws Exception
    {
        GameScreen game = startGame();
        // 650 beats the table's top entry of 600, so quitting through the pause asks for initials.
        game.setScore(650);
        game.keyPressed(LEFT_SOFT);
        game.keyPressed(SELECT);
        await("name entry", 1000, () -> game.nameEntry);
        // Every initial starts at A and UP steps forward: two UPs make C, none leaves A, and one
        // makes B. Each left soft key moves on to the next initial, and the third one ends entry
        // with CAB.
        int[] keys = {UP, UP, LEFT_SOFT, LEFT_SOFT, UP, LEFT_SOFT};
        for(int i = 0; i < keys.length; i++)
        {
            game.keyPressed(keys[i]);
        }
        await("the menu", 1000, () -> current() == menu());
        SaveData saved = new SaveData();
        saved.load();
        assertEquals("CAB", saved.names[0]);
        // The new 650 takes first place and pushes the earlier 600 down to second.
        assertEquals("650", saved.scores[0]);
        assertEquals("600", saved.scores[1]);
        assertEquals("TOE", saved.names[1]);
    }

    @Test
    public void t11_theGameIsCompleteAfterTheTenthLevel() throws Exception
    {
        GameScreen game = startGame();
        // The game is paused while the level index and passenger count are set, so no frame sees
        // one change without the other.
        game.keyPressed(LEFT_SOFT);
        Thread.sleep(60);
        // Index 9 is the tenth level; with no passengers left, resuming ends it and so the whole
        // game, after which the index is back at 0.
        game.levelIndex = 9;
        game.setPassengersLeft(0);
        game.keyPressed(LEFT_SOFT);
        await("game complete", 3000, () -> game.state == GameScreen.STATE_GAME_COMPLETE);
        await("the menu", 6000, () -> current() == menu());
        assertEquals(0, game.levelIndex);
    }

    @Test
    public void t12_quitEndsTheMidlet()
    {
        // Runs last: once quit, both the instance and the emulator's context for the MIDlet are
        // cleared, so no later test could use them.
        CaveCab.quit();
        assertNull(CaveCab.instance);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    /**
     * Lets the game call out a passenger now rather than 7 s into the level.
     */
    private static Rescuer callPassenger(GameScreen game) throws InterruptedException
    {
        // lastSpawn is moved along with levelStart, so the time since the last call has passed as
        // well as the time into the level.
        game.lastSpawn -= 7000;
        game.levelStart -= 7000;
        // A one-element array is used because the lambda cannot assign a local; if several
        // passengers are calling, the last one in object order is returned.
        Rescuer[] waiting = new Rescuer[1];
        await("a passenger calling for help", 3000, () -> {
            for(int i = 0; i < game.level.objects.length; i++)
            {
                if(game.level.objects[i].state == Rescuer.STATE_CALL_HELP)
                {
                    waiting[0] = game.level.objects[i];
                }
            }
            return waiting[0] != null;
        });
        return waiting[0];
    }

    /**
     * Lands beside the passenger, waits for it to board, and lands at the
     * pad its sign asks for.
     */
    private static void carry(GameScreen game, Rescuer passenger) throws InterruptedException
    {
        int passengersLeft = game.passengersLeft;
        // Landing 24 pixels left of the passenger, at its height, is near enough for it to signal
        // and board.
        teleport(game, passenger.posX - 24, passenger.posY, 0, 0);
        await("the sign", 1000, () -> passenger.state == Rescuer.STATE_SIGNAL);
        await("the passenger boarding", 4000, () -> passenger.state == Rescuer.STATE_RESCUED);
        // The HUD shows the tile of the pad the sign names; signFrame also indexes level.objects,
        // and the door of the object at that index is the destination.
        assertEquals(Player.pickupTileIds[passenger.signFrame], game.hudBox.getFrame());
        assertTrue(game.hudBox.visible);
        Rescuer destination = game.level.objects[passenger.signFrame];
        teleport(game, destination.spawnX - 24, destination.spawnY, 0, 0);
        // Being let out makes the passenger flee, and the count drops only once it reaches its
        // door.
        await("the passenger let out", 1000, () -> passenger.isFleeing());
        await("the passenger in the door", 3000, () -> game.passengersLeft == passengersLeft - 1);
    }
}
