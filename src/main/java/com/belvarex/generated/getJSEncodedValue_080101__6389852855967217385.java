/*
 * Escapes a string for a JavaScript string literal by putting a backslash before each single
 * quote, double quote and backslash. A buffer is set up only when the first such character is met,
 * so input that needs no escaping comes back as the same string object.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class getJSEncodedValue_080101__6389852855967217385 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getJSEncodedValue08_01_01((java.lang.String)aArgs[0]);
    return pzReturnValue;
  }

  // Java implementation of getJSEncodedValue

  public static final String getJSEncodedValue08_01_01(java.lang.String strValue)
   {
        // A null input throws NullPointerException here; an empty input skips the loop and is
        // returned unchanged.
        int len = strValue.length();
        if(len > 0)
        {
            StringBuffer st = null;
            for(int i = 0; i < len; i++)
            {
                char c = strValue.charAt(i);
                String sAppendVal = null;
                if(c == '\'')
                    sAppendVal = "\\\'";
                else
                if(c == '"')
                    sAppendVal = "\\\"";
                else
                if(c == '\\')
                    sAppendVal = "\\\\";
                else
                    sAppendVal = null;
                if(sAppendVal != null)
                {
                    // At the first escape, the buffer is sized at twice the input length, enough
                    // if every character doubles, and the clean prefix before position i is copied
                    // in.
                    if(st == null)
                    {
                        st = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(len * 2);
                        if(i > 0)
                            st.append(strValue.substring(0, i));
                    }
                    st.append(sAppendVal);
                } else
                if(st != null)
                    st.append(c);
            }

            // Example: it's becomes it\'s, one character longer, while abc returns the original
            // object.
            return st == null ? strValue : com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(st);
        } else
        {
            return strValue;
        }

 }

  private static final String[] pzMetadataString = {"getJSEncodedValue","RULE-UTILITY-FUNCTION UTILITIES GETJSENCODEDVALUE #20180713T131443.140 GMT","08-01-01","20180713T131443.140 GMT","Pega-RULES","Yes"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
