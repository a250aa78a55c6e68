/*
 * Declares one check that takes an Importable and returns an ImportValidationResult, which
 * collects error messages and a validity flag that starts as true.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/** 
  * 
  * Interface for validating pegaArchives 
 */ 
public interface ImportValidator
{
  static final String VERSION = ModuleVersion.register("$Id: ImportValidator.java 148554 2015-08-12 16:03:40Z DevGolf $");
  
  public ImportValidationResult validateArchive(Importable oImport) throws PRException;
}
