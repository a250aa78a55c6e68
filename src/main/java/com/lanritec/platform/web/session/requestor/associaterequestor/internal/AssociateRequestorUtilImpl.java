/*
 * Copies session state from a browser main requestor into a ConfigData snapshot, then replays that
 * snapshot onto an associated requestor. generateConfigData reads the user name, id, access group,
 * specializations, per-thread CSRF tokens, push-server token, tenant, authentication scheme
 * parameters, URL encryption key, recoverable id and query parameter registrar from the main
 * requestor, and assembles them with InitialConfigData.Builder. applyConfigData links the
 * associated requestor to the main id, restores and forces authentication, and prepares the
 * STANDARD thread with the saved access group and an init activity. It then copies the tokens and
 * keys across and finally runs the thread's queued activities. The authentication service value
 * has no field of its own and travels inside the scheme parameter map.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.requestor.associaterequestor.InitialConfigData;

import java.util.HashMap;
import java.util.Map;

public class AssociateRequestorUtilImpl implements AssociateRequestorUtil
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  BasicReference.StaticI mBasicReference;
  
  @Inject
  public AssociateRequestorUtilImpl(BasicReference.StaticI aBasicReference)
  {
    mBasicReference = aBasicReference;
  }
  

  @Override
  public ConfigData generateConfigData(IPRRequestor aMainRequestor)
  {
    // Only browser requestors are supported
    if (!"BROWSER".equals(aMainRequestor.getTypeName()))
    {
      // Callers receive null for every requestor type other than BROWSER, so they must handle a
      // missing configuration.
      return null;
    }
    
    String userName = aMainRequestor.getAuthentication().getUserName();
    String id = aMainRequestor.getId();
    String currentAG = aMainRequestor.getAuthorization().getCurrentAccessGroup();
    UserSpecializations userSpecializations = aMainRequestor.getSpecializations();

    // Keys are the requestor id plus each thread name; for example, id R1 with threads STANDARD
    // and Portal gives three entries, and applyConfigData later depends on the R1 entry being
    // present.
    Map<String,String> csrfTokenMap = new HashMap<>();
    csrfTokenMap.put(id, aMainRequestor.getToken(id)); 
    for(Object threadName : aMainRequestor.getThreadNames()) {
      csrfTokenMap.put(threadName.toString(), aMainRequestor.getToken(threadName.toString()));
    }
    
    String pushCSRFToken = aMainRequestor.getPushServerCSRFToken();
    
    String obfuscationKey = aMainRequestor.getObfuscationKey();
    
    TenantIdentifier tenantIdentifier = aMainRequestor.getTenantIdentifier();
 
    Map<String, String> authSchemeInitParams = aMainRequestor.getAuthentication().getSchemeInitParams();
    
    byte[] urlEncryptionRequestorScopeKey = aMainRequestor.getOrCreateURLEncryptionKey(id, false);
    
    String recoverableRequestorId = aMainRequestor.getRecoverableRequestorID();
    
    PartitionedQueryParamRegistrar queryParamRegistrar = aMainRequestor.getQueryParamRegistrar();
    
    // Adds to the same map that is passed to setAuthSchemeParams below, so the service value
    // reaches the snapshot through the scheme parameters.
    collectAuthService(aMainRequestor, authSchemeInitParams);
    
    InitialConfigData.Builder builder = new InitialConfigData.Builder(userName, id);

    return builder.setCurrentAccessGroup(currentAG)
        .setSpecializations(userSpecializations)
        .setCSRFToken(csrfTokenMap)
        .setPushServerCSRFToken(pushCSRFToken)
        .setObfuscationKey(obfuscationKey)
        .setTenantIdentifier(tenantIdentifier)
        .setURLEncryptionRequestorScopeKey(urlEncryptionRequestorScopeKey)
        .setRecoverableRequestorId(recoverableRequestorId)
        .setAuthSchemeParams(authSchemeInitParams)
        .setQueryParamRegistrar(queryParamRegistrar)
        .setAuthenticationState(aMainRequestor.getAuthentication().getAuthState())
        .build();
  }

  /**
   * Only a non-blank pyAuthenticationService value is added; any exception, whether from a missing
   * property, a missing page or a null map, is swallowed and leaves the parameters unchanged.
   */
  private void collectAuthService(IPRRequestor aMainRequestor, Map<String, String> authSchemeInitParams)
  {
    try
    {
      String pyAuthenticationService = aMainRequestor.getRequestorPage().getString("pyAuthenticationService");
      if (!StringUtils.isBlank(pyAuthenticationService))
      {
        authSchemeInitParams.put("pyAuthenticationService", pyAuthenticationService);
      }
    }
    catch(Exception e)
    { 
      // Property must not exist, skip
    }
  }

  @Override
  public void applyConfigData(IPRRequestor associatedRequestor, ConfigData aConfigData, Map<String, String> aInitParams)
  {
    associatedRequestor.setMainRequestorId(aConfigData.getMainRequestorId());

    IAuthentication authentication = associatedRequestor.getAuthentication();
    // The service value is written to the requestor page before initialize is called with the same
    // scheme parameters.
    restoreAuthService(associatedRequestor, aConfigData);
    authentication.initialize(associatedRequestor, aConfigData.getAuthSchemeInitParams());

    // Mark the user as authenticated and clear any pending authentication policies.
    authentication.forceAuthentication(aConfigData.getUserName(), true);
    authentication.setPostAuthPolicyPending(false);
    authentication.setPreAuthPolicyPending(false);
    authentication.setReAuthPolicyPending(false);

    // The thread's prepended init activity only queues here; it does not run until runActivities
    // at the end, after all remaining state has been applied.
    IPRThread thread = configureStandardThread(associatedRequestor, aConfigData, aInitParams);
    
    // A null specialization leaves the associated requestor's existing specializations in place.
    if(aConfigData.getSpecialization() != null)
    {
      associatedRequestor.setSpecializations(aConfigData.getSpecialization());
    }
    
    // The entry keyed by the main requestor id is skipped here and re-keyed below; for example,
    // {R1:t1, STANDARD:t2} with main R1 and associated A7 adds STANDARD→t2 here, then A7→t1.
    aConfigData.getCSRFToken().entrySet()
        .stream()
        .filter(e -> !aConfigData.getMainRequestorId()
                                 .equals(e.getKey()))
        .forEach(
            e -> associatedRequestor
                                    .addCSRFToken(e.getKey(),
                                                  e.getValue())
        );                                                                                                      

    // If the map has no entry for the main id, get returns null and that null is what gets
    // registered under the associated id.
    associatedRequestor.addCSRFToken(associatedRequestor.getId(), aConfigData.getCSRFToken().get(aConfigData.getMainRequestorId()));
    associatedRequestor.setPushServerCSRFToken(aConfigData.getPushServerCSRFToken());
    associatedRequestor.setObfuscationKey(aConfigData.getObfuscationKey());
    associatedRequestor.getAuthentication().setAuthState(aConfigData.getAuthenticationState());
    associatedRequestor.addRequestorURLEncryptionKey(aConfigData.getURLEncryptionRequestorScopeKey());
    
    associatedRequestor.setRecoverableRequestorID(aConfigData.getRecoverableRequestorId());
    associatedRequestor.setQueryParamRegistrar(aConfigData.getQueryParamRegistrar());
    
    // Runs the queued activities, including pzInitAssociateRequestor, which was prepended at index
    // 0 and therefore runs first.
    thread.runActivities();
  }

  /**
   * Nothing is written unless the parameters exist and contain the key, and any failure while
   * writing to the page is ignored.
   */
  private void restoreAuthService(IPRRequestor associatedRequestor, ConfigData aConfigData)
  {
    if (aConfigData.getAuthSchemeInitParams() != null && aConfigData.getAuthSchemeInitParams()
        .containsKey("pyAuthenticationService"))
    {
      try
      {
        associatedRequestor.getRequestorPage().putString("pyAuthenticationService", aConfigData.getAuthSchemeInitParams().get("pyAuthenticationService"));
      }
      catch (Exception e)
      {
        // Property must not exist, skip
      }
    }
  }

  /**
   * If the access group cannot be activated, or activation throws a ruleset, locale or
   * configuration exception, a PRRuntimeError is raised, and applyConfigData aborts before any
   * tokens are copied.
   */
  private IPRThread configureStandardThread(IPRRequestor associatedRequestor, ConfigData aConfigData,
      Map<String, String> aInitParams)
  {
    // Now configure the thread that work will be done on - STANDARD, with the saved access group
    IPRThread theThread = (IPRThread)associatedRequestor.getOrCreateThread("STANDARD", false, true);
    try
    {
      if(!((PegaAuthorization) theThread.getAuthorization()).setActiveAccessGroup(theThread, aConfigData.getCurrentAccessGroup()))
      {
        throw new PRRuntimeError(String.format("Could not set active access group for associate requestor %s, access group %s", 
            associatedRequestor.getId(), aConfigData.getCurrentAccessGroup()));
      }
    }
    catch (BadRulesetException | InvalidLocaleException | InvalidConfigurationException e)
    {
      // Let's escalate with a thrown runtime exception rather than error
      throw new PRRuntimeError(e);
    }
    
    ParameterPage paramPage = new ParameterPage();
    // The caller's init parameters become the activity's parameter page.
    paramPage.putAll(aInitParams);
    theThread.prependActivity(0, "Data-Portal", "pzInitAssociateRequestor", null, paramPage);
    
    return theThread;
  }

  @Override
  public String getAtomicPropertyName(String aName)
  {
    // Delegates to the injected reference helper.
    return mBasicReference.getNameIfAtomic(aName);
  }

}
