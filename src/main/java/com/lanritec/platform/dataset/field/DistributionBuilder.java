package com.lanritec.platform.dataset.field;

import com.lanritec.belvarex.priv.dataset.FieldCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Builds the distribution of a field based on frequency of occurrence of values.
 */
public interface DistributionBuilder
{
  /**
   * Creates the distribution of values in a list field
   *
   * @param listField : List field in consideration
   *
   * @return {@link FieldCharacteristics} containing the distribution
   */
  public FieldCharacteristics getFieldDistibution(ClipboardPage listField);
}
