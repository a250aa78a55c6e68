/*
 * Registers gauges over the operating system MXBean, each reading the bean when sampled. Load
 * average and processor count are always registered. Physical memory and swap sizes, in bytes, are
 * registered only when the JVM's bean implements the com.sun.management extension.
 */
package com.lanritec.gcs.m3.metrics.system;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * The operating system's load and processors, and (where the JVM reports them) its physical
 * memory and swap.
 */
public class OSMetrics implements MeterBinder
{
  /**
   * One bean serves all the gauges, and its runtime class decides below which gauges exist.
   */
  private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

  @Override
  public void bindTo(MeterRegistry registry)
  {
    Gauge.builder("system.load.average.1m", os, OperatingSystemMXBean::getSystemLoadAverage)
        .description("System load average of the last minute; negative where the system gives none")
        .register(registry);
    // Read at every sample, so a change in the processors available to the JVM shows up.
    Gauge.builder("system.cpu.count", os, OperatingSystemMXBean::getAvailableProcessors)
        .description("Processors available to the JVM")
        .register(registry);
    // On a JVM whose bean lacks the extension, the four memory gauges are not registered, leaving
    // only the two above.
    if (os instanceof com.sun.management.OperatingSystemMXBean)
    {
      // The cast lets method references to the extended getters serve as gauge functions.
      com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
      Gauge.builder("system.memory.physical.total", sunOs, com.sun.management.OperatingSystemMXBean::getTotalMemorySize)
          .baseUnit("bytes").description("Physical memory").register(registry);
      Gauge.builder("system.memory.physical.free", sunOs, com.sun.management.OperatingSystemMXBean::getFreeMemorySize)
          .baseUnit("bytes").description("Free physical memory").register(registry);
      Gauge.builder("system.memory.swap.total", sunOs, com.sun.management.OperatingSystemMXBean::getTotalSwapSpaceSize)
          .baseUnit("bytes").description("Swap space").register(registry);
      Gauge.builder("system.memory.swap.free", sunOs, com.sun.management.OperatingSystemMXBean::getFreeSwapSpaceSize)
          .baseUnit("bytes").description("Free swap space").register(registry);
    }
  }
}
