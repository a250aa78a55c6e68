/*
 * Serializable option set for importing code: a file path, code set name and version, patch date
 * and output directory, plus boolean switches for the action to run (install, list, load, patch,
 * remove, analyze, config extract, import or list) and for storing or compressing. Each setting
 * has a getter and a setter, and copy returns another ImportCodeOptions.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

public interface ImportCodeOptions extends Serializable {
  
  /** The Constant COPYRIGHT. */
  static final String COPYRIGHT = "Copyright (c) 2016" + "  Example Corp.";
  
  /** The Constant VERSION. */
  static final String VERSION = ModuleVersion.register("$Id: ImportCodeOptions.java 0 2019-10-10 14:59:43Z - $");
  
  public String getAbsoluteFilePath();

  public String getCodeset();

  public String getCodesetVersion();

  /**
   * Always read back as a String, even though it can be set from either a String or a Date.
   */
  public String getPatchDate();

  public String getOutputDirectory();

  public boolean isConfigExtract();

  public boolean isConfigImport();

  public boolean isConfigList();

  public boolean isForce();

  public boolean isInstall();

  public boolean isList();

  public boolean isLoad();

  public boolean isLoadAll();

  public boolean isPatch();

  public boolean isRemove();

  public boolean isShaOnly();

  /**
   * Separate from BaseRuleOptions.shouldFailOnError, because this interface does not extend
   * BaseRuleOptions.
   */
  public boolean isFailOnError();
  
  public boolean isStore();

  public boolean isBestCompression();
  
  public boolean isAnalyze();
  
  public boolean isAnalyzeAll();

  public void setAbsoluteFilePath(String absoluteFilePath);

  public void setCodeset(String codeset);

  public void setCodesetVersion(String codesetVersion);

  public void setConfigExtract(boolean configExtract);

  public void setConfigImport(boolean configImport);

  public void setConfigList(boolean configList);

  public void setForce(boolean force);

  public void setInstall(boolean install);

  public void setList(boolean list);

  public void setLoad(boolean load);

  public void setLoadAll(boolean loadAll);

  public void setPatch(boolean patch);

  public void setPatchDate(String patchDate);

  /**
   * This is the Date alternative to setPatchDate(String); getPatchDate, which returns a String, is
   * the only way to read the value back.
   */
  public void setPatchDate(Date date);
  
  public void setRemove(boolean remove);

  public void setShaOnly(boolean shaOnly);

  public void setFailOnError(boolean failOnError);

  /**
   * The flag passed as storeToDB is read back through isStore.
   */
  public void setStore(boolean storeToDB);

  public void setBestCompression(boolean bestCompression);
  
  public void setAnalyze(boolean analyze);

  public void setAnalyzeAll(boolean analyzeAll);

  /**
   * The value passed as fileName is read back through getOutputDirectory.
   */
  public void setOutputDirectory(String fileName);

  public ImportCodeOptions copy();
}
