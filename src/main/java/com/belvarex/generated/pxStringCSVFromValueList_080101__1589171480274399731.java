/*
 * Joins the string values of a list property into one comma-separated string, with each value
 * wrapped in double quotes. invoke casts the single argument and returns the string unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pxStringCSVFromValueList_080101__1589171480274399731 extends pega_gadgets_pxdatamanipulate implements Function
{
   private static final LogHelper oLog = new LogHelper( pega_gadgets_pxdatamanipulate.class);

  public Object invoke( Object[] aArgs) throws Exception
  {
    String pzReturnValue = pxStringCSVFromValueList08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)aArgs[0]/*valueList*/ );
    return pzReturnValue;
  }

  /**
   * valueList must not be null, because isList is called on it directly.
   */
  public static final String pxStringCSVFromValueList08_01_01( ClipboardProperty valueList)
  {
    StringBuffer result = new StringBuffer();
    // A property that is not a list, or an empty list, gives an empty string. Quote characters
    // inside a value are appended as they are.
    if(valueList.isList())
    {
      for( Iterator k = valueList.iterator(); k.hasNext(); )
      {
        ClipboardProperty kP = (ClipboardProperty) k.next();
        // append each value quoted, followed by a comma
        result.append("\"");result.append(kP.getStringValue());result.append("\",");
      }
      // For example, values a and b build "a","b", and the final comma is removed here. An empty
      // list leaves length zero and skips this step.
      if(result.length() > 0 )
      {
        // drop the trailing comma
        result.setLength(result.length()-1);
      }
    }
    return result.toString();
  }
  
  private static final String[] pzMetadataString = { "pxStringCSVFromValueList",
            "RULE-UTILITY-FUNCTION PXDATAMANIPULATE PXSTRINGCSVFROMVALUELIST #20180713T133533.513 GMT",
            "08-01-01", "20180713T133533.513 GMT", "Pega-Gadgets", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
