package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class pzGridActionTokenizer_080101_6278152112057057328
    extends pega_uiengine_pzcontrol
    implements
    com.lanritec.belvarex.pub.runtime.Function
{
    /**
     * Invokes the rule with parameters in an object array
     * The ordering of the parameters are as follows..
     *    String propertyName
     *    java.util.List propRefList
     */
    public Object invoke( Object[] aArgs ) throws Exception
    {
        String pzReturnValue = pzGridActionTokenizer08_01_01( (String) aArgs[0],(java.util.List) aArgs[1] );
        return pzReturnValue;
    }


    /**
     * Invokes the rule with parameters as arguments
     * The parameters of this method are as follows..
     *    String propertyName
     *    java.util.List propRefList
     */
    public static final String pzGridActionTokenizer08_01_01(String propertyName,java.util.List propRefList)
    {
         com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI();

                    // The list lives on the parameter page so indexes stay stable across calls
                    // sharing that page; without it no token is produced and nothing is recorded.
                    java.util.List gaPropParamList = (java.util.List)tools.getParameterPage().getObject("gaPropParamList");
                                                                // Stays empty unless a dotted name is tokenized, so
                                                                // the method returns "" in every other case.
                                                                StringBuffer token = new StringBuffer();
                    if (gaPropParamList != null) {
                                                                                                // A name is added only once, so repeated calls give
                                                                                                // the same index; e.g. ".Amount" first in the list
                                                                                                // yields "#~.Amount$0$~#".
                                                                                                if (propertyName.startsWith(".")) { // Names starting with a dot are tokenized by their index in gaPropParamList.
                                                                                                                if (!gaPropParamList.contains(propertyName)) {
                                                                                                                                gaPropParamList.add(propertyName);
                                                                                                                }
                                                                                                                token.append("#~").append(propertyName).append("$").append(Integer.toString(gaPropParamList.indexOf(propertyName))).append("$~#");
                                                                                                }
                                                                                                else {
                                                                                                                // Other names are only collected into the caller's
                                                                                                                // list and produce an empty token; propRefList must
                                                                                                                // be mutable.
                                                                                                                if (!propRefList.contains(propertyName)) {
                                                                                                                                propRefList.add(propertyName);
                                                                                                                }
                                                                                                }
                    }

        return token.toString();
    }


    private final static String[] pzMetadataString =
    {
        "pzGridActionTokenizer",
        "RULE-UTILITY-FUNCTION PZCONTROL PZGRIDACTIONTOKENIZER--(STRING,JAVA.UTIL.LIST) #20180713T133346.434 GMT",
        "08-01-01",
        "20180713T133346.434 GMT",
        "Pega-UIEngine",
        "Final"
    };

    /**
     * Returns an array containing the rule metadata.
     *
     * @return String[6] containing strings representing the rule meta data.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Returns an array containing ruleset name and version.
     *
     * @return String[2] containing the ruleset name and version
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    private static final LogHelper oLog =
            new LogHelper( pega_uiengine_pzcontrol.class );
}
