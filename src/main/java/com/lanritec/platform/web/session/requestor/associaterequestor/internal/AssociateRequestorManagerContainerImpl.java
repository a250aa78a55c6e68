/*
 * Keeps one AssociateRequestorManager per main requestor id and builds each one's associate
 * requestors on demand. It also rebuilds managers from a saved store for recovered sessions and
 * drops them on removal. getAssociateRequestorManager reads the concurrent map without locking. It
 * hands any creation to a synchronized method, which reads the map again, then reads the map once
 * more for its result. One async event manager is initialized in the constructor and shared with
 * every manager the container builds.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorConfig;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AssociateRequestorManagerContainerImpl implements AssociateRequestorManagerContainer
{
  private static final String                                          VERSION                 = ModuleVersion.register("$Id:$");
  private static final LogHelper                                       OLOG                    = new LogHelper(AssociateRequestorManagerContainerImpl.class);
  /**
   * Keyed by main requestor id. It is concurrent because lookups and removals run without the
   * container lock. Only creation is synchronized.
   */
  private final Map<String, AssociateRequestorManager>                 mAssociateRequestorMappings = new ConcurrentHashMap<>();
  private final AssociateRequestorConfig                               mConfig;
  private final PRSessionProviderForModules                            mSessionProviderModule;
  private final AssociateRequestorUtil                                 mAssociateRequestorUtil;
  private final AssociateRequestorAsyncEventManager                    mAyncEventManager;

  @Inject
  public AssociateRequestorManagerContainerImpl(AssociateRequestorConfig aConfig,
                                                PRSessionProviderForModules aSessionProviderModule,
                                                AssociateRequestorUtil aAssociateRequestorUtil,
                                                AssociateRequestorAsyncEventManager aAyncEventManager)
  {
    mConfig = aConfig;
    mSessionProviderModule = aSessionProviderModule;
    mAssociateRequestorUtil = aAssociateRequestorUtil;
    mAyncEventManager = aAyncEventManager;
    // Called once per container, before any manager exists that could trigger events through it.
    mAyncEventManager.initialize();
  }

  @Override
  public Optional<AssociateRequestorManager> getAssociateRequestorManager(String aMainRequestorId, String aThreadName,
                                                                          ConfigData aConfigData, boolean aShouldCreate,
                                                                          Map<String, String> aInitRequestParameters)
  {
    // A null or empty id returns empty before the map is touched, since ConcurrentHashMap.get
    // throws on a null key.
    if (StringUtils.isEmpty(aMainRequestorId))
    {
      return Optional.empty();
    }
    AssociateRequestorManager associateRequestorManager = mAssociateRequestorMappings.get(aMainRequestorId);
    // Without aShouldCreate, an existing manager is returned as is. With it, the code goes on even
    // when a manager exists, so the current thread can get its own associate requestor.
    if (associateRequestorManager != null && !aShouldCreate)
    {
      return Optional.ofNullable(associateRequestorManager);
    }
    // A null aConfigData always gives empty here, even when aShouldCreate is true and a manager
    // exists. Example: the manager exists, aShouldCreate is true and aConfigData is null, so the
    // result is empty.
    if (aConfigData == null)
    {
      return Optional.empty();
    }

    if (aShouldCreate)
    {
      // The manager passed in may be stale. The callee reads the map again under the lock and
      // cannot change this local variable.
      createAssociateRequestorManager(aMainRequestorId, aThreadName, aConfigData, aInitRequestParameters,
                                      associateRequestorManager);
    }

    if (OLOG.isDebugEnabled())
    {
      OLOG.debug("Associate Requestor Thread %s is associated to Main Requestor %s.", aThreadName, aMainRequestorId);
    }

    // The map is read again because creation stores the manager there. Example: no manager exists
    // and aShouldCreate is false, so nothing is created and this is normally empty.
    return Optional.ofNullable(mAssociateRequestorMappings.get(aMainRequestorId));
  }

  /**
   * Synchronized on the container, so creation for all main requestors runs one at a time.
   * aInitRequestParameters must not be null, or filterParameters throws a NullPointerException.
   */
  private synchronized void createAssociateRequestorManager(String aMainRequestorId, String aThreadName, ConfigData aConfigData,
                                               Map<String, String> aInitRequestParameters,
                                               AssociateRequestorManager associateRequestorManager)
  {
    // Filtering runs even when no new requestor turns out to be needed.
    Map<String, String> filteredParams = filterParameters(aInitRequestParameters);
    // Creation is serialized and the map is read again under the lock, so only one manager is
    // built for a main requestor.
    associateRequestorManager = mAssociateRequestorMappings.get(aMainRequestorId);
    if (associateRequestorManager == null)
    {
      // Each new manager gets its own fresh store and the authentication state carried by
      // aConfigData.
      associateRequestorManager = new AssociateRequestorManagerImpl(new AssociateRequestorStoreImpl(),
                                                                    mSessionProviderModule, mAssociateRequestorUtil,
                                                                    mAyncEventManager,
                                                                    aConfigData.getAuthenticationState());
      // The first requestor is created before the manager goes into the map. Lock-free readers
      // therefore never see a new manager without a requestor, and if creation throws, nothing is
      // stored.
      associateRequestorManager.createAssociatedRequestor(aThreadName, aConfigData, filteredParams);
      mAssociateRequestorMappings.put(aMainRequestorId, associateRequestorManager);
    }
    else if (!associateRequestorManager.getAssociateRequestorId(aThreadName).isPresent())
    {
      // Runs only when neither this thread nor any ancestor thread has a requestor, because the
      // lookup walks up '/'-separated names. Example: "a/b" finds the requestor of "a" and creates
      // nothing.
      associateRequestorManager.createAssociatedRequestor(aThreadName, aConfigData, filteredParams);
    }
  }

  /**
   * Keeps only entries whose key getAtomicPropertyName maps to a non-null name. Keys it maps to
   * null are dropped. Values are copied unchanged.
   */
  private Map<String, String> filterParameters(Map<String, String> aInitRequestParameters)
  {
    Map<String, String> filteredParams = new HashMap<>();
    aInitRequestParameters.forEach((k, v) -> {
      if (mAssociateRequestorUtil.getAtomicPropertyName(k) != null)
      {
        filteredParams.put(k, v);
      }
    });
    return filteredParams;
  }

  @Override
  public void removeAssociateRequestorManager(String aMainRequestorId)
  {
    // Only the mapping is removed. The manager's associate requestors are not destroyed here.
    mAssociateRequestorMappings.remove(aMainRequestorId);
  }

  @Override
  public void putAssociateRequestorManager(String aMainRequestorId, AssociateRequestorStore aAssociateRequestorStore,
                                           IAuthenticationState authState)
  {
    AssociateRequestorManager associateRequestorManager = new AssociateRequestorManagerImpl(aAssociateRequestorStore,
                                                                                            mSessionProviderModule,
                                                                                            mAssociateRequestorUtil,
                                                                                            mAyncEventManager,
                                                                                            authState);
    // If a manager is already mapped for this id, it is kept and the one built here is not stored.
    mAssociateRequestorMappings.putIfAbsent(aMainRequestorId, associateRequestorManager);
    // Runs on the manager built here, so requestors listed in aAssociateRequestorStore get
    // authState even when an existing mapping was kept.
    associateRequestorManager.updateAuthStateInAssociateRequestors();
  }

  @Override
  public boolean isFeatureEnabled()
  {
    return mConfig.canCreateAssociateRequestor();
  }

  @Override
  public List<String> getAssociateRequestors(String aMainRequestorId)
  {

    // An unknown id gives a new empty list. A null id throws, as ConcurrentHashMap.get does.
    AssociateRequestorManager manager = mAssociateRequestorMappings.get(aMainRequestorId);
    if (manager != null)
    {
      return manager.getAllAssociateRequestorIds();
    }
    return new ArrayList<String>();
  }
}
