/*
 * Serves as the factory entry point for rule-type document converters and always refuses.
 * getInstance throws UnsupportedOperationException naming the requested type, so callers must
 * handle that exception rather than expect a value or null.
 */
package com.lanritec.belvarex.session.internal.document;

import com.lanritec.belvarex.priv.document.PRDocumentConverter;

/**
 * Gives the document converter of a rule type (PRDocumentConverter.DECISIONTABLE_RULETYPE,
 * MAPVALUE_RULETYPE), which imports and exports the rules of that type as workbooks. The
 * converters of the workbook formats are not among the shipped classes, so every rule type is
 * refused with an exception that says so.
 */
public final class PRDocumentConverterFactory
{
  /**
   * Private so that the class is used only through its static method.
   */
  private PRDocumentConverterFactory()
  {
  }

  public static PRDocumentConverter getInstance(String aRuleType)
  {
    throw new UnsupportedOperationException("No document converter is available for rule type " + aRuleType
        + ": workbook import and export of rules is not part of this build");
  }
}
