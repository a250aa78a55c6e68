/*
 * Read-only contract for a requestor's configuration: user name, specialization, access group,
 * requestor ids, CSRF tokens, keys, tenant, query-parameter registrar, authentication state and
 * auth scheme init parameters, all as getters with no setters.
 */
package com.lanritec.belvarex.session.external.associaterequestor;

import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.util.Map;

public interface ConfigData
{
  public abstract String getUserName();

  public abstract UserSpecializations getSpecialization();

  public abstract String getCurrentAccessGroup();

  public abstract String getMainRequestorId();

  /**
   * Returns a map of tokens, while getPushServerCSRFToken returns a single string.
   */
  public abstract Map<String, String> getCSRFToken();

  String getPushServerCSRFToken();

  public abstract String getObfuscationKey();

  /**
   * This key comes back as raw bytes rather than as a string.
   */
  public abstract byte[] getURLEncryptionRequestorScopeKey();

  public abstract TenantIdentifier getTenantIdentifier();

  public abstract PartitionedQueryParamRegistrar getQueryParamRegistrar();

  public abstract IAuthenticationState getAuthenticationState();

  String getRecoverableRequestorId();

  public abstract Map<String, String> getAuthSchemeInitParams();
}
