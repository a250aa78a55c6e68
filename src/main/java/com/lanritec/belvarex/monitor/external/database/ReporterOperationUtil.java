/*
 * Turns a label string back into a ReporterOperation and lists every operation through
 * getAllOperations.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

/**
 * Utility to make handling of ReporterOperations easier
 *
 */
public interface ReporterOperationUtil {

    public static final String VERSION = ModuleVersion.register("$Id: ReporterOperationUtil.java 28680 2012-06-04 11:39:03Z JordanBlake $");

    public ReporterOperation parse(String label);
    /**
     * The raw Collection gives callers no element type.
     */
    public Collection getAllOperations();
}
