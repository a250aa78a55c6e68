/*
 * Lists the modes an import can run in; getModeFromString turns a name into a mode regardless of
 * its case.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ImportMode {
  DEFAULT,
  BOOTSTRAP,
  INSTALL,
  RESTORE,
  IMPORT,
  HOTFIX,
  UPGRADE,
  CUSTOM,
  @Deprecated
  DELTA;
  
  public static final String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: ImportMode.java 0 2019-10-10 14:59:43Z - $");  
  
  public static ImportMode getModeFromString(String name) {
    // A null name is rejected here. Otherwise the name is uppercased, so "hotfix" yields HOTFIX,
    // and any name that valueOf cannot match, such as "patch", throws.
    if (name==null){
      throw new IllegalArgumentException("null is not a vaild import mode");
    }
    return ImportMode.valueOf(name.toUpperCase());
  }
}
