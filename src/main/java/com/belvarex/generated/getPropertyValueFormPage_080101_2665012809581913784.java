/*
 * Looks up a clipboard page by name through the PublicAPI and returns one of its properties as a
 * string, reached directly or through invoke with an argument array. A missing page yields a
 * single space instead of a value, so callers can tell it apart from an empty property. The
 * metadata array feeds both pzGetMetaData and getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class getPropertyValueFormPage_080101_2665012809581913784 extends pega_survey_pegasurveyutilities implements Function
{
  public Object invoke(Object[] aArgs) throws Exception
  {
    // aArgs must hold a PublicAPI and then two Strings, in that order; any other type fails with a
    // ClassCastException before the lookup runs.
    String pzReturnValue = getPropertyValueFormPage08_01_01((PublicAPI)aArgs[0],(String)aArgs[1],(String)aArgs[2]);
    return pzReturnValue;
  }
  private static final LogHelper oLog = new LogHelper(pega_survey_pegasurveyutilities.class);

  public static final String getPropertyValueFormPage08_01_01 (PublicAPI tools, java.lang.String pageName, java.lang.String propertyName) {

    //Declare method variables
	String propValue = "";
    ClipboardPage pgTemp = tools.findPage(pageName);
	ClipboardProperty clipProp = null;
	if(pgTemp != null) {
		clipProp = pgTemp.getProperty(propertyName);
		propValue = clipProp.getStringValue();
			if(propValue.equals(""))
				propValue = "";
	}
	else{
		// a single space signals that the page was not found
		propValue = " ";
	}
	return propValue;

  }
  private static final  String[] pzMetadataString = new String[]
  {
    "getPropertyValueFormPage",
    "RULE-UTILITY-FUNCTION PEGASURVEYUTILITIES GETPROPERTYVALUEFORMPAGE #20180713T134645.018 GMT",
    "08-01-01",
    "20180713T134645.018 GMT",
    "Pega-Survey",
    "Final"
  };
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call: the ruleset name from index 4 of the metadata,
    // then the version from index 2.
    String[] pzRuleSet = new String[2];
    pzRuleSet[0] = pzMetadataString[4];
    pzRuleSet[1] = pzMetadataString[2];
    return pzRuleSet;
  }
}
