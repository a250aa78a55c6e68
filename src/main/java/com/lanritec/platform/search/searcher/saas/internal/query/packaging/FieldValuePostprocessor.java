/*
 * Copies each non-embedded response field of a data instance into the output map. The value goes
 * through the first injected field postprocessor that accepts the class name and key, or is
 * written raw when none does or the class name is null. Embedded fields never reach the output.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.packaging;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.saas.packaging.DataInstance;
import com.lanritec.platform.search.saas.packaging.InstanceValue;
import com.lanritec.platform.search.saas.packaging.ResultFieldPostprocessor;
import com.lanritec.platform.search.saas.packaging.ResultSetPostprocessor;

import java.util.Set;

import javax.inject.Inject;

public class FieldValuePostprocessor implements ResultSetPostprocessor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<ResultFieldPostprocessor> fieldPostprocessors;

  @Inject
  public FieldValuePostprocessor(Set<ResultFieldPostprocessor> fieldPostprocessors) {

    // The injected set is copied into an immutable set, which rejects null elements and keeps the
    // source's iteration order. That order decides which postprocessor wins when several accept
    // the same field.
    this.fieldPostprocessors = ImmutableSet.copyOf(fieldPostprocessors);
  }

  @Override
  public void postprocessResultSet(String className, DataInstance input, StringMap output) {
    input.getResponseFields().forEach((key, value) -> convertResponseField(output, className, key, value));
  }

  private void convertResponseField(StringMap simpleResults, String className, String key, InstanceValue value) {
    boolean processed = false;
    if (!value.isEmbeded()) {
      if (null != className) {
        processed = applyFieldPostprocessing(simpleResults, className, key, value.getResponseFieldValue());
      }
      if (!processed) {
        simpleResults.putString(key, value.getResponseFieldValue());
      }
    }
  }

  private boolean applyFieldPostprocessing(StringMap simpleResults, String className, String key, String value) {
    for (ResultFieldPostprocessor postprocessor : fieldPostprocessors) {
      // Returns at the first match, so later postprocessors never see a field that is already
      // handled.
      if (postprocessor.accepts(className, key)) {
        simpleResults.putString(key, postprocessor.postprocessValue(className, key, value));
        return true;
      }
    }
    return false;
  }
}
