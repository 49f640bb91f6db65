/*
 * Entry point that creates one Game on the first startApp and keeps static handles to itself and
 * to that Game, so other code can quit, save or load without holding a reference. Saving and
 * loading go to static Game methods. A successful load then puts the live Game into its loading
 * state. quit runs destroyApp, tells the platform the MIDlet is destroyed and clears the static
 * handle. Three public static byte tables are indexed by group and then by row, and objectActions
 * values pick rows of frameDurations.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet 
    extends
        MIDlet
{
    /**
     * Set by the constructor and cleared by quit. quit dereferences it, so quit may run only once
     * per MIDlet instance.
     */
    public static Midlet instance;

    /**
     * Null until the first startApp. loadGame calls it after a successful load, so loading before
     * startApp would throw NullPointerException.
     */
    public static Game game;
    
    /**
     * The platform may call startApp again after pauseApp; this flag stops those later calls from
     * replacing the running Game.
     */
    public boolean firstStart = true;

    public Midlet()
    {
	instance = this;
    }

    public void startApp()
    {
        if(firstStart)
	{
            game = new Game(this);
            firstStart = false;
	}
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public boolean saveGame(int slot)
    {
        // Returns the result of Game.save unchanged and touches no state here.
        return Game.save(slot);
    }

    /**
     * A slot that reads back whole rebuilds the world from it behind the loading screen.
     */
    public boolean loadGame(int slot)
    {
        // When the read fails, nothing else happens and the running game goes on untouched;
        // enterLoadingState is reached only after load returns true.
        if (!Game.load(slot))
        {
            return false;
        }
        game.enterLoadingState(false);
        return true;
    }

    public static void quit()
    {
	// notifyDestroyed does not make the platform call destroyApp, so it is called here first, with
	// true.
	instance.destroyApp(true);
	instance.notifyDestroyed();
	// Clearing the handle drops the static reference to the destroyed MIDlet.
	instance = null;
    }
    
    /**
     * Five groups of byte rows. Groups 1 and 2 are empty, and in groups 0, 3 and 4 the first six
     * rows are empty. Each non-empty row has a length that is a multiple of four, from 4 up to 40
     * bytes, and most rows repeat in threes. Group 0 has 25 rows, and groups 3 and 4 have 18 each.
     */
    public static final byte[][][] frameTable =
    {
	{
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],

            { 1, 5, 0, 0 },
            { 1, 5, 0, 0 },
            { 1, 5, 0, 0 },

            { 1, 7, 1, 0, 4, 8, 0, 0, 7, 9, 2, 0 },
            { 1, 7, 1, 0, 4, 8, 0, 0, 7, 9, 2, 0 },
            { 1, 7, 1, 0, 4, 8, 0, 0, 7, 9, 2, 0 },
            
            { 1, -2, -1, 0, 2, -1, -1, 0 },
            { 1, -2, -1, 0, 2, -1, -1, 0 },
            { 1, -2, -1, 0, 2, -1, -1, 0 },

            new byte[0],
            new byte[0],
            new byte[0],

            { 1, 10, 2, 0, 
              2, 12, 2, 0, 3, 14, 2, 0, 4, 14, 2, 0, 5, 16, 2, 0,
              6, 16, 2, 0, 7, 14, 2, 0, 8, 14, 2, 0, 9, 12, 2, 0, 10, 10, 2, 0 },

            { 1, 10, 2, 0, 
              2, 12, 2, 0, 3, 14, 2, 0, 4, 14, 2, 0, 5, 16, 2, 0,
              6, 16, 2, 0, 7, 14, 2, 0, 8, 14, 2, 0, 9, 12, 2, 0, 10, 10, 2, 0 },

            { 1, 10, 2, 0, 
              2, 12, 2, 0, 3, 14, 2, 0, 4, 14, 2, 0, 5, 16, 2, 0,
              6, 16, 2, 0, 7, 14, 2, 0, 8, 14, 2, 0, 9, 12, 2, 0, 10, 10, 2, 0 },
            
            { 1, 0, 1, 0, 3, 0, 2, 0 },
            { 1, 0, 1, 0 },
            { 1, 0, 1, 0 },
            { 1, 0, 1, 0 }
        },
        new byte [0][],
        new byte [0][],
        {
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],

            { 1, 3, 0, 0 },
            { 1, 3, 0, 0 },
            { 1, 3, 0, 0 },
            
            { 0, -3, -1, 0 },
            { 0, -3, -1, 0 },
            { 0, -3, -1, 0 },

            { 0, -4, -1, 0 },
            { 0, -4, -1, 0 },
            { 0, -4, -1, 0 },

            { 0, -10, -1, 0, 2, -12, -1, 0, 3, -12, -1, 0,
              4, -8, -1, 0, 5, -6, -1, 0, 6, -4, -1, 0 },

            { 0, -10, -1, 0, 2, -12, -1, 0, 3, -12, -1, 0,
              4, -8, -1, 0, 5, -6, -1, 0, 6, -4, -1, 0 },

            { 0, -10, -1, 0, 2, -12, -1, 0, 3, -12, -1, 0,
              4, -8, -1, 0, 5, -6, -1, 0, 6, -4, -1, 0 },
        },
        {
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],

            { 1, 3, 0, 0 },
            { 1, 3, 0, 0 },
            { 1, 3, 0, 0 },
            
            { 0, -5, -1, 0 },
            { 0, -5, -1, 0 },
            { 0, -5, -1, 0 },

            { 0, -5, -1, 0 },
            { 0, -5, -1, 0 },
            { 0, -5, -1, 0 },

            { 0, -10, -1, 0, 2, -12, -1, 0, 3, -12, -1, 0,
              4, -8, -1, 0, 5, -6, -1, 0, 6, -4, -1, 0 },

            { 0, -10, -1, 0, 2, -12, -1, 0, 3, -12, -1, 0,
              4, -8, -1, 0, 5, -6, -1, 0, 6, -4, -1, 0 },

            { 0, -10, -1, 0, 2, -12, -1, 0, 3, -12, -1, 0,
              4, -8, -1, 0, 5, -6, -1, 0, 6, -4, -1, 0 },
        }
    };
    
    /**
     * Ten groups, of which groups 1, 5, 7 and 8 are empty. objectActions values index rows within
     * the same group here. Unlike frameTable, this array is not final, so code may replace it or
     * its rows at run time. Group 0 has 43 rows. Most entries are 1, with a few larger values such
     * as 10 in group 0 and 30 in group 3.
     */
    public static byte [][][] frameDurations =
    {
	{
	    { 1 },
	    { 1 },
 	    { 1 },

	    { 1, 1, 1, 1, 1, 1 },
	    { 1, 1, 1, 1, 1, 1 },
	    { 1, 1, 1, 1, 1, 1 },

	    { 1, 1, 1 },
	    { 1, 1, 1 },
	    { 1, 1, 1 },

	    { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
	    { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
	    { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },

	    { 1, 2 },
	    { 1, 2 },
	    { 1, 2 },
 
	    { 1 },
	    { 1 },
	    { 1 },

	    { 1, 10 },
	    { 1, 10 },
	    { 1, 10 },
 	    
	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },
 
	    { 1 },
	    { 1 },
	    { 1 },

	    { 1, 1, 1 },
	    { 1, 1, 1 },
	    { 1, 1, 1 },
	    
	    { 1 },
	    { 1 },
	    { 1 },

	    { 1 },
	    { 1 },
	    { 1 },
	    { 1 },
	    { 1 },

	    { 1 },
	    { 1 },
	    { 1 },
	    { 1 }
	},
	new byte[0][],

	{
	    { 1 }
	},
    
	{
	    { 1 },
	    { 1 },
	    { 1 },

	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },

	    { 1, 1, 1 },
	    { 1, 1, 1 },
	    { 1, 1, 1 },

	    { 1, 1 },
	    { 1, 1 },
	    { 1, 1 },
	    { 1, 1 },
	    { 1, 1 },
	    { 1, 1 },

	    { 2, 1, 1, 1, 1, 1, 1, 30 },
	    { 2, 1, 1, 1, 1, 1, 1, 30 },
	    { 2, 1, 1, 1, 1, 1, 1, 30 },

	    { 1, 1 },
	    { 1, 1 },
	    { 1, 1 },
	 
	    { 3 },
	    { 3 },
	    { 3 },
	},

	{
	    { 1 },
	    { 1 },
 	    { 1 },

	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },
	    { 1, 1, 1, 1 },

	    { 1, 1, 1 },
	    { 1, 1, 1 },
	    { 1, 1, 1 },

	    { 1, 1 },
	    { 1, 1 },
	    { 1, 1 },
	    
	    { 2, 2, 2, 2 },
	    { 1, 1, 1, 1, 1, 1, 1, },
	},
 
	new byte[0][],

	{
	    { 1 },
	    { 1, 1, 1, 1 },
 	},
 
	new byte[0][],

	new byte[0][],

	{
	    { 1 },
	    { 1 },
	    { 1 },
	    { 1, 1, 1, 1, 1, 1, 1, 1 },
	}
    };
    
    /**
     * Groups 1 and 5 are empty. In each group every entry is below the row count of the same
     * frameDurations group; group 3, for example, goes up to 23 and frameDurations group 3 has 24 rows. Keep
     * this when editing either table.
     */
    public static byte [][][] objectActions =
    {
	{
	    { 0, 1, 2 },
	    { 3, 4, 5 },
	    { 0, 1, 2 },
	    { 0, 1, 2 },
	    { 3, 4, 5 },
	    { 6, 7, 8, 9, 10, 11, 18, 19, 20,
	      21, 21, 21, 22, 23, 24 },
	    { 12, 13, 14 },
	    { 15, 16, 17 },
	    { 17, 17, 17 },
	    { 17, 17, 17 },

	    { 0, 1, 2, 3, 3, 3, 25, 26, 27, 
	      
	      31, 31, 31, 32, 32, 32, 
	      33, 33, 33, 34, 34, 34, 
	      35, 35, 35, 36, 36, 36, 
	      37, 37, 37, 38, 38, 38
	    }
	},
	new byte[0][],
	{
	    { 0, 0, 0, 0 },
	},
	{
	    { 0, 1, 2 },
	    { 3, 4, 5 },
	    { 0, 1, 2 },
	    { 0, 1, 2 },
	    { 3, 4, 5 },
	    { 6, 7, 8 },
	    { 9, 10, 11, 12, 13, 14, 15, 16, 17 },
	    { 21, 22, 23 },
	    { 18, 19, 20 },
	    { 3, 4, 5 },
	},
	{	    
	    { 0, 1, 2 },
	    { 3, 4, 5 },
	    { 0, 1, 2 },
	    { 0, 1, 2 },
	    { 3, 4, 5 },
	    { 6, 7, 8, 13, 13, 13 },
	    { 9, 10, 11, 9, 10, 11, 9, 10, 11 },
	    { 12, 12, 12 },
	    new byte[0],
	    { 3, 4, 5 },
	},
	new byte[0][],
	{
	    { 0, 0, 0 },
	    { 1, 1, 1 }
	},
    };
}
