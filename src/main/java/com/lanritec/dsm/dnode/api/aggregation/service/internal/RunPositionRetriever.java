/*
 * Returns run positions as a string-to-string map for an aggregation rule key.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

public interface RunPositionRetriever {
  public Map<String, String> getRunPositions(PublicAPI ixn, String aggregationRuleKey);
}
