package com.belvarex.generated;

import java.util.List;

@SuppressWarnings({"unused","null","unchecked"})
public class pzDoctypeSupportedForBrowser_080301__3560284497037695747 extends pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_harness.class);

  @Override
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = pzDoctypeSupportedForBrowser08_03_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0]);
    return pzReturnValue;
  }

  // Returns false for Internet Explorer below 8.0, and for a malformed MSIE token, and true for
  // every other agent, including agents with no MSIE token.
  public static final boolean pzDoctypeSupportedForBrowser08_03_01(final com.lanritec.belvarex.pub.runtime.PublicAPI tools)
  {
// local variable declarations
    java.lang.String pyUserAgent; // User-Agent of the HTTP request
// initialize declarations
    pyUserAgent = "";
// begin Java code block

  List h = ((com.lanritec.belvarex.priv.PegaAPI)tools).getHTTPHeaders("User-Agent");
  if (h != null){
    // Only the first User-Agent header value is used.
    pyUserAgent = (String)h.get(0);
  } else {
    // If no user agent header is present, then look on pxRequestor
    com.lanritec.belvarex.pub.clipboard.ClipboardPage pxRequestor = tools.findPage("pxRequestor");
    
    if( pxRequestor != null){
      pyUserAgent = pxRequestor.getString("pyUserAgent");
    }
  }
  
  // getString may yield null, and a null agent is treated as unsupported.
  if (pyUserAgent != null) {
    
    java.util.regex.Pattern p = java.util.regex.Pattern.compile("MSIE ([^;]*)");
    java.util.regex.Matcher m = p.matcher((String) pyUserAgent);
    if(m.find())
    {
      // For example "MSIE 7.0;" gives 7.0 and so false, while "MSIE 9.0;" gives true. An empty
      // version counts as unsupported, and so does a version that is not numeric.
      try {
        if (m.group(1).trim().length()==0 || Float.valueOf(m.group(1)).compareTo(Float.valueOf("8.0"))<0) {
          return false;
        }
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return true;
  }
  else {
    return false;
  }

// end Java code block

   } // static

  private static final String[] pzMetadataString = {"pzDoctypeSupportedForBrowser","RULE-UTILITY-FUNCTION HARNESS PZDOCTYPESUPPORTEDFORBROWSER #20190307T071844.884 GMT","08-03-01","20190307T071844.884 GMT","Pega-UIEngine","Final"};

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
