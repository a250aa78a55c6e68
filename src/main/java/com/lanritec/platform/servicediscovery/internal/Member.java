/*
 * Contract for a discovered cluster member that adds tags and a service version, plus a
 * single-method test used for filtering members.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;

public interface Member extends ClusterMember, Serializable
{

  String VERSION = "$Id:$";

  ImmutableList<String> getTags();

  String getServiceVersion();
  /**
   * Each filter stage keeps only the members for which test returns true.
   */
  interface Predicate {
    boolean test(Member member);
  }
}
