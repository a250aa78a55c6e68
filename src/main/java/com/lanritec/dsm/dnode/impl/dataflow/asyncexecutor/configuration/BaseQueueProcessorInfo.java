/*
 * Immutable holder for a queue processor's name and the rule-set name and version from its
 * registered config; only classes in this package can build one.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;

public class BaseQueueProcessorInfo {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private final String name;
  private final String ruleSetName;
  private final String ruleSetVersion;

  BaseQueueProcessorInfo(String name, String ruleSetName, String ruleSetVersion) {
    this.name = name;
    this.ruleSetName = ruleSetName;
    this.ruleSetVersion = ruleSetVersion;
  }

  public String getProcessorName() {
    return name;
  }

  public String getRuleSetName() {
    return ruleSetName;
  }

  public String getRuleSetVersion() {
    return ruleSetVersion;
  }

}
