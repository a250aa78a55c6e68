/*
 * Declares the single call through which a provider hands out a map of codesets to their current
 * versions for each ruleset.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Interface for a provider that furnishes a map of codesets and their current versions per ruleset
 *
 */
public interface CodesetVersionMapProvider {
  
  String VERSION = ModuleVersion.register("$Id: CodesetVersionMapProvider.java 69724 2013-09-24 19:19:02Z DevUser $");
  
  Map<String, String> getCodesetVersionMap();

}
