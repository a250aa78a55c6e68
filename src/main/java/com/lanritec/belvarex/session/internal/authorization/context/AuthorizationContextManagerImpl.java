/*
 * Hands out authorization contexts drawn from GlobalContextCache through a single shared instance,
 * and registers a use on each before returning it. releaseContext gives that use back by
 * deregistering, and setSpecializations swaps one registered context for another. registerUse can
 * fail, so both getContext and the localized branch of setSpecializations fetch again, up to ten
 * attempts. Change notices for access groups, applications and ruleset names are forwarded to the
 * cache, while the role-change and access-role calls only log or do nothing.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.context.IAuthorizationContextManager;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The Authorization Context Manager implementation.
 */
/*******************************************
 * THIS IS AN INTERNAL CLASS. Not part of the published interface.
 *******************************************/
public class AuthorizationContextManagerImpl implements IAuthorizationContextManager
{
  private static final String VERSION = ModuleVersion.register("$Id: AuthorizationContextManagerImpl.java 192380 2016-05-11 21:17:38Z jsmith $");

  /** Our local log instance. */
  private static final LogHelper oLog = new LogHelper(AuthorizationContextManagerImpl.class);
  
  /** The singlton instance for this class. */
  private static final AuthorizationContextManagerImpl gInstance = new AuthorizationContextManagerImpl();
  
  /** The access function. */
  public static final AuthorizationContextManagerImpl getInstance()
  { return gInstance; }

  /**
   * The requestor's specializations and an optional personal ruleset name pick which cached
   * context to ask for. The loop then fetches and registers until registration succeeds or ten
   * attempts have run.
   */
  public IAuthorizationContext getContext(PRThread aThread, String aAccessGroup)
	throws BadRulesetException, LegacyConfigurationException,
		InvalidConfigurationException
  {
	IContextInternal iciRequested = null;

    boolean bGotContext = false;
    String sPersonalRuleSetName = null;
    IAuthentication authHandle =
      ((IPRRequestor)aThread.getRequestor()).getAuthentication(false);
    // A personal context is requested only for an authenticated user allowed to check out rules.
    // An absent authentication object, or one failing either test, leads to a localized context
    // instead.
    if(authHandle != null && authHandle.isAuthenticated() && authHandle.isRuleCheckoutAllowed())
    {
      sPersonalRuleSetName = ((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).generatePersonalRuleSetName(authHandle.getUserName());
    }
    
    UserSpecializations userSpecializations = ((IPRRequestor)aThread.getRequestor()).getSpecializations();
    int count = 0;
    StringBuilder sb = null;
    // Trace: count runs 0 to 9, so there are at most ten fetch-and-register attempts. Diagnostic
    // text is added only on the attempts with count 6, 7, 8 and 9, and only while debug logging is
    // on. When count reaches 10 the else branch stops the loop.
    while(!bGotContext){
    	if(count < 10){
    		if(count > 5)
        	{
        		if((AuthorizationContextManagerImpl.oLog).isDebugEnabled()) {
        			if(sb == null){
        				sb = new StringBuilder("Stuck in loop to get registered: ");
        			}
        			sb.append("\n count = " +  count);
        			sb.append("\n aAccessGroup = " + aAccessGroup);
        			sb.append("\n userSpecializations = " + userSpecializations);
        			sb.append("\n iciRequested = " + iciRequested);
        		}
        	}
    	if(sPersonalRuleSetName != null)
      		iciRequested = GlobalContextCache.getInstance().getPersonalApplicationContext(aThread, aAccessGroup, userSpecializations, sPersonalRuleSetName);
    	else
    		iciRequested = GlobalContextCache.getInstance().getLocalizedApplicationContext(aThread, aAccessGroup, userSpecializations);
    	// A false result leaves bGotContext false, so the next pass asks the cache again, which
    	// may then hand back a different instance.
    	bGotContext = iciRequested.registerUse();
        count++;
    	} else {
    		if(oLog.isDebugEnabled()){
    			// sb is non-null here when debug is enabled, because attempts 6 to 9 created it
    			// under the same check.
    			oLog.debug("SR-B54273 Could not register context %s ", sb.toString());
    		}
    		break;
    	}
    }
    // After ten failed attempts this returns the last fetched context even though its registerUse
    // returned false.
    return iciRequested;
    
  }


  public void releaseContext(IAuthorizationContext aContext, boolean aIsAgent)
  {
    // The bootstrap context is matched by identity against the factory's current one; it and
    // LegacyContext instances are returned without deregistering.
    if(  aContext == ApplicationContextFactory.getBootstrapContext() 
      || aContext instanceof LegacyContext)
    { return; }
    ((IContextInternal)aContext).deregisterUse(aIsAgent);
    return;
  }

  public IAuthorizationContext getBootstrapContext()
  {
	return ApplicationContextFactory.getBootstrapContext();
  }

  public void updateAccessGroup(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete)
  {
    GlobalContextCache.getInstance().noteAccessGroupChange(aThread, aDefinition, aIsDelete);
    try
    {
      // The change is applied to the local cache first and then queued in the database updates
      // cache under "Cache", with the delete flag as a "true" or "false" string.
      aThread.getDatabase().addToUpdatesCache("Cache", aDefinition, ((aIsDelete)?"true":"false"), false, true);
    }
    catch(DatabaseException dbEx)
    {
      // A failure to queue is only logged; the local cache change made above has already taken
      // effect.
      oLog.error("Unable to notify all systems of change to Access Group: " + aDefinition.getString("pyAccessGroup"));
    }
  }

  public void updateAccessGroup(PRThread aThread, String aInsKey)
  {
	if(oLog.isDebugEnabled()){
		  oLog.debug("Notified of update to: " + aInsKey);
	}
    // Unlike the page-based overload, this one updates only the local cache and adds nothing to
    // the database updates cache.
    GlobalContextCache.getInstance().noteAccessGroupChange(aThread, aInsKey);
  }

  public void updateApplication(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete)
  {
    GlobalContextCache.getInstance().noteApplicationChange(aThread, aDefinition, aIsDelete);
  }

  public void updateApplication(PRThread aThread, String aInsKey)
  {
	if(oLog.isDebugEnabled()){
		  oLog.debug("Notified of update to: " + aInsKey);
	}
	GlobalContextCache.getInstance().noteApplicationChange(aThread, aInsKey);
  }

  public void updateRuleSetName(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete)
  {
    String sRuleSetName = PREngineProvider.getExec().getRuleSetSpecificationCache().noteRuleSetNameChange(aThread, aDefinition, aIsDelete);
    // A null name from the ruleset specification cache means there is nothing to pass on to the
    // context cache.
    if(sRuleSetName != null)
    {
      GlobalContextCache.getInstance().noteRuleSetChange(aThread, sRuleSetName);
    }
  }

  public void updateRuleSetName(PRThread aThread, String aInsKey)
  {
    String sRuleSetName = PREngineProvider.getExec().getRuleSetSpecificationCache().noteRuleSetNameChange(aThread, aInsKey);
    if(sRuleSetName != null)
    {
      GlobalContextCache.getInstance().noteRuleSetChange(aThread, sRuleSetName);
    }
  }

  /**
   * Both noteRoleChange overloads are empty, so role changes cause no cache activity here.
   */
  public void noteRoleChange(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete){
  }
  public void noteRoleChange(PRThread aThread, String aRuleAccessInsKey)
  {
  }

  /**
   * Set new specializations. This could result in a new edition being registered, if needed.
   * Further, current context is deregistered -- caller must pick up new context or be left with invalid one.
   * 
   * @param aCurrentContext to make a (possibly new) edition of.
   * @param specializations to localize to.
   * @return newly registered localized context - possibly a new edition of the incoming Application Context, but might be a new Context.
   */
  public IAuthorizationContext setSpecializations(IAuthorizationContext aCurrentContext, UserSpecializations specializations)
  {
	  PRThread prtHandle = ThreadContainer.get(); 
	  // We can use a simple atomic move, but check both registrations to ensure we didn't overrun.
      if(aCurrentContext instanceof LocalizedApplicationContext) 
      {
    	try{
        	int count = 0;
        	StringBuilder sb = null;
        	
        	IContextInternal iciRequested = null;
        	boolean bSuccess = false;
    		    		
    		while(!bSuccess){
	          	// After ten failed registrations this logs a warning and leaves the loop,
	          	// returning an unregistered context while aCurrentContext is still registered.
	          	if(count >= 10){
	          		if(oLog.isWarnEnabled()){
	          			oLog.warn("setSpecializations() Could not register context %s ", (sb!=null)?sb.toString():"no other info");
	          		}
	          		break;
	          	}
          		if(count > 5)
                	{
	                		if((AuthorizationContextManagerImpl.oLog).isWarnEnabled()) {
	                			if(sb == null){
	                				sb = new StringBuilder("Stuck in loop to get registered: ");
	                			}
	                			sb.append("\n count = " +  count);
	                			sb.append("\n aAccessGroup = " + aCurrentContext.getAccessGroupName());
	                			sb.append("\n userSpecializations = " + specializations);
	                			sb.append("\n iciRequested = " + iciRequested);
	                		}
                	}
        		
        	  iciRequested =
                GlobalContextCache.getInstance().getLocalizedApplicationContext(prtHandle, aCurrentContext.getAccessGroupName(), specializations);
        	  // The cache returned the same instance, so no new use is registered and the current
        	  // one is kept as is.
        	  if(iciRequested == aCurrentContext)
        	  {
        		  //this context is the same as the previous one. Just return the current one.
        		  return iciRequested;
        	  }
        	  bSuccess = iciRequested.registerUse();
        	  // The old context is deregistered only after the new one registered successfully, so
        	  // the caller holds at least one registered context at every point.
        	  if(bSuccess){
        		  ((IContextInternal)aCurrentContext).deregisterUse(false);
        	  }
        	  count++;
    		}
          return iciRequested;
        }
        catch(LegacyConfigurationException lcEx)
        {
          throw new PRRuntimeException("Encountered legacy configuration for AccessGroup \"" + aCurrentContext.getAccessGroupName() + "\" when relocalizing");
        }
        catch(InvalidConfigurationException icEx)
        {
          throw new PRRuntimeException("Encountered configuration problem while localizing", icEx); 
        }
      }
      else if(aCurrentContext instanceof PersonalApplicationContext)
      {
        try
        {
        	 boolean bSuccess = false;
        	 IAuthorizationContext iacNewLocale = null;
        	 // This branch has no attempt limit and no same-instance check. If the cache returns
        	 // the current context, one registerUse followed by one deregisterUse leaves its use
        	 // count as it was.
        	 while(!bSuccess){
        	 try{
        		 iacNewLocale = GlobalContextCache.getInstance().getPersonalApplicationContext(prtHandle, 
                          aCurrentContext.getAccessGroupName(), 
                          specializations,
                          ((PersonalApplicationContext)aCurrentContext).getPersonalRuleSetName());
        	 }catch (BadRulesetException brsEx)
              {
                // A BadRulesetException is turned into an unchecked PRRuntimeException; the
                // ruleset name came from an existing personal context.
                throw new PRRuntimeException("Personal ruleset name was valid, isn't now: " + ((PersonalApplicationContext)aCurrentContext).getPersonalRuleSetName(), brsEx);
              }
               bSuccess = ((IContextInternal)iacNewLocale).registerUse();
               if(bSuccess){
                   ((IContextInternal)aCurrentContext).deregisterUse(false);
               }
        	 }
        	 return iacNewLocale;
        }
        catch(LegacyConfigurationException lcEx)
        {
          throw new PRRuntimeException("Encountered legacy configuration for AccessGroup \"" + aCurrentContext.getAccessGroupName() + "\" when relocalizing");
        }
        catch(InvalidConfigurationException icEx)
        {
          throw new PRRuntimeException("Encountered configuration problem while localizing", icEx); 
        }
      }
      else if(aCurrentContext instanceof CustomApplicationContext)
      {
        ((CustomApplicationContext)aCurrentContext).updateSpecializations(specializations);
      }
      // A custom context is updated in place and returned as the same object; a context of any
      // other type comes back unchanged.
      return aCurrentContext;
  }

  public Map getContextDump()
  {
    return GlobalContextCache.getInstance().getContextDump();
  }

  public Map getContextDump(java.lang.String tenantID)
  {
	  // The result is an empty map when the cache instance is null or when the tenant lookup
	  // throws PRRuntimeException, which is logged as a missing tenant.
	  Map gccForTenant = new HashMap();
	  try{
		 GlobalContextCache gcc = GlobalContextCache.getInstance();
		 if(gcc != null){
			 gccForTenant = gcc.getContextDump(tenantID);
		 }
	  }catch(PRRuntimeException e){
		  oLog.infoForced("The "+tenantID+" tenant instance doesnot exist");
	}
	  return gccForTenant;
  }

  public void removeCachedAccessRoles(ClipboardPage aRuleAccessDefinition)
  {
    // Nothing is cached here; the request is only logged.
    if(oLog.isDebugEnabled())
    {
      // A null definition is logged as "?unknown?" instead of failing on getString.
      oLog.debug("Received request to update Rule-Access def: " + ((aRuleAccessDefinition == null) ? "?unknown?" : aRuleAccessDefinition.getString("pzInsKey")));
    }
  }

  public void removeCachedAccessRoles(String aRuleAccessInsKey)
  {
    // Nothing is cached here; the request is only logged.
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Received request to update Rule-Access def: " + aRuleAccessInsKey);
    }
  }

  public Set<String> getRuleSetListHashSet(String ruleSetName, String ruleSetVersion)
  {
	  if(oLog.isDebugEnabled()){
		  oLog.debug("Fetching RuleSetListHashSet for the given ruleSetName :" +ruleSetName+ " and ruleSetVersion :" +ruleSetVersion) ;
	  }
	  // With no thread bound to the caller, the default shared tenant is used; otherwise the
	  // tenant comes from the thread's requestor.
	  PRThread prthread = ThreadContainer.get();
	  String tenantId = TenantIdentifier.oDefaultShared.getTenantName();
	  if(prthread != null){
		  tenantId = ((IPRRequestor)prthread.getRequestor()).getTenantName();
		  
	  }
	// The ruleset list hash set is read from that tenant's RulesetIndexWriter instance.
	RulesetIndexWriter riw = RulesetIndexWriter.getTenantInstance(tenantId);
	return riw.getRuleSetListHashSet(ruleSetName, ruleSetVersion);
  }
  
  public void updateFlattenerCache(String aObjClass)
  {
	  RuleApplicationFlattener.noteChange(aObjClass);
  }
}
