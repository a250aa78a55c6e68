/*
 * Each operation offers a label and a tracer event type, and redeclares toString as part of the
 * contract.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ReporterOperation {

    static final String VERSION = ModuleVersion.register("$Id: ReporterOperation.java 28680 2012-06-04 11:39:03Z JordanBlake $");

    String toString();

    String getTracerEventType();

    String getLabel();
}
