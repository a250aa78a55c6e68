/*
 * Runs a navigation rule action through the supplied PublicAPI. invoke casts five arguments, four
 * Strings and then the PublicAPI, and returns null because the static method has no result. The
 * static method keys the rule by class name, purpose and the object class "Rule-Navigation", sets
 * the "Action" parameter, and then calls doAction on the tools' step page. Its whole effect
 * happens through the tools object, so that object must be non-null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * PxExecuteNavRule.java
 *
 * version: 08-01-01
 * 
 * This is the pega_uiengine_pznavigation generation-class for 'PxExecuteNavRule'
 */



public class pxExecuteNavRule_080101_352232944757733634 extends pega_uiengine_pznavigation //baseClass
	implements com.lanritec.belvarex.pub.runtime.Function
  {

    /**
     * Oplog-support
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pznavigation.class);

    /**
     * Implement com.lanritec.belvarex.pub.runtime.Function 
     */
    public Object invoke(Object[] aArgs) throws Exception
    { 
       pxExecuteNavRule08_01_01((String)aArgs[0],(String)aArgs[1],(String)aArgs[2],(String)aArgs[3],(com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[4]);
    	
	    return null;  
    }



    /**
     * Generated from rule: PxExecuteNavRule
     */
    @SuppressWarnings("unchecked")
    public final static void pxExecuteNavRule08_01_01 ( final String Class,  final String Purpose,  final String commonPrefix,  final String uniqueSuffix,  final com.lanritec.belvarex.pub.runtime.PublicAPI tools)
    {

    	// The key map identifies the rule by three fields; a null Class or Purpose is stored as
    	// given.
    	StringMap keysMap = new HashStringMap();
	keysMap.put("pyClassName",Class);
	keysMap.put("pyPurpose",Purpose);
	keysMap.put("pxObjClass","Rule-Navigation");

	// This parameter is set before doAction so that it is already in place when the action runs.
	tools.putParamValue("Action", "pxProcessAction");

	// The step page is read from the same tools object, and null is passed as the third argument.
	tools.doAction(keysMap, tools.getStepPage(), null);    


    }


    private final  static String[] pzMetadataString={"pxExecuteNavRule", "RULE-UTILITY-FUNCTION PZNAVIGATION PXEXECUTENAVRULE #20180713T133346.703 GMT","08-01-01", "20180713T133346.703 GMT", "Pega-UIEngine", "Final"};
    /**
     * RuleVersion.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    /**
     * RuleSets for unqualified-version.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // A new two-element array is built on each call, holding the fifth metadata entry followed
        // by the third.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

}
