/*
 * Abstract base that adds only a protected constructor and a fixed serialVersionUID to the
 * platform AbstractQueuedSynchronizer; subclasses supply the acquire and release rules.
 */
package com.lanritec.jsr166backport.java.util.concurrent.helpers;

import java.io.Serializable;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public abstract class AbstractOwnableQueuedSynchronizer extends AbstractQueuedSynchronizer
    implements Serializable
{

    protected AbstractOwnableQueuedSynchronizer()
    {
    }

    private static final long serialVersionUID = 3737899427754241961L;
}
