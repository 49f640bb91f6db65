/*
 * Sends a scheduled text message from a background thread that the constructor starts. schedule
 * stores the address, the text and a repeat count. The loop then sends that many copies, reports
 * true or false to Game.onSmsResult and clears pending.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

/** Thread sending scheduled SMS messages in the background */
public final class SmsSender
    implements
        Runnable
{
    private Thread   thread;
    
    private String   address;
    private String   message;
    
    private volatile boolean  pending;
    private boolean  stopped = false;
    
    public  SM       sm = new SM();
    public  Game     game;
    public  int      count;
    
    public SmsSender(Game game) 
    {
	this.game = game;
        thread = new Thread(this);
        thread.start();
    }        
    
    /** Schedules the transmission of an SMS */
    public final void schedule(String address, String message, int count) 
    {        
        this.address = address;
        this.message = message;
	this.count   = count;
        
        // Written last because the write to the volatile flag publishes the three fields above, so
        // once the sender thread reads pending as true it sees these values.
        this.pending = true;
    }
    
    /** Transmits scheduled SMS messages */
    final public void run() 
    {        
        while(!stopped)
	    try 
            {            
                if(pending) 
		{
		    sm.setDestAddress(address);
		    sm.setData(message);

		    // A count of zero or less sends nothing but still reports success.
		    for(int i = 0; i < count; i++)
			SMS.send(sm);
                    game.onSmsResult(true);
                    pending = false;
                }
            } 
	    catch(Exception e) 
	    {
		pending = false;
		game.onSmsResult(false);
            }
    }
}
