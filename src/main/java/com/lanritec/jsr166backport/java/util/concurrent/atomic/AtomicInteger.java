/*
 * Subclasses the platform AtomicInteger to add two pass-through constructors and a fixed
 * serialVersionUID; the no-argument form starts at 0.
 */
package com.lanritec.jsr166backport.java.util.concurrent.atomic;

import java.io.Serializable;

public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger
    implements Serializable
{

    public AtomicInteger(int initialValue)
    {
        super(initialValue);
    }

    public AtomicInteger()
    {
    }

    private static final long serialVersionUID = 6214790243416807050L;
}
