/*
 * Holds tracer session states on a synchronized stack, where each state's position from the bottom
 * gives its activity number. Entries are cast to TracerSessionStateImpl when read, and a logger is
 * built at class load for the external session class.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Stack;

/**
 * Stack of tracer session states, one per activity level.
 */
@SuppressWarnings({"unchecked"})
public class TracerStateStack extends Stack
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerStateStack.java,v 1.6 2006/04/26 21:10:37 userb Exp $");

    final static long serialVersionUID = 1605070119251920000L;
    // The session class is resolved once and cached in tracerSessionClass; if it cannot be found,
    // class initialization fails with NoClassDefFoundError.
    private static final LogHelper oLog =
        new LogHelper(
            TracerStateStack.tracerSessionClass == null ? (TracerStateStack.tracerSessionClass = loadClass("com.lanritec.belvarex.monitor.external.tracer.TracerSession")) : TracerStateStack.tracerSessionClass);

    /**
     * Renumbers levels on stack
     */
    synchronized public int resetActivityNumbers()
    {
        int size = size();
        for (int indx = 0; indx < size; indx++)
        {
            TracerSessionStateImpl state = (TracerSessionStateImpl) elementAt(indx);
            // Numbers are 1-based from the bottom, so with three states the bottom gets 1 and the
            // top gets 3.
            state.setActivityNumber(indx + 1);
        }
        return size;
    }

    public synchronized TracerSessionStateImpl currentState()
    {
        // Throws EmptyStackException when the stack is empty.
        return (TracerSessionStateImpl) super.peek();
    }

    // Typed overload; pop still returns Object, so callers must cast.
    public synchronized TracerSessionStateImpl push(TracerSessionStateImpl item)
    {
        return (TracerSessionStateImpl) super.push(item);
    }

    public synchronized Object pop()
    {
        return super.pop();
    }

    static Class tracerSessionClass;
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked exception becomes an Error so the static initializer above needs no try
            // block.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
