/*
 * Describes one secured feature with its optional sub-feature parameter and name, its scope and
 * its mandatory parameters, and derives the key used to look it up. computeScopeAndFeatureKey must
 * run before getFeatureKey or getScope are relied on, because it fills in the default scope,
 * splits a class prefix off the feature name and computes the key.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.util.List;

public final class QueryParamFeature implements Serializable {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  public static final String KEY_DELIMITER = ":";
  private static final long serialVersionUID = 4827257425584099241L;
  private final String subFeatureParam;
  private final String subFeatureName;
  private final List<String> mandatoryParams;
  private SCOPE scope;
  private String featureName;
  private String featureClass;
  private final boolean ignoreFeatureClass;
  private String featureKey;

  public enum SCOPE {
    THREAD,
    REQUESTOR
  }

  public QueryParamFeature(String featureName, String subFeatureParam, String subFeatureName, SCOPE scope,
      boolean ignoreFeatureClass, List<String> mandatoryParams) {
    this.featureName = featureName;
    this.subFeatureParam = subFeatureParam;
    this.subFeatureName = subFeatureName;
    this.scope = scope;
    this.ignoreFeatureClass = ignoreFeatureClass;
    this.mandatoryParams = mandatoryParams;
  }

  public String getFeatureName() {
    return this.featureName;
  }

  public List<String> getMandatoryParams() {
    return this.mandatoryParams;
  }

  public String getFeatureKey() {
    return this.featureKey;
  }

  public static String computeFeatureKey(boolean ignoreFeatureClass, String featureName, String featureClass,
      String subFeatureParam,
      String subFeatureName) {
    if (StringUtils.isBlank(featureName)) {
      return "";
    }
    String key = "";
    // Example: class Work, name Open, sub-feature param Mode and name Edit give "Work.Open
    // Mode:Edit"; with ignoreFeatureClass true the result is "Open Mode:Edit". The sub-feature
    // part is appended only when both its values are non-blank.
    key += (((!ignoreFeatureClass) && StringUtils.isNotBlank(featureClass)) ? featureClass + "." : "") + featureName;
    if (StringUtils.isNotBlank(subFeatureParam) && StringUtils.isNotBlank(subFeatureName)) {
      key += " " + subFeatureParam + KEY_DELIMITER + subFeatureName;
    }
    return key;
  }

  public String getSubFeatureParam() {
    return this.subFeatureParam;
  }

  public String getSubFeatureName() {
    return this.subFeatureName;
  }

  public String getScope() {
    return this.scope.toString();
  }

  public boolean shouldIgnoreFeatureClass() {
    return this.ignoreFeatureClass;
  }

  public void computeScopeAndFeatureKey() {
    if (scope == null) {
      this.scope = SCOPE.THREAD;
    }
    // Only the first dot splits: "A.B.C" becomes class "A" and name "B.C", while a name ending in
    // a dot stays whole.
    if (StringUtils.isNotBlank(this.featureName) && !this.featureName.endsWith(".") && this.featureName.contains(".")) {
      int dotIndex = this.featureName.indexOf('.');
      this.featureClass = this.featureName.substring(0, dotIndex);
      this.featureName = this.featureName.substring(dotIndex + 1);
    }
    // The key is computed only while null, so later calls keep the first result.
    if (this.featureKey == null) {
      this.featureKey = computeFeatureKey(this.ignoreFeatureClass, this.featureName, this.featureClass,
          this.subFeatureParam, this.subFeatureName);
    }

  }

  @Override
  public String toString() {
    return this.featureKey + " SCOPE:" + this.scope;
  }
}
