/*
 * Read-only view over rule candidates of type T that exposes a count of accepted entries, access
 * by index, the underlying collection and rule resolution statistics.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;

import java.util.Collection;

public interface FirstLevelCandidateResults<T extends RuleCandidate>
{
  final String VERSION = ModuleVersion.register("$Id: FirstLevelCandidateResults.java 69724 2013-09-24 19:19:02Z JordanReed $");
  
  int getAcceptedCount();

  T getCandidate( int i );
  
  RuleResolutionStatistics getInternalStats();
  
  /**
   * Returns a Collection of the same element type T that getCandidate returns.
   */
  public Collection<T> getInternalCollection();

}
