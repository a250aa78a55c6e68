package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface extends Importable. It adds any behaviour to Importable
 * that is (only) relevant for the import of HFix packages.
 */
public interface HotfixPackageImportable extends Importable
{
  
  /**
   * A marker subtype; it adds no methods, only a type so that hotfix packages can be told apart.
   */
  public static final String VERSION = ModuleVersion.register ("$Id: HotfixPackageImportable.java 0 2019-10-10 14:59:48Z - $"); 

}
