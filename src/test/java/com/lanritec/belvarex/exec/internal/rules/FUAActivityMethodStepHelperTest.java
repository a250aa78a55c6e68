/*
 * Checks how FUAActivityMethodStepHelper.getClassName turns an activity method name into the name
 * of a step assembler class, and that the class exists and implements ExecuteStepMethod.
 */
package com.lanritec.belvarex.exec.internal.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FUAActivityMethodStepHelperTest
{
  /**
   * Every name returned, including the special cases, lies in this package.
   */
  private static final String PKG = "com.lanritec.belvarex.exec.internal.rules.methods.";

  /**
   * A method step is assembled by the class that the step's method name leads to: the names that
   * the built activities use each reach a step method assembler, Show-Page, Show-Property and
   * Connect-Wait go to the classes they share, and every other Connect-* to MethodConnect.
   */
  @Test
  public void methodNamesReachTheirStepAssemblers() throws Exception
  {
    // Outside the special cases, each hyphen-separated segment becomes an uppercase letter
    // followed by lowercase letters, after a "Method" prefix: "Property-Map-DecisionTable" becomes
    // MethodPropertyMapDecisiontable.
    String[][] cases = {
      { "Property-Set", "MethodPropertySet" },
      { "Property-set", "MethodPropertySet" },
      { "Property-Map-DecisionTable", "MethodPropertyMapDecisiontable" },
      { "Apply-DataTransform", "MethodApplyDatatransform" },
      { "Page-Set-Messages", "MethodPageSetMessages" },
      { "Obj-Open-By-Handle", "MethodObjOpenByHandle" },
      { "Load-DataPage", "MethodLoadDatapage" },
      { "Show-Page", "MethodShowApplet" },
      { "Show-Property", "MethodShowAppletData" },
      { "Connect-Wait", "MethodWaitForRequestor" },
      { "Connect-SOAP", "MethodConnect" },
      { "Connect-FTP", "MethodConnect" },
    };
    for (String[] c : cases)
    {
      String className = FUAActivityMethodStepHelper.getClassName(c[0]);
      assertEquals(c[0], PKG + c[1], className);
      // Class.forName throws if the class does not exist, so this check covers both its existence
      // and its type.
      assertTrue(c[0], ExecuteStepMethod.class.isAssignableFrom(Class.forName(className)));
    }
  }

  /** A doubled or trailing hyphen in a method name gives an empty segment, which adds nothing. */
  @Test
  public void emptySegmentsAddNothing()
  {
    // The empty segment between the two hyphens, and the one after a trailing hyphen, add no text
    // to the name.
    assertEquals(PKG + "MethodPropertySet", FUAActivityMethodStepHelper.getClassName("Property--Set"));
    assertEquals(PKG + "MethodPropertySet", FUAActivityMethodStepHelper.getClassName("Property-Set-"));
  }
}
