/*
 * A canvas that shows the splash logo and then a support screen, for two seconds each. showSplash
 * blocks its caller for about four seconds and is run on the game thread from CaveCab.run, before
 * the menu appears.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class SplashScreen extends FullCanvas
{   
    public Sprite logo;
    public Sprite support;
    
    public SplashScreen(ResourceLoader resourceLoader)
    {
        // Load resources
        logo = resourceLoader.getSprite("splash_logo.spr");
        // Centres the logo in the 96 by 65 area that Sprite.paint draws into.
        logo.setPosition((96 - logo.width) / 2, (65 - logo.height) / 2);
        support = resourceLoader.getSprite("support.spr");
        support.setPosition(0, 0);
    }
    
    public void paint(Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        logo.paint(directGraphics);
        support.paint(directGraphics);
    }
    
    public void showSplash()
    {
        // Display logo for 2 seconds
        logo.setVisible(true);
        support.setVisible(false);
        // repaint only queues a paint; the sleep that follows gives the canvas time to draw.
        repaint();
        
        try
        {
            // Pause
            Thread.sleep(2000);
        }
        catch(Exception e1)
        {
            // Do Nothing
        }
                
        // Display support information for 2 seconds
        logo.setVisible(false);
        support.setVisible(true);
        repaint();
        
        try
        {
            // Pause
            Thread.sleep(2000);
        }
        catch(Exception e1)
        {
            // Do Nothing
        }
    }
}
