package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for managing AssociateRequestors
 *
 */
public interface AssociateRequestorManager extends Serializable
{
  /**
   * Registered once when the interface is loaded, so every implementation shares this one entry.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Get the Associate Requestor Id for this thread
   *
   * @param aThreadName Thread Name
   * @return An {@link Optional} of AssociateRequestor Id. {@link Optional#empty()} if there is no associate requestor
   *         for this thread.
   */
  Optional<String> getAssociateRequestorId(String aThreadName);

  /**
   * List of associated requestor ids
   * @return ids of all associate requestors
   */
  List<String> getAllAssociateRequestorIds();

  /**
   * Remove AssociateRequestor mapping for a thread
   * @param aThreadName Name of the thread
   * @return true if removed the entry
   */
  boolean removeAssociateRequestor(String aThreadName);

  /**
   * auto-closes all Associate Requestors created for current Thread instance
   */
  void destroyAllAssoicateRequestors();

  /**
   * Create an Associate Requestor for this thread
   *
   * @param aAssociateRequestorID Thread name by which to identify the new Associate Requestor
   * @param aConfigData Configuration data to use
   * @param aInitParams Request specific data
   * @return Associated Requestor identified with aAssociateRequestorID
   */
  IPRRequestor createAssociatedRequestor(String aAssociateRequestorID, ConfigData aConfigData,
                                         Map<String, String> aInitParams);

  /**
   * @return underlying store for associate requestors
   */
  AssociateRequestorStore getAssociateRequestorStore();

  /**
   * @return IAuthenticationState
   */
  public IAuthenticationState getAuthenticationState();

  /**
   * Method to update the IAuthenticationState in associate requestor
   */
  public void updateAuthStateInAssociateRequestors();
}
