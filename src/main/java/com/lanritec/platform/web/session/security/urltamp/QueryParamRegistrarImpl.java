/*
 * Stores, per feature key, the query-parameter maps registered for secured features and checks
 * incoming maps against them. The injected QueryParamSecuredFeatures derives the feature key, says
 * whether it is secured and supplies the mandatory-parameter check and the normalized feature
 * name; maps of unsecured features are never stored. A map counts as registered when some stored
 * map for its key is a subset of it, so extra incoming parameters do not prevent a match.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.google.gson.annotations.Expose;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * <p> This class holds the QueryParasm and Feature registry </p>
 */
public class QueryParamRegistrarImpl implements Serializable, QueryParamRegistrar {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static final long serialVersionUID = -8966248011535714341L;

  private static final LogHelper oLog = new LogHelper(QueryParamRegistrar.class);

  @Expose
  private Map<String, List<QueryParams>> registeredQueryParams = new HashMap<String, List<QueryParams>>();

  private transient QueryParamSecuredFeatures queryParamSecuredFeatures;

  @Inject
  public QueryParamRegistrarImpl(QueryParamSecuredFeatures queryParamSecuredFeatures) {
    this.queryParamSecuredFeatures = queryParamSecuredFeatures;
  }

  @Override
  public void register(Map<String, String> aQueryParams) {
    String featureKey = queryParamSecuredFeatures.getFeatureKeyFromQueryParams(aQueryParams);
    if (oLog.isDebugEnabled()) {
      oLog.debug("attempting to register " + aQueryParams + " with feature key " + featureKey);
    }
    if (queryParamSecuredFeatures.isFeatureSecured(featureKey)) {
      // A secured feature registered without all its mandatory parameters fails with an exception
      // instead of being stored.
      if (!queryParamSecuredFeatures.containsAllMandatoryParams(featureKey, aQueryParams)) {
        throw new InvalidParameterException("Invalid feature or inadequate params passed for query parameter registration");
      }
      // A map already covered by a stored subset is skipped, so repeated registration adds no
      // duplicate entries.
      if (!this.isRegistered(aQueryParams, false)) {
        registerQueryParam(featureKey, new QueryParams(aQueryParams, queryParamSecuredFeatures.getNormalizedFeatureNameFromQueryParams(aQueryParams)));
      }
    }
  }//register()

  @Override
  public boolean isRegistered(Map<String, String> aQueryParams, boolean validateAllFeatures) {
    String featureKey = queryParamSecuredFeatures.getFeatureKeyFromQueryParams(aQueryParams);
    if (StringUtils.isBlank(featureKey)) {
      // return true if no feature name is passed
      if (oLog.isDebugEnabled()) {
        oLog.debug("blank feature key encountered for " + aQueryParams);
      }
      // A blank key counts as registered whatever validateAllFeatures says.
      return true;
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("checking registry for " + aQueryParams + " with feature key " + featureKey);
      }
      if (queryParamSecuredFeatures.isFeatureSecured(featureKey)) {
        // The incoming map gets the normalized feature name under FEATURE_QUERY_PARAM_NAME, just
        // as stored maps do, so that parameter compares in normalized form.
        QueryParams queryParams = new QueryParams(aQueryParams, queryParamSecuredFeatures.getNormalizedFeatureNameFromQueryParams(aQueryParams));
        return registeredQueryParams.containsKey(featureKey)
            &&
            registeredQueryParams.get(featureKey).stream().anyMatch(qp -> qp.isSubSetOf(queryParams));
      }

    }
    // Reached only for a non-blank key of an unsecured feature: with validateAllFeatures true it
    // counts as unregistered, otherwise it passes.
    return !validateAllFeatures;
  }//isRegistered()

  private void registerQueryParam(String featureKey, QueryParams queryParams) {
    // getOrDefault plus put creates the list on a feature's first registration and appends to it
    // afterwards.
    List<QueryParams> registeredQueryParamsForFeature = registeredQueryParams.getOrDefault(featureKey, new ArrayList<QueryParams>());
    registeredQueryParamsForFeature.add(queryParams);
    registeredQueryParams.put(featureKey, registeredQueryParamsForFeature);
    if (oLog.isDebugEnabled()) {
      oLog.debug("registered" + queryParams + " with feature key " + featureKey);
    }
  }//registerQueryParam()

  @Override
  public void clear() {
    if (oLog.isDebugEnabled()) {
      oLog.debug("clearing all registered query params");
    }
    registeredQueryParams.clear();
  }//clear()

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // The features source is transient and deserialization runs no constructor, so the shared
    // instance is restored here.
    this.queryParamSecuredFeatures = QueryParamSecuredFeaturesImpl.getInstance();
  }

  /**
   * Copy of one map's entries, taken at construction so later changes to the caller's map do not
   * affect it.
   */
  private static class QueryParams implements Serializable {

    private static final long serialVersionUID = -1711124340737219912L;

    @Expose
    private final Map<String, String> mQueryParams = new HashMap<>();

    public QueryParams(Map<String, String> aQueryParams, String normalizedFeatureName) {
      mQueryParams.putAll(aQueryParams);
      // The normalized feature name overwrites any raw value the caller passed under the same key.
      mQueryParams.put(QueryParamSecuredFeatures.FEATURE_QUERY_PARAM_NAME, normalizedFeatureName);
    }

    public boolean containsEntry(String key, String value) {
      return mQueryParams.containsKey(key) && value.equals(mQueryParams.get(key));
    }

    /**
     * Return true when the registered parameters and values are SubSet of the passed parameters and values.
     */
    public boolean isSubSetOf(QueryParams other) {
      if (other == null) {
        return false;
      }
      // Every stored entry must appear in other with an equal value: stored {a=1} matches incoming
      // {a=1, b=2} but not {a=2}.
      boolean bFoundMatch = mQueryParams.entrySet().stream()
          .allMatch(entry -> other.containsEntry(entry.getKey(), entry.getValue()));

      if (bFoundMatch && oLog.isDebugEnabled()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Received query String:" + other);
          oLog.debug("Registered query String:" + this);
        }
      }

      return bFoundMatch;
    }

    @Override
    public String toString() {
      return mQueryParams.toString();
    }
  }
}
