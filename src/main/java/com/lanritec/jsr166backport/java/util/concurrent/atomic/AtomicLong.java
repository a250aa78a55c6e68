/*
 * Subclasses the platform AtomicLong to add two pass-through constructors and a fixed
 * serialVersionUID; the no-argument form starts at 0.
 */
package com.lanritec.jsr166backport.java.util.concurrent.atomic;

import java.io.Serializable;

public class AtomicLong extends java.util.concurrent.atomic.AtomicLong
    implements Serializable
{

    public AtomicLong(long initialValue)
    {
        super(initialValue);
    }

    public AtomicLong()
    {
    }

    private static final long serialVersionUID = 1927816293512124184L;
}
