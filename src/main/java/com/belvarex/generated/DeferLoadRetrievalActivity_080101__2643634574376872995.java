/*
 * Emits, through an assembly stream, Java statements that build a ParameterPage and call the
 * activity a section names in pyDeferLoadRetrievalActivity. Each entry of the optional
 * pyDeferLoadRetrievalActivityParams page is evaluated as an expression at run time. The stream is
 * the pyFUAInstance object stored on the pyGenJava page. Unlike the StringBuffer variant, this
 * emits no scriptlet markers or enclosing braces and checks no thread context; the emitted
 * statements use a tools variable that the surrounding generated code must declare.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Collection;
import java.util.Iterator;

public class DeferLoadRetrievalActivity_080101__2643634574376872995 extends pega_uiengine_harness implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	public DeferLoadRetrievalActivity_080101__2643634574376872995()
	{
	}

	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs[0] is the section page and aArgs[1] the page carrying the assembler.
		DeferLoadRetrievalActivity08_01_01 ( (ClipboardPage) aArgs[0], (ClipboardPage) aArgs[1] );

		return null;
	}

	// DeferLoadRetrievalActivity(ClipboardPage pg_thisSection, ClipboardPage pyGenJava) <--
	public static final void DeferLoadRetrievalActivity08_01_01( ClipboardPage pg_thisSection,ClipboardPage pyGenJava )
	{

		IAssemblyStreamSupport assembler = null;
		// When the section names an activity, pyGenJava must be non-null and hold an
		// IAssemblyStreamSupport under pyFUAInstance, since the emitting below uses assembler
		// directly.
		if(pyGenJava != null) {
			assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
		}
		String strDeferLoadRetrievalActivity = pg_thisSection.getString("pyDeferLoadRetrievalActivity");
		if ( !"".equals(strDeferLoadRetrievalActivity) ) {
			assembler.emitln("ParameterPage newParamsPage = new ParameterPage();");
			ClipboardProperty cp_activityParams = pg_thisSection.getIfPresent("pyDeferLoadRetrievalActivityParams");
			if ( cp_activityParams != null && cp_activityParams.isPage() ) {
				ClipboardPage pg_activityParams = cp_activityParams.getPageValue();
				Collection propertiesCollection = pg_activityParams.values();
				Iterator propertiesIter = propertiesCollection.iterator();
				assembler.emitln("String strPropertyValue=\"\";");
				assembler.emitln("String[] arReturn;");
				while ( propertiesIter.hasNext() ) {
					ClipboardProperty cp_thisProperty = (ClipboardProperty) propertiesIter.next();
					String propertyName = cp_thisProperty.getName();
					String propertyValue = cp_thisProperty.getStringValue();
					// The raw value is tested for emptiness; escaping happens only as it is
					// written, through emitEscaped.
					if ( !"".equals(propertyValue) ) {
						// emit returns the stream, so one source line is built from chained
						// pieces.
						assembler.emit("strPropertyValue=\"").emitEscaped(propertyValue).emitln("\";");
						assembler.emitln("arReturn = new String[2];");
						// The parameter value is evaluated as an expression through the decision package at runtime
						assembler.emit("if (com.belvarex.generated.pega_rules_decision.EvaluateExpression(null,tools.getPrimaryPage()," +  "\"").emitEscaped(propertyValue).emitln("\",arReturn)){");
						assembler.emitln("strPropertyValue = arReturn[0];");
						assembler.emitln("}else {");
						assembler.emitln("strPropertyValue = \"\";");
						assembler.emitln("}");
						assembler.emitln("newParamsPage.putString(" +  "\"" + propertyName + "\"" + ", strPropertyValue);");
					}
					else {
						assembler.emitln("newParamsPage.putString(" +  "\""  + propertyName + "\"" + ", \"\");");
					}
				}
			}
			// Added unconditionally, so the page holds at least this entry.
			assembler.emitln("newParamsPage.putString(\"pyTempPlaceHolder\", \"TempPlaceHolder\");");
			assembler.emitln("HashStringMap keys = new HashStringMap();"); 
			assembler.emitln("keys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");");
			// The activity class is read from the step page when the emitted code runs, while the
			// activity name is fixed now.
			assembler.emitln("keys.putString(\"pyClassName\",  tools.getStepPage().getString(\"pxObjClass\") );");
			assembler.emitln("keys.putString(\"pyActivityName\", " + "\"" + strDeferLoadRetrievalActivity + "\");") ; 
			assembler.emitln("tools.doActivity(keys, tools.getStepPage(), newParamsPage);");
		}

	}

	private static final String[] pzMetadataString = new String[]{
		/* 0 */		"DeferLoadRetrievalActivity",
		/* 1 */		"RULE-UTILITY-FUNCTION HARNESS DEFERLOADRETRIEVALACTIVITY--(CLIPBOARDPAGE,CLIPBOARDPAGE) #20180713T133337.812 GMT",
		/* 2 */		"08-01-01",
		/* 3 */		"20180713T133337.812 GMT",
		/* 4 */		"Pega-UIEngine",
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
