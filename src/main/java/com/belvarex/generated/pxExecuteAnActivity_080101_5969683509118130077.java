/*
 * Runs a named activity against a given page through the current thread's API and reports success.
 * invoke unpacks the argument array and delegates to the static method, which looks up the thread
 * bound to the caller, builds a key map naming the activity by object class, the page's class name
 * and the activity name, then hands those keys, the page and the thread's current parameter page
 * to doActivity. Without a bound thread it throws instead of running anything.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;

/**
 * PxExecuteAnActivity.java
 *
 * version: 08-01-01
 * 
 * This is the pega_rulesengine_utilities generation-class for 'PxExecuteAnActivity'
 */



public class pxExecuteAnActivity_080101_5969683509118130077 extends pega_rulesengine_utilities //baseClass
	implements com.lanritec.belvarex.pub.runtime.Function
  {

    /**
     * Oplog-support
     */
    private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

    /**
     * Implement com.lanritec.belvarex.pub.runtime.Function 
     */
    public Object invoke(Object[] aArgs) throws Exception
    { 
      	// aArgs[0] must be a ClipboardPage and aArgs[1] a String, or the casts throw
      	// ClassCastException; the boolean result is boxed on return.
      	boolean	pzReturnValue =pxExecuteAnActivity08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0],(String)aArgs[1]);

    	return pzReturnValue;
    }



    /**
     * Generated from rule: PxExecuteAnActivity
     */
    @SuppressWarnings("unchecked")
    public final static boolean pxExecuteAnActivity08_01_01 ( final com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage,  final String activityName)
    {
        
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;


        PRThread thisThread=  com.lanritec.belvarex.pub.context.ThreadContainer.get();
        if (thisThread != null)
        { tools = thisThread.getPublicAPI();

            
            HashStringMap keys = new HashStringMap();
    	    keys.putString("pxObjClass","Rule-Obj-Activity");
    	    // The activity is looked up under the page's own class, so a null primaryPage fails
    	    // here with a NullPointerException.
    	    keys.putString("pyClassName", primaryPage.getClassName() );
            keys.putString("pyActivityName",activityName);

            // The caller's current parameter page is passed on to the activity.
            ParameterPage  params = tools.getParameterPage();
            
		tools.doActivity( keys, primaryPage, params);

            // True is returned whenever doActivity returns without throwing; this method has no
            // path that returns false.
            return true;
        }
        else
        {
            // Reached only when ThreadContainer.get() returns null.
            throw new com.lanritec.belvarex.pub.PRAppRuntimeException("Pega-RULES",0, "Unable to obtain current thread");
        }

    }


    private final  static String[] pzMetadataString={"pxExecuteAnActivity", "RULE-UTILITY-FUNCTION UTILITIES PXEXECUTEANACTIVITY #20180713T132724.866 GMT","08-01-01", "20180713T132724.866 GMT", "Pega-RulesEngine", "Final"};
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
