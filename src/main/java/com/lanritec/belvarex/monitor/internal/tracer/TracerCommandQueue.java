/*
 * Wraps an unbounded LinkedQueue, to which producers add commands and from which a consumer takes
 * them, waiting up to a timeout. A command can carry its own reply queue, so replies travel back
 * through a second instance of this class.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class encapsulates a queue of trace commands.
 */
public class TracerCommandQueue 
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerCommandQueue.java,v 1.6 2006/04/26 21:10:37 devuser1 Exp $");
    /**
     * The default wait for pollCommand is half a second.
     */
    private static final int WAIT_MILLISECONDS = 500;
    private static final LogHelper oLog = new LogHelper(TracerCommandQueue.class);
    
    private final LinkedQueue theQueue;

    public TracerCommandQueue()
    {
        theQueue = new LinkedQueue();
    }
    
    public void putCommand( TraceCommand command )
    {
        try{
           // An unbounded LinkedQueue does not wait for space. If the thread is interrupted, the
           // error is logged and the command is not queued.
           theQueue.put(command);
        }catch(InterruptedException ex){
           oLog.error("",ex);
        }
    }
            
    public TraceCommand pollCommand()
    {
        return pollCommand(WAIT_MILLISECONDS);
    }
    
    public TraceCommand pollCommand( long milliSecondsWait )
    {
        TraceCommand command = null;
        try{
            // Waits up to milliSecondsWait for a command. It returns null on timeout or after an
            // interrupt, which is logged, and a wait of zero returns at once.
            command = (TraceCommand) theQueue.poll(milliSecondsWait);
        }
        catch (InterruptedException ex) {
            oLog.error("",ex);
        }
        return command;
    }
}
