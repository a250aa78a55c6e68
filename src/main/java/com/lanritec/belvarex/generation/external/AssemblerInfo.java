/*
 * Declares three accessors that report assembler version data as a manifest string, a hash string
 * and an array of strings.
 */
package com.lanritec.belvarex.generation.external;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface AssemblerInfo
{
  String VERSION = ModuleVersion.register("$Id: AssemblerInfo.java 28680 2012-06-04 11:39:03Z DevUserOne $");
  
  String getAssemblerVersionManifest();
  
  String getAssemblerVersionHash();
  
  String[] getAssemblerVersionList();
}
