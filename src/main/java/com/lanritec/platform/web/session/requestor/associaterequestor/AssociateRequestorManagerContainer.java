package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 *
 * A container to store {@link AssociateRequestorManager}, keyed by main requestor id.
 *
 */
public interface AssociateRequestorManagerContainer
{
  /**
   * Get an {@link AssociateRequestorManager} for the logging user.
   *
   * @param aMainRequestorId RequestorId for the logging user
   * @param aThreadName Requestor thread name for the logging user
   * @param aConfigData User credentials
   * @param shouldCreate If true create an associate requestor manager if the manager is not already created
   * @param aInitParams request specific parameters
   * @return {@link AssociateRequestorManager} or Optional.empty
   */
  Optional<AssociateRequestorManager> getAssociateRequestorManager(String aMainRequestorId, String aThreadName,
                                                                   ConfigData aConfigData, boolean shouldCreate,
                                                                   Map<String, String> aInitParams);

  /**
   * Remove AssocateRequestor for the logging user identified by the MainRequestorId.
   *
   * @param aMainRequestorId RequestorId for the logging user
   */
  void removeAssociateRequestorManager(String aMainRequestorId);

  /**
   * Save AssociateRequestor for the recovered session
   *
   * @param aMainRequestorId RequestorId for the recovered session
   * @param aAssociateRequestorStore Associate Requestor mappings
   * @param authState authentication state for the associate requestors
   */
  void putAssociateRequestorManager(String aMainRequestorId, AssociateRequestorStore aAssociateRequestorStore, IAuthenticationState authState);

  /**
   * Check if we should allow using Associate Requestor
   *
   * @return true to enable feature.
   */
  boolean isFeatureEnabled();

  /**
   * Get all associate requestor ids of the given main requestor.
   *
   * @param aMainRequestorId RequestorId of the main requestor
   * @return list of associate requestor ids, empty if none
   */
  List<String> getAssociateRequestors(String aMainRequestorId);
}
