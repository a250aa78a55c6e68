/*
 * Registers gauges that read the platform memory MXBean each time the registry samples them. Heap
 * and non-heap figures share three names, jvm.memory.mxbean.used, committed and max, and are told
 * apart by the area tag. A separate gauge counts the objects pending finalization.
 */
package com.lanritec.gcs.m3.metrics.jvm;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.function.ToLongFunction;

/**
 * The JVM's heap and non-heap memory as the memory MXBean reports it (used, committed, max), and
 * the objects waiting for finalization.
 */
public class MemoryMXBeanMetrics implements MeterBinder
{
  /**
   * Obtained once per binder; every gauge below observes this same bean.
   */
  private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

  @Override
  public void bindTo(MeterRegistry registry)
  {
    // The MXBean reports -1 for a max the JVM does not define.
    gauge(registry, "heap", "used", bean -> bean.getHeapMemoryUsage().getUsed());
    gauge(registry, "heap", "committed", bean -> bean.getHeapMemoryUsage().getCommitted());
    gauge(registry, "heap", "max", bean -> bean.getHeapMemoryUsage().getMax());
    gauge(registry, "nonheap", "used", bean -> bean.getNonHeapMemoryUsage().getUsed());
    gauge(registry, "nonheap", "committed", bean -> bean.getNonHeapMemoryUsage().getCommitted());
    gauge(registry, "nonheap", "max", bean -> bean.getNonHeapMemoryUsage().getMax());
    Gauge.builder("jvm.memory.pending.finalization", memoryMXBean, MemoryMXBean::getObjectPendingFinalizationCount)
        .description("Objects waiting for finalization")
        .register(registry);
  }

  /**
   * Adapts the long reader into the double function Gauge needs. The name ends with the measure,
   * so area nonheap and measure committed give jvm.memory.mxbean.committed tagged area=nonheap, in
   * bytes.
   */
  private void gauge(MeterRegistry registry, String area, String measure, ToLongFunction<MemoryMXBean> value)
  {
    Gauge.builder("jvm.memory.mxbean." + measure, memoryMXBean, bean -> value.applyAsLong(bean))
        .tag("area", area)
        .baseUnit("bytes")
        .description("The " + area + " memory " + measure + ", from the memory MXBean")
        .register(registry);
  }
}
