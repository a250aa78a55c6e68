/*
 * Holds the mutable settings for importing code: an archive path and output directory, a set of
 * on/off modes (load, install, list, patch, remove, analyze, config actions, compression, store),
 * codeset identifiers, a patch date string and an optional resource filter. Accessors are plain
 * reads and writes with no cross-checks, so conflicting modes are not rejected here. copy()
 * produces a field-by-field copy via Object.clone for callers that need to vary settings per run.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Optional;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportCodeOptionsImpl
  implements IImportCodeOptions, Cloneable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private String absoluteFilePath;
  private String outputDirectory;
  private boolean force;
  private boolean failOnError;
  private boolean isBestCompression;
  private boolean isInstall;
  private boolean isList;
  /**
   * Loading is the one mode enabled by default; every other boolean in this class starts false.
   */
  private boolean isLoad = true;
  private boolean isLoadAll;
  private boolean isPatch;
  private boolean isRemove;
  private boolean isShaOnly;
  private boolean isConfigList;
  private boolean isConfigImport;
  private boolean isConfigExtract;
  private boolean isStore;
  private boolean isAnalyze;
  private boolean isAnalyzeAll;
  private String codeset;
  private String codesetVersion;
  /**
   * Starts as an empty string rather than null, so getPatchDate never returns null unless null is
   * set explicitly.
   */
  private String patchDate = "";
  private static final long serialVersionUID = 6845948283513043682L;
  /**
   * Package-private, so code in this package can read or set it without the accessors; null means
   * no filter.
   */
  ResourceFilter filter = null;

  public String getAbsoluteFilePath()
  {
    return this.absoluteFilePath;
  }

  public void setAbsoluteFilePath(String absoluteFilePath)
  {
    this.absoluteFilePath = absoluteFilePath;
  }

  public boolean isForce()
  {
    return this.force;
  }

  public void setForce(boolean force)
  {
    this.force = force;
  }

  public boolean isInstall()
  {
    return this.isInstall;
  }

  public void setInstall(boolean isInstall)
  {
    this.isInstall = isInstall;
  }

  public boolean isList()
  {
    return this.isList;
  }

  public void setList(boolean isList)
  {
    this.isList = isList;
  }

  public boolean isLoad()
  {
    return this.isLoad;
  }

  public void setLoad(boolean isLoad)
  {
    this.isLoad = isLoad;
  }

  public boolean isLoadAll()
  {
    return this.isLoadAll;
  }

  public void setLoadAll(boolean isLoadAll)
  {
    this.isLoadAll = isLoadAll;
  }

  public boolean isPatch()
  {
    return this.isPatch;
  }

  public void setPatch(boolean isPatch)
  {
    this.isPatch = isPatch;
  }

  public boolean isRemove()
  {
    return this.isRemove;
  }

  public void setRemove(boolean isRemove)
  {
    this.isRemove = isRemove;
  }

  public boolean isShaOnly()
  {
    return this.isShaOnly;
  }

  public void setShaOnly(boolean isShaOnly)
  {
    this.isShaOnly = isShaOnly;
  }

  public boolean isConfigList()
  {
    return this.isConfigList;
  }

  public void setConfigList(boolean isConfigList)
  {
    this.isConfigList = isConfigList;
  }

  public boolean isConfigImport()
  {
    return this.isConfigImport;
  }

  public void setConfigImport(boolean isConfigImport)
  {
    this.isConfigImport = isConfigImport;
  }

  public boolean isConfigExtract()
  {
    return this.isConfigExtract;
  }

  public void setConfigExtract(boolean isConfigExtract)
  {
    this.isConfigExtract = isConfigExtract;
  }

  public String getCodeset()
  {
    return this.codeset;
  }

  public void setCodeset(String codeset)
  {
    this.codeset = codeset;
  }

  public String getCodesetVersion()
  {
    return this.codesetVersion;
  }

  public void setCodesetVersion(String codesetVersion)
  {
    this.codesetVersion = codesetVersion;
  }

  public String getPatchDate()
  {
    return this.patchDate;
  }

  public void setPatchDate(String patchDate)
  {
    this.patchDate = patchDate;
  }

  /**
   * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; it
   * formats in the JVM's default time zone and locale, so a time of 14:05 in a UTC-zoned JVM ends
   * in "14.05 UTC".
   */
  public void setPatchDate(Date myDate)
  {
    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH.mm zz");
    setPatchDate(sd.format(myDate));
  }

  public boolean isFailOnError()
  {
    return this.failOnError;
  }

  public void setFailOnError(boolean failOnError)
  {
    this.failOnError = failOnError;
  }

  public boolean isBestCompression()
  {
    return this.isBestCompression;
  }

  public void setBestCompression(boolean isBestCompression)
  {
    this.isBestCompression = isBestCompression;
  }

  public boolean isStore()
  {
    return this.isStore;
  }

  public void setStore(boolean isStore)
  {
    this.isStore = isStore;
  }

  public boolean isAnalyze()
  {
    return this.isAnalyze;
  }

  public void setAnalyze(boolean isAnalyze)
  {
    this.isAnalyze = isAnalyze;
  }

  public boolean isAnalyzeAll() {
    return this.isAnalyzeAll;
  }

  public void setAnalyzeAll(boolean isAnalyzeAll) {
    this.isAnalyzeAll = isAnalyzeAll;
  }

  public String getOutputDirectory()
  {
    return this.outputDirectory;
  }

  public void setOutputDirectory(String outputDirectory) {
    this.outputDirectory = outputDirectory;
  }

  /**
   * Object.clone makes a shallow copy: booleans are duplicated and strings are immutable, but the
   * ResourceFilter reference is shared with the original. The catch cannot fire while the class
   * implements Cloneable; it only turns the checked exception into an unchecked one.
   */
  public IImportCodeOptions copy() {
    try {
      return (IImportCodeOptions)clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setResourceFilter(ResourceFilter filter)
  {
    this.filter = filter;
  }

  /**
   * Wraps the field in Guava's Optional, so an unset or null filter comes back as
   * Optional.absent().
   */
  public Optional<ResourceFilter> getResourceFilter()
  {
    return Optional.fromNullable(this.filter);
  }
}
