/*
 * Adds nothing but its own version registration; every helper call runs JavaAnalyzerHelper's
 * methods unchanged.
 */
package com.lanritec.belvarex.exec.external.util.pmd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The PMD analysis helpers under the name the engine's own rules call them by: the String
 * comparison checks (hasName, flagLiteralComparisons, flagVariableComparisons) and the other
 * helpers are those of JavaAnalyzerHelper.
 */
public class PRJavaAnalyzerHelper extends JavaAnalyzerHelper
{
   public static final String VERSION = ModuleVersion.register("$Id: PRJavaAnalyzerHelper.java $");
}
