/*
 * Keeps, for one main requestor, the associate requestor id for each thread name, in a concurrent
 * map so the main requestor's threads can read and change it at the same time. put replaces any
 * earlier mapping for a thread, remove reports whether one existed, and the list of ids is a copy
 * taken at call time.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread name to associate requestor id mappings of one main requestor. Serialized with the main
 * requestor on passivation; threads of the main requestor read and write it concurrently.
 */
public class AssociateRequestorStoreImpl implements AssociateRequestorStore
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  /**
   * ConcurrentHashMap rejects null keys and values, so a null thread name or id makes get, put and
   * remove throw NullPointerException.
   */
  private final Map<String, String> mThreadToRequestor = new ConcurrentHashMap<>();

  @Override
  public String get(String aThreadName)
  {
    return mThreadToRequestor.get(aThreadName);
  }

  @Override
  public void put(String aThreadName, String aAssociateRequestorId)
  {
    mThreadToRequestor.put(aThreadName, aAssociateRequestorId);
  }

  @Override
  public boolean remove(String aThreadName)
  {
    // True only when a mapping for the thread existed and was removed.
    return mThreadToRequestor.remove(aThreadName) != null;
  }

  @Override
  public void removeAll()
  {
    mThreadToRequestor.clear();
  }

  @Override
  public List<String> getAllAssociatedRequestorIDs()
  {
    // A snapshot copy that later changes don't reach; an id mapped from two threads appears in it
    // twice.
    return new ArrayList<>(mThreadToRequestor.values());
  }
}
