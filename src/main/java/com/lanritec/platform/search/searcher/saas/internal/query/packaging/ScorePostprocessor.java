/*
 * Writes the _score field into the output for every result. It uses the instance's own score value
 * when present and the default 1.0 otherwise, so an instance without _score still yields
 * _score=1.0.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.saas.packaging.DataInstance;
import com.lanritec.platform.search.saas.packaging.ResultSetPostprocessor;

public class ScorePostprocessor implements ResultSetPostprocessor {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String SCORE_FIELD = "_score";

  @Override
  public void postprocessResultSet(String className, DataInstance input, StringMap output) {
    if (!input.getResponseFields().containsKey(SCORE_FIELD)) {
      output.putString(SCORE_FIELD, "1.0");
    } else {
      output.put(SCORE_FIELD, input.getResponseFields().get(SCORE_FIELD).getResponseFieldValue());
    }
  }
}
