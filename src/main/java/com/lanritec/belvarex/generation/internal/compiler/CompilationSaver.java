package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface defines basic methods for save a {@link CompilationResultSet} in generic form.
 */
public interface CompilationSaver
{
  String VERSION = ModuleVersion.register("$Id: CompilationSaver.java 28676 2012-06-04 11:23:43Z ChrisLee $");

  /**
   * Each save method returns true only when something was actually stored.
   */
  boolean saveClasses(CompilationResultSet aCompilationResultSet);

  boolean saveSources(CompilationResultSet aCompilationResultSet);

  boolean saveLog(CompilationResultSet aCompilationResultSet);
}
