/*
 * Read-only import options: the mode, how existing instances are treated, failure and commit
 * behavior, library compiling, missing-dependency and schema-bypass flags, and the code-set name
 * and version.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

import java.io.Serializable;

public interface ImportInput extends Serializable, PRWrappable
{
  String VERSION = ModuleVersion.register ("$Id: ImportInput.java 0 2019-10-10 14:59:48Z - $");
  String getMode();
  boolean isSkipExistingInstances();
  boolean isOverrideExistingInstances();
  boolean isFailOnError();
  int getCommitCount();
  boolean isCompileLibraries(); 
  boolean isAllowImportWithMissingDependencies();
  boolean isByPassSchema();
  boolean isDefaultContextEnabled();
  String getCodeSetName();
  String getCodeSetVersion();
}
