/*
 * Writes a hidden span holding the lazyLoadInfo parameter into the stream being built. When given
 * no PublicAPI, it instead returns Java source that does the same work at run time. invoke passes
 * its first argument as the PublicAPI and returns the resulting string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public class pzIncludeLazyLoad_080101_1752789758234535258 extends pega_uiengine_harness implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public pzIncludeLazyLoad_080101_1752789758234535258()
  {
  }

  public Object invoke(Object aArgs[]) throws Exception
  {
    String pzReturnValue = pzIncludeLazyLoad08_01_01((PublicAPI)aArgs[0]);
    return ((Object) (pzReturnValue));
  }

    public static final String pzIncludeLazyLoad08_01_01(PublicAPI tools)
    {
        // With a stream-building toolkit, the span is appended directly and the return value is
        // empty.
        if(null != tools && tools instanceof StreamBuilderToolKit)
        {
            // For example, a lazyLoadInfo of abc appends <span style='display:none'
            // id='lazyLoadInfo'>abc</span>. An empty value appends nothing.
            if(!"".equals(((StreamBuilderToolKit)tools).getParamValueCSF("lazyLoadInfo")))
                ((StreamBuilderToolKit)tools).appendString((new StringBuilder()).append("<span style='display:none' id='lazyLoadInfo'>").append(((StreamBuilderToolKit)tools).getParamValueCSF("lazyLoadInfo")).append("</span>").toString());
            return "";
        }
        // A null tools yields three source lines, each starting with a newline. They refer to a
        // variable named tools, so they compile only where such a variable is in scope.
        if(null == tools)
        {
            // Without tools, return the equivalent Java source for generated code
            StringBuffer fuaCode = new StringBuffer();
            fuaCode.append("\n	if(!\"\".equals(tools.getParamValue(\"lazyLoadInfo\"))) {");
			fuaCode.append("\n		((StreamBuilderToolKit)tools).appendString(\"<span style='display:none' id='lazyLoadInfo'>\"+((StreamBuilderToolKit)tools).getParamValueCSF(\"lazyLoadInfo\")+\"</span>\");");
			fuaCode.append("\n	}");
            return fuaCode.toString();
        } else
        {
            // A non-null PublicAPI that is not a StreamBuilderToolKit produces no output and an
            // empty string.
            return "";
        }
    }

    private static final String pzMetadataString[] = {
        "pzIncludeLazyLoad", "RULE-UTILITY-FUNCTION HARNESS PZINCLUDELAZYLOAD #20180713T133341.208 GMT", "08-01-01", "20180713T133341.208 GMT", "Pega-UIEngine", "Final"
    };
    
	@Override 	
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Returns metadata entries 4 and 2, in that order, in a fresh array on each call.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String[] temp = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return temp;
    }

}
