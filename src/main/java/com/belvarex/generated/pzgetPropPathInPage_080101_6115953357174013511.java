/*
 * Turns a column name into a clipboard property path by scanning the .pyMapping page list. The
 * first entry whose .pyColumnName equals the name decides the result, and its group name sets the
 * shape of the path. An empty string is returned when no entry matches.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;
import java.util.StringTokenizer;

public class pzgetPropPathInPage_080101_6115953357174013511 extends pega_reporting_reportdata implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		// The column name is argument 0 and the content page is argument 1.
		String pzReturnValue = pzgetPropPathInPage08_01_01((String)aArgs[0], (ClipboardPage)aArgs[1]);
		return pzReturnValue;
	}


	/*This function returns path of the form [.pxPages(groupname).]propname from the alias name*/
	public static final String pzgetPropPathInPage08_01_01(String strPropertyName, ClipboardPage pgContentPage) 
	{	
		// Stays empty when no mapping entry matches the column name.
		String strObsPath="";

		ClipboardProperty cpMappings = pgContentPage.getProperty(".pyMapping");
		Iterator itrMapping = cpMappings.iterator();

		while (itrMapping.hasNext()) {

			ClipboardProperty cpMapping = (ClipboardProperty)itrMapping.next();
			ClipboardPage pgMapping = cpMapping.getPageValue();

			String strColumnName = pgMapping.getString(".pyColumnName");


			// The comparison is exact and case-sensitive.
			if (strColumnName.equals(strPropertyName)) {

				String strAliasName = pgMapping.getString(".pyPropertyName");
				String strGroupName = pgMapping.getString(".pyGroupName");

				if (strGroupName.equals("")) {
					// An entry with no group maps to a top-level path, for example alias "Amt"
					// gives ".Amt".
					strObsPath = "."+strAliasName;
				}
				else if(strGroupName.indexOf(".")!=-1) 
				{
					// Each dot-separated part becomes its own .pxPages level, and empty parts are
					// skipped. Group "A.B" with alias "Amt" gives ".pxPages(A).pxPages(B).Amt",
					// and "A..B" gives the same result.
					StringTokenizer tok = new StringTokenizer(strGroupName,".",false);
					StringBuffer strTemp = new StringBuffer();

					while(tok.hasMoreTokens()) 
					{
						String strPart = tok.nextToken();
						strTemp.append(".pxPages"+"("+strPart+")");			
					}

					strTemp.append("."+strAliasName);
					strObsPath = strTemp.toString();
					break;

				}
				else {
					// A single group "Grp" with alias "Amt" gives ".pxPages(Grp).Amt".
					strObsPath = ".pxPages" + "(" + strGroupName + ")" + "." + strAliasName;
				}
				// Only the first matching entry is used, and later entries are never looked at.
				break;
			}
		}
		return strObsPath;
	}


	//Metadata about Java Harness rule
	private static final String[] pzMetadataString =
	{
		"pzgetPropPathInPage",
		"RULE-UTILITY-FUNCTION REPORTDATA PZGETPROPPATHINPAGE--(STRING,CLIPBOARDPAGE) #20180713T134330.228 GMT",
		"08-01-01",
		"20180713T134330.228 GMT",
		"Pega-Reporting",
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

} // END OF RULE - stepFunction pzgetPropPathInPage
