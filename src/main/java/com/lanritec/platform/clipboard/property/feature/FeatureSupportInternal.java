/*
 * Internal side of feature support: exposes a design-time feature tree and a replaceable runtime
 * tree, along with the factory and ancestor link information used with them.
 */
package com.lanritec.platform.clipboard.property.feature;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.FeatureSupport;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;

public abstract interface FeatureSupportInternal extends FeatureSupport
{
  String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

  public final static String VERSION = ModuleVersion.register("$Id:$");

  FeatureDataTree getDesignTimeTree();

  FeatureDataTree getRuntimeTree();

  FeatureFactory getFeatureFactory();

  AncestorLinkInfo getAncestorLinkInfo();

  void setRuntimeTree(FeatureDataTree aFeatureTree);

  void initializeFeatures();

  /**
   * Returns a FeatureSupportInternal rather than void, so the caller should use the returned
   * instance after adding a feature.
   */
  FeatureSupportInternal addDesignTimeFeature(Feature aFeature);

  boolean inheritFeatures(FeatureSupportInternal aFeatureSupport);
  
  int getFeaturesCombination();
}
