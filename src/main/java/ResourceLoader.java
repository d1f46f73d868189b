/*
 * Reads every packed sprite and sound asset from one bundled data file at construction, in the
 * order of resourceNames, and hands them out by name. Each record is a six-byte header followed by
 * one bit-packed bitmap per frame and, when flagged, an equal set of alpha masks. getSprite gives
 * the first caller the stored Sprite itself and every later caller a fresh Sprite that shares its
 * frame arrays, so position, frame and visibility stay separate per caller.
 */
import java.io.DataInputStream;

public class ResourceLoader
{
    /**
     * The order must match the record order in the data file, since the constructor pairs the i-th
     * record with the i-th name; the .snd entries are read with the same sprite layout.
     */
    public final String[] resourceNames =
    {
        "instructions2.spr",
        "gamecomplete.spr",
        "cavecab.spr",
        "clock.spr",
        "cloud.spr",
        "eyes.spr",
        "game_score_font.spr",
        "getready.spr",
        "instructions.spr",
        "intro_propel.spr",
        "levelcomplete.spr",
        "levelcompletebg.spr",
        "logo.spr",
        "menu_arrow.spr",
        "menu_checkers.spr",
        "menu_highscore.spr",
        "menu_highscorebox.spr",
        "menu_sndoff.spr",
        "menu_sndon.spr",
        "menu_start.spr",
        "outoftime.spr",
        "pause.spr",
        "pfall.spr",
        "pleft.spr",
        "pmad.spr",
        "pwalk.spr",
        "pwave.spr",
        "sign.spr",
        "splash_logo.spr",
        "tiles.spr",
        "crash.spr",
        "gameover.spr",
        "intro_cab.spr",
        "arrow.spr",
        "intro.snd",
        "gameover.snd",
        "level_complete.snd",
        "lostlife.snd",
        "rescue.snd",
        "support.spr",
        "backquit.spr"
    };
    
    /**
     * Set once getSprite has handed out the stored instance for that index.
     */
    public boolean[] loaded;
    
    public Sprite[] sprites;
    
    /**
     * Widens a signed byte to the range 0..255, so -1 becomes 255.
     */
    public static final int unsignedByte(byte b)
    {
        return b < 0 ? b + 256 : b;
    }
    
    public ResourceLoader()
    {
        loaded = new boolean[resourceNames.length];
        sprites = new Sprite[resourceNames.length];
        String resourcePath = "/res/res.dat";
        
        // Any read failure ends the loop; sprites already read stay usable, and later entries
        // remain null, so getSprite returns null for them.
        try
        {
            // Extract binary data from input stream
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            // Header layout: frame count, alpha flag, then width and height as big-endian 16-bit
            // values.
            byte[] data = new byte[6];
            
            for(int i=0; i<resourceNames.length; i++)
            {
                inputStream.readFully(data);
                int frameCount = unsignedByte(data[0]);
                int alphaFlag = data[1];
                // Width bytes 1 and 32 give (1 << 8) + 32 = 288.
                int width = (unsignedByte(data[2]) << 8) + unsignedByte(data[3]);
                int height = (unsignedByte(data[4]) << 8) + unsignedByte(data[5]);
                Sprite sprite = new Sprite();
                sprite.pixels = new byte[frameCount][];
                sprite.alpha = new byte[frameCount][];
                sprite.width = width;
                sprite.height = height;
                sprite.frameCount = frameCount;
                
                // Each frame takes width*height/8 bytes, eight pixels per byte, so a 16 by 8 frame
                // reads 16 bytes.
                for(int j=0; j<frameCount; j++)
                {
                    // Allocate bitmap pixel data
                    sprite.pixels[j] = new byte[(width * height) >> 3];
                    
                    // Read bitmap pixel data
                    inputStream.readFully(sprite.pixels[j]);
                }
                
                // Without the flag, alpha keeps frameCount null entries and no mask bytes are
                // consumed, so the next header follows the pixel data directly.
                if(alphaFlag == 1)
                {
                    for(int j=0; j<frameCount; j++)
                    {
                        // Allocate bitmap alpha data
                        sprite.alpha[j] = new byte[(width * height) >> 3];
                        
                        // Read bitmap alpha data
                        inputStream.readFully(sprite.alpha[j]);
                    }
                }
                
                loaded[i] = false;
                sprites[i] = sprite;
            }
            
            // Close input stream
            inputStream.close();
        }
        catch(Exception e)
        {
            // Problem reading resource file, keep what was loaded so far
        }
    }
    
    /**
     * Returns an instance of the specified resource.
     */ 
    public Sprite getSprite(String name)
    {
        // Find resource index
        int index = 0;
        while(index < resourceNames.length && !name.equals(resourceNames[index]))
        {
            index++;
        }
        
        if(index < resourceNames.length)
        {
            // The first request takes the loaded instance; repeat requests get a copy, so two
            // users of the same name never move each other's sprite.
            if(!loaded[index])
            {
                loaded[index] = true;
                return sprites[index];
            }
            else
            {
                return new Sprite(sprites[index]);
            }
        }
        
        return null;
    }
}
