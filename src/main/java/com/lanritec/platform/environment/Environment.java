/*
 * Gives access to the runtime environment: the typed Configuration, the deprecated
 * LegacyConfiguration and the node classification.
 */
package com.lanritec.platform.environment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.LegacyConfiguration;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;

public interface Environment {

  String VERSION = ModuleVersion.register("$Id:$");

  Configuration getConfiguration();

  LegacyConfiguration getLegacyConfiguration();

  NodeClassification getNodeClassification();

}
