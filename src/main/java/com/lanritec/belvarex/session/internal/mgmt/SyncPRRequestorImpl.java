/*
 * Builds a requestor handle over a freshly made multi-threaded base instead of a pooled one. The
 * base then configures itself with the request descriptor, suggested name and passivated context,
 * and the handle is returned.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Makes the requestors whose threads may run at the same time (browser requestors when several
 * PRThreads are allowed): the handle is a PRRequestorImpl as for any requestor, over a base built
 * as multi-threaded, so that its pages, page directories and change frames are kept for
 * concurrent use. Such bases are not taken from the requestor pool, whose bases are
 * single-threaded.
 */
public final class SyncPRRequestorImpl
{
    /**
     * No instances; the class only offers the static acquire methods.
     */
    private SyncPRRequestorImpl()
    {
    }

    public static IPRRequestor acquire(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext)
        throws DatabaseException
    {
        // The short form asks for a requestor with its standard thread by passing false for the
        // lightweight flag.
        return acquire(requestDesc, aSuggestedName, aPassivatedContext, false);
    }

    public static IPRRequestor acquire(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext,
        boolean aCreateLightWeightRequestorWithoutStandardThread)
        throws DatabaseException
    {
        // Every call makes a new base, so no two requestors built here share one.
        PRRequestorBase base = new PRRequestorBase(true);
        // The handle captures the base's sequence before configuring, as PRRequestorImpl does,
        // since configureRequestor may already use the handle
        IPRRequestor handle = PRRequestorImpl.acquire(base);
        // A DatabaseException thrown during configuration propagates, and the handle is not
        // returned.
        base.configureRequestor(handle, requestDesc, aSuggestedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
        return handle;
    }
}
