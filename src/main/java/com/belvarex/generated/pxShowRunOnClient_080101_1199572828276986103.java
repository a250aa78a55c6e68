/*
 * Decides whether a condition expression can be evaluated on the client, where false means
 * evaluate on the server. invoke casts its single argument to a string and boxes the boolean
 * result. pxShowRunOnClient08_01_01 applies its checks in a fixed order: a Param. reference, then
 * a missing dot, then a scan of the logical operators. The first check that decides returns at
 * once.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.regex.Pattern;

public class pxShowRunOnClient_080101_1199572828276986103 extends pega_gadgets_pxdatamanipulate implements Function
{
   private static final LogHelper oLog = new LogHelper( pega_gadgets_pxdatamanipulate.class);

  public Object invoke( Object[] aArgs) throws Exception
  {
    boolean pzReturnValue = pxShowRunOnClient08_01_01((java.lang.String)aArgs[0]/*sExpression*/ );
    return Boolean.valueOf(pzReturnValue);
  }

  

public static final boolean pxShowRunOnClient08_01_01( String sExpression) 
  {
    // Class: Rule-Utility-Function
      
        PublicAPI tools = ( PegaAPI) ThreadContainer.get().getPublicAPI();
        tools.getStepPage();

        // expressions referencing Param. cannot run on the client
        Pattern regex = Pattern.compile(
            "^Param\\.|[^'\"\\w\\d.]Param\\.+",
            Pattern.UNICODE_CASE |
            Pattern.CASE_INSENSITIVE |
            Pattern.MULTILINE);

        // The blank test keeps the matcher from running on an empty or null expression.
        if(!StringUtils.isBlank(sExpression) && regex.matcher(sExpression).find())
        {
            return false;
        }
      
        // no property reference: run on server
        if (sExpression == null || sExpression.indexOf(".") == -1)
        {
            return false;  
        }
        
        //no Logical
        if ((sExpression.indexOf("&&") == -1 && sExpression.indexOf("||") == -1) && sExpression.indexOf(".") != -1 )
        {
            return true;
        }
        else
        {
           //logical fan out on and
           String[] aExpression = sExpression.split("&&");
           for (int i=0;i<aExpression.length;i++)
           {
               if (aExpression[i].trim().startsWith("(") || aExpression[i].trim().endsWith(")"))
               {
                   return true;
               }
               else
               {
                   //fan out again incase or
                   String[] aInnerExp = aExpression[i].split("\\|\\|");   
                   for (int x=0;x<aInnerExp.length;x++)
                   {
                   
                       // For example, ".A == 1 && B == 2" splits into ".A == 1 " and " B == 2";
                       // the second part has no dot, so the result is false.
                       if (aInnerExp[x].indexOf(".") == -1)
                       {
                           return false;
                       }
                       else if (aInnerExp[x].trim().startsWith("(") || aInnerExp[x].trim().endsWith(")"))
                       {
                           return true;
                       }
                   }
               }
           }
        }
    
        //else it can run on client
        return true;
    }
  
  private static final String[] pzMetadataString = { "pxShowRunOnClient",
            "RULE-UTILITY-FUNCTION PXDATAMANIPULATE PXSHOWRUNONCLIENT #20180713T133533.482 GMT",
            "08-01-01", "20180713T133533.482 GMT", "Pega-Gadgets", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns the fifth and third metadata entries, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
