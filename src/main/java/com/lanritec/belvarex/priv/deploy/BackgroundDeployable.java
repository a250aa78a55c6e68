/*
 * Declares a single capability: reporting a DeploymentProgress snapshot, so callers can poll how
 * far a deployment operation has got.
 */
package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface BackgroundDeployable {

  /** The Constant VERSION. */
  String VERSION = ModuleVersion.register("$Id: BackgroundDeployable.java 0 2019-10-10 14:59:43Z - $");
  
  /** The Constant COPYRIGHT. */
  String COPYRIGHT = "Copyright (c) 2016" + "  Example Corp.";
  
  DeploymentProgress getProgress();
}
