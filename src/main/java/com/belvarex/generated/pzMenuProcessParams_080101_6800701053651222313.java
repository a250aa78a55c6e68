/*
 * Wraps a menu's parameter values in double quotes when they contain a dot, editing each parameter
 * page's pyValue in place.
 */
package com.belvarex.generated;

public class pzMenuProcessParams_080101_6800701053651222313
        extends com.belvarex.generated.pega_uiengine_pzcontrol
        implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] args) throws Exception
  {
    pzMenuProcessParams08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)args[0]);
    return null;
  }
  public static final void pzMenuProcessParams08_01_01 (com.lanritec.belvarex.pub.clipboard.ClipboardProperty parametersPage)
  {
    // A null property leaves nothing to change.
    if(parametersPage == null) { return ; } 
    for(java.util.Iterator cpIter = parametersPage.iterator(); cpIter.hasNext();) {
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpProp = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)cpIter.next();
      // Each element is expected to be a page that holds pyValue.
      com.lanritec.belvarex.pub.clipboard.ClipboardPage cpPage = cpProp.getPageValue();
      String strParamValue = cpPage.getString("pyValue");
      // Only unquoted values containing a dot get wrapped in quotes; scripts are left alone
      if(!"".equals(strParamValue) && (strParamValue.startsWith("script:")||strParamValue.startsWith("javascript:"))) { continue; } 
      // An empty value has nothing to quote.
      if("".equals(strParamValue)) { continue; } 
      if(strParamValue.indexOf(".") == -1) { continue; } 
      // Only the first character is checked, so a value that opens with a quote is left alone
      // whatever follows.
      if(strParamValue.startsWith("\"")) { continue; } 
      // For example, a.b becomes "a.b" and 3.5 becomes "3.5", while 42, an already quoted "x.y"
      // and script:a.b are unchanged.
      cpPage.getProperty("pyValue").setValue(new StringBuilder().append("\"").append(strParamValue).append("\"").toString());
    }
  }
  private static final String[] pzMetadataString = new String[] 
  {"pzMenuProcessParams","RULE-UTILITY-FUNCTION PZCONTROL PZMENUPROCESSPARAMS #20180713T133346.490 GMT","08-01-01","20180713T133346.490 GMT","Pega-UIEngine","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding element 4 and then element 2 of the metadata.
    return new String[] { pzMetadataString[4], pzMetadataString[2]};
  }
}
