/*
 * Keeps data flow run metrics for active and unreachable runs exposed through JMX under a fixed
 * domain, following a cached dynamic system setting that defaults to enabled. The constructor and
 * each pulse read the setting, and two flags track whether registration has happened and what the
 * setting was on the previous read.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.PlatformDataFlowMetrics;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.metrics.jmx.JMXReporter;

import java.time.Duration;

/**
 * JMX metric task that collects data flow run metrics.
 *
 * <p>Executes every 1 minute. While JMX is enabled by the dynamic system setting, the metrics are
 * registered with JMX and collected; once it gets disabled, they are unregistered.
 */
public class JmxMetricsTask extends PulseTask.BasicPulseTask {

   public static final String NAME = "JmxMetricsAggregateTask";

   public static final String JMX_ENABLED_DSS = "dataflow/monitoring/jmx/enabled";

   private static final Duration DURATION = Duration.ofMinutes(1);

   static final String DOMAIN = "com.lanritec.platform.metrics.dataflows";

   private final Supplier<Boolean> jmxEnabled;

   private final PlatformDataFlowMetrics activePlatformMetrics;
   private final PlatformDataFlowMetrics unreachablePlatformMetrics;

   /**
    * Set after the first registration and never cleared in this class, so registerJmx reaches the
    * reporter at most once per task instance.
    */
   private boolean jmxRegistered;
   /**
    * Remembers the setting seen on the previous read so unregistering happens only on an
    * enabled-to-disabled change, not on every disabled pulse.
    */
   private boolean previousJmxEnabled;

   @Inject
   public JmxMetricsTask(PulseTask.ExecutionTracker executionTracker,
                         PrpcSettingsProvider settingsProvider,
                         @ActiveMetrics PlatformDataFlowMetrics activePlatformMetrics,
                         @UnreachableMetrics PlatformDataFlowMetrics unreachablePlatformMetrics) {
      super(NAME, executionTracker);
      jmxEnabled = settingsProvider.getCachedDynamicSystemSetting(JMX_ENABLED_DSS, true);
      this.activePlatformMetrics = activePlatformMetrics;
      this.unreachablePlatformMetrics = unreachablePlatformMetrics;

      // Registering in the constructor exposes the metrics before the first pulse when the setting
      // starts out enabled.
      if (jmxEnabled.get()) {
         registerJmx();
         previousJmxEnabled = true;
      } else {
         previousJmxEnabled = false;
      }
   }

   @Override
   public void execute(PublicAPI tools) {
      if (jmxEnabled.get()) {
         registerJmx();
         activePlatformMetrics.collect();
         unreachablePlatformMetrics.collect();
         previousJmxEnabled = true;

      } else if (previousJmxEnabled) {
         unregister();
         previousJmxEnabled = false;
      }
   }

   private void unregister() {
      activePlatformMetrics.unregisterAll();
      unreachablePlatformMetrics.unregisterAll();
   }

   @Override
   public Duration getInterval() {
      return DURATION;
   }

   private void registerJmx() {
      if (!jmxRegistered) {
         JMXReporter.builder().withCustomDomain(DOMAIN).register(activePlatformMetrics);
         JMXReporter.builder().withCustomDomain(DOMAIN).register(unreachablePlatformMetrics);
         jmxRegistered = true;
      }
   }

}
