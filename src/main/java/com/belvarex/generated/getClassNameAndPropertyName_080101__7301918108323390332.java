package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

// -----------------------------------------------------------------------------
// NOTE: THIS FILE IS GENERATED.  DO NOT MODIFY.  CHANGES MADE TO THIS FILE WILL
// BE LOST.
// -----------------------------------------------------------------------------

/**
 * @see com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder#getClassNameAndPropertyName(ClipboardPage, String)
 * */
public class getClassNameAndPropertyName_080101__7301918108323390332 extends pega_wb_reportcontentbuilder implements Function
{
  private static final LogHelper oLog = new LogHelper (pega_wb_reportcontentbuilder.class);
  /*
   * Wrapper method called by the rules engine
   * 
   * The arguments (in order) are:
   * 
   * aArgs[0] - Type: ClipboardPage
   * 
   * aArgs[1] - Type: String
   */

  public Object invoke (Object[] aArgs) throws Exception
  { 
    String[] pzReturnValue = getClassNameAndPropertyName08_01_01(
		         (ClipboardPage) (aArgs[0]),		// Type: ClipboardPage    
		   		   (String) (aArgs[1])		// Type: String    
                 );

    return pzReturnValue;
  } 

  public static final String[] getClassNameAndPropertyName08_01_01(
    ClipboardPage pgListView,
    String strProperty
    )
  {
    // Both the null handling and the layout of the returned array are left entirely to
    // ContentBuilder.
    return ContentBuilder.getClassNameAndPropertyName(pgListView,strProperty);
  }
  private final static String[] pzMetadataString =
    {
      "getClassNameAndPropertyName",
      "RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETCLASSNAMEANDPROPERTYNAME #20180713T131743.728 GMT",
      "08-01-01",
      "20180713T131743.728 GMT",
      "Pega-WB",
      "Yes"};

  /**
   * The same shared array is returned on every call, so writing to it changes the metadata for all
   * callers.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return (new String[] {pzMetadataString[4] , pzMetadataString[2]});
  } 

} // end of class.
