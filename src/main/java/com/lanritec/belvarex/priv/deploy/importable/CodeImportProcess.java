/*
 * Extends ImportProcess for code sets: it reads and writes the code set name and version, and
 * reports whether the code set was originally absent, whether its jar exists and whether contents
 * are shown.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface CodeImportProcess extends ImportProcess {

  String VERSION = ModuleVersion.register("$Id: CodeImportProcess.java 0 2019-10-10 14:59:43Z - $");
  
  String COPYRIGHT = "Copyright (c) 2016" + "  Example Corp.";
  
  String getCodeSetName();
  
  String getCodeSetVersion();
  
  void setCodeSetName(String name);
  
  void setCodeSetVersion(String name);
  
  boolean codeSetOriginallyAbsent();
  
  void setCreateCodeSetDASS();
  
  boolean doesJarExist();

  boolean shouldShowContents();
}
