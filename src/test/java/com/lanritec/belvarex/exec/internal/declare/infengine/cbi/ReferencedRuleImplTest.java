/*
 * Checks that ReferencedRuleImpl equality depends on the position of each of its three strings,
 * not only on which strings they are.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ReferencedRuleImplTest
{
  /** Rules whose objclass, applies-to class and purpose are swapped are distinct and both stay in a set. */
  @Test
  public void rulesWithSwappedKeysAreDistinct()
  {
    ReferencedRuleImpl a = new ReferencedRuleImpl("Rule-Obj-When", "Data-Sample", "IsAdult");
    ReferencedRuleImpl b = new ReferencedRuleImpl("Data-Sample", "Rule-Obj-When", "IsAdult");
    assertFalse(a.equals(b));
    assertEquals(a, new ReferencedRuleImpl("Rule-Obj-When", "Data-Sample", "IsAdult"));
    Set<ReferencedRuleImpl> rules = new HashSet<ReferencedRuleImpl>();
    rules.add(a);
    rules.add(b);
    // The HashSet keeps both rules only because equals tells them apart.
    assertEquals(2, rules.size());
  }
}
