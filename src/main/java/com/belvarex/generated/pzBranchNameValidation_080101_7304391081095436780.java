/*
 * Checks a branch name held in a property and returns true only when it passes three rules in
 * turn: a length of 3 to 16, a first character that is not a digit, and the record-ID validation
 * for Rule-RuleSet-Branch. The first failing rule adds its message to the property and returns
 * false, so each call adds at most one message.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzBranchNameValidation_080101_7304391081095436780 extends pega_rulesengine_utilities
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    boolean pzReturnValue = pzBranchNameValidation08_01_01((ClipboardProperty)aArgs[0]);

    return pzReturnValue;
  }

  public static final boolean pzBranchNameValidation08_01_01(ClipboardProperty theProperty)
  {
    String theValue = theProperty.getStringValue();

    // Both bounds are inclusive: "abc" passes, while "ab" and a 17-character name fail.
    if ((theValue.length() < 3) || (theValue.length() > 16)) {
      theProperty.addMessage("pyBranchID3To16Characters");
      return false;
    }

    // This check runs only on names of at least three characters, so charAt(0) is always in range;
    // "1abc" fails here.
    if (Character.isDigit(theValue.charAt(0))) {
      theProperty.addMessage("pyBranchIDNoitStartNumber");
      return false;
    }

    PublicAPI tools = null;

    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
    }
    // Without a thread or a PublicAPI the last check cannot run, so the method throws
    // PRRuntimeError instead of returning false.
    if (tools == null) {
      throw new PRRuntimeError("Can't get a PublicAPI reference.");
    }

    if (!((PegaAPI)tools.getThread().getPublicAPI()).getRecordGenerationUtils().validateRecordID(tools, theValue, "Rule-RuleSet-Branch"))
    {
      theProperty.addMessage("pyBranchIDNoSpecialChars");
      return false;
    }
    return true;
  }

  private static final String[] pzMetadataString = { "pzBranchNameValidation", "RULE-UTILITY-FUNCTION UTILITIES PZBRANCHNAMEVALIDATION #20180713T132725.013 GMT", "08-01-01", "20180713T132725.013 GMT", "Pega-RulesEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
