package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A common interface for {@code Job}s that do not require an authenticated requestor. It is essentially a marker
 * interface.
 * 
 */
public interface UnauthenticatedJob<P extends Serializable, R extends Serializable>
        extends Job<P, R>
{
    /**
     * Code version identifier.
     */
    public static final String VERSION = ModuleVersion.register( "$Id: UnauthenticatedJob.java 0 2019-10-10 14:59:56Z - $" );

    /**
     * Code copyright identifier.
     */
    public static final String COPYRIGHT = "Copyright (c) 2014  Example Software Corp.";
}
