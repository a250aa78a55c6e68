/*
 * Builds a single-quoted, object-like metadata string from a type and up to five optional fields,
 * skipping any that are null or empty. Only subType and clipboardPath are URL-encoded; type and
 * the rest are appended as given. invoke passes six string arguments in order and returns the
 * string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class pzGenerateJSON_080101_2652548320487384334 extends pega_uiengine_pzinspection implements Function
{
    /** Standard Pega Log file handle. */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzinspection.class);

    /**
     * Invoke the pzGenerateJSON08_01_01 method.
     */
    public Object invoke(Object[] aArgs) throws Exception 
    {
        String pzReturnValue = pzGenerateJSON08_01_01((String)aArgs[0], 
                            (String)aArgs[1], 
                            (String)aArgs[2], 
                            (String)aArgs[3], 
                            (String)aArgs[4], 
                            (String)aArgs[5]
                           );
        return pzReturnValue;
    }

    /**
     * Builds a JSON-like metadata string from the type and the non-empty optional arguments.
     */ 
    public static final String pzGenerateJSON08_01_01(String type, String subType, String clipboardPath, String ruleName, String objClass, String className)
    {
        // For type button with only ruleName R set, the result is
        // {'type':'button','ruleName':'R'}.
        StringBuffer metaDataSb = new StringBuffer();

        metaDataSb.append("{");

        metaDataSb.append("'type':'");
        // type is appended even when null or empty; a null type gives 'type':'null'.
        metaDataSb.append(type);
        metaDataSb.append("'");
        try {
            if(null != subType && !subType.equals(""))
            {
                metaDataSb.append(",'subType':'");
                // URLEncoder turns spaces into plus signs, and the replace makes them %20, so My
                // Page becomes My%20Page; a literal plus is already %2B and stays distinct.
                metaDataSb.append(URLEncoder.encode(subType.toString(),"UTF-8").replace("+", "%20"));
                metaDataSb.append("'");
            }
        } catch (UnsupportedEncodingException ue) {}
        try {
            // .pyTemplateInputBox, in any letter case, is left out just like an empty path.
            if(null != clipboardPath && !clipboardPath.equals("") && !clipboardPath.equalsIgnoreCase(".pyTemplateInputBox"))
            {
                metaDataSb.append(",'clipboardPath':'");
                metaDataSb.append(URLEncoder.encode(clipboardPath.toString(),"UTF-8").replace("+", "%20"));
                metaDataSb.append("'");
            }
        }catch (UnsupportedEncodingException ue) {}
        // ruleName, objClass and className are appended as given, without the encoding used for
        // the two fields above.
        if(null != ruleName && !ruleName.equals(""))
        {
            metaDataSb.append(",'ruleName':'");
            metaDataSb.append(ruleName);
            metaDataSb.append("'");
        }
        if(null != objClass && !objClass.equals(""))
        {
            metaDataSb.append(",'objClass':'");
            metaDataSb.append(objClass);
            metaDataSb.append("'");
        }
        if(null != className && !className.equals(""))
        {
            metaDataSb.append(",'className':'");
            metaDataSb.append(className);
            metaDataSb.append("'");
        }

        metaDataSb.append("}");
        return metaDataSb.toString();
    }

    // Metadata for method, "pzGenerateJSON"
    private static final String[] pzMetadataString =
    {
      "pzGenerateJSON", "RULE-UTILITY-FUNCTION PZINSPECTION PZGENERATEJSON #20180713T133346.688 GMT", "08-01-01", "20180713T133346.688 GMT", "Pega-UIEngine", "Final"
    };

    /**
     * Access metadata for method "pzGenerateJSON".
     * @return String[] - Meta data for this function. 
     */
    public final String[] pzGetMetaData()
    {
        // Returns the shared static array itself, not a copy.
        return pzMetadataString;
    }
    
    /**
     * Returns entries 4 and 2 of the metadata array, in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion() { return new String[]{ pzMetadataString[4], pzMetadataString[2] }; }
}
