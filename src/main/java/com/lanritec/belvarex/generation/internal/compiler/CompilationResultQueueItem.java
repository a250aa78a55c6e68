/*
 * Bundles a compilation result set with the kind of output to save and the saver that should write
 * it, so the three travel together as one value; no method changes them after construction.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds a compilation result set together with its save type and the saver to use.
 */
public class CompilationResultQueueItem
{
  private static final String VERSION = ModuleVersion.register("$Id: CompilationResultQueueItem.java 28676 2012-06-04 11:23:43Z ChrisLee $");

  /**
   * Each constant matches one CompilationSaver save method by name: CLASSES to saveClasses,
   * SOURCES to saveSources, LOGS to saveLog.
   */
  public static enum SaveType { CLASSES, SOURCES, LOGS };

  private CompilationResultSet crs;
  private SaveType saveType;
  private CompilationSaver baseSaver;

  public CompilationResultQueueItem(CompilationResultSet aCompilationResultSet, SaveType aSaveType, CompilationSaver aBaseSaver)
  {
    crs       = aCompilationResultSet;
    saveType  = aSaveType;
    baseSaver = aBaseSaver;
  }

  public CompilationResultSet getCompilationResultSet()
  {
    return crs;
  }

  public SaveType getSaveType()
  {
    return saveType;
  }

  public CompilationSaver getBaseCompilationSaver()
  {
    return baseSaver;
  }
}
