package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Provides access to the databases of the topology.
 *
 */
public interface Topology
{

  static final String VERSION = ModuleVersion.register("$Id: Topology.java 180546 2016-03-08 14:10:01Z SamRivers $");

  public List<TopologyDatabase> getDatabases();

}
