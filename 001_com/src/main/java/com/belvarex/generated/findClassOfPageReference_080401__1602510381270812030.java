/*
 * Exposes a page-reference class lookup as a callable function. invoke unpacks a four-slot
 * argument array, and the static entry point delegates to the inherited conditional lookup with
 * its standard-names flag set to true.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class findClassOfPageReference_080401__1602510381270812030 extends com.belvarex.generated.pega_rules_utilities implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  /**
   * Slots must arrive in cast order: page name, pages-and-classes list, step primary page class,
   * then tools. A wrong type in any slot throws ClassCastException.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = findClassOfPageReference08_04_01((String)aArgs[0],
                                                            (ClipboardProperty)aArgs[1],
                                                            (String)aArgs[2],
                                                            (PublicAPI)aArgs[3]);
    return pzReturnValue;
  }


  public final static String findClassOfPageReference08_04_01(String pagename, ClipboardProperty pagesAndClasses, String stepPrimaryPageClass, PublicAPI tools)
  {
     // Every argument passes through unchanged, and the literal true is inserted as the fourth
     // argument.
     return findClassOfPageReferenceConditional(pagename, pagesAndClasses, stepPrimaryPageClass, true, tools);
  }

  /**
   * The accessors below read this array by index position, so reordering entries changes what they
   * return.
   */
  final static private String[] pzMetadataString =
    new String[] {"findClassOfPageReference"  // NAME
                  ,
                  "RULE-UTILITY-FUNCTION UTILITIES FINDCLASSOFPAGEREFERENCE #20190724T221819.167 GMT" // RULE_META  // NOSONAR
                  ,
                  "08-04-01"  // PROF_VERSION
                  ,
                  "20190724T221819.167 GMT"  // VERSION_STAMP
                  ,
                  "Pega-RULES"  // RULESET_NAME
                  ,
                  "Yes"  // UNLOCKED_TIME
                  };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call from indexes 4 and 2, which the inline labels
    // mark as ruleset name and profile version.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }

}
