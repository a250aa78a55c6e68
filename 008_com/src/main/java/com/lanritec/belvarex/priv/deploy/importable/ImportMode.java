/*
 * Lists the import modes and parses a mode name case-insensitively.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ImportMode {
  DEFAULT, BOOTSTRAP, INSTALL, RESTORE,IMPORT,HOTFIX,CUSTOM,@Deprecated DELTA,DELETE;
  
 private static final String VERSION = ModuleVersion.register("$Id$");
  
  public static ImportMode getModeFromString(String modeName){
    if (modeName==null)
    {
      throw new IllegalArgumentException("null is not a valid import mode");
    }
    // For example "hotfix" is upper-cased to HOTFIX; valueOf throws IllegalArgumentException for
    // any name that matches no constant.
    return ImportMode.valueOf(modeName.toUpperCase());
  }
}
