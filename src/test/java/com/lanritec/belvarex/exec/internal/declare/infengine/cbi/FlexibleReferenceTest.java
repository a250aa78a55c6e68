/*
 * Checks that FlexibleReference equality depends on which class is the applies-to class and which
 * is the leaf class.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.lanritec.belvarex.pub.generator.DeclarativeReference;

public class FlexibleReferenceTest
{
  /** Two references to the same path whose applies-to and leaf classes are swapped are distinct. */
  @Test
  public void referencesWithSwappedClassesAreDistinct()
  {
    FlexibleReference a = reference("Data-Order", "Data-Line");
    assertFalse(a.equals(reference("Data-Line", "Data-Order")));
    assertEquals(a, reference("Data-Order", "Data-Line"));
  }

  private static FlexibleReference reference(String aAppliesTo, String aLeafClass)
  {
    // Only the applies-to and leaf classes vary; the path, the other fields and the nulls stay the
    // same in every reference built here.
    return new FlexibleReference(null, aAppliesTo,
        new DeclarativeReference(".Lines().Price", ".Lines().Price", ".Lines().Price", "Price", aLeafClass, true), "When", null);
  }
}
