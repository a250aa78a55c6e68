/*
 * Orders scored list-field entries by their Double value, for sorting field candidates from
 * highest score down.
 */
package com.lanritec.platform.dataset.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the scored list fields for the default fields: the highest statistics score first.
 */
class DatasetExecutorImplClosure implements Comparator<Map.Entry<ClipboardPage, Double>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  DatasetExecutorImplClosure(DatasetExecutorImpl executor)
  {
  }

  @Override
  public int compare(Map.Entry<ClipboardPage, Double> first, Map.Entry<ClipboardPage, Double> second)
  {
    // Swapping the arguments reverses the order: for scores 0.8 and 0.3, Double.compare(0.3, 0.8)
    // is -1, so 0.8 sorts first; a null score fails on unboxing.
    return Double.compare(second.getValue(), first.getValue());
  }
}
