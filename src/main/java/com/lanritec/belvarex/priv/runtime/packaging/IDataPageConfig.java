/*
 * A read-only view of one data page entry: a name and the LDP flag.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

/**
 * One data page entry of the offline packaging white list: its name, and whether it is a large
 * data page (packaged by its definition rather than by its content).
 */
public interface IDataPageConfig
{
    String getName();

    boolean isLDP();
}
