package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.belvarex.engine.context.BatchUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

public abstract class PRTimerTask implements Runnable {

    public final static String COPYRIGHT =
        "Copyright (c) 2002  Example Corp.";

    public final static String VERSION =
        ModuleVersion.register("$Id: PRTimerTask.java,v 1.7 2006/04/26 21:11:01 devuser Exp $");

    private final static LogHelper oLog = new LogHelper( PRTimerTask.class );

    protected static boolean bWebTier =
        BatchUtils.bWebTier;

    private PRTimer mTimer;

  /* must be Object because e-tier invoked through RA has nothing but String;
     in web tier will point to the actual TaskNode entry */
    private Object mTaskID;

    protected String mLabel;

    public String toString() {
        return StringUtils.concat( 0, mLabel, "\n" );
    }

    public PRTimerTask( PRTimer aTimer ) {
        mTimer = aTimer;
        mTaskID = null;
    }

    public Object getId() {
        return mTaskID;
    }

    public void setId( boolean aIsMaster, String aRuleSetName,
                       String aQueueNumber ) {
        if ( bWebTier )
            throw new PRRuntimeException( "Cannot call in web-tier!" );

        StringBuffer sb = StringBufferFactory.acquire( 100 );

        sb.append( Boolean.toString( aIsMaster ) );
        sb.append( '\u0009' ); // tab
        sb.append( aRuleSetName );
        sb.append( '\u0009' ); // tab
        sb.append( aQueueNumber );

        mTaskID = StringBufferFactory.exchangeForString( sb );
    }

    /**
     * Schedule the following task to start running after
     * aDelay milliseconds have passed, and then run it again
     * aPeriod milliseconds later.
     * @param aDelay Number of milliseconds to wait.
     * @param aPeriod Number of milliseconds to wait between invocations
     * after the first one.
     **/
    public Object schedule( long aDelay, long aPeriod ) {
        mTaskID = mTimer.schedule( this, aDelay, aPeriod );
        return mTaskID;
    }

    /**
     * Schedule this task to run once after
     * aDelay milliseconds have passed.
     * @param aDelay Number of milliseconds to wait.
     * @return the task id, or null if aDelay is negative
     **/
    public Object schedule( long aDelay ) {
        if ( aDelay < 0 ) {
            return null;
        }
        else {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "schedule() : "
                            + mLabel
                            + " @ "
                            + aDelay );

            mTaskID = mTimer.schedule( this, aDelay );
            return mTaskID;
        }
    }

    public void cancel() {
        if ( mTaskID == null )
            throw new IllegalStateException( "This timer was never scheduled" );
        else
            mTimer.cancel( mTaskID );
    }

    public void shutdown() {
        cancel();
        if ( bWebTier )
            mTimer.shutDown();
        mTimer = null;
        mTaskID = null;
    }

    public abstract void run();
}
