/*
 * Describes a cached item that carries rule resolution results, giving both a raw Collection of
 * rules and the RuleResolutionCandidates built for the same key.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;

import java.util.Collection;

public interface CachedAlias
  extends CachedItem 
{
  public static final String VERSION = ModuleVersion.register("$Id: CachedAlias.java 41432 2012-12-12 14:19:56Z HollyReed $");

  public Collection getRuleCollection();
  public RuleResolutionCandidates getRRInfo();

}
