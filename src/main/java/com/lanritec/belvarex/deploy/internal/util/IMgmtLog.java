/*
 * Declares, on top of MgmtLog, what a deployment run reports through its log: percent-complete
 * progress, skipped items, messages with exceptions, keys inserted, updated or deleted, timing,
 * library generation and compilation state, and fatal-error status. Only the contract is given
 * here; the behaviour comes from implementations.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;

public abstract interface IMgmtLog extends MgmtLog
{
  /**
   * Interface constants with a method-call initializer like this one run that call when the
   * interface itself is first initialized, not when the source is compiled.
   */
  public static final String VERSION = ModuleVersion.register("$Id$");

  public abstract void logPercentComplete();

  public abstract void logPercentComplete(String className);

  public abstract void setLibrariesCompiled(boolean librariesCompiled);

  public abstract void logMessage(String message, Exception e);

  public abstract void addDelete(String key);

  public abstract boolean containsFatalErrors();

  public abstract void logSkip(String message, int count);

  public abstract void setTimeLeftInSeconds(int timeLeftInSeconds);

  public abstract void addInsert(String key);

  public abstract void addUpdate(String key);

  public abstract void setStartTime();

  public abstract String getFileName();

  public abstract String getOperationalStatus();

  public abstract String getlibraryGenerationStatus();

  public abstract boolean haveCompleteInstanceCounts();

  public abstract void setGenerateLibrary(boolean generateLibrary);

  public abstract boolean getGenerateLibrary();

  public abstract String getSubArchive();

  public abstract String getFatalError();
}
