/*
 * Hands out in-process counters by name, one shared instance per name for the life of this
 * provider, so every caller of a name sees the same value. Each counter wraps an AtomicLong, so
 * each operation is atomic within this JVM. Every operation also passes through use(), which
 * records that the counter has been touched so that isUsed can report it.
 */
package com.lanritec.platform.datagrid.atomiccounter.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a node that runs without a clustering technology: one AtomicLong per name in this
 * JVM. The default value is given only to a counter made new; an existing counter keeps its value.
 */
public class StandAloneAtomicCounterProvider implements DistributedAtomicCounterProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Holds each counter ever made, and nothing here removes one, so a name keeps its counter and
   * its value.
   */
  private final ConcurrentHashMap<String, DistributedAtomicCounter> counters = new ConcurrentHashMap<>();

  @Override
  public DistributedAtomicCounter getCounter(String name, long defaultValue)
  {
    // computeIfAbsent builds a counter only for an unknown name, so the default counts once:
    // getCounter("a", 5) then getCounter("a", 9) returns the same counter, still at 5.
    return counters.computeIfAbsent(name, n -> new StandAloneAtomicCounter(n, defaultValue));
  }

  private static final class StandAloneAtomicCounter implements DistributedAtomicCounter
  {
    private final String name;

    private final AtomicLong value;

    /** Set once any operation has gone through this counter. */
    private volatile boolean used;

    StandAloneAtomicCounter(String name, long startValue)
    {
      this.name = name;
      this.value = new AtomicLong(startValue);
    }

    /**
     * Every operation, get included, goes through here, so the flag is set before the value is
     * read or changed.
     */
    private AtomicLong use()
    {
      used = true;
      return value;
    }

    @Override
    public long get()
    {
      return use().get();
    }

    @Override
    public long incrementAndGet()
    {
      return use().incrementAndGet();
    }

    @Override
    public long getAndIncrement()
    {
      return use().getAndIncrement();
    }

    @Override
    public long decrementAndGet()
    {
      return use().decrementAndGet();
    }

    @Override
    public long getAndDecrement()
    {
      return use().getAndDecrement();
    }

    @Override
    public long getAndAdd(long delta)
    {
      return use().getAndAdd(delta);
    }

    @Override
    public long addAndGet(long delta)
    {
      return use().addAndGet(delta);
    }

    @Override
    public long getAndSet(long newValue)
    {
      return use().getAndSet(newValue);
    }

    @Override
    public boolean compareAndSet(long expected, long newValue)
    {
      return use().compareAndSet(expected, newValue);
    }

    @Override
    public boolean isUsed()
    {
      return used;
    }

    @Override
    public String toString()
    {
      return "StandAloneAtomicCounter[" + name + "]";
    }
  }
}
