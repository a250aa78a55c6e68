package com.belvarex.generated;

@SuppressWarnings({"unused","null","unchecked"})
public class pzEnabledSkipLocalization_080101__1481148134156932850 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

  @Override
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = pzEnabledSkipLocalization08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)aArgs[0],(java.lang.String)aArgs[1]);
    return pzReturnValue;
  }

  // Returns true when the dictionary marks the property as skipping localization. The class is
  // taken from the cell property and the name from the last segment of propName.
  public static final boolean pzEnabledSkipLocalization08_01_01(final com.lanritec.belvarex.pub.clipboard.ClipboardProperty cellProp, final java.lang.String propName)
  {
// begin Java code block

  com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
  com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI();
  // pzGetPropertyClass reads refPropName, so the parameter must be set before that call and
  // cleared right after it.
  tools.putParamValue("refPropName", propName);
      
  String propClassName = pzGetPropertyClass(cellProp);
  tools.putParamValue("refPropName", "");
  // For example "pyWork.pyLabel" becomes "pyLabel"; a name with no dot is used whole.
  String actualPropName = propName.substring(propName.lastIndexOf(".") + 1);
  boolean isNoTranslate = "true".equals(tools.getDictionary().shouldSkipLocalization(propClassName, actualPropName));
  return isNoTranslate;

// end Java code block

   } // static

  private static final String[] pzMetadataString = {"pzEnabledSkipLocalization","RULE-UTILITY-FUNCTION PZCONTROL PZENABLEDSKIPLOCALIZATION #20180713T133344.810 GMT","08-01-01","20180713T133344.810 GMT","Pega-UIEngine","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{ pzMetadataString[4], pzMetadataString[2] };
  }
}
