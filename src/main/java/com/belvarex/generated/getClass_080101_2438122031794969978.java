package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

// -----------------------------------------------------------------------------
// NOTE: THIS FILE IS GENERATED.  DO NOT MODIFY.  CHANGES MADE TO THIS FILE WILL
// BE LOST.
// -----------------------------------------------------------------------------

public class getClass_080101_2438122031794969978 extends pega_rules_page implements Function
{
  private static final LogHelper oLog = new LogHelper (pega_rules_page.class);
  /*
   * Wrapper method called by the rules engine
   * 
   * The arguments (in order) are:
   * 
   * aArgs[0] - Type: ClipboardPage
   */

  public Object invoke (Object[] aArgs) throws Exception
  { 
    String pzReturnValue = getClass08_01_01(
		         (ClipboardPage) (aArgs[0])		// Type: ClipboardPage    
                 );

    return pzReturnValue;
  } 

  /*
   * Rule method code
   * Return the ClassName of the specified Page.
   */
  public static final String getClass08_01_01(ClipboardPage myPage) {
	  // A null page gives the empty string rather than throwing, so callers cannot tell it apart
	  // from a page whose class name is empty.
	  if (myPage == null) {
		  return "";
	  }
  	  return myPage.getClassName();
  }
  private final static String[] pzMetadataString =
    {
      "getClass",
      "RULE-UTILITY-FUNCTION PAGE GETCLASS #20180713T131440.090 GMT",
      "08-01-01",
      "20180713T131440.090 GMT",
      "Pega-RULES",
      "Yes"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns the RuleSet name and its version from the metadata array.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return (new String[] {pzMetadataString[4] , pzMetadataString[2]});
  } 

} // end of class.
