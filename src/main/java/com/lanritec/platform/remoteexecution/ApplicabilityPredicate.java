package com.lanritec.platform.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * ApplicabilityPredicate denotes whether a task should be execute locally or remotely.
 */
public interface ApplicabilityPredicate extends Predicate<String>, Serializable
{
  String COPYRIGHT = "Copyright (c) 2019  Example Corp.";

  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Applies the truth of the concerned logic based on the local node.
   *
   * @return whether this is valid on local node or not
   */
  boolean apply();
}
