package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Interface for running a task within a private requestor.
 * 
 * Jobs are often serializable, but this is not strictly required.
 * 
 */
public interface Job<P extends Serializable, R extends Serializable>
{
    /**
     * Code version identifier.
     */
    public static final String VERSION = ModuleVersion.register( "$Id: Job.java 0 2019-10-10 14:59:56Z - $" );

    /**
     * Code copyright identifier.
     */
    public static final String COPYRIGHT = "Copyright (c) 2014  Example Software Corp.";

    /**
     * Execute some task based on the given parameters.
     * 
     * @param aParameters parameters for the task to be run.
     * @return a return value, possibly {@code null}.
     */
    public R execute( P aParameters );
    
  
}
