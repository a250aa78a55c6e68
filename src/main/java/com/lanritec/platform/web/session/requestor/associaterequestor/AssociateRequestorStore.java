package com.lanritec.platform.web.session.requestor.associaterequestor;

import java.io.Serializable;
import java.util.List;

/**
 *
 * Interface to access assocaited requestors
 */
public interface AssociateRequestorStore extends Serializable
{

  /**
   * Get ID of an associate requestor by its thread name
   *
   * @param aThreadName Name of the Thread
   * @return Id of the associate requestor or null
   */
  String get(String aThreadName);

  /**
   * Store the the Associate Requestor Id which was created for this Thread
   *
   * @param aThreadName Name of the Thread
   * @param aAssociateRequestorId Id of the associate requestor
   */
  void put(String aThreadName, String aAssociateRequestorId);

  /**
   * Remove mapping for aThreadName
   *
   * @param aThreadName Name of the Thread
   * @return true if removed the entry
   */
  boolean remove(String aThreadName);

  /**
   * Removes all associate requestor mappings
   */
  void removeAll();

  /**
   * @return list of associate requestor IDs
   */
  List<String> getAllAssociatedRequestorIDs();
}
