/*
 * Exposes a Hazelcast IMap, fetched by name from a HazelcastInstance, through the
 * AbstractDistributedMap contract. Key-based reads, writes and lock calls first validate their
 * arguments through the superclass. Each then wraps its single IMap call in a Command and runs it
 * through executeWithRetry, which repeats the call via HazelcastOperation.perform up to the
 * configured number of attempts. size, clear, the bulk views and the final unlock call go through
 * HazelcastOperation.perform once, with no retry. tryLock and isLocked turn a failure that
 * outlasts every attempt into false instead of throwing.
 */
package com.lanritec.platform.datagridhz.map.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.datagrid.map.AbstractDistributedMap;
import com.lanritec.platform.datagrid.map.MapConfig;
import com.lanritec.platform.hazelcast.util.HazelcastOperation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class HazelcastDistributedMap<K extends Serializable, V extends Serializable> extends AbstractDistributedMap<K, V>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(HazelcastDistributedMap.class);

  /**
   * The internal IMap that keeps the actual data.
   */
  private final IMap<K, V> mIMap;

  /**
   * Copied from MapConfig once in the constructor, so later changes to the config do not reach an
   * existing instance.
   */
  private int maxRetries;

  HazelcastDistributedMap(HazelcastInstance instance, String mapName, Class<?> objectClass, int maxObjectSize, MapConfig config)
  {
    super(mapName, objectClass, maxObjectSize);
    this.maxRetries = config.getMaxRetriesForDMap();
    // Hazelcast returns the cluster-wide map for this name, so every wrapper built with the same
    // mapName reads and writes the same entries.
    mIMap = instance.getMap(mapName);
  }

  @Override
  public int size()
  {
    return HazelcastOperation.perform(() -> mIMap.size());
  }

  @Override
  public boolean containsKey(K aKey)
  {
    // Validation runs once, before the retry loop, so it is not repeated on each attempt.
    validateKey(aKey);

    return executeWithRetry(new Command<Boolean>(aKey, "containsKey(aKey)")
    {
      @Override
      public Boolean call()
      {
        return mIMap.containsKey(aKey);
      }
    });
  }

  @Override
  public V get(K aKey)
  {
    validateKey(aKey);

    return executeWithRetry(new Command<V>(aKey, "get(aKey)")
    {
      @Override
      public V call()
      {
        return mIMap.get(aKey);
      }
    });
  }

  @Override
  public V put(K aKey, V aValue)
  {
    validateEntry(aKey, aValue);

    return executeWithRetry(new Command<V>(aKey, "put(aKey,aValue)")
    {
      @Override
      public V call()
      {
        return mIMap.put(aKey, aValue);
      }
    });
  }

  @Override
  public void set(K aKey, V aValue)
  {
    validateEntry(aKey, aValue);

    // IMap.set does not return the old value, so this Command returns null and set returns
    // nothing, unlike put.
    executeWithRetry(new Command<V>(aKey, "set(aKey, aValue)")
    {
      @Override
      public V call()
      {
        mIMap.set(aKey, aValue);
        return null;
      }
    });
  }

  @Override
  public V remove(K aKey)
  {
    validateKey(aKey);

    return executeWithRetry(new Command<V>(aKey, "remove(aKey)")
    {
      @Override
      public V call()
      {
        return mIMap.remove(aKey);
      }
    });
  }

  @Override
  public void clear()
  {
    HazelcastOperation.perform(() -> {mIMap.clear();});
  }

  @Override
  public void putAll(final Map<? extends K, ? extends V> aMap)
  {
    // An empty map returns before any validation or cluster call.
    if (aMap.isEmpty())
    {
      return;
    }

    for (final Map.Entry<? extends K, ? extends V> currEntry : aMap.entrySet())
    {
      // Every entry is validated before anything is sent, so one bad entry stops the whole batch
      // from being written.
      validateEntry(currEntry.getKey(), currEntry.getValue());
    }
    // putAll has no single key, so the failure log reports N/A in the key position.
    executeWithRetry(new Command<V>("N/A", "putAll(aMap)")
    {
      @Override
      public V call()
      {
        // A retry resends the whole map as one batch, not just the entries that may have failed.
        mIMap.putAll(aMap);
        return null;
      }
    });
  }

  @Override
  public Set<K> keySet()
  {
    return HazelcastOperation.perform(() -> mIMap.keySet());
  }

  @Override
  public Collection<V> values()
  {
    return HazelcastOperation.perform(() -> mIMap.values());
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet()
  {
    return HazelcastOperation.perform(() -> mIMap.entrySet());
  }

  @Override
  public void lock(K aKey)
  {
    validateKey(aKey);
    executeWithRetry(new Command<V>(aKey, "lock(aKey)")
    {
      @Override
      public V call()
      {
        mIMap.lock(aKey);
        return null;
      }
    });
  }

  @Override
  public void softLock(K aKey)
  {
    validateKey(aKey);
    // With the lease, Hazelcast releases the lock on its own when the lease expires, even if
    // unlock is never called.
    executeWithRetry(new Command<V>(aKey, "softLock(aKey)")
    {
      @Override
      public V call()
      {
        // Lock with a 60 second lease
        mIMap.lock(aKey, 60, TimeUnit.SECONDS);
        return null;
      }
    });
  }

  @Override
  public boolean tryLock(K aKey)
  {
    validateKey(aKey);
    try
    {
      return executeWithRetry(new Command<Boolean>(aKey, "tryLock(aKey)")
      {
        @Override
        public Boolean call()
        {
          return mIMap.tryLock(aKey);
        }
      });
    }
    catch (PRRuntimeException ex)
    {
      // When every attempt fails, the caller sees "not acquired"; executeWithRetry has already
      // logged the error.
      return false;
    }
  }

  @Override
  public boolean isLocked(K aKey)
  {
    validateKey(aKey);
    try
    {
      return executeWithRetry(new Command<Boolean>(aKey, "isLocked(aKey)")
      {
        @Override
        public Boolean call()
        {
          return mIMap.isLocked(aKey);
        }
      });
    }
    catch (PRRuntimeException ex)
    {
      // A check that fails on every attempt is reported as "not locked", the same answer as a free
      // key.
      return false;

    }
  }

  @Override
  public void unlock(K aKey)
  {
    validateKey(aKey);
    // Because isLocked answers false after a failed check, such a failure skips the unlock without
    // any error.
    if (isLocked(aKey))
    {
      // The unlock itself is attempted once, with no retry.
      HazelcastOperation.perform(() -> {mIMap.unlock(aKey);});
    }

  }

  // Runs the command, retrying on failure until maxRetries attempts have been made
  private <T> T executeWithRetry(Command<T> command)
  {
    // Counts attempts from 1, so maxRetries is the total number of attempts. With maxRetries 3 a
    // failing command runs three times and the third failure is logged and rethrown. A value of 0
    // or below allows a single attempt.
    int attemptNumber = 1;
    while (true)
    {
      try
      {
        // Only PRRuntimeException is caught below, so any other exception type leaves on its first
        // occurrence without a retry.
        return HazelcastOperation.perform(() -> command.call());
      }
      catch (PRRuntimeException prex)
      {
        if (attemptNumber >= maxRetries)
        {
          // Only the last failure is logged; the exceptions from earlier attempts are dropped.
          oLog.error(String.format("DMAP [%s] Operation [%s] failed on key [%s]", getMapName(), command.getOperationName(), command.getKey()), prex);
          throw prex;
        }
        attemptNumber++;
      }
    }
  }

  /**
   * Holds the key and operation name that only the failure log in executeWithRetry reads.
   */
  private class CommandBase
  {
    protected Object key;
    protected String operationName;

    protected Object getKey()
    {
      return key;
    }

    protected String getOperationName()
    {
      return operationName;
    }
  }

  /**
   * Each map method subclasses this anonymously, capturing its arguments and wrapping one IMap
   * call; operations with no result return null.
   */
  private abstract class Command<T> extends CommandBase
  {
    Command(Object aKey, String anOperationName)
    {
      super();
      key = aKey;
      operationName = anOperationName;
    }

    abstract T call();
  }

  @Override
  public String toString()
  {
    // Building the text calls entrySet, which fetches every entry from the cluster, so its cost
    // grows with the size of the map.
    return "HazelcastDistributedMap{" + "name=" + this.getMapName() + ", " +
      "entrySet=" + this.entrySet().toString() + '}';
  }
}
