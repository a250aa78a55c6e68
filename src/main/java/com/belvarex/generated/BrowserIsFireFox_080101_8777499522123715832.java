/*
 * Reports whether the first User-Agent header of the current request contains the browser token
 * tested below. It casts the runtime API to PegaAPI to read the headers and returns false when no
 * header list is returned.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public class BrowserIsFireFox_080101_8777499522123715832 extends pega_rules_default implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

    @Override
    public Object invoke(Object[] aArgs)
            throws Exception
    {
        boolean pzReturnValue = BrowserIsFireFox_080101_8777499522123715832.BrowserIsFireFox08_01_01((PublicAPI) aArgs[0]);
        return pzReturnValue;
    }

    public static final boolean BrowserIsFireFox08_01_01(PublicAPI tools)
    {
        // The cast assumes the runtime object also implements PegaAPI; any other implementation
        // throws ClassCastException.
        List h = ((PegaAPI)tools).getHTTPHeaders("User-Agent");
        if(h == null)
            return false;
        // Only the first header value is examined, even when several are present.
        String s = (String)h.get(0);
        // The test needs the token at a position greater than 0, so it returns true only when the
        // token appears after the first character of the header.
        if(s.indexOf("Firefox/") > 0)
            return true;
        else
            return false;
    }

    
    private static final String[] pzMetadataString =
    {"BrowserIsFireFox","RULE-UTILITY-FUNCTION DEFAULT BROWSERISFIREFOX #20180713T131436.509 GMT","08-01-01","20180713T131436.509 GMT","Pega-RULES","Final"};

  @Override
  public final String[] pzGetMetaData(){
      return pzMetadataString;
  }
   
  public static String[] getRuleSetForUnqualifiedVersion(){ 
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
