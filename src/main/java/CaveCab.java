import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CaveCab extends MIDlet implements Runnable
{
    /**
     * Set by the constructor so static helpers can reach the MIDlet; quit() clears it again.
     */
    public static CaveCab instance;
    
    /**
     * Game loop thread
     */ 
    public Thread thread;
    
    public GameScreen gameScreen;
    
    public MenuCanvas menuScreen;
    
    /**
     * Splash screen displayed during game initialization
     */ 
    public SplashScreen splashScreen;
    
    /**
     * Reference time subtracted from the current time by elapsedMillis().
     */ 
    public static long startTime;
    
    /**
     * Returns the time elapsed (in milliseconds) since startTime,
     * for use with timing routines throughout the game
     * 
     * @return the elapsed time in milliseconds
     */ 
    public static long elapsedMillis()
    {
        // startTime starts at 0, and until something assigns it this returns plain wall-clock
        // milliseconds.
        return System.currentTimeMillis() - startTime;
    }
    
    public CaveCab()
    {
        // Store reference to the MIDlet for use by other classes.
        instance = this;
        
        // Create save data and random number generator
        SaveData saveData = new SaveData();
        Random random = new Random(System.currentTimeMillis());
        
        // Load sprites
        ResourceLoader resourceLoader = new ResourceLoader();
        // All screens share one loader, so whichever screen asks first for a sprite name gets the
        // original and later ones get copies.
        splashScreen = new SplashScreen(resourceLoader);
        gameScreen = new GameScreen(resourceLoader, saveData, random);
        menuScreen = new MenuCanvas(resourceLoader, saveData, random);
        
        // create the game loop thread
        thread = new Thread(this);
        
        // Start game loop thread 
        thread.start();
    }
    
    /**
     * When midlet is launched, the initial screen will be the splash screen
     */ 
    public void startApp()
    {
        // startApp runs again when resuming after pauseApp; setting the splash only while nothing
        // is current keeps a resume on the same screen.
        if (Display.getDisplay(this).getCurrent() == null)
        {
            Display.getDisplay(this).setCurrent(splashScreen);
        }
    }
    
    public void run()
    {
        boolean firstTime = true;
        
        // Show splash screen
        splashScreen.showSplash();
        
        // This loop never ends on its own; the application leaves through quit().
        while (true)
        {
            // Passes true only on the first pass through the loop.
            menuScreen.setVisible(firstTime);
            Display.getDisplay(this).setCurrent(menuScreen);
            menuScreen.run();
            gameScreen.restart();
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.run();
            firstTime = false;
        }
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional)
    {
        // No resources to clean up
    }
    
    /**
     * Quits the game.
     */ 
    public static void quit()
    {
        // notifyDestroyed does not make the platform call destroyApp, so it is called by hand
        // first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
