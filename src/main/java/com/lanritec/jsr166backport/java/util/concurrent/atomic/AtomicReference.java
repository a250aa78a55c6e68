/*
 * Subclasses the platform AtomicReference to add two pass-through constructors and a fixed
 * serialVersionUID; the no-argument form starts as null.
 */
package com.lanritec.jsr166backport.java.util.concurrent.atomic;

import java.io.Serializable;

public class AtomicReference extends java.util.concurrent.atomic.AtomicReference
    implements Serializable
{

    public AtomicReference(Object initialValue)
    {
        super(initialValue);
    }

    public AtomicReference()
    {
    }

    private static final long serialVersionUID = -1848883965231344442L;
}
