/*
 * Looks up the class recorded for a page name in a harness page's pyPagesAndClasses list and
 * returns "" when no entry matches. A name with parentheses is rewritten first: a numeric
 * subscript is emptied and a word subscript kept, and a second form with every subscript emptied
 * serves as a fallback. Matching ignores case, and the first matching entry wins.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class GetPageClass_080101__1124693069462224020 extends pega_procom_harness implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);
	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// Arguments are positional: the page name at index 0 and the harness page at index 1.
		String pzReturnValue = GetPageClass08_01_01((String) aArgs[0], (ClipboardPage) aArgs[1]);
		return pzReturnValue;
	}

	public static final String GetPageClass08_01_01 (String pageName, ClipboardPage harnessPage)
	{
		ClipboardProperty cp_Pages = harnessPage.getProperty("pyPagesAndClasses");
		Iterator pageIter = cp_Pages.iterator();
		String pageClass = "";
		boolean found = false;

		String strNewPageNameAlt = "";

		// has the page been passed with an index
		int lp = pageName.indexOf("(");
		int rp = pageName.indexOf(")");

		// if it has, we have to strip the index location
		if (lp != -1 && rp != -1) {
			// E.g. "Orders(1)" becomes "Orders()" in both forms. "Orders(Current)" stays as it is
			// for the first search and becomes "Orders()" for the fallback.
			StringTokenizer st = new StringTokenizer(pageName, "(");
			String thisToken = "";
			String strNewPageName = "";
			String subPageName = "";

			while (st.hasMoreTokens()) {
				thisToken = st.nextToken();
				rp = thisToken.indexOf(")");
				if (rp != -1) {
					// check to see if we have a number value or a word, if
					// it's a word we don't strip it.

					// the token without its last character is the index value
					subPageName = thisToken.substring(0, thisToken.length() - 1);

					// A subscript is emptied only when everything in its token before the last
					// character is numeric; otherwise the whole token is kept as written.
					if (StringUtils.isNumeric(subPageName))
						strNewPageName = strNewPageName
								+ "("
								+ thisToken
										.substring(rp, thisToken.length());
					else
						strNewPageName = strNewPageName + "("
								+ thisToken.substring(0, thisToken.length());

					// The fallback form empties every subscript, whatever is inside it.
					strNewPageNameAlt = strNewPageNameAlt + "("
							+ thisToken.substring(rp, thisToken.length());
				} else {
					strNewPageName += thisToken;
					strNewPageNameAlt += thisToken;
				}
			}
			pageName = strNewPageName;
		}

		// The first pass stops at the first case-insensitive match.
		while (pageIter.hasNext() && !found) {
			ClipboardProperty cp_thisPage = (ClipboardProperty)pageIter.next();
			String strPageName = cp_thisPage.getProperty("pyPagesAndClassesPage ").getStringValue();
			String className = cp_thisPage.getProperty("pyPagesAndClassesClass").getStringValue();

			if (strPageName.equalsIgnoreCase(pageName))
			{
				pageClass = className;
				found = true;
			}
		}

		// handle the situation where the page has a
		// numeric index and a word represents the index
		if (!found && !StringUtils.isBlank(strNewPageNameAlt)) {
			// The second pass restarts the iteration and runs only when the first found nothing
			// and a fallback form was built, which requires parentheses in the name.
			pageIter = cp_Pages.iterator();

			while (pageIter.hasNext() && !found) {
				ClipboardProperty cp_thisPage = (ClipboardProperty) pageIter
						.next();
				String strPageName = cp_thisPage.getProperty(
						"pyPagesAndClassesPage ").getStringValue();
				String className = cp_thisPage.getProperty(
						"pyPagesAndClassesClass").getStringValue();

				if (strPageName.equalsIgnoreCase(strNewPageNameAlt)) {
					pageClass = className;
					found = true;
				}
			}
		}

		// "" means neither form matched any entry.
		return pageClass;
	}

	private static final String[] pzMetadataString = {
			 
						"GetPageClass", 
						"RULE-UTILITY-FUNCTION HARNESS GETPAGECLASS #20180713T132451.045 GMT", 
						"08-01-01", 
						"20180713T132451.045 GMT", 
						"Pega-ProCom", 
						"Final"
				};
			 
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	 
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4],pzMetadataString[2] };
	}

}
