/*
 * Runs one play session on a 96 by 65 pixel canvas. run() executes on its own thread: it loads
 * each level, steps the player and the level's objects about every 20 ms and counts down the level
 * timer. It also moves the public state field through the get-ready, playing, crash, out-of-time,
 * level-complete, game-over and name-entry screens. paint() only reads that state and the HUD
 * sprites that setScore, showTime and setPassengersLeft prepare. Key events change paused, the
 * initials or state itself, and the run loop picks those changes up. After the playing states end,
 * a qualifying score is taken as three initials and saved.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that is also the Runnable for the game thread. run() blocks in sleeps for the
 * whole session, so it must run on its own thread rather than the UI thread.
 */
public class GameScreen extends FullCanvas implements Runnable {
    
    /**
     * -1 means no screen is set up yet, and paint() returns at once in that state. keyPressed also
     * sets -1 when the first soft key is pressed on the out-of-time screen.
     */
    public int state = -1;
    
    /**
     * Values of state. The run loop keeps going only while state is STATE_PLAYING or
     * STATE_GET_READY, so any other value set from either thread ends the session.
     */
    public static final int STATE_PLAYING = 0;
    public static final int STATE_GET_READY = 1;
    public static final int STATE_LEVEL_COMPLETE = 2;
    public static final int STATE_LEVEL_COMPLETE_BG = 3;
    public static final int STATE_OUT_OF_TIME = 4;
    public static final int STATE_CRASHED = 5;
    public static final int STATE_GAME_OVER = 6;
    public static final int STATE_GAME_COMPLETE = 7;
    public static final int STATE_NAME_ENTRY = 8;
    // Short pause between screens; nothing is drawn in this state
    public static final int STATE_TRANSITION = 9;
    
    public Level level;
    public Player player;
    /**
     * Three digit sprites cover countdowns up to 999 seconds. showTime fills them left to right.
     */
    public Sprite[] timerDigits = new Sprite[3];
    public Random random;
    /**
     * Five digit sprites, filled from the units digit leftwards by setScore, so a score must have
     * at most five digits.
     */
    public Sprite[] scoreDigits = new Sprite[5];
    public Sprite hudBox;
    public Sprite backQuitSprite;
    public Sprite pauseSprite;
    public Sprite menuCheckers;
    public Sprite propeller;
    public Sprite cab;
    public Sprite eyes;
    public Sprite clock;
    public Sprite getReady;
    public Sprite gameComplete;
    public Sprite gameOver;
    public Sprite levelCompleteBgSprite;
    public Sprite levelCompleteSprite;
    public Sprite leftBar;
    public Sprite highScoreBox;
    public Sprite outOfTime;
    public Sprite crash;
    public Sprite lifeIcon;
    public Sprite[] levelDigits = new Sprite[2];
    public Sprite arrow;
    public Sound levelCompleteSound;
    public Sound gameOverSound;
    public Sound lostLifeSound;
    public int score;
    public int lives;
    /**
     * Set by the run loop after a timeout, a crash or the last passenger. It is consumed and
     * cleared in the same loop pass, which calls startLevel.
     */
    public boolean reloadLevel;
    public int levelIndex;
    public boolean paused;
    /**
     * Moment pause began. On resume, the paused span is added to CaveCab.startTime, which run()
     * zeroes at session start.
     */
    public static long lastPauseTime;
    /**
     * -1 while no crash is pending. triggerCrash stores the crash moment, and the run loop acts on
     * it 1000 ms later. Key input to the player is ignored while it is set.
     */
    public long stopTime;
    public long startClock;
    public SaveData highScores;
    /**
     * Thirty-six selectable characters. Each entry of initials is an index into this string, kept
     * within 0 to 35 by keyPressed.
     */
    public String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    public byte[] initials = new byte[3];
    public int initialCursor;
    /**
     * Holds run() in its name-entry wait loop until keyPressed clears it after the third initial.
     */
    public boolean nameEntry;
    public int timeLeft;
    public int passengersLeft;
    public long levelStart;
    public Font font;
    /**
     * Stops triggerCrash from firing twice for one life. It also tells startLevel to skip the
     * level-complete screens when the level is restarted rather than advanced.
     */
    public boolean crashed;
    
    /**
     * Loads every sprite and sound once and places the fixed HUD pieces. Centring uses (96 -
     * width) / 2 and (65 - height) / 2, so a 40 pixel wide sprite lands at x = 28.
     */
    public GameScreen(ResourceLoader loader, SaveData highScores, Random random) {
        this.random = random;
        this.highScores = highScores;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        player = new Player(loader, this);
        level = new Level(loader);
        // levelIndex is still 0 here, so level 0 is loaded before the HUD and player are set up.
        level.load(levelIndex, this, player, random);
        
        for (int i = 0; i < scoreDigits.length; i++) {
            scoreDigits[i] = loader.getSprite("game_score_font.spr");
        }
        
        highScoreBox = loader.getSprite("menu_highscorebox.spr");
        highScoreBox.setPosition(0, 4);
        highScoreBox.setVisible(true);
        
        propeller = loader.getSprite("intro_propel.spr");
        cab = loader.getSprite("intro_cab.spr");
        eyes = loader.getSprite("eyes.spr");
        arrow = loader.getSprite("arrow.spr");
        
        // Centres the propeller in a 96 pixel span starting at x = 30 and puts the cab directly
        // beneath it.
        propeller.setPosition(30 + ((96 - propeller.width) / 2), 22);
        cab.setPosition(propeller.x, propeller.y + propeller.height);
        
        levelCompleteSprite = loader.getSprite("levelcomplete.spr");
        levelCompleteSprite.setPosition((96 - levelCompleteSprite.width) / 2, (65 - levelCompleteSprite.height) / 2);
        
        levelCompleteBgSprite = loader.getSprite("levelcompletebg.spr");
        levelCompleteBgSprite.setPosition(0, 0);
        
        leftBar = loader.getSprite("pleft.spr");
        leftBar.setPosition(81, 47);
        leftBar.setVisible(true);
        
        outOfTime = loader.getSprite("outoftime.spr");
        outOfTime.setPosition(0, 0);
        
        crash = loader.getSprite("crash.spr");
        crash.setPosition(0, 0);
        
        lifeIcon = loader.getSprite("cavecab.spr");
        lifeIcon.setPosition(4, 0);
        
        getReady = loader.getSprite("getready.spr");
        // Centred, then moved 20 pixels left and 3 up.
        getReady.setPosition(((96 - getReady.width) / 2) - 20, ((65 - getReady.height) / 2) - 3);
        
        gameOver = loader.getSprite("gameover.spr");
        gameOver.setPosition((96 - gameOver.width) / 2, (65 - gameOver.height) / 2);
        
        gameComplete = loader.getSprite("gamecomplete.spr");
        gameComplete.setPosition((96 - gameComplete.width) / 2, (65 - gameComplete.height) / 2);
        
        clock = loader.getSprite("clock.spr");
        clock.setPosition(4, 54);
        
        // The HUD box is the level's own tiles sprite object, so this position and later
        // visibility changes act on that shared sprite.
        hudBox = level.tiles;
        hudBox.setPosition(73, 52);
        
        menuCheckers = loader.getSprite("menu_checkers.spr");
        
        pauseSprite = loader.getSprite("pause.spr");
        pauseSprite.setPosition(16, 22);
        
        backQuitSprite = loader.getSprite("backquit.spr");
        backQuitSprite.setPosition(0, 54);
        
        player.reset(level, 0);
        
        for (int i = 0; i < timerDigits.length; i++) {
            timerDigits[i] = loader.getSprite("game_score_font.spr");
        }
        
        for (int i = 0; i < levelDigits.length; i++) {
            levelDigits[i] = loader.getSprite("game_score_font.spr");
        }
        
        // Each sound's data is the first pixel array of a loaded resource, played as a tone
        // sequence.
        Sprite lostLife = loader.getSprite("lostlife.snd");
        lostLifeSound = new Sound(lostLife.pixels[0], Sound.FORMAT_TONE);
        Sprite levelComplete = loader.getSprite("level_complete.snd");
        levelCompleteSound = new Sound(levelComplete.pixels[0], Sound.FORMAT_TONE);
        Sprite gameOverSnd = loader.getSprite("gameover.snd");
        gameOverSound = new Sound(gameOverSnd.pixels[0], Sound.FORMAT_TONE);
    }
    
    /**
     * Digit i, counted from the units, goes to x = 96 - 7(i + 1) - 2. For 120, the 0 is at x = 87,
     * the 2 at 80 and the 1 at 73. A digit's frame is its value, char minus '0'.
     */
    public void setScore(int score) {
        this.score = score;
        
        String scoreText = String.valueOf(score);
        for (int i = 0; i < scoreDigits.length; i++) {
            // Hides every digit first so that a shorter number leaves no stale digits showing.
            scoreDigits[i].setVisible(false);
        }
        for (int i = 0; i < scoreText.length(); i++) {
            scoreDigits[i].setVisible(true);
            scoreDigits[i].setFrame(scoreText.charAt(scoreText.length() - 1 - i) - '0');
            scoreDigits[i].setPosition(96 - ((i + 1) * 7) - 2, 3);
        }
    }
    
    /**
     * Clamps negatives to 0, stores the value, and lays the digits out left to right at x = 7(j +
     * 1) + 7. For 45, the 4 is at x = 14 and the 5 at x = 21, right of the clock at x = 4.
     */
    public void showTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        timeLeft = seconds;
        String timeText = String.valueOf(seconds);
        for (int j = 0; j < timerDigits.length; j++) {
            timerDigits[j].setVisible(false);
        }
        
        for (int j = 0; j < timeText.length(); j++) {
            timerDigits[j].setVisible(true);
            timerDigits[j].setFrame(timeText.charAt(j) - '0');
            timerDigits[j].setPosition(((j + 1) * 7) + 7, 54);
        }
        
        levelDigits[0].setVisible(true);
        levelDigits[1].setVisible(true);
    }
    
    /**
     * The frame is the count minus one, so 3 passengers shows frame 2. At zero or below, the bar
     * is hidden instead of being given frame -1.
     */
    public void setPassengersLeft(int passengersLeft) {
        if (passengersLeft > 0) {
            leftBar.setFrame(passengersLeft - 1);
            leftBar.setVisible(true);
        } else {
            leftBar.setVisible(false);
        }
        this.passengersLeft = passengersLeft;
    }
    
    /**
     * Counts the level objects that report busy. The run loop uses a nonzero count to stretch the
     * spawn interval from 7000 to 12000 ms.
     */
    public int countActive() {
        int active = 0;
        for (int i = 0; i < level.objects.length; i++) {
            if (level.objects[i].isBusy()) {
                active++;
            }
        }
        return active;
    }
    
    public void restart() {
        lives = 3;
        player.start(level, levelIndex);
        score = 0;
        levelIndex = 0;
    }
    /**
     * Time of the last rescuer action triggered by the run loop. startLevel resets it, so a new
     * level waits the full interval.
     */
    public long lastSpawn;
    /**
     * Advanced by the get-ready and name-entry wait loops. paint() derives the propeller, eyes and
     * cursor-blink animation from it.
     */
    public int frame;
    
    /**
     * Runs on the game thread and blocks in sleeps while transition screens show. Index 10 counts
     * as past the last level: it shows game complete for 4 s and wraps levelIndex to 0 without
     * loading, and the remaining state ends the run loop. Otherwise it loads the level and resets
     * the player. When advancing past level 0 without a crash or timeout, it first shows the two
     * level-complete screens for 2 s each.
     */
    private void startLevel(boolean carCrashed) {
        level.cameraX = 0;
        level.cameraY = 0;
        lastSpawn = CaveCab.elapsedMillis();
        hudBox.setVisible(false);
        
        levelStart = CaveCab.elapsedMillis();
        
        if (levelIndex == 10) {
            state = STATE_TRANSITION;
            try {
                Thread.sleep(1500L);
            } catch (Exception e) {
            }
            if (MenuCanvas.isSoundOn()) {
                levelCompleteSound.play(1);
            }
            state = STATE_GAME_COMPLETE;
            repaint();
            try {
                Thread.sleep(4000L);
            } catch (Exception e) {
            }
            levelIndex = 0;
        } else {
            // The count is read into the field so the setPassengersLeft call at the end shows the
            // new level's bar.
            passengersLeft = level.passengerCounts[levelIndex];
            level.load(levelIndex, this, player, random);
            player.reset(level, levelIndex);
            
            if (levelIndex > 0 && !carCrashed) {
                state = STATE_TRANSITION;
                try {
                    Thread.sleep(1500L);
                } catch (Exception e) {
                }
                state = STATE_LEVEL_COMPLETE_BG;
                if (MenuCanvas.isSoundOn()) {
                    levelCompleteSound.play(1);
                }
                repaint();
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
                state = STATE_LEVEL_COMPLETE;
                repaint();
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
            }
            
            // With no lives left the session goes straight to name entry, a state that also ends
            // the run loop.
            if (lives > 0) {
                state = STATE_GET_READY;
            } else {
                state = STATE_NAME_ENTRY;
            }
        }
        
        setPassengersLeft(passengersLeft);
        crashed = false;
    }
    
    /**
     * Order matters: the player moves first, then the objects, then the camera follows this tick's
     * player position. Shifting the fixed-point position right by 16 drops the fraction and gives
     * whole pixels.
     */
    private void stepWorld() {
        player.update();
        level.updateObjects();
        level.setCamera(player.posX >> 16, player.posY >> 16);
        player.drawSprite();
    }
    
    /**
     * Shows game over for 3.4 s. The caller then sets reloadLevel, and the next startLevel, seeing
     * no lives, switches to name entry.
     */
    private void showGameOver() {
        if (MenuCanvas.isSoundOn()) {
            gameOverSound.play(1);
        }
        state = STATE_GAME_OVER;
        repaint();
        try {
            Thread.sleep(3400L);
        } catch (Exception e) {
        }
    }
    
    /**
     * Session entry point. It resets score and timing, starts level 0, then loops while state is
     * playing or get-ready, ticking about every 20 ms. When the loop ends, it runs high-score
     * entry.
     */
    public void run() {
        paused = false;
        setScore(0);
        CaveCab.startTime = 0L;
        stopTime = -1L;
        levelStart = CaveCab.elapsedMillis();
        startClock = CaveCab.elapsedMillis();
        state = STATE_GET_READY;
        startLevel(false);
        // One step before the loop, so the world is positioned before the first get-ready paint.
        stepWorld();
        while (state == STATE_PLAYING || state == STATE_GET_READY) {
            if (state == STATE_PLAYING) {
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
                // Rescuer actions are spaced at least 7000 ms apart, or 12000 ms while any object
                // is busy. Both the last spawn and the level start must be that far back.
                int threshold = 7000;
                if (countActive() > 0) {
                    threshold = 12000;
                }
                if (CaveCab.elapsedMillis() - lastSpawn > threshold && CaveCab.elapsedMillis() - levelStart > threshold) {
                    boolean noneFleeing = true;
                    for (int i = 0; i < level.objects.length; i++) {
                        if (level.objects[i].isFleeing()) {
                            noneFleeing = false;
                        }
                    }
                    if (noneFleeing) {
                        // Math.abs of the random int modulo 3 selects among objects 0, 1 and 2.
                        int rescuerIndex = Math.abs(random.nextInt()) % 3;
                        lastSpawn = CaveCab.elapsedMillis();
                        level.objects[rescuerIndex].chooseAction();
                    }
                }
                if (!paused) {
                    long elapsed = CaveCab.elapsedMillis() - levelStart;
                    // The cast binds before the division, so whole seconds are subtracted. With a
                    // limit of 60 and 12500 ms elapsed, this gives 60 - 12 = 48.
                    int countdown = level.timeLimits[levelIndex] - (int) elapsed / 1000;
                    // A timeout counts only while no crash is pending, so one event costs one
                    // life. crashed = true makes the restart skip the level-complete screens.
                    if (countdown <= 0 && stopTime == -1L) {
                        crashed = true;
                        state = STATE_OUT_OF_TIME;
                        lives--;
                        repaint();
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        if (lives <= 0) {
                            showGameOver();
                        }
                        reloadLevel = true;
                        state = STATE_PLAYING;
                    }
                    // A crash takes effect 1 s after triggerCrash and shows the crash screen for 3
                    // s before the level restarts. Resetting stopTime to -1 re-enables player key
                    // input.
                    if (stopTime != -1L && CaveCab.elapsedMillis() - stopTime > 1000L) {
                        state = STATE_CRASHED;
                        lives--;
                        repaint();
                        try {
                            Thread.sleep(3000L);
                        } catch (Exception e) {
                        }
                        player.stopMoving();
                        if (lives <= 0) {
                            showGameOver();
                        }
                        reloadLevel = true;
                        state = STATE_PLAYING;
                        stopTime = -1L;
                    }
                    showTime(countdown);
                    // Eight clock frames per second. At 2300 ms, 8 * 2300 / 1000 = 18, and 18 % 8
                    // = 2.
                    clock.setFrame((int) (8L * elapsed / 1000L % 8L));
                    // With every passenger delivered the index advances. crashed is false here, so
                    // startLevel shows the level-complete screens.
                    if (passengersLeft == 0) {
                        levelIndex++;
                        reloadLevel = true;
                    }
                    if (reloadLevel) {
                        startLevel(crashed);
                        reloadLevel = false;
                        crashed = false;
                    }
                    // Draws and discards one value each tick, so later random choices also depend
                    // on how many ticks have passed.
                    random.nextInt();
                    stepWorld();
                    repaint();
                }
            }
            // Shows the full time limit and animates for 2 s. levelStart is then reset so the
            // countdown starts when play begins, not when the level loaded.
            if (state == STATE_GET_READY) {
                showTime(level.timeLimits[levelIndex]);
                long start = CaveCab.elapsedMillis();
                while (CaveCab.elapsedMillis() - start < 2000L) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                    }
                    repaint();
                    frame++;
                }
                state = STATE_PLAYING;
                levelStart = CaveCab.elapsedMillis();
            }
        }
        // Reached after game complete, after name entry chosen by startLevel, or after a quit from
        // pause. Only a qualifying score opens entry; otherwise nameEntry stays false and the wait
        // loop is skipped.
        boolean qualifies = false;
        nameEntry = false;
        if (highScores.qualifies(score)) {
            qualifies = true;
            nameEntry = true;
            state = STATE_NAME_ENTRY;
        }
        // Waits on the game thread, repainting every 30 ms, until keyPressed clears nameEntry.
        while (nameEntry) {
            repaint();
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
            frame++;
        }
        if (qualifies) {
            // Builds the three-letter name by indexing alphabet with each stored initial.
            highScores.addScore("" + alphabet.charAt(initials[0]) + alphabet.charAt(initials[1]) + alphabet.charAt(initials[2]), score);
            highScores.save();
        }
    }
    
    /**
     * Draws a white outer rectangle and a black inner one, then recolours each corner pixel by
     * pixel. drawRect with zero width and height marks a single pixel: black one step inside,
     * white on the outer corner point.
     */
    private void drawBorder(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, 95, 64);
        g.setColor(0, 0, 0);
        g.drawRect(1, 1, 93, 62);
        g.setColor(0, 0, 0);
        g.drawRect(2, 2, 0, 0);
        g.setColor(255, 255, 255);
        g.drawRect(1, 1, 0, 0);
        g.setColor(0, 0, 0);
        g.drawRect(93, 2, 0, 0);
        g.setColor(255, 255, 255);
        g.drawRect(94, 1, 0, 0);
        g.setColor(0, 0, 0);
        g.drawRect(2, 62, 0, 0);
        g.setColor(255, 255, 255);
        g.drawRect(1, 63, 0, 0);
        g.setColor(0, 0, 0);
        g.drawRect(93, 62, 0, 0);
        g.setColor(255, 255, 255);
        g.drawRect(94, 63, 0, 0);
    }
    
    /**
     * The propeller advances one of three frames per counted frame. The eyes change every 16
     * frames because frame >> 4 divides by 16, and they sit 2 right and 21 below the propeller's
     * top-left.
     */
    private void drawIntro(DirectGraphics dg) {
        propeller.setFrame(frame % 3);
        eyes.setPosition(propeller.x + 2, 21 + propeller.y);
        eyes.setFrame((frame >> 4) % 4);
        propeller.paint(dg);
        cab.paint(dg);
        eyes.paint(dg);
    }
    
    /**
     * The first chain draws the base screens, and the second draws the full-screen ones and
     * returns. STATE_TRANSITION matches neither chain, so nothing is drawn.
     */
    public void paint(Graphics g) {
        if (state == -1) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (state == STATE_GET_READY) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 96, 65);
            drawIntro(dg);
            drawBorder(g);
            getReady.paint(dg);
            // The level number is one-based on screen, and digit i goes to x = 37 + 7i.
            String levelOrdinal = String.valueOf(levelIndex + 1);
            for (int i = 0; i < levelDigits.length; i++) {
                levelDigits[i].setVisible(false);
            }
            for (int i = 0; i < levelOrdinal.length(); i++) {
                levelDigits[i].setVisible(true);
                levelDigits[i].setFrame(levelOrdinal.charAt(i) - '0');
                levelDigits[i].setPosition(((59 + (i * 7)) - 18) - 4, 30);
                levelDigits[i].paint(dg);
            }
        } else if (state == STATE_PLAYING) {
            level.paint(g);
            player.render(dg);
            for (int i = 0; i < timerDigits.length; i++) {
                timerDigits[i].paint(dg);
            }
            leftBar.paint(dg);
            clock.paint(dg);
            hudBox.paint(dg);
            // With no target set, arrows point towards the first busy object when it is more than
            // 32 pixels away on an axis. dy > 0 shows up, otherwise down; dx > 0 shows left,
            // otherwise right. A player at x 100 and target at x 40 gives dx = 60 and the left
            // arrow at x = 1.
            if (!player.targetSet) {
                Rescuer target = null;
                for (int i = 0; i < level.objects.length; i++) {
                    if (level.objects[i].isBusy()) {
                        target = level.objects[i];
                        break;
                    }
                }
                if (target != null) {
                    int dx = (player.posX >> 16) - target.posX;
                    int dy = (player.posY >> 16) - target.posY;
                    if (dy > 0) {
                        if (Math.abs(dy) > 32) {
                            arrow.setFrame(0);
                            arrow.setPosition(44, 1);
                            arrow.paint(dg);
                        }
                    } else if (Math.abs(dy) > 32) {
                        arrow.setPosition(44, 56);
                        arrow.setFrame(2);
                        arrow.paint(dg);
                    }
                    if (dx > 0) {
                        if (Math.abs(dx) > 32) {
                            arrow.setPosition(1, 28);
                            arrow.setFrame(1);
                            arrow.paint(dg);
                        }
                    } else if (Math.abs(dx) > 32) {
                        arrow.setPosition(88, 28);
                        arrow.setFrame(3);
                        arrow.paint(dg);
                    }
                }
            }
            // One icon per remaining life, 10 pixels apart from x = 4.
            for (int i = 0; i < lives; i++) {
                lifeIcon.setPosition(4 + (i * 10), 2);
                lifeIcon.paint(dg);
            }
            for (int i = 0; i < scoreDigits.length; i++) {
                scoreDigits[i].paint(dg);
            }
            // The checker sprite is drawn twice, stacked vertically, under the pause and back/quit
            // sprites.
            if (paused) {
                menuCheckers.setPosition(0, 0);
                menuCheckers.paint(dg);
                menuCheckers.setPosition(0, menuCheckers.height);
                menuCheckers.paint(dg);
                pauseSprite.paint(dg);
                backQuitSprite.paint(dg);
            }
        } else if (state == STATE_LEVEL_COMPLETE) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 96, 65);
            drawBorder(g);
            levelCompleteSprite.paint(dg);
        } else if (state == STATE_LEVEL_COMPLETE_BG) {
            levelCompleteBgSprite.paint(dg);
        }
        if (state == STATE_GAME_COMPLETE) {
            gameComplete.paint(dg);
            return;
        } else if (state == STATE_OUT_OF_TIME) {
            outOfTime.paint(dg);
            return;
        } else if (state == STATE_CRASHED) {
            crash.paint(dg);
            return;
        } else if (state == STATE_GAME_OVER) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 96, 65);
            drawBorder(g);
            gameOver.paint(dg);
            return;
        } else if (state == STATE_NAME_ENTRY) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 96, 65);
            highScoreBox.setVisible(true);
            highScoreBox.paint(dg);
            g.setColor(0, 0, 0);
            g.setFont(font);
            String enterName = "Enter name:";
            g.drawString(enterName, 48 - (font.stringWidth(enterName) >> 1), 27, 0);
            for (int i = 0; i < 3; i++) {
                String initial = String.valueOf(alphabet.charAt(initials[i]));
                g.drawString(initial, 35 + (i * 10) - (font.stringWidth(initial) >> 1), 41, 0);
            }
            // The cursor is visible for 5 of every 10 frames, underlining the initial at x = 35 +
            // 10 * initialCursor.
            if (frame % 10 < 5) {
                g.drawLine((35 + (initialCursor * 10)) - 3, 51, 35 + (initialCursor * 10) + 2, 51);
            }
            return;
        } else {
            return;
        }
    }
    
    /**
     * Records the crash moment, and the run loop applies it 1 s later. While crashed is set,
     * repeat calls return at once; startLevel and the run loop clear it. Sound and vibration
     * happen only when sound is on, and any exception from vibration is ignored.
     */
    public void triggerCrash() {
        if (crashed) {
            return;
        }
        stopTime = CaveCab.elapsedMillis();
        crashed = true;
        if (MenuCanvas.isSoundOn()) {
            lostLifeSound.play(1);
            try {
                DeviceControl.startVibra(1, 200L);
            } catch (Exception e) {
            }
        }
    }
    
    public void keyPressed(int keyCode) {
        if (state == STATE_OUT_OF_TIME && keyCode == KEY_SOFTKEY1) {
            state = -1;
        }
        if (state == STATE_PLAYING) {
            if (keyCode == KEY_SOFTKEY1) {
                // Pausing stores the moment. Resuming adds the paused span to CaveCab.startTime.
                if (!paused) {
                    paused = true;
                    lastPauseTime = CaveCab.elapsedMillis();
                } else {
                    paused = false;
                    CaveCab.startTime += CaveCab.elapsedMillis() - lastPauseTime;
                }
                repaint();
            }
            // Movement keys reach the player only while unpaused and with no crash pending.
            if (!paused && stopTime == -1L) {
                player.onKeyPressed(keyCode);
            }
            // Either other soft key while paused quits to name entry, which ends the run loop.
            if ((keyCode == KEY_SOFTKEY2 || keyCode == KEY_SOFTKEY3) && paused) {
                state = STATE_NAME_ENTRY;
            }
        } else if (state == STATE_NAME_ENTRY) {
            // Up and down step the current initial through alphabet. The second soft key moves
            // back, and the first moves forward and ends entry after the third initial.
            if (keyCode == KEY_UP_ARROW) {
                initials[initialCursor]++;
            } else if (keyCode == KEY_DOWN_ARROW) {
                initials[initialCursor]--;
            } else if (keyCode == KEY_SOFTKEY1) {
                initialCursor++;
                if (initialCursor > 2) {
                    nameEntry = false;
                }
            } else if (keyCode == KEY_SOFTKEY2) {
                initialCursor--;
            }
            // The cursor wraps at both ends, so after the third confirmation it returns to 0.
            if (initialCursor < 0) {
                initialCursor = 2;
            } else if (initialCursor > 2) {
                initialCursor = 0;
            }
            // The index wraps too: below 0 becomes 35, and above 35 becomes 0. Each press changes
            // it by one, so it never leaves byte range.
            if (initials[initialCursor] < 0) {
                initials[initialCursor] = (byte) (alphabet.length() - 1);
            } else if (initials[initialCursor] > alphabet.length() - 1) {
                initials[initialCursor] = 0;
            }
        }
    }
    
    /**
     * Passes the mapped game action rather than the raw key code, and does so in every state.
     */
    public void keyReleased(int keyCode) {
        player.onKeyReleased(getGameAction(keyCode));
    }
}
