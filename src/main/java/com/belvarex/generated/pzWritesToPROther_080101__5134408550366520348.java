/*
 * Reports whether a work class is stored in the table named "pr_other". It looks up the class
 * definition through the current thread's database API and compares the definition's table name
 * exactly.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzWritesToPROther_080101__5134408550366520348 extends pega_processengine_workutilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_workutilities.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		// The boolean result is boxed to fit the Object return of invoke.
		boolean pzReturnValue = pzWritesToPROther08_01_01((String)aArgs[0]);
		return pzReturnValue;
	}


	public static final boolean pzWritesToPROther08_01_01(String workclass) 
	{
		PublicAPI		tools					= null;
			
		{ // Scope threadContainer
			PRThread thisThread =  ThreadContainer.get();
			if (thisThread != null) {
				tools	= thisThread.getPublicAPI();
			} else {
				// Unlike many functions, this one fails outright when no thread is bound, instead
				// of continuing with a null tools.
				throw new PRAppRuntimeException("Pega-RULES", 0.000, "Unable to obtain current thread");
			}
		} // end threadContainer scope
	
		try
		{			
			// Find table name for work class passed
			ClassDefinition cd = tools.getDatabase().getClassDef(workclass);	
			// An unknown class gives false rather than an error.
			if (cd == null) // case where class not found
			{ 
				return false;
			}

			// The comparison is case-sensitive, so only an exact "pr_other" gives true.
			if (cd.getTableName(tools).equals("pr_other")) {
				return true;
			} else {
				return false;
			}
		}
		catch(PRException pre)
		{
			// A PRException is logged and then falls through to false, so callers cannot tell a
			// failed lookup from a class stored in another table.
			oLog.error(pre);
		}

		return false;
	
	} // END OF RULE - stepFunction pzWritesToPROther


	//Metadata about Java Harness rule
	private static final String[] pzMetadataString =
	{
		"pzWritesToPROther",
		"RULE-UTILITY-FUNCTION WORKUTILITIES PZWRITESTOPROTHER #20180713T133140.808 GMT",
		"08-01-01",
		"20180713T133140.808 GMT",
		"Pega-ProcessEngine",
		"Final"
	};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

} // END OF RULE - stepFunction pzWritesToPROther
