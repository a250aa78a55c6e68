/*
 * Adds nothing to AbstractVBDEngineManager except narrowing the config parameter to
 * StreamVBDEngineConfig, so this manager can be built only with stream settings; all four
 * arguments go to the superclass.
 */
package com.lanritec.decision.vbd.service.engine.stream;

import com.codahale.metrics.MetricRegistry;
import com.lanritec.decision.vbd.service.engine.AbstractVBDEngineManager;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.engine.VBDServiceActivity;

public class StreamVBDEngineManager extends AbstractVBDEngineManager {

  public StreamVBDEngineManager(VBDEngine engine,
      VBDServiceActivity serviceActivity,
      StreamVBDEngineConfig clientConfig, MetricRegistry metricRegistry) {
    super(engine, serviceActivity, clientConfig, metricRegistry);
  }
}
