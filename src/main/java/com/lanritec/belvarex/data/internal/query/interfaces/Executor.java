/*
 * Declares one operation that runs a CassandraQueryDefinition and returns nothing, so any results
 * must travel through the implementation.
 */
package com.lanritec.belvarex.data.internal.query.interfaces;

import com.lanritec.belvarex.data.internal.query.CassandraQueryDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface Executor
{
  String VERSION = ModuleVersion.register( "$Id$" );

  void execute( CassandraQueryDefinition staticQuery );
}
