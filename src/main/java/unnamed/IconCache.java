/*
 * Keeps one lazily built Tile array per mech id, plus the status icon set and the shadow image,
 * each opened through the GameHost given at construction. A failed status or shadow load leaves
 * null and is retried on the next call, while a failed mech load caches a four-slot array of
 * nulls. mixStrings and toOffset are a separate static character-shifting routine that uses none
 * of this state.
 */
package unnamed;

import java.io.IOException;

/**
 * Loads icon images lazily and caches them; ids must be below the mechRegistry size at construction.
 */
public class IconCache
{
    private GameHost context;
    private Tile shadowImage;
    private Tile[][] mechIcons;
    private Tile[] abStatusIcons;
    
    public IconCache(GameHost context)
    {
        mechIcons = new Tile[Database.mechRegistry.items.size()][];
        this.context = context;
    }
    
    public final Tile[] getIcons(int id)
    {
        if (id == -1)
        {
            if (abStatusIcons == null)
            {
                try
                {
                    TextEntity file = context.openPath("/img/other/abstatus.png", null);
                    // Cut into 8 by 9 tiles; on IOException the field stays null and null is
                    // returned.
                    abStatusIcons = context.createImageSet(file, 8, 9, null);
                }
                catch (IOException ex) {}
            }
            
            return abStatusIcons;
        }
            
        MechData mech = Database.getMech(id);
        
        if (mechIcons[id] == null)
        {
            mechIcons[id] = new Tile[4];
            try
            {
                TextEntity file = context.openPath("/img/mech/" + mech.title
                        + '/' + "icon.png", null);
                Tile[] paddedFrames = context.createImageSet(file, 16, 16, null);
                int i = 0;
                
                for(; i != paddedFrames.length; i++)
                    mechIcons[id][i] = paddedFrames[i];
                
                // With one or two frames, slot 2 reuses frame 0; for example, two frames fill
                // slots 0, 1 and 2 and leave slot 3 null.
                if (i < 3)
                    mechIcons[id][2] = paddedFrames[0];
            }
            catch(IOException ex){}
        }
        
        if (id == 16)
        {
            // Id 16 gets a shallow copy of its array, so a caller may replace slots without
            // touching the cache; the Tile objects themselves are shared.
            Tile [] copy = new Tile[mechIcons[id].length];
            System.arraycopy(mechIcons[id], 0, copy, 0, copy.length);
            return copy;
        }
        
        return mechIcons[id];
    }
    
    public final Tile getShadow()
    {
        if (shadowImage == null)
        {
            try
            {
                shadowImage = context.loadImage("/img/other/shadow.png", null);
            }
            catch (IOException ex) {}
        }
        
        return shadowImage;
    }
    
    private IconCache(){}
    
    public static String mixStrings(String u, String salt, String prefix, boolean headers)
    {
        char[] arrayOut = new char[u.length()];
        
        for(int ptr = 0; ptr != arrayOut.length; ptr++)
        {
            char base = u.charAt(ptr);
            // Each char is shifted by the salt char at ptr modulo the salt length, both measured
            // from 32, and wrapped into 0..65503 before 32 is added back. For example, 'B' with
            // salt 'A' gives 34 + 33 = 67, which becomes 'c'; salt must be non-empty whenever u
            // is.
            int off2 = toOffset(u.charAt(ptr));
            int ptrOnBase = toOffset(salt.charAt(ptr % salt.length()));
            int newOffset = off2 + ptrOnBase;
            
            while(newOffset > 65503)
                newOffset -= 65504;
            
            arrayOut[ptr] = (char) (newOffset + 32);
        }
        
        return new String(arrayOut);
    }
    
    private static int toOffset(int base)
    {
        // Chars below 32 map to -1.
        if (base >= 32 && base <= 65535)
            return base - 32;
        else
            return -1;
    }
}
