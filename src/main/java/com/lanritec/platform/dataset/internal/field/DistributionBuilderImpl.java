/*
 * Implements DistributionBuilder, which yields FieldCharacteristics for one list-field
 * ClipboardPage, and is built from a QueryServiceBridge.
 */
package com.lanritec.platform.dataset.internal.field;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dataset.FieldCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.dataset.field.DistributionBuilder;
import com.lanritec.platform.dataset.query.QueryServiceBridge;

/**
 * The distribution of a field's values was not shipped (FieldCharacteristics has no members).
 */
public class DistributionBuilderImpl implements DistributionBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public DistributionBuilderImpl(QueryServiceBridge queryServiceBridge)
  {
  }

  @Override
  public FieldCharacteristics getFieldDistibution(ClipboardPage listField)
  {
    // Every call ends here with an UnsupportedOperationException, so no caller receives
    // FieldCharacteristics; code that asks for a distribution must catch it or not call this
    // method.
    throw new UnsupportedOperationException("DistributionBuilderImpl.getFieldDistibution: not shipped");
  }
}
