/*
 * Does the same job as the commons-pool 1 variant on a generic commons-pool 2
 * GenericObjectPool<Entry>. The factory creates entries through makeEntry and wraps each in a
 * DefaultPooledObject. It unwraps them again to hand the bare Entry to destroyEntry and
 * validateEntry. Blocking, test on borrow and the initial limits are set after construction, not
 * passed to the constructor. The pool2 settings maxTotal and maxWaitMillis stand for
 * RequestorPool's active limit and wait.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Requestor pool on a commons-pool 2 object pool (the default, requestor/poolImpl 2): a borrower
 * blocks up to the wait when all requestors are out; entries are validated on borrow.
 */
public class RequestorPoolCommonsV2 extends RequestorPool
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final GenericObjectPool<Entry> mPool;

  public RequestorPoolCommonsV2(TenantIdentifier aTenantId)
  {
    super(aTenantId);
    mPool = new GenericObjectPool<Entry>(new BasePooledObjectFactory<Entry>()
    {
      @Override
      public Entry create()
      {
        return makeEntry();
      }

      @Override
      public PooledObject<Entry> wrap(Entry aEntry)
      {
        return new DefaultPooledObject<Entry>(aEntry);
      }

      @Override
      public void destroyObject(PooledObject<Entry> aEntry)
      {
        destroyEntry(aEntry.getObject());
      }

      @Override
      public boolean validateObject(PooledObject<Entry> aEntry)
      {
        return validateEntry(aEntry.getObject());
      }
    });
    // Without blocking, a borrow made while every entry is out would fail at once instead of
    // waiting up to the max wait.
    mPool.setBlockWhenExhausted(true);
    mPool.setTestOnBorrow(true);
    mPool.setTestOnReturn(false);
    // Goes through setLimits, so the initial limits and any later change are applied to the pool
    // the same way.
    setLimits(MAX_IDLE, MAX_ACTIVE, MAX_WAIT);
  }

  @Override
  protected Entry takeEntry() throws Exception
  {
    return mPool.borrowObject();
  }

  @Override
  protected void putBackEntry(Entry aEntry)
  {
    // Unlike the pool 1 variant this declares no checked exception, since this returnObject throws
    // none.
    mPool.returnObject(aEntry);
  }

  @Override
  protected void discardEntry(Entry aEntry) throws Exception
  {
    mPool.invalidateObject(aEntry);
  }

  @Override
  protected void clearIdleEntries()
  {
    mPool.clear();
  }

  @Override
  public int getIdleCount()
  {
    return mPool.getNumIdle();
  }

  @Override
  public int getActiveCount()
  {
    return mPool.getNumActive();
  }

  @Override
  public int getMaxIdle()
  {
    return mPool.getMaxIdle();
  }

  @Override
  public int getMaxActive()
  {
    // maxTotal caps idle and borrowed entries together, so it bounds the number of live
    // requestors.
    return mPool.getMaxTotal();
  }

  @Override
  public long getMaxWait()
  {
    return mPool.getMaxWaitMillis();
  }

  @Override
  protected void setLimits(int aMaxIdle, int aMaxActive, long aMaxWait)
  {
    mPool.setMaxIdle(aMaxIdle);
    mPool.setMaxTotal(aMaxActive);
    mPool.setMaxWaitMillis(aMaxWait);
  }
}
