/*
 * Subclasses the platform AtomicBoolean to add two pass-through constructors and a fixed
 * serialVersionUID; the no-argument form starts false.
 */
package com.lanritec.jsr166backport.java.util.concurrent.atomic;

import java.io.Serializable;

public class AtomicBoolean extends java.util.concurrent.atomic.AtomicBoolean
    implements Serializable
{

    public AtomicBoolean(boolean initialValue)
    {
        super(initialValue);
    }

    public AtomicBoolean()
    {
    }

    private static final long serialVersionUID = 4654671469794556979L;
}
