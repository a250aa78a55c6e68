package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Interface for a managed application context whose ruleset and role lists are frozen.
 */
public interface SnapshotApplicationContext extends ManagedApplicationContext
{
  /**
   * Marker type; alteration methods on implementations throw IllegalStateException.
   */
  static final String VERSION = ModuleVersion.register("$Id: SnapshotApplicationContext.java 172368 2016-01-23 17:47:32Z devuser1 $");
}
