/*
 * getCounter writes the default with SETNX and returns a counter that holds only the key. The
 * value lives on the server, and every call reaches it through RedisService.call. Derived results
 * such as getAndIncrement are computed from the reply of a single command, so they need no second
 * round trip.
 */
package com.lanritec.platform.datagridredis.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;

import java.util.Collections;

/**
 * Counters kept as Redis integer keys. A counter new on the server gets the default value (SETNX),
 * an existing one keeps its value; each operation is one atomic Redis command.
 */
public class RedisAtomicCounterProvider implements DistributedAtomicCounterProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A missing key counts as 0, so an expected value of 0 matches it; otherwise the stored text
   * must equal the expected one: stored "5", expected 5, new 7 sets "7" and returns 1.
   */
  private static final String COMPARE_AND_SET = "local v = redis.call('GET', KEYS[1]) "
      + "if (v == false and ARGV[1] == '0') or v == ARGV[1] then redis.call('SET', KEYS[1], ARGV[2]) return 1 end return 0";

  private final RedisService redis;

  @Inject
  public RedisAtomicCounterProvider(RedisService redis)
  {
    this.redis = redis;
  }

  @Override
  public DistributedAtomicCounter getCounter(String name, long defaultValue)
  {
    String key = RedisService.KEY_PREFIX + "counter:" + name;
    redis.call(j -> j.setnx(key, Long.toString(defaultValue)));
    return new RedisAtomicCounter(key);
  }

  private final class RedisAtomicCounter implements DistributedAtomicCounter
  {
    private final String key;

    /** Set once any operation has gone through this counter. */
    private volatile boolean used;

    RedisAtomicCounter(String key)
    {
      this.key = key;
    }

    private RedisService use()
    {
      used = true;
      return redis;
    }

    @Override
    public long get()
    {
      String v = use().call(j -> j.get(key));
      // A missing key reads as 0, the same start that INCR and DECR use.
      return v == null ? 0L : Long.parseLong(v);
    }

    @Override
    public long incrementAndGet()
    {
      return use().call(j -> j.incr(key));
    }

    @Override
    public long getAndIncrement()
    {
      // INCR returns the new value, so one less is the old one: a reply of 6 gives 5.
      return incrementAndGet() - 1;
    }

    @Override
    public long decrementAndGet()
    {
      return use().call(j -> j.decr(key));
    }

    @Override
    public long getAndDecrement()
    {
      return decrementAndGet() + 1;
    }

    @Override
    public long getAndAdd(long delta)
    {
      // With delta 3 and an INCRBY reply of 10, the old value was 7.
      return addAndGet(delta) - delta;
    }

    @Override
    public long addAndGet(long delta)
    {
      return use().call(j -> j.incrBy(key, delta));
    }

    @Override
    public long getAndSet(long newValue)
    {
      String v = use().call(j -> j.getSet(key, Long.toString(newValue)));
      return v == null ? 0L : Long.parseLong(v);
    }

    @Override
    public boolean compareAndSet(long expected, long newValue)
    {
      Object r = use().call(j -> j.eval(COMPARE_AND_SET, Collections.singletonList(key),
          java.util.Arrays.asList(Long.toString(expected), Long.toString(newValue))));
      // eval returns the script's 1 as a Long; any other reply, null included, means the swap did
      // not happen.
      return Long.valueOf(1L).equals(r);
    }

    @Override
    public boolean isUsed()
    {
      return used;
    }

    @Override
    public String toString()
    {
      return "RedisAtomicCounter[" + key + "]";
    }
  }
}
