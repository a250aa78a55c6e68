/*
 * Three-way result of classifying a list of classes by whether their tables have a stream column.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * How the classes of a table keep their instances: all in the stream (BLOB) column, all in plain
 * columns, or some of each.
 */
public enum ClassStorageType
{
    STREAM, COLUMNS, MIXED;

    public static final String VERSION = ModuleVersion.register("$Id:$");
}
