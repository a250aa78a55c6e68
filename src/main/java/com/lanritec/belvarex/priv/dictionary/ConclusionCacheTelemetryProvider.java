/*
 * Reports conclusion cache telemetry: nine getTypeOf methods return int codes, each naming one
 * conclusion kind, which fit the int type parameter of the count methods for current, cumulative,
 * hit, miss and unload figures.
 */
package com.lanritec.belvarex.priv.dictionary;

public interface ConclusionCacheTelemetryProvider
{

  public abstract int getTypeOfAccessInfoConclusion();

  public abstract int getTypeOfClassInfoConclusions();

  public abstract int getTypeOfFieldValueConclusions();

  public abstract int getTypeOfOverridenBelvaRexConclusions();

  public abstract int getTypeOfPropertyInfoConclusions();

  public abstract int getTypeOfRuleApplicationConclusions();

  public abstract int getTypeOfRuleFileBinaryConclusions();

  public abstract int getTypeOfRuleFileBundleConclusions();

  public abstract int getTypeOfRuleFileTextConclusions();

  /**
   * Unlike the other counters, the current count is returned as a long.
   */
  public abstract long getCurrentConclusionCountForType(int type);

  public abstract int getCumulativeConclusionCountForType(int type);

  public abstract int getCacheHitCountForType(int type);

  public abstract int getCacheMissCountForType(int type);

  public abstract int getCacheUnloadCountForType(int type);

}
