import javax.microedition.rms.RecordStore;

public class SaveData
{
    /**
     * Renaming the store leaves any existing saves unread.
     */
    public String storeName = "OilrigRecord";
    public String[] names = {"TOE", "KMS", "JMJ"};
    /**
     * Highest first. Scores are kept as decimal strings and parsed for every comparison.
     */
    public String[] scores = {"600", "400", "200"};
    public int setting = 0;

    public SaveData()
    {
        
    }
    
    public int getSetting()
    {
        return setting;
    }
    
    public void setSetting(int setting)
    {
        this.setting = setting;
    }
    
    /**
     * Attempts to load the save game data from the record store.
     * 
     * @return true if save game data is loaded successfully, false otherwise.
     */
    public boolean load()
    {
        RecordStore store = null;
        int numRecords = 0;
        
        try
        {
            // Opened without creating it, so a first run returns false and keeps the defaults.
            store = RecordStore.openRecordStore(storeName, false);
        }
        catch(Exception e)
        {
            return false;
        }
        
        try
        {
            numRecords = store.getNumRecords();
        }
        catch(Exception e)
        {
            close(store);
            return false;
        }
        
        // Only a full set is read: records 1 to 3 hold scores and record 4 holds the setting. Any
        // other count keeps the defaults but still returns true.
        if(numRecords == 4)
        {
            // A score record is 3 name bytes followed by 5 digit bytes, each byte holding one
            // decimal digit.
            byte[] buffer = new byte[8];
            
            try
            {
                for(int i=0; i<3; i++)
                {
                    // A failure partway leaves the entries already read in place.
                    store.getRecord(i+1, buffer, 0);
                    
                    names[i] = "" + (char)buffer[0] + (char)buffer[1] + (char)buffer[2];
                    // The digit bytes are joined as numbers; for example 0,0,6,0,0 gives "00600",
                    // which parses to 600.
                    scores[i] = "" + Integer.parseInt(new StringBuffer().append(buffer[3]).append(buffer[4]).append(buffer[5]).append(buffer[6]).append(buffer[7]).toString());
                }
                
                buffer = new byte[1];
                store.getRecord(4, buffer, 0);
                // Read back as a signed byte, so only settings from -128 to 127 survive a round
                // trip.
                setting = buffer[0];
            }
            catch(Exception e)
            {
                close(store);
                return false;
            }
        }
        
        try
        {
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }
    
    /**
     * Attempts to save the save game data to the record store.
     * 
     * @return true if save game data was saved successfully, false otherwise.
     */
    public boolean save()
    {
        RecordStore store = null;
        int numRecords = 0;
        byte[][] buffer = new byte[3][8];
        
        try
        {
            // Deleting first means the new store starts with record IDs at 1 and takes the
            // addRecord branch. setRecord is used only when the delete failed.
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e)
        {
            // Ignore
        }
        
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception e)
        {
            return false;
        }
        
        for(int i=0; i<3; i++)
        {
            // Runs outside any try, so a name shorter than 3 characters or a score that is not a
            // number throws out of save().
            int score = Integer.parseInt(scores[i]);
            
            buffer[i][0] = (byte)names[i].charAt(0);
            buffer[i][1] = (byte)names[i].charAt(1);
            buffer[i][2] = (byte)names[i].charAt(2);
            // Splits the score into five digits; for example 600 gives 0,0,6,0,0.
            buffer[i][3] = (byte)(score / 10000);
            score %= 10000;
            buffer[i][4] = (byte)(score / 1000);
            score %= 1000;
            buffer[i][5] = (byte)(score / 100);
            score %= 100;
            buffer[i][6] = (byte)(score / 10);
            score %= 10;
            buffer[i][7] = (byte)score;
        }
        
        try
        {
            numRecords = store.getNumRecords();
        }
        catch(Exception e)
        {
            close(store);
            return false;
        }
        
        if(numRecords != 0)
        {
            try
            {
                for(int i=0; i<buffer.length; i++)
                {
                    store.setRecord(i+1, buffer[i], 0, buffer[i].length);
                }
                
                buffer = new byte[1][1];
                buffer[0][0] = (byte)setting;
                store.setRecord(4, buffer[0], 0, buffer[0].length);
            }
            catch(Exception e)
            {
                close(store);
                return false;
            }
        }
        else
        {
            try
            {
                for(int i=0; i<buffer.length; i++)
                {
                    // On a fresh store addRecord hands out IDs 1, 2, 3 and then 4, matching the
                    // IDs that load() reads.
                    store.addRecord(buffer[i], 0, buffer[i].length);
                }
                
                buffer = new byte[1][1];
                buffer[0][0] = (byte)setting;
                store.addRecord(buffer[0], 0, buffer[0].length);
            }
            catch(Exception e)
            {
                close(store);
                return false;
            }
        }
        
        try
        {
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Closes the record store after a failed read or write.
     */
    private void close(RecordStore store)
    {
        try
        {
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // Ignore
        }
    }
    
    /**
     * Checks if the given score qualifies as one of the high scores.
     * 
     * @param score the score to check.
     * @return true if given score qualifies as a high score, false otherwise.
     */
    public boolean qualifies(int score)
    {
        // The table is kept sorted, so beating the last entry is enough; a tie also qualifies.
        if(score >= Integer.parseInt(scores[2]))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Replaces the lowest high score with the given value and player
     * information, then sorts the high score lists
     * 
     * @param name  name of player achieving high score
     * @param value the score that the player has achieved
     */
    public void addScore(String name,int value)
    {
        // The lowest entry is overwritten unconditionally, so callers check qualifies() first.
        // Nothing is stored until save().
        scores[2]=""+value;
        names[2]=name;
        
        for( int x=0;x<3;x++)
        {
            for( int y=x+1;y<3;y++)
            {
                // Sorts in descending order and swaps names along with scores so the pairs stay
                // together.
                if((Integer.parseInt(scores[x])<Integer.parseInt(scores[y])))
                {
                    String temp=scores[x];
                    scores[x]=scores[y];
                    scores[y]=temp;
                    
                    temp=names[x];
                    names[x]=names[y];
                    names[y]=temp;
                }
            }
        } 
    }
}
