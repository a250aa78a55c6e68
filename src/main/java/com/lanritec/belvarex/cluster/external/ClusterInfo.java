/*
 * Holds cluster module constants: a version string, a diagnostics name, and lists of exact package
 * names, package prefixes and fully qualified class names (nested ones in binary $ form) marked
 * deserializable.
 */
package com.lanritec.belvarex.cluster.external;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ClusterInfo
  {
 
	
	
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Calling intern() keeps this from being a compile-time constant, so other classes read it at
   * runtime instead of inlining the literal.
   */
  public static final String CLUSTER_VERSION = "3.11-1".intern();
  
  public static final String DISTRIBUTED_DIAGNOSTICS = "DistributedDiagnostics";
  
  public static final String[] DESERIALIZABLE_PACKAGES =
  {
	  "com.google.common.collect", 
	  "com.lanritec.belvarex.management.internal.system.operations.jobinput",
	  "java.util",
	  "org.json.simple"
  };
  
  public static final String[] DESERIALIZABLE_PREFIXES =
  {
	  "com.lanritec.bigdata",
	  "com.lanritec.decision",
	  "com.lanritec.dsm",
	  "com.lanritec.nlp",
	  "com.lanritec.belvarex",
	  "com.lanritec.platform",
	  "com.hazelcast"
  };
  
  public static final String[] DESERIALIZABLE_CLASSES =
  {
	  "com.datastax.driver.core.exceptions.NoHostAvailableException",
	  "com.lanritec.mkt.paidmedia.PaidMediaSync",
	  "javax.cache.configuration.FactoryBuilder$SingletonFactory",
	  "org.apache.commons.lang3.tuple.ImmutablePair",
	  "org.apache.commons.lang3.tuple.Pair",
	  "sun.util.calendar.ZoneInfo"
  };

  private ClusterInfo()
  {
    // Throwing here makes even reflective construction fail.
    throw new RuntimeException();
  }

}
