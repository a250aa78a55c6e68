/*
 * Rewrites a property name of the form Prefix.Rest into a path through a named entry of .pxPages,
 * and returns any other name unchanged. invoke passes its single string argument to the static
 * method and returns the result as is. A null name fails at the first startsWith with
 * NullPointerException.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * @version 08.01.01
 */
public class pzgetPropPathInPage_080101__4416698220291933155 extends pega_reporting_reportdata implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  /**
   * @return Object (packaged into Java number if primitive type)
   */

  @Override
  public Object invoke(Object[] aArgs) throws Exception
  {
    java.lang.String pzReturnValue = pzgetPropPathInPage08_01_01((java.lang.String)aArgs[0]);
    return pzReturnValue;
  }

  public static final java.lang.String pzgetPropPathInPage08_01_01(java.lang.String strPropertyName) {
	  
	  java.lang.String strObsPath = strPropertyName;
      java.lang.String strPrefix = "";
      java.lang.String strColumnAlias = strPropertyName;
      boolean bColumnMapping = false;

      // A leading dot followed by another dot at index 2 or later, as in .A.B, keeps the name
      // untouched.
      if (strPropertyName.startsWith(".") && strPropertyName.lastIndexOf('.') > 1) {
    	  bColumnMapping = true;
      }

      if( strPropertyName.startsWith(".") ) {
    	  strPropertyName = strPropertyName.substring(1);
      }
      int iDot = strPropertyName.indexOf(".");

      // Only names without a leading dot can pass here, and they are split at the first dot:
      // Page.A.B gives .pxPages(Page).A.B, while .A, ..A and NoDot come back unchanged.
      if(!bColumnMapping && iDot > 0) {
    	  java.lang.String strPrefTemp = strPropertyName.substring(0,iDot);
          strColumnAlias = strPropertyName.substring(iDot+1);
          strPrefix = strPrefTemp;
          strObsPath = ".pxPages("+strPrefix+")."+strColumnAlias;
      }

     return strObsPath;
  }  

  private static final String[] pzMetadataString = 
  {
    "pzgetPropPathInPage", 
    "RULE-UTILITY-FUNCTION REPORTDATA PZGETPROPPATHINPAGE #20180713T134330.222 GMT", 
    "08-01-01", 
    "20180713T134330.222 GMT", 
    "Pega-Reporting", 
    "Final"
  };

  @Override
  public final String[] pzGetMetaData() 
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() 
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  /*
   * RULESET-VERSION: PEGA-REPORTING:08-01-01
   */
}
