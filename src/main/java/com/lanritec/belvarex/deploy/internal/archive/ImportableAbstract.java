/*
 * Base for importable archives, built on the staging and passivation behaviour of its parent. It
 * keeps import parameters in a lazily created map and an import log that defaults to a MoveLog.
 * Detail logging goes through an ImportLogHelper, alongside synchronization and import-in-progress
 * flags. Passivation closes the archive through close(), and the archive name used in logs is the
 * file name. enableDetailLog must run before disableDetailLog or getLogFileContentAsString,
 * because both use mImpLoghelper, which is null until then.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.log.ImportLogHelper;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableMessage;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ImportableAbstract extends PassivationAndStagingEnabledArchive implements Importable
{
  private static final String VERSION = ModuleVersion.register("$Id: ImportableAbstract.java 187492 2016-04-14 05:34:06Z RobinExample $");
  private static final long serialVersionUID = -8459144292156679908L;
  private static final LogHelper oLog = new LogHelper(ImportableAbstract.class);
  private static String oLogFile = "";
  /**
   * Transient, so it is null after deserialization; getLog then creates a fresh MoveLog.
   */
  private transient IMgmtLog mMoveLog;
  /**
   * Raw map of string keys to string values that is serialized with the archive; setParameterMap
   * may replace it with null.
   */
  protected HashMap mParameterMap;
  @Deprecated
  protected transient List<ImportableMessage> mImportMessages;
  
  private boolean mEnableLog = false;
  private ImportLogHelper mImpLoghelper = null;
  /**
   * Transient, so a deserialized instance always starts with this flag false.
   */
  protected transient boolean mIsImportInProgress = false;
  
  protected boolean mSynchronized = false;
  protected ImportableAbstract()
  {
    super();
  }
  
  protected ImportableAbstract(IFileHolder file) throws PegaArchiveException
  {
    super(file);
  }

  protected ImportableAbstract(IFileHolder file, boolean writeMode) throws PegaArchiveException
  {
    super(file, writeMode);
  }

  /**
   * Sets the error and status log for an import operation.
   * @param aLog
   */
  @Override
  public void setLog(MgmtLog aLog)
  {
    // A null argument is ignored and the previous log stays. A log that is not an IMgmtLog fails
    // the cast with ClassCastException.
    if(aLog!=null)
      mMoveLog = (IMgmtLog)aLog;
  }
  
  protected IMgmtLog getLog()
  {
    // The first call without a configured log installs a MoveLog built with null.
    if(mMoveLog == null)
      setLog(new MoveLog(null));
    return mMoveLog;
  }
  
  /**
   * Enables DetailLog in ImportableAbstract
   */
  @Override
  public void enableDetailLog(String aLogAppenderPrefix)
  {
    // Each call replaces any earlier helper with a new one for the given appender prefix.
    mImpLoghelper = new ImportLogHelper(aLogAppenderPrefix);
       mImpLoghelper.enableDetailLog();
       mEnableLog = true;
  }
  

  @Override
  public boolean isDetailLogEnabled()
  {
    return mEnableLog;
  }
  
 public String getDetailedLogFile()
  {
    return oLogFile;
  }
  /**
   * Disables DetailLog in ImportableAbstract
   */
  @Override
  public void disableDetailLog()
  {
    // Requires enableDetailLog to have run first; mEnableLog is left unchanged here.
    mImpLoghelper.disableDetailLog();
  }
  
  @Override
  public String getLogFileContentAsString()
  {
     return mImpLoghelper.getLogContentAsBase64StringDefaultOnError();
  }
  
  /**
   * Adds a parameter for this import.
   */
  @Override
  public void setImportParameter(String aKey, String aValue)
  {
    // The map is created on first use, so parameters may be added before any map was supplied.
    if(mParameterMap == null)
      mParameterMap = new HashMap();

    mParameterMap.put(aKey, aValue);
  }

  /**
   * Set the parameter map
   */
  public void setParameterMap(HashMap aMap)
  {
    // Replaces the whole map. Passing null makes getParameterMap create a new empty one.
    mParameterMap = aMap;
  }

  /**
   * Returns the parameter map associated with this import.
   */
  public Map getParameterMap()
  {
    if(mParameterMap == null)
      mParameterMap = new HashMap();
    return mParameterMap;
  }

  @Override
  protected void closeArchiveForPassivation() throws IOException, PegaArchiveException
  {
    // Passivation fully closes the archive; the parent then removes the staging directory.
    close();
  }
  
  @Override
  protected String getArchiveName()
  {
    return getFileName();
  }

  @Override
  public void setTableRenameMap(Map<String, String> aTablesRenameMap)
  {
    // no-op
  }

  @Override
  public boolean isSynchronized() 
	{
    return mSynchronized ;
	}
  
  @Override
  public void setSynchronized(boolean isSynchronized)
  {
    this.mSynchronized = isSynchronized;
    
  }

  @Override
  public void setImportInProgress(boolean aIsImportInProgress)
  {
    this.mIsImportInProgress = aIsImportInProgress;
  }

}
