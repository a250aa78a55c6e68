/*
 * A holder for one unchecked cast; it cannot be instantiated.
 */
package com.lanritec.platform.schemageneration.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Casts that generics cannot express directly.
 */
public final class GenericCastHelper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private GenericCastHelper()
    {
    }

    /**
     * Presents a list of a subtype as a list of its supertype; the list itself is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> upcastList(List<? extends T> list)
    {
        // No new list is made, so writes through the returned list reach the caller's list, and it
        // keeps the element type of its actual contents.
        return (List<T>) list;
    }
}
