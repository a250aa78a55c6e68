package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;

import java.util.List;
import java.util.Map;

/**
 * The internal service responsible for managing "checked out" requestors on behalf of requestor objects and providing means of
 * maintaining the active and passive stores.
 *
 */
public interface IRequestorPoolManager {

  
  /**
   * Registers this interface's revision string.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IRequestorPoolManager.java 139595 2015-06-10 15:31:37Z SamPoe $"); //NON-NLS-1$

  /**
   * These INFO_ constants are key names used for pool and package information; their values are
   * the exact strings, so a renamed value breaks readers that use the old key.
   */
  public static final String INFO_SERVICE_PACKAGE = "INFO_PACKAGE_KEY"; //NON-NLS-1$
  public static final String INFO_DEFAULT_ACCESS_GROUP = "INFO_ACCESS_GROUP"; //NON-NLS-1$
  public static final String INFO_ACCESS_GROUP_LIST = "INFO_ACCESS_GROUP_LIST";
  public static final String INFO_LAST_ACCESS = "INFO_LAST_ACCESS"; //NON-NLS-1$
  public static final String INFO_IDLE_COUNT = "INFO_IDLE_COUNT"; //NON-NLS-1$
  public static final String INFO_ACTIVE_COUNT = "INFO_ACTIVE_COUNT"; //NON-NLS-1$
  public static final String INFO_MOST_IDLE = "INFO_MOST_IDLE"; //NON-NLS-1$
  public static final String INFO_MOST_ACTIVE = "INFO_MOST_ACTIVE"; //NON-NLS-1$
  public static final String INFO_MAX_IDLE = "INFO_MAX_IDLE"; //NON-NLS-1$
  public static final String INFO_MAX_ACTIVE = "INFO_MAX_ACTIVE"; //NON-NLS-1$
  public static final String INFO_MAX_WAIT = "INFO_MAX_WAIT"; //NON-NLS-1$
  public static final String INFO_LONGEST_WAIT = "INFO_LONGEST_WAIT"; //NON-NLS-1$
  public static final String INFO_TIMEOUTS = "INFO_TIMEOUTS"; //NON-NLS-1$
  public static final String INFO_APPLICATION = "INFO_APPLICATION"; //NON-NLS-1$

  /**
   * Find (or create a new) requestor object in this service subject to the current worker code and the supplied descriptor. The
   * requestor may also be associated with a customer service (if supplied). Requestor provided will be associated with the
   * identity provided in the request descriptor.
   *
   * @param poolKey A descriptor for the requested requestor to be located.
   * @return A new or recycled requestor associated with the supplied customer service.
   * @throws PRException
   */
  public IPRRequestor borrowRequestor(RequestDescriptor poolKey) throws PRException;

  /**
   * Returns a previously pooled requestor. This presumes that the requestor has been disassociated from the thread and any
   * database transaction.
   *
   * @param poolKey
   * @param requestor
   * @throws PRException
   */
  public boolean returnRequestor(String poolKey, IPRRequestor requestor) throws PRException;

  /**
   * Keeps the identified requestor for the given pool.
   *
   * @param poolKey
   * @param requestorID
   * @param userID
   * @throws PRException
   */
  public void keepRequestor(String poolKey, String requestorID, String userID) throws PRException;

  /**
   * @param requestPackage
   * @param accessGroup
   * @throws PRException
   */
  public ServicePackage getPackageData(String requestPackage, String accessGroup) throws PRException;

  /**
   * Used to clear the requestor pool of a particular key.
   *
   * @param key of the pool to clear
   * @throws PRException
   */
  public void clearRequestorPool(String key) throws PRException;

  /**
   * Method to clear all of the requestor pools of a particular application.
   *
   * @param applicationTenant application tenant ID ("aaaa~sss") or name ("app") whose pools will be cleared
   * @throws PRException
   */
  public void clearAllRequestorPools(String applicationTenant) throws PRException;

  /**
   * Creates a snapshot of the current state of the pool
   *
   * @return a List<PoolState>
   */
  public List getCurrentState();



  /**
   * Remove a requestor from the pool.
   *
   * @param poolKey the pool key
   * @param tenantId the tenant identifier
   * @return true if the requestor was removed
   */
  public boolean destroyRequestor(String poolKey, TenantIdentifier tenantId);


  /**
   * Does the actual destruction of one requestor; the extra arguments are passed through as given.
   */
  public void destroyRequestorInner(IPRRequestor requestor, Object self, Object key, Object[] parameters, Map args);

  /**
   * Borrows a requestor by pool key and access group, without a request descriptor.
   */
  public IPRRequestor borrowRequestor(String poolKey,  String accessGroup) throws PRException;

  /**
   * Returns details of every requestor pool.
   */
  public List getRequestorPoolDetails();

  /**
   * Clears the pool for the key; the boolean reports the outcome.
   */
  public boolean clear(String key) throws PRException;
  
  /**
   * Names of all known service packages.
   */
  List<String> getAllServicePackages();
}
