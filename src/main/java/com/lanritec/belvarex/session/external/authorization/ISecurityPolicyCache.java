/*
 * Declares the contract for a cache of security access policies looked up by class name and action
 * name, with a separate lookup that names the database as its source. It also covers
 * nearest-ancestor lookup and a system-wide check for whether any policies exist. Changes arrive
 * either as a changed clipboard page or as a pulse map. Further methods handle preloading for a
 * thread, track preloaded tenants, clear the cache and answer encrypted-property queries.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public interface ISecurityPolicyCache
{
  public static final String VERSION = ModuleVersion.register("$Id: ISecurityPolicyCache.java 198513 2016-06-17 05:28:50Z AlexMorgan $");

  public List<SecurityAccessPolicyBaseInfo> getClassActionPolicies(String aClassName, String aActionName, boolean aIsClass, PublicAPI aPublicAPI);
  
  public List<SecurityAccessPolicyBaseInfo> getClassActionPoliciesFromDB(String aClassName, String aActionName, PublicAPI aPublicAPI);
    
  /**
   * Receives the changed page together with a flag telling whether the change was a deletion.
   */
  public void noteChange(ClipboardPage aChangedPage, boolean aIsDelete, IPRThread aThread);

  public void pulseChange(StringMap aPulseMap, IPRThread aThread);
  
  public void preLoad(PRThread aThread);
  
  public String getNearestAncestorClassWithPolicy(String aClassName,String aActionName, PublicAPI aPublicAPI);

  public boolean doesSystemHavePolicies(PublicAPI aPublicAPI);
	   
  public void addClassToCache(String aClassName);
  
  public void addToPreloadedTenants(String aTenantName);
  
  public void clearCache(IPRThread aThread);

  /**
   * The encrypted-property queries take the PublicAPI as their first argument, unlike the policy
   * lookups, which take it last.
   */
  public List<String> getListOfEncryptedProperties(PublicAPI aPublicApi, String aClassName);

  public boolean isPropertyEncrypted(PublicAPI aPublicApi, String aClassName, String aPropertyName);
}
