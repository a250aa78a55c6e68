/*
 * Forms the abstract base for immutable context implementations that send almost every query and
 * update call straight to the parent context a subclass supplies through getParentContext.
 * Deletion and dirty state, access lookups, application and ruleset data, roles, definition
 * lookups and define-time wrappers all come from that parent. The only override answered here is
 * passivateData, which returns null. Because no answer is cached in this class, the whole
 * behaviour of a subclass depends on which parent getParentContext returns at the moment of each
 * call.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The common functionality for concrete immutable context implementations.
 */
/*******************************************
 * THIS IS AN INTERNAL CLASS. Not part of the published interface.
 *******************************************/
public abstract class ApplicationContextImmutableCommonBase extends AbstractApplicationContextImmutable
{
  private static final String VERSION = ModuleVersion.register("$Id: ApplicationContextImmutableCommonBase.java 192380 2016-05-11 21:17:38Z jsmith $");

  /** Gets the Context which this instance was based upon. */
  protected abstract IContextInternal getParentContext();


  ////////////////////////////////////////////////////////////////
  ///   Outsourcing implementation to parent:
  ///

  @Override public boolean isDeleted()
  {
    // getParentContext is called afresh on each delegation, so if a subclass returns a different
    // parent, every later answer follows it; this class stores no deleted or dirty flag of its
    // own.
    return getParentContext().isDeleted();
  }

  @Override public boolean isDirty()
  {
    return getParentContext().isDirty();
  }

  @Override public String getAccessGroupName()
  {
    return getParentContext().getAccessGroupName();
  }

  /**
   * Access is resolved entirely by the parent, with the tenant, class name, dependency level and
   * thread passed through unchanged; this base adds no access rules of its own.
   */
  @Override public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName, int aDepLevel, PRThread aThread)
  {
    return getParentContext().getAccess(aForTenant, aClassName, aDepLevel, aThread);
  }

  @Override public String getApplicationName()
  {
    return getParentContext().getApplicationName();
  }

  @Override public String getApplicationVersion()
  {
    return getParentContext().getApplicationVersion();
  }

  @Override public String getAlias()
  {
    return getParentContext().getAlias();
  }

  @Override public String getApplicationKey()
  {
    return getParentContext().getApplicationKey();
  }

  @Override public ClipboardPage getAccessCacheSnapshot(PRThread aThread)
  {
    return getParentContext().getAccessCacheSnapshot(aThread);
  }

  @Override public boolean hasRole(String aRoleName)
  {
    return getParentContext().hasRole(aRoleName);
  }

  @Override public List getRoles()
  {
    return getParentContext().getRoles();
  }

  /**
   * Each first-ancestor method below makes its own call to the parent, so two related values (for
   * example the ruleset list and its hash) come from separate lookups, not from one stored result.
   */
  @Override public List<String> getRuleSetListForFirstAncestorApplication()
  {
    return getParentContext().getRuleSetListForFirstAncestorApplication();
  }

  @Override
  public List<String> getFirstAncestorApplicationRuleSetsAndVersion()
  {
	  return getParentContext().getFirstAncestorApplicationRuleSetsAndVersion();
  }

  @Override public String getRuleSetListHashForFirstAncestorApplication()
  {
    return getParentContext().getRuleSetListHashForFirstAncestorApplication();
  }

  @Override public String getFirstAncestorApplicationName()
  {
    return getParentContext().getFirstAncestorApplicationName();
  }

  @Override public String getFirstAncestorApplicationVersion()
  {
    return getParentContext().getFirstAncestorApplicationVersion();
  }

  @Override public Set<String> getAllSpecializedRuleSetListForFirstAncestorApplication()
  {
    return getParentContext().getAllSpecializedRuleSetListForFirstAncestorApplication();
  }

  /**
   * Applying application properties is a side effect on the parent object itself, so calling it
   * through this context changes the parent's state.
   */
  @Override public void applyApplicationProperties(IPRThread aThread, boolean aSkipReplaceApplicationPage)
  {
    getParentContext().applyApplicationProperties(aThread, aSkipReplaceApplicationPage);
  }

  /**
   * Callers receive null, not an empty map, so code that passivates contexts must handle a null
   * result from this type.
   */
  @Override public Map passivateData()
  {
    // We do not passivate any data.
    return null;
  }

  @Override public Map<String, String> getWorkIdMap()
  {
    return getParentContext().getWorkIdMap();
  }

  @Override public List getProductionRuleSetList()
  {
    return getParentContext().getProductionRuleSetList();
  }

  @Override public String getApplicationPath()
  {
    return getParentContext().getApplicationPath();
  }

  @Override public String getEncodedRoleList()
  {
    return getParentContext().getEncodedRoleList();
  }

  @Override public boolean isClipboardCompatibilityEnabled()
  {
	  return getParentContext().isClipboardCompatibilityEnabled();
  }

  /**
   * Definition lookups by reference are answered from the parent's access group and application
   * definitions.
   */
  @Override public String getFromAccessGroupDefinition(String aReference)
  {
	return getParentContext().getFromAccessGroupDefinition(aReference);
  }

  @Override public String getFromApplicationDefinition(String aReference)
  {
	  return getParentContext().getFromApplicationDefinition(aReference);
  }

  @Override public boolean supportsAppCentric()
  {
	return getParentContext().supportsAppCentric();
  }

  @Override public SessionAuthorization.RuleSetListUpdateBehavior getRuleSetListUpdateBehavior()
  {
	return getParentContext().getRuleSetListUpdateBehavior();
  }

  /**
   * @return the context this instance was built on.
   */
  public IAuthorizationContext getBuiltOnApplicationContext()
  {
    // Returns the very object getParentContext yields, typed as the public IAuthorizationContext
    // so code outside this package can reach the context this one was built on.
    return getParentContext();
  }
  
  /**
   * @return the parent context's defineTime wrapper for an application.
   */
  @Override
  public DefineTimeWrapper getDefineTimeWrapper(){
	  return getParentContext().getDefineTimeWrapper();
  }

  /**
   * Resets the defineTime wrapper of the parent context for an application.
   * @param appName the application name
   * @param appVersion the application version
   */
  @Override
  public void resetDesignTimeWrapper(String appName, String appVersion) {
	  // The reset acts on the parent's wrapper, so its effect is seen by any later
	  // getDefineTimeWrapper call made through this object or directly on the parent.
	  getParentContext().resetDesignTimeWrapper(appName, appVersion);
  }

  /**
   * The flattened stack and the wrapper builder let the parent's DatabaseException and
   * InvalidConfigurationException reach the caller unchanged; nothing is caught here.
   */
  @Override
  public List<ClipboardPage> getFlatennedAppStack(PRThread aThread) throws DatabaseException, InvalidConfigurationException {
	  return getParentContext().getFlatennedAppStack(aThread);
  }

  @Override
  public DefineTimeWrapper getOrBuildDefineTimeWrapper(String aAppName, String aAppVersion, PRThread aThread) throws DatabaseException, InvalidConfigurationException {
	  return getParentContext().getOrBuildDefineTimeWrapper(aAppName, aAppVersion, aThread);
  }

}
