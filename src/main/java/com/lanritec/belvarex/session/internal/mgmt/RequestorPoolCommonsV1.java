/*
 * Adapts RequestorPool's abstract entry handling to a commons-pool 1 GenericObjectPool. The
 * anonymous factory routes creation, destruction and validation back to the superclass's
 * makeEntry, destroyEntry and validateEntry. takeEntry, putBackEntry, discardEntry and
 * clearIdleEntries map onto the pool's borrow, return, invalidate and clear. Counts and limits are
 * read from and written to the pool itself, so they reflect its live settings.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Requestor pool on a commons-pool 1 object pool: a borrower blocks up to the wait when all
 * requestors are out; entries are validated on borrow.
 */
public class RequestorPoolCommonsV1 extends RequestorPool
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final GenericObjectPool mPool;

  public RequestorPoolCommonsV1(TenantIdentifier aTenantId)
  {
    super(aTenantId);
    // The positional arguments are max active, the exhausted action, max wait, max idle, test on
    // borrow (true) and test on return (false). An entry that fails validateEntry on borrow is
    // destroyed and another is tried.
    mPool = new GenericObjectPool(new BasePoolableObjectFactory()
    {
      @Override
      public Object makeObject()
      {
        return makeEntry();
      }

      @Override
      public void destroyObject(Object aEntry)
      {
        destroyEntry((Entry) aEntry);
      }

      @Override
      public boolean validateObject(Object aEntry)
      {
        return validateEntry((Entry) aEntry);
      }
    }, MAX_ACTIVE, GenericObjectPool.WHEN_EXHAUSTED_BLOCK, MAX_WAIT, MAX_IDLE, true, false);
  }

  @Override
  protected Entry takeEntry() throws Exception
  {
    return (Entry) mPool.borrowObject();
  }

  @Override
  protected void putBackEntry(Entry aEntry) throws Exception
  {
    mPool.returnObject(aEntry);
  }

  @Override
  protected void discardEntry(Entry aEntry) throws Exception
  {
    // Invalidation destroys the entry through destroyEntry and frees its active slot, so the entry
    // does not rejoin the idle set.
    mPool.invalidateObject(aEntry);
  }

  @Override
  protected void clearIdleEntries()
  {
    // Only idle entries are destroyed; borrowed ones stay counted as active until they are
    // returned or discarded.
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
    return mPool.getMaxActive();
  }

  @Override
  public long getMaxWait()
  {
    return mPool.getMaxWait();
  }

  @Override
  protected void setLimits(int aMaxIdle, int aMaxActive, long aMaxWait)
  {
    mPool.setMaxIdle(aMaxIdle);
    mPool.setMaxActive(aMaxActive);
    mPool.setMaxWait(aMaxWait);
  }
}
