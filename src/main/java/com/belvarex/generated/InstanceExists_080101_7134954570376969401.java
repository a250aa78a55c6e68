package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class InstanceExists_080101_7134954570376969401 extends pega_intsvcs_servicesutilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_intsvcs_servicesutilities.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue = InstanceExists08_01_01((ClipboardPage) aArgs[0]);
		return pzReturnValue;
	}
/**
 *
 *Returns true or false depending on whether an instance exists in the database
 *
 *@param keys the class and classGroup keys used to find the object instance
 */
public static final boolean InstanceExists08_01_01(ClipboardPage keys)
{
    // This stays null unless the open succeeds, so a missing thread or a database error both read
    // as "does not exist".
    ClipboardPage objPage = null;

    try
    {
        PRThread thread = ThreadContainer.get();
        if(thread != null)
        {
            PublicAPI tools = thread.getPublicAPI();
            // The second argument is false. The result is judged only by whether the returned page
            // is non-null.
            objPage = tools.getDatabase().open(keys, false);
        }
    }
    catch (DatabaseException e)
    {
    }

    if(objPage != null)
    {
        return true;
    }
    else
    {
        return false;
    }
}

	private static final String[] pzMetadataString =
	{
		"InstanceExists",
		"RULE-UTILITY-FUNCTION SERVICESUTILITIES INSTANCEEXISTS #20180713T131829.925 GMT",
		"08-01-01",
		"20180713T131829.925 GMT",
		"Pega-IntSvcs",
		"Yes"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// The ruleset name and the version string are returned, taken from index 4 and index 2 of
		// the metadata array.
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}
}
