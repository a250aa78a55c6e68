/*
 * Source of secured-feature rules used by the registrars: maps a query-parameter map to its
 * feature key and normalized name, and reports whether a key is secured and which mandatory
 * parameters it needs.
 */
package com.lanritec.platform.web.session.security.urltamp;

import java.util.Map;

/**
 * QueryParamFeatures with mandatory parameters.
 */
public interface QueryParamSecuredFeatures {
  public static final String FEATURE_QUERY_PARAM_NAME = "pyActivity";

  public boolean isFeatureSecured(String featureKey);

  public boolean containsAllMandatoryParams(String featureKey, Map<String, String> queryParams);

  public String getFeatureKeyFromQueryParams(Map<String, String> queryParams);

  public boolean isRequestorScopedFeature(Map<String, String> queryParams);

  public String getNormalizedFeatureNameFromQueryParams(Map<String, String> queryParams);

  public String getAllMandatoryParams(Map<String, String> queryParams);
}
