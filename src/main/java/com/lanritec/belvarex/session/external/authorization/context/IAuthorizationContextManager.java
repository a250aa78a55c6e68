/*
 * Contract for keeping per-thread authorization contexts current and for handing contexts out and
 * taking them back. Most updates come in two forms: one takes a plain String value, and the other
 * takes a ClipboardPage together with a cacheRefresh flag. getContext can fail with three checked
 * exceptions. releaseContext and one noteRoleChange overload carry a force-terminate flag.
 */
package com.lanritec.belvarex.session.external.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

import java.util.Map;
import java.util.Set;

public abstract interface IAuthorizationContextManager
{
  public static final String VERSION = ModuleVersion.register("$Id: IAuthorizationContextManager.java 148587 2015-08-12 18:45:22Z DevCharlie $");
  
  /**
   * The page form with cacheRefresh is the variant that can request a cache refresh; the String
   * overload has no such flag.
   */
  public abstract void updateAccessGroup(PRThread iThread, ClipboardPage context, boolean cacheRefresh);
  
  public abstract void updateAccessGroup(PRThread iThread, String iAccessGroup);
  
  public abstract void updateApplication(PRThread iThread, String iApplication);
  
  public abstract void updateApplication(PRThread iThread, ClipboardPage context, boolean cacheRefresh);
  
  public abstract void updateRuleSetName(PRThread iThread, String iRuleSetName);
  
  public abstract void updateRuleSetName(PRThread iThread, ClipboardPage pulseContext, boolean cacheRefresh);
  
  /**
   * The result is a raw Map, so callers must cast its entries; the overload below narrows the dump
   * to one tenant ID.
   */
  public abstract Map getContextDump();
  
  public abstract Map getContextDump(String tenantID);
  
  /**
   * Cached access roles can be removed by a whole context page or by a tenant ID string.
   */
  public abstract void removeCachedAccessRoles(ClipboardPage newPulseContext);
  
  public abstract void removeCachedAccessRoles(String tenantID);
  
  /**
   * A context obtained here is meant to be passed back through releaseContext; bForceTerminate
   * there decides whether it is terminated instead of just released.
   */
  public abstract IAuthorizationContext getContext(PRThread iCurrentThread, String tenantID) throws BadRulesetException, LegacyConfigurationException, InvalidConfigurationException;
  
  public abstract void releaseContext(IAuthorizationContext ctx, boolean bForceTerminate);
  
  public abstract Set<String> getRuleSetListHashSet(String app, String access);
  
  public abstract void updateFlattenerCache(String subscribedKey);
  
  public abstract void noteRoleChange(PRThread iCurrentThread, String accessRole);

  /**
   * The page form of a role change also takes bForceTerminate, matching releaseContext.
   */
  public abstract void noteRoleChange(PRThread iCurrentThread, ClipboardPage accessRole, boolean bForceTerminate);
}
