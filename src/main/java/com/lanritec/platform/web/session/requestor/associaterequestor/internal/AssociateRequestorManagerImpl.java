/*
 * Tracks which associate requestor id belongs to each thread name for one main requestor, using an
 * AssociateRequestorStore. Creation borrows a browser requestor from the session provider and
 * applies the configuration. It then tags the requestor with the thread name and records its id.
 * Lookups fall back to parent thread names, split on '/'. Destroying triggers one async event per
 * recorded id, then clears the store. Only the store is serialized, so the transient collaborators
 * are null after deserialization.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorEventImpl;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 *
 * Default implementation of associate requestor manager
 */
public class AssociateRequestorManagerImpl implements AssociateRequestorManager
{
  private static final String                      VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = -4360062113157111479L;
  /**
   * The only non-transient field, so the thread-to-id mappings are all that survive serialization.
   */
  private final AssociateRequestorStore            mStore;
  private final transient PRSessionProviderForModules mSessionProvider;
  private final transient AssociateRequestorUtil      mAssociateRequestorUtil;
  private final transient AssociateRequestorAsyncEventManager mAyncEventManager;
  private final transient IAuthenticationState          mAuthState;

  public AssociateRequestorManagerImpl(AssociateRequestorStore aStore,
                                       PRSessionProviderForModules aSessionProviderModule,
                                       AssociateRequestorUtil aAssociateRequestorUtil,
                                       AssociateRequestorAsyncEventManager aAyncEventManager,
                                       IAuthenticationState mAuthState)
  {
    mStore = aStore;
    mSessionProvider = aSessionProviderModule;
    mAssociateRequestorUtil = aAssociateRequestorUtil;
    mAyncEventManager = aAyncEventManager;
    // "this." is required because the parameter has the same name as the field.
    this.mAuthState = mAuthState;
  }

  @Override
  public Optional<String> getAssociateRequestorId(String aThreadName)
  {
    // A null or empty name throws IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(aThreadName));
    String requestorId = mStore.get(aThreadName);
    if (requestorId != null)
    {
      return Optional.of(requestorId);
    }
    // fall back to the parent thread's associate requestor
    if (aThreadName.contains("/"))
    {
      // Walks up one level per call. Example: "root/child/leaf" is tried as "root/child", then
      // "root". A name such as "/x" recurses with "" and then fails the precondition above.
      String parentThreadName = aThreadName.substring(0, aThreadName.lastIndexOf('/'));
      return getAssociateRequestorId(parentThreadName);
    }
    return Optional.empty();
  }

  @Override
  public boolean removeAssociateRequestor(String aThreadName)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(aThreadName));
    // Only the exact name is removed. Parent names are not consulted here.
    return mStore.remove(aThreadName);
  }

  @Override
  public void destroyAllAssoicateRequestors()
  {
    // Ids are collected before the store is cleared, so an event fires for every id that was
    // recorded.
    for (String requestorId : getAllAssociateRequestorIds())
    {
      mAyncEventManager.triggerEvent(new AssociateRequestorEventImpl(requestorId));
    }
    mStore.removeAll();
  }

  @Override
  public IPRRequestor createAssociatedRequestor(String aThreadName, ConfigData aConfigData,
                                                Map<String, String> aInitParams)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(aThreadName));
    Preconditions.checkArgument(aConfigData != null);
    // The id is stored only after borrowing, configuration and thread tagging have all completed.
    IPRRequestor newBorrowedRequestor = borrowRequestor(aConfigData);
    mAssociateRequestorUtil.applyConfigData(newBorrowedRequestor, aConfigData, aInitParams);
    newBorrowedRequestor.setMainRequestorThreadName(aThreadName);
    mStore.put(aThreadName, newBorrowedRequestor.getId());
    return newBorrowedRequestor;

  }

  public IPRRequestor borrowRequestor(ConfigData aConfigData)
  {
    // The tenant comes from aConfigData. The result is cast, since the provider returns a more
    // general requestor type.
    return (IPRRequestor) mSessionProvider.borrowRequestor(new RequestDescriptor(PRRequestor.RequestorType.BROWSER,
                                                                                 aConfigData.getTenantIdentifier()));
  }

  @Override
  public List<String> getAllAssociateRequestorIds()
  {
    return mStore.getAllAssociatedRequestorIDs();
  }

  @Override
  public AssociateRequestorStore getAssociateRequestorStore()
  {
    return mStore;
  }

  @Override
  public IAuthenticationState getAuthenticationState()
  {
    return mAuthState;
  }

  @Override
  public void updateAuthStateInAssociateRequestors()
  {
    List<String> associateReqIds = getAllAssociateRequestorIds();
    for (String reqId : associateReqIds)
    {
      // Each id is looked up on the node singleton. Ids for which it returns null are skipped, so
      // the update covers only requestors it can still find.
      IPRRequestor requestor = mSessionProvider.getNodeSingleton().retrieveRequestor(reqId);

      if (requestor != null)
      {
        requestor.getAuthentication().setAuthState(getAuthenticationState());
      }
    }
  }

}
