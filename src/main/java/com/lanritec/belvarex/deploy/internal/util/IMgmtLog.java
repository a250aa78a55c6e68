package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;

/**
 * Logging contract for a deployment operation. It extends MgmtLog with progress, fatal-error and
 * insert, update and delete tracking, plus library-generation state.
 */
public abstract interface IMgmtLog extends MgmtLog
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id$");

  public abstract void logPercentComplete();

  public abstract void logPercentComplete(String paramString);

  public abstract void setLibrariesCompiled(boolean paramBoolean);

  public abstract void logMessage(String paramString, Exception paramException);

  public abstract void addDelete(String paramString);

  /**
   * Callers can check this before trusting a result; getFatalError gives the matching message.
   */
  public abstract boolean containsFatalErrors();

  public abstract void logSkip(String paramString, int paramInt);

  public abstract void setTimeLeftInSeconds(int paramInt);

  public abstract void addInsert(String paramString);

  public abstract void addUpdate(String paramString);

  public abstract void setStartTime();

  public abstract String getFileName();

  public abstract String getOperationalStatus();

  public abstract String getlibraryGenerationStatus();

  public abstract boolean haveCompleteInstanceCounts();

  public abstract void setGenerateLibrary(boolean paramBoolean);

  public abstract boolean getGenerateLibrary();

  public abstract String getSubArchive();

  public abstract String getFatalError();
}
