/*
 * Declares, as a deprecated subsystem provider, accessors for the cluster instance, its
 * distributed map categories, whether the system pulse uses the cluster and over which transport,
 * and the node's classification.
 */
package com.lanritec.belvarex.cluster.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRDistributedMapCategory;

import java.util.Set;

@Deprecated
public abstract interface PRClusterProvider
  extends SubsystemProvider
{
  /**
   * Interface fields are implicitly static and final, so this registration runs once, when the
   * interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRClusterProvider.java 136454 2015-05-15 16:04:59Z SampleAuthorOne $");
  
  public abstract PRCluster getInstance();
  
  public abstract Set<PRDistributedMapCategory> getDistributedMapCategories();
  
  public abstract boolean useClusterSystemPulse();
  
  public abstract String getSystemPulseTransportMechanism();
  
  public abstract NodeClassification getNodeClassification();
}
