/*
 * Contract to query, set and clear whether a given job is active.
 */
package com.lanritec.platform.search.upgrade;

public interface JobInfrastructure
{
  boolean isActive(Job job);

  void activate(Job job);

  void deactivate(Job job);
}
