/*
 * Checks hasLaterVersion, which compares two specifications of the ruleset Loans by their major,
 * minor and revision numbers.
 */
package com.lanritec.belvarex.exec.internal.basic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Version order between two specifications of the same ruleset.
 */
public class RuleSetSpecificationImplTest
{
  /**
   * Only the version parts vary; each spec gets a fresh RuleSetMeta and the key "Loans:" followed
   * by the version text.
   */
  private static RuleSetSpecificationImpl spec(int aMajor, int aMinor, int aRevision, String aVersion) throws Exception {
    return new RuleSetSpecificationImpl("Loans", aMajor, aMinor, aRevision, aVersion,
        new RuleSetSpecificationCacheImpl.RuleSetMeta(), "Loans:" + aVersion);
  }

  @Test
  public void aHigherMinorOrRevisionIsLaterThanZero() throws Exception {
    assertTrue(spec(5, 3, 1, "05-03-01").hasLaterVersion(spec(5, 0, 1, "05-00-01")));
    assertTrue(spec(5, 3, 2, "05-03-02").hasLaterVersion(spec(5, 3, 0, "05-03-00")));
    // A spec given only as major 05, with -1 for minor and revision, is not counted as earlier
    // than 05-03-01.
    assertFalse(spec(5, 3, 1, "05-03-01").hasLaterVersion(spec(5, -1, -1, "05")));
  }
}
