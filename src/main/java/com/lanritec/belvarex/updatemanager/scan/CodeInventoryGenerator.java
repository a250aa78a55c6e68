/*
 * Builds a CodeInventory for use in comparisons, either from one codeset and version or from a set
 * of codeset-version pairs, and returns the inventory it filled.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.deploy.internal.util.CodesetVersionPair;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * This generates a code inventory for use in comparison interrogations.
 * 
 */
public interface CodeInventoryGenerator {

  @SuppressWarnings("unused")
  public static final String VERSION = ModuleVersion.register("$Id: CodeInventoryGenerator.java 98396 2014-07-18 18:37:25Z jdoe $");

  public CodeInventory generateCodeInventory(String aCodeSetName, String aCodeSetVersion);

  public CodeInventory generateCodeInventory(Set<CodesetVersionPair> codesets);

}
