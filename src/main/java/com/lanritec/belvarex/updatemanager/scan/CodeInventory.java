/*
 * Store of code descriptors. put adds one, get looks one up by codeset, codeset version, class,
 * jar and package name, and hasJar tests whether a jar name is known.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;

public interface CodeInventory {

  @SuppressWarnings("unused")
  public static final String     VERSION = ModuleVersion.register("$Id: CodeInventory.java 164046 2015-11-18 11:49:19Z jdoe $");

  public CodeDescriptor get(String aCodeSet, String aCodeSetVersion, String aClassName, String aJarName, String aPackageName);

  public void put(CodeDescriptor aDescriptor);

  public boolean hasJar(String aJarName);

}
