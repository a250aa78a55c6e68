/*
 * Builds and caches chains of feature wrappers for four property kinds (page, scalar, page list,
 * scalar list), each indexed by an int whose bits choose the features. generateCombination starts
 * from the base node for ordinal 0 and wraps one layer for each set bit, going from the lowest bit
 * to the highest. Bit position p stands for FeatureInternal ordinal p+1. The private constructor
 * fills definitions and allocates the four cache arrays, and each getter builds a chain only on
 * its first request for that combination.
 */
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class FeatureCombinator {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The number of possible combinations of Features in one feature node.
   */
  private final static int TOTAL_POSSIBLE_COMBINATIONS_FOR_FEATURES = 1 << (FeatureInternal.values().length - 1);

  /**
   * The only instance, since the constructor is private.
   */
  public final static FeatureCombinator INSTANCE = new FeatureCombinator();

  /**
   * Lazily computed views of combinations of Features, indexed by the feature combination.
   */
  private PageFeature[] pageFeatures;

  private ScalarFeature[] scalarFeatures;

  private ListFeature[] pageListFeatures;

  private ListFeature[] scalarListFeatures;

  private List<FeatureDefinition> definitions;

  /**
   * Bit 0 maps to ordinal 1 because ordinal 0 is the base node, which is built before any bit is
   * read; for example, bit 2 gives ordinal 3.
   */
  private static int getFeatureOrdinalForBitPosition(int bitPos) {
    return bitPos + 1;
  }

  /**
   * Gives the index of the highest set bit: 10 (0b1010) has 28 leading zeros, so 32-28-1 = 3. For
   * 0 it gives -1, so generateCombination's loop never runs and only the base node comes back.
   */
  private static int leftmostOnePosition(int featureIdx) {
    return 32 - Integer.numberOfLeadingZeros(featureIdx) - 1;
  }

  private static boolean isFeatureOnForThisBitPosition(int aFeatureIndex, int aBitPos) {
    return (aFeatureIndex & (1 << aBitPos)) != 0;
  }

  /**
   * Creates a Feature set which represents a specific combination of Features
   *
   * @param featureCombination of the features that needs to be put together
   * @param featureForType     which creates the type (based on implied features) which wraps the features
   * @return T
   */
  private <T> T generateCombination(int featureCombination, BiFunction<Integer, T, T> featureForType) {
    // On the first call the next-feature argument is null, so the definition at ordinal 0 supplies
    // the innermost node.
    T currentFeature = featureForType.apply(0, null);// This gets the initialNode
    // Walk the bits from the lowest up to the highest set one, wrapping each enabled feature around the current one
    for (int bitPos = 0; bitPos <= leftmostOnePosition(featureCombination); bitPos++) {
      // recreates the features from its ordinals
      if (isFeatureOnForThisBitPosition(featureCombination, bitPos)) {
        // Each enabled feature wraps the chain built so far, so the highest bit ends up outermost;
        // for combination 5 (bits 0 and 2) the result is ordinal 3 wrapping ordinal 1 wrapping the
        // base.
        currentFeature = featureForType.apply(getFeatureOrdinalForBitPosition(bitPos), currentFeature);
      }
    }
    return currentFeature;
  }

  /**
   * Returns the cached chain or builds and stores it; featureCombination must be below
   * TOTAL_POSSIBLE_COMBINATIONS_FOR_FEATURES or the array access throws. The other three getters
   * follow the same pattern.
   */
  ListFeature<Scalar> getScalarListFeatures(int featureCombination) {
    ListFeature scalarListFeature = scalarListFeatures[featureCombination];
    if (scalarListFeature == null) {
      scalarListFeature = generateCombination(featureCombination, featureForScalarList);
      scalarListFeatures[featureCombination] = scalarListFeature;
    }
    return scalarListFeature;
  }

  PageFeature getPageFeatures(int featureCombination) {
    PageFeature pageFeature = pageFeatures[featureCombination];
    if (pageFeature == null) {
      pageFeature = generateCombination(featureCombination, featureForPage);
      pageFeatures[featureCombination] = pageFeature;
    }
    return pageFeature;
  }

  <T> ScalarFeature<T> getScalarFeatures(int featureCombination) {
    ScalarFeature scalarFeature = scalarFeatures[featureCombination];
    if (scalarFeature == null) {
      scalarFeature = generateCombination(featureCombination, featureForScalar);
      scalarFeatures[featureCombination] = scalarFeature;
    }
    return scalarFeature;
  }

  ListFeature<Page> getPageListFeatures(int featureCombination) {
    ListFeature pageListFeature = pageListFeatures[featureCombination];
    if (pageListFeature == null) {
      pageListFeature = generateCombination(featureCombination, featureForPageList);
      pageListFeatures[featureCombination] = pageListFeature;
    }
    return pageListFeature;
  }

  /**
   * Looks up the definition by ordinal and runs validate on its id before asking it for the page
   * wrapper around aNextFeature.
   */
  private BiFunction<Integer,PageFeature,PageFeature> featureForPage = (aFeatureOrdinal, aNextFeature) -> {
    FeatureDefinition definition = definitions.get(aFeatureOrdinal);
    definition.id().validate();
    return definition.getPageFeature(aNextFeature);
  };

  private BiFunction<Integer,ScalarFeature,ScalarFeature> featureForScalar = (aFeatureOrdinal, aNextFeature) -> {
    FeatureDefinition definition = definitions.get(aFeatureOrdinal);
    definition.id().validate();
    return definition.getScalarFeature(aNextFeature);
  };

  private BiFunction<Integer,ListFeature<PageInternal>,ListFeature<PageInternal>> featureForPageList = (aFeatureOrdinal, aNextFeature) -> {
    FeatureDefinition definition = definitions.get(aFeatureOrdinal);
    definition.id().validate();
    return definition.getPageListFeature(aNextFeature);
  };

  private BiFunction<Integer,ListFeature,ListFeature> featureForScalarList = (aFeatureOrdinal, aNextFeature) -> {
    FeatureDefinition definition = definitions.get(aFeatureOrdinal);
    definition.id().validate();
    return definition.getScalarListFeature(aNextFeature);
  };

  /**
   * Does basic initialization.
   */
  private FeatureCombinator() {
    // The lambdas read definitions only when they are called, so getters work once this block has
    // filled it; the block runs through a TimeTracker under the label FEATURE_COMBINATOR.
    new StartupTimeTracker.TimeTracker<Void>() {
      @Override
      protected Void runTask() {
        // The list keeps enum order, so definitions.get(i) is the definition for FeatureInternal
        // ordinal i.
        definitions = Arrays.stream(FeatureInternal.values())
                .map(FeatureInternal::definition).collect(Collectors.toList());

        // 1 << (count of FeatureInternal values - 1) gives one slot per subset of the features
        // other than ordinal 0; for example, 8 values give 128 slots.
        pageFeatures = new PageFeature[TOTAL_POSSIBLE_COMBINATIONS_FOR_FEATURES];
        scalarFeatures = new ScalarFeature[TOTAL_POSSIBLE_COMBINATIONS_FOR_FEATURES];
        pageListFeatures = new ListFeature[TOTAL_POSSIBLE_COMBINATIONS_FOR_FEATURES];
        scalarListFeatures = new ListFeature[TOTAL_POSSIBLE_COMBINATIONS_FOR_FEATURES];
        return null;
      }
    }.trackTime("FEATURE_COMBINATOR");
  }

}
