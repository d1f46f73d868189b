/*
 * Holds one animated bitmap with its position, current frame and visibility, and draws it through
 * Nokia DirectGraphics onto a 96 by 65 area. Copies made through the copy constructor share the
 * frame arrays but start at position 0,0, at frame 0 and visible.
 */
import com.nokia.mid.ui.DirectGraphics;

public class Sprite
{
    public int width;
    public int height;
    public int x;
    public int y;
    public int frame;
    public int frameCount = 1;
    public byte[][] pixels;
    public byte[][] alpha;
    public boolean visible = true;
    
    public Sprite()
    {
        
    }
    
    public Sprite(Sprite other)
    {
        pixels = other.pixels;
        alpha = other.alpha;
        frameCount = other.frameCount;
        width = other.width;
        height = other.height;
    }
    
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    
    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    
    public void setFrame(int frame)
    {
        this.frame = frame;
    }
    
    public int getFrame()
    {
        return frame;
    }
    
    public void paint(DirectGraphics directGraphics)
    {
        if(!visible)
        {
            return;
        }
        
        // Skips sprites that lie fully outside the area.
        if(x > -width && y > -height && y < 65 && x < 96)
        {
    	    if(x >= 0 && y >= 0)
            {
                directGraphics.drawPixels(pixels[frame], alpha[frame], 0, width, x, y, width, height, 0, 1);
            }
            else
            {
                // For a sprite hanging off the left or top edge, drawing starts tx columns and ty
                // rows into the bitmap; with x = -3, y = -2 and width 10, p = 2*10 + 3 = 23, and
                // each of the height-2 rows draws 7 pixels at screen x 0.
                int tx = 0;
                int ty = 0;
                int sx = x;
                int sy = y;
                
                if(x < 0)
                {
                    tx = -x;
                    sx = 0;
                }
                
                if(y < 0)
                {
                    ty = -y;
                    sy = 0;
                }
                
                int p = ty * width + tx;
                
                // Draw sprite as row blits
                for(int i=0; i<height - ty; i++)
                {
                    directGraphics.drawPixels(pixels[frame], alpha[frame], p, width, sx, sy+i, width - tx, 1, 0, 1);
                    p += width;
                }
            }
        }
    }
}
