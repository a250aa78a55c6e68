/*
 * Runs PRTimerTask callbacks either in-process on one daemon thread or, when BatchUtils.bWebTier
 * is false, by passing delay, period and client id to BatchUtils.callRAClient. In the in-process
 * mode, schedule() wraps each task in a TaskNode, inserts it into mTasksQueue and calls restart(),
 * which starts the worker thread on first use and otherwise notifies it. The worker's RunLoop
 * pulls due nodes from the synchronized nextTask(), which waits on this object's monitor,
 * re-queues periodic nodes and drops cancelled ones. shutDown() clears the queue and interrupts
 * the thread, and the next restart() then builds a new thread.
 */
package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.oswego.concurrent.ThreadFactoryUser;
import com.lanritec.belvarex.engine.context.BatchUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.util.PRHeap;

import java.util.HashMap;

public class PRTimer extends ThreadFactoryUser {

    public final static String COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";

    public final static String VERSION =
        ModuleVersion.register("$Id: PRTimer.java,v 1.8 2006/04/27 15:03:03 devuser Exp $");

    /**
     * Queue entry for one scheduled task: the due time changes on each periodic run, while the
     * command and period stay fixed; a period of -1 or 0 means the task runs once.
     */
    private static class TaskNode implements Comparable {
        final PRTimerTask mCommand;
        final long mPeriod;

        private long mTimeToRun;
        private boolean mCancelled = false;
        private boolean mInitialized = false;

        public String toString() {
            return mCommand.toString();
        }

        /**
         * The cancelled flag is set by cancel() on the caller's thread and read by nextTask() on
         * the worker thread, so both accessors share this node's lock.
         */
        synchronized void setCancelled() {
            mCancelled = true;
        }

        synchronized boolean getCancelled() {
            return mCancelled;
        }

        synchronized void setTimeToRun( long timeToRun ) {
            mTimeToRun = timeToRun;
        }

        synchronized long getTimeToRun() {
            return mTimeToRun;
        }

        synchronized long getPeriod() {
            return mPeriod;
        }

        /**
         * Orders nodes by due time, then by period, then by string form, then by identity hash, so
         * two different nodes due at the same millisecond still get a non-zero order in most
         * cases.
         */
        public int compareTo( Object other ) {
            TaskNode otherTask = (TaskNode)other;
            long ttr1 = getTimeToRun();
            long ttr2 = otherTask.getTimeToRun();
            
            if ( ttr1 < ttr2 )
                return -1;
            else if ( ttr1 > ttr2 )
                return 1;

            long p1 = getPeriod();
            long p2 = otherTask.getPeriod();

            if ( p1 < p2 )
                return -1;
            else if ( p1 > p2 )
                return 1;

            String s1 = this.toString();
            String s2 = this.toString();

            int compare = 0;

            if ( s1 != null && s2 != null ) {
                compare = s1.compareTo( s2 );
                if ( compare != 0 )
                    return compare;
            }

            // Equal hash codes give 0 here even for distinct nodes with the same time, period and
            // label.
            if ( this.hashCode() == other.hashCode() )
                return 0;

            return ( this.hashCode() > other.hashCode() ? 1 : -1 );
        }

        private TaskNode( long timeToRun,
                          PRTimerTask command,
                          long period ) {

            mTimeToRun = timeToRun;
            mCommand = command;
            mPeriod = period;

            mInitialized = true;
        }

        private TaskNode( long timeToRun,
                          PRTimerTask command ) {
            this( timeToRun, command, -1 );
        }
    }

    /**
     * Loops until nextTask() returns null; the finally block shuts the timer down on that return.
     * A runtime exception from one task is logged and the loop goes on with the other tasks.
     */
    private class RunLoop implements Runnable {
        public void run() {
            try {
                while (true) {
                    TaskNode task = nextTask();
                    if ( task == null ) return;

                    try {
                        // The command runs outside the PRTimer lock, so schedule(), restart() and
                        // shutDown() stay callable while a task is running.
                        task.mCommand.run();
                    } catch ( RuntimeException ex ) {
                        oLog.warn( "RunLoop.run(): task " + task + " threw an exception.", ex );
                    }
                }
            } finally {
                // Reached on a null task from nextTask() and also when an Error escapes a task,
                // since only RuntimeException is caught inside the loop.
                oLog.warn( "RunLoop.run(): Agent queue returned empty task; shutting down queue." );
                // Clearing mThread here lets a later schedule() start a fresh worker through
                // restart().
                shutDown();
            }
        }
    }

    protected final static LogHelper oLog = new LogHelper( PRTimer.class );
    /**
     * Fixed at class load; it selects the in-process queue or the remote call path for every
     * PRTimer.
     */
    private static boolean bWebTier = BatchUtils.bWebTier;

    /**
     * Null when not in the web tier; only the web-tier paths touch it.
     */
    final PRHeap mTasksQueue;
    private final RunLoop mRunLoop;
    private Thread mThread;
    private final boolean mIsMaster;

    /**
     * Construct new master or slave PRTimer object.
     * 
     * @param aIsMaster 
     *            <code>true</code> means to construct for the Master agent;
     *            <code>false</code> will construct for Slave agent
     **/
    public PRTimer( boolean aIsMaster ) {
        mTasksQueue = bWebTier ? new PRHeap( 5 ) : null;
        mIsMaster = aIsMaster;
        if ( bWebTier )
            mRunLoop = this.new RunLoop();
        else
            mRunLoop = null;
    }

    /**
     * Schedule the following task to run once after
     * aDelay milliseconds have passed.
     * @param aTask Task to execute.
     * @param aDelay Number of milliseconds to wait.
     **/
     public Object schedule( PRTimerTask aTask,
                             long aDelay ) {
         if ( aDelay < 0 ) {
             return null;
         }
         else {
             // A period of -1 makes nextTask() drop the node after its single run.
             return schedule( aTask, aDelay, -1 );
         }
     }

    /**
     * Schedule the following task to start running after
     * aDelay milliseconds have passed, and then run it again
     * aPeriod milliseconds later.
     * @param aTask Task to execute.
     * @param aDelay Number of milliseconds to wait.
     * @param aPeriod Number of milliseconds to wait between invocations
     * after the first one.
     **/
     public Object schedule( PRTimerTask aTask,
                             long aDelay, long aPeriod ) {
         final long firstTime = System.currentTimeMillis();
         // Absolute due time in epoch milliseconds, e.g. now 10_000 with delay 500 gives 10_500.
         final long firstTimeToRun = firstTime + aDelay;

         if ( bWebTier ) {
             TaskNode task = new TaskNode( firstTimeToRun, aTask, aPeriod );
             if ( task == null )
                 throw new PRRuntimeError
                     ( "Task not created: " + task.toString() );

             // The worker must be started or woken after the insert, because a waiting nextTask()
             // would otherwise sleep past a task that is due earlier.
             if ( mTasksQueue.insert( task ) ) {
                 restart();
                 // The TaskNode itself is the id handed back to callers and later passed to
                 // cancel().
                 return task;
             }
             else
                 throw new PRRuntimeError
                     ( "Task not added: " + task.toString() );
         }
         else {
             // e-tier: call RA

             String CLIENT_ID = "ClientID";
             String EXECUTION_DELAY = "ExecutionDelay";
             String EXECUTION_PERIOD = "ExecutionPeriod";

             HashMap hm = new HashMap();
             // Periods of zero or more are sent; -1 from the one-shot overload is left out. Values
             // are converted to whole seconds by integer division, so 1_500 ms becomes 1.
             if ( aPeriod > -1 )
                 hm.put( EXECUTION_PERIOD, new Long( aPeriod / 1000 ) );
             hm.put( EXECUTION_DELAY, new Long( aDelay / 1000 ) );
             hm.put( CLIENT_ID, aTask.getId() );

             BatchUtils.callRAClient( "Agent",
                                      "Execute",
                                      hm );
             // Outside the web tier the id is the task's own id string, which cancel() later sends
             // back as ClientID.
             return aTask.getId();
         }
     }

    /**
     * The web tier only marks the node; it stays in the queue until it comes due, and nextTask()
     * then discards it.
     */
    public void cancel( final Object taskID ) {
        if ( bWebTier ) {
            ((TaskNode)taskID).setCancelled();
        }
        else {
            // e-tier: call RA

            HashMap hm;
            String CLIENT_ID = "ClientID";
            hm = new HashMap();
            hm.put( CLIENT_ID, (String)taskID );
            BatchUtils.callRAClient( "Agent",
                                     "Cancel",
                                     hm );
        }
    }

     public synchronized void restart() {
        if ( !bWebTier )
            throw new PRRuntimeException( "Cannot run from e-tier" );

        // Only one worker thread exists at a time; once it is running, notify() wakes it from
        // wait() so it checks the queue head again.
        if ( mThread == null ) {
            mThread = threadFactory_.newThread( mRunLoop );
            // A daemon thread does not keep the JVM alive on its own.
            mThread.setDaemon( true );
            mThread.setName( "Agent queue Thread" );
            mThread.start();
        }
        else {
            notify();
        }
    }

    public synchronized void shutDown() {
        if ( bWebTier ) {
            // Pending and periodic nodes are all dropped, so tasks scheduled earlier do not run
            // after a restart.
            mTasksQueue.clear();
            if ( mThread != null )
                mThread.interrupt();
            mThread = null;
        }
    }

    /* wait until the next task is ready to run
     * (may return immediately)
     * @return TaskNode to run, or null if interrupted
     */
    protected synchronized TaskNode nextTask() {
        try {
            while ( true ) {
                // Checks and clears the interrupt set by shutDown(), so an interrupt that arrives
                // while a task runs still ends the loop at the next call.
                if ( Thread.interrupted() ) return null;
                if ( mTasksQueue.size() == 0 ) {
                    wait(); // wait for notification of available task
                }
                else {
                    TaskNode task = (TaskNode)mTasksQueue.extract();
                    long now = System.currentTimeMillis();

                    final long when = task.getTimeToRun();
                    // If the head is not yet due it goes back and the thread sleeps only the
                    // remaining time, e.g. when 10_500 and now 10_000 gives wait(500); a notify
                    // from restart() ends the wait early.
                    if ( when > now ) {
                        mTasksQueue.insert( task );
                        wait( when - now );
                    }
                    else {
                        // A due but cancelled node is neither returned nor put back, so it leaves
                        // the queue for good.
                        if ( !task.getCancelled() ) {
                            if ( task.mPeriod > 0 ) {
                                // The next run is counted from the time the node was picked up,
                                // not from its previous due time, so late runs push later ones
                                // back.
                                task.setTimeToRun( now + task.mPeriod );
                                mTasksQueue.insert( task );
                            }
                            return task;
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Returning null here makes RunLoop exit and call shutDown().
            oLog.warn( "Agent queue processing: Java thread "
                       + Thread.currentThread().getName() + " interrupted.",
                       ex);
            return null;
        }
    } // nextTask()
}
