/*
 * Checks how RuleResolutionFieldComparator orders two candidates that differ only in having a
 * circumstance property. The candidates are Mockito mocks with only the property and value getters
 * stubbed, so every other getter returns Mockito's default of null, zero or false.
 */
package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mockito.Mockito;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.exec.external.basic.RulesetList;

/**
 * The order of rule candidates of one ruleset by their circumstance fields.
 */
public class RuleResolutionFieldComparatorTest
{
  private static RuleCandidate candidate(String aCircumstanceProperty, String aCircumstanceValue) throws Exception
  {
    RuleCandidate candidate = Mockito.mock(RuleCandidate.class);
    Mockito.when(candidate.getCircumstanceProperty()).thenReturn(aCircumstanceProperty);
    Mockito.when(candidate.getCircumstanceVal()).thenReturn(aCircumstanceValue);
    return candidate;
  }

  @Test
  public void aRuleWithACircumstanceValueButNoPropertyRanksBelowOneWithBoth() throws Exception
  {
    // The comparator gets a null first argument and an unstubbed ruleset list. The result
    // therefore rests on the candidates' circumstance getters.
    RuleResolutionFieldComparator comparator = new RuleResolutionFieldComparator(null, Mockito.mock(RulesetList.class),
        RuleResolutionFieldComparator.DateCircumstanceOrdering.SORT_IN_STRICT_RULESET_VERSION_ORDER,
        RuleResolutionFieldComparator.BaseRuleOrdering.SORT_AFTER_CIRCUMSTANCED_RULES);
    RuleCandidate withProperty = candidate("pyRegion", "East");
    RuleCandidate valueOnly = candidate(null, "East");
    // A negative result puts the candidate that has both property and value first.
    assertTrue(comparator.compare(withProperty, valueOnly) < 0);
    // Swapping the arguments must flip the sign, so the order holds in both directions.
    assertTrue(comparator.compare(valueOnly, withProperty) > 0);
  }
}
