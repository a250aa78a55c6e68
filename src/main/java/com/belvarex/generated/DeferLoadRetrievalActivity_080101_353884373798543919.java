/*
 * Appends to a StringBuffer a scriptlet that, when the page runs, builds a ParameterPage and calls
 * the activity a section names in pyDeferLoadRetrievalActivity. Each entry on the optional
 * pyDeferLoadRetrievalActivityParams page becomes a parameter whose value is evaluated as an
 * expression at run time. Nothing is appended unless the current thread provides a PublicAPI and
 * the activity name is non-empty.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public class DeferLoadRetrievalActivity_080101_353884373798543919 extends pega_procom_harness implements Function
{

	/**
	 * Used here only to report a missing tools reference.
	 */
	private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

	public DeferLoadRetrievalActivity_080101_353884373798543919()
	{
	}

	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs[0] is the document being built and aArgs[1] the section page; the method writes
		// into the buffer and returns nothing.
		DeferLoadRetrievalActivity08_01_01 ( (StringBuffer) aArgs[0], (ClipboardPage) aArgs[1] );

		return null;
	}

	// DeferLoadRetrievalActivity(StringBuffer aDocument, ClipboardPage pg_thisSection) <--
	public static final void DeferLoadRetrievalActivity08_01_01( StringBuffer aDocument,ClipboardPage pg_thisSection )
	{

		// tools stays null when there is no thread context, which leads to the fatal log below.
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if ( thisThread != null )
		{
			tools = thisThread.getPublicAPI();
		}
		if(tools != null) {
			String strDeferLoadRetrievalActivity = pg_thisSection.getString("pyDeferLoadRetrievalActivity");
			if ( !strDeferLoadRetrievalActivity.equals("") ) {
				// The scriptlet opens with a brace so its locals get their own scope; several such
				// blocks in one document can then declare the same names.
				aDocument.append("\n\t\t\t\t\t\t <% {");
				aDocument.append("\n\t\t\t\t\t\tParameterPage newParamsPage = new ParameterPage();");
				ClipboardProperty cp_activityParams = pg_thisSection.getIfPresent("pyDeferLoadRetrievalActivityParams");
				// Parameters are optional. If the property is absent or not a page, no
				// per-parameter lines are emitted, and strPropertyValue and arReturn are not
				// declared.
				if ( cp_activityParams != null && cp_activityParams.isPage() ) {
					ClipboardPage pg_activityParams = cp_activityParams.getPageValue();
					Collection propertiesCollection = pg_activityParams.values();
					Iterator propertiesIter = propertiesCollection.iterator();
					// Declared once, before the loop, and reassigned for each parameter.
					aDocument.append("\n\t\t\t\t\t\t String strPropertyValue=\"\";");
					aDocument.append("\n\t\t\t\t\t\t String[] arReturn;");

					while ( propertiesIter.hasNext() ) {
						ClipboardProperty cp_thisProperty = (ClipboardProperty) propertiesIter.next();
						String propertyName = cp_thisProperty.getName();
						String propertyValue = cp_thisProperty.getStringValue();
						// The escaped value is what gets tested for emptiness and embedded in both
						// emitted string literals.
						propertyValue = StringUtils.escapeIntoJavaString(propertyValue);
						if ( !propertyValue.equals("") ) {
							aDocument.append("\n\t\t\t\t\t\t strPropertyValue=\"" + propertyValue +"\";");
							aDocument.append("\n\t\t\t\t\t\t arReturn = new String[2];");
							// The parameter value is evaluated as an expression through the decision package at runtime
							aDocument.append("\n\t\t\t\t\t\tif (com.belvarex.generated.pega_rules_decision.EvaluateExpression(null,tools.getPrimaryPage()," +  "\"" + propertyValue + "\"" + ",arReturn)){");
							aDocument.append("\n\t\t\t\t\t\t strPropertyValue = arReturn[0];");
							aDocument.append("\n\t\t\t\t\t\t}else {");
							aDocument.append("\n\t\t\t\t\t\t strPropertyValue = \"\";");
							aDocument.append("\n\t\t\t\t\t\t }");
							aDocument.append("\n\t\t\t\t\t\t newParamsPage.putString("  + "\"" + propertyName + "\"" + ", strPropertyValue);");
						}
						else {
							// An empty value is stored as-is, with no evaluation emitted.
							aDocument.append("\n\t\t\t\t\t\t newParamsPage.putString("  + "\"" + propertyName + "\"" + ", \"\");");
						}
					}
				}
				// Always added, so the page has at least this entry even when no parameters were
				// listed.
				aDocument.append("\n\t\t\t\t\t\t newParamsPage.putString(\"pyTempPlaceHolder\", \"TempPlaceHolder\");");
				aDocument.append("\n\t\t\t\t\t\t HashStringMap keys = new HashStringMap();"); 
			    aDocument.append("\n\t\t\t\t\t\t keys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");");
			    // The class name is read from the step page at run time, while the activity name
			    // is fixed into the source now.
			    aDocument.append("\n\t\t\t\t\t\t keys.putString(\"pyClassName\",  tools.getStepPage().getString(\"pxObjClass\") );");
			    aDocument.append("\n\t\t\t\t\t\t keys.putString(\"pyActivityName\", " + "\"" + strDeferLoadRetrievalActivity + "\"" + ");") ;        
			    aDocument.append("\n\t\t\t\t\t\t tools.doActivity(keys, tools.getStepPage(), newParamsPage);");
			    // Closes the block and the scriptlet opened above.
			    aDocument.append("\n\t\t\t\t\t\t } %>");
			}
		}
		else {
			oLog.fatal(" Could not obtain the tools reference");
		}

	}

	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"DeferLoadRetrievalActivity",
		/* 1 */		"RULE-UTILITY-FUNCTION HARNESS DEFERLOADRETRIEVALACTIVITY #20180713T132449.546 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T132449.546 GMT",
		/* 4 */		"Pega-ProCom",
		/* 5 */		"Yes"};

	public final String[] pzGetMetaData(){return pzMetadataString;}

	/**
	 * @return String[] { ruleSetName, ruleSetVersion }
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
