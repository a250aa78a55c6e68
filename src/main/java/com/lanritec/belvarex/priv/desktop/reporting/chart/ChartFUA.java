/*
 * Generates the Java source for a chart control at rule-generation time. fua reads the control's
 * mode page and embedded .pyChart page, then writes statements and HTML-stream output through the
 * IAssemblyStreamSupport instance stored on pyGenJava. That output runs later, when the control
 * renders. When a data source is set, fua also emits a separate support method that loads result
 * rows (from a page list, a data page or a report definition), builds the runtime chart page and
 * passes both to ChartEngine. Most private helpers call library functions through
 * invokeLibraryRuntime, log any Throwable and carry on. The order of assembler calls matters
 * because emitted text is appended in sequence and indentation is tracked by paired increase and
 * decrease calls.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;

public class ChartFUA 
{

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: ChartFUA.java 0 2019-10-10 14:59:43Z - $"); //$NON-NLS-1$

	/**
	 * Shared by the helper wrappers. Failures in library calls are logged here and never rethrown,
	 * so generation continues after them.
	 */
	private static final LogHelper oLog = new LogHelper(ChartFUA.class);
	
	/**
	 * Asks the string library whether text is a literal. If the call throws, or returns null
	 * (unboxing null then throws inside the try), the catch leaves value false, so callers skip
	 * validating that text.
	 */
	private boolean isLiteral( String text, PublicAPI tools ) {
		boolean value = false;
		try {
			value = (Boolean)((PegaAPI)tools).invokeLibraryRuntime( "pega_rules_string", "isLiteral--(String)", new Object[]{text} );

		} catch ( Throwable th ) {
			oLog.error("exception while calling Rule-Alias-Function pega_rules_string.isLiteral", th );
		}
		return value;
	}

	/**
	 * Runs field-value validation for one text against the cell page. There is no result; a
	 * failure is only logged.
	 */
	private void validateFieldValue( String field, String text, ClipboardPage cellPage, PublicAPI tools ) {
		try {
			((PegaAPI)tools).invokeLibraryRuntime( "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)", new Object[]{field, text, cellPage, tools} );
		} catch ( Throwable th ) {
			oLog.error("exception while calling Rule-Alias-Function pega_uiengine_pzcontrol.pzValidateFieldValue", th );
		}
	}

	private void buildListParams(ClipboardProperty paramsList, ClipboardPage cellPage, IAssemblyStreamSupport assembler, PublicAPI tools) {
		try {
			((PegaAPI)tools).invokeLibraryRuntime( "pega_uiengine_pzcontrol", "pzBuildListParams--(ClipboardProperty,ClipboardPage,IAssemblyStreamSupport,PublicAPI)", new Object[]{paramsList, cellPage, assembler, tools} );
		} catch ( Throwable th ) {
			oLog.error("exception while calling Rule-Alias-Function pega_uiengine_pzcontrol.pzBuildListParams", th );
		}
	}

	/**
	 * Hands the parameter list and a variable name to the library, which builds the parameter page
	 * for the generated method. The report-definition branch emits statements that use the
	 * variable paramPage right after calling this, so the name passed in must match those
	 * statements.
	 */
	private void buildParamPage(ClipboardProperty paramsList, String paramPageName, StringBuffer whenCondition, ClipboardPage cellPage, IAssemblyStreamSupport assembler, PublicAPI tools) {
		try {
			((PegaAPI)tools).invokeLibraryRuntime( "pega_uiengine_pzcontrol", "pzBuildParameterPage--(ClipboardProperty,String,StringBuffer,ClipboardPage,IAssemblyStreamSupport,PublicAPI)", new Object[]{paramsList, paramPageName, whenCondition, cellPage, assembler, tools} );
		} catch ( Throwable th ) {
			oLog.error("exception while calling Rule-Alias-Function pega_uiengine_pzcontrol.pzBuildParameterPage", th );
		}
	}

	/**
	 * The page's embedded class is looked up outside the try, so an exception from
	 * getEmbeddedClassOfDeclarePage reaches fua uncaught. Only the existence check itself is
	 * guarded.
	 */
	private void validateDPExists( String pageName, PublicAPI tools ) {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Declare-Pages");
        hsmKeys.putString("pyClassName", ((PegaAPI)tools).getDeclarativePageUtils().getEmbeddedClassOfDeclarePage(pageName));
        hsmKeys.putString("pyPageName", pageName);

		try {
			((PegaAPI)tools).invokeLibraryRuntime( "pega_rules_utilities", "validateRuleExistence2--(HashStringMap,ClipboardProperty,String,ClipboardPage)", new Object[]{hsmKeys, null, null, null} );
		} catch ( Throwable th ) {
			oLog.error("exception while calling Rule-Alias-Function pega_rules_utilities.validateRuleExistence2", th );
		}
	}

	/**
	 * Returns the javascript chart library used to render a chart.
	 * Currently every chart uses the "fusion" library.
	 * @param chartPage The clipboard page representing the chart
	 * @return The name of the javascript library for the chart.
	 */
	public static String getLibraryName(ClipboardPage chartPage) {
		// Always returns "fusion" and ignores chartPage. Generated code calls this by its fully
		// qualified name at runtime, so it must stay public and static.
		return "fusion";
	}

	/**
	 * Emits statements that rebuild sourcePage under the generated variable targetPageRef. The
	 * first pass writes scalar values. The second pass descends into embedded pages and page lists
	 * by calling itself.
	 */
	private void genChartCopyPage( ClipboardPage sourcePage, String targetPageRef, IAssemblyStreamSupport assembler, PublicAPI tools) {
		Iterator sourcePageIter = sourcePage.keySet().iterator();
		//first pass is to handle non-page non-list properties in the current page
		while (sourcePageIter.hasNext()) {

			String propRef = (String) sourcePageIter.next();
			ClipboardProperty nextProp = sourcePage.getProperty(propRef);

			// Names are compared case-insensitively. Only properties that are neither pages nor
			// lists, and not one of the listed identity or audit fields, are copied.
			if ( (!nextProp.isPage()) && (!nextProp.isList()) &&
					(!(nextProp.getName().equalsIgnoreCase("pxObjClass"))) &&
					(!(nextProp.getName().equalsIgnoreCase("pxCreateOperator"))) &&
					(!(nextProp.getName().equalsIgnoreCase("pxCreateDateTime"))) &&
					(!(nextProp.getName().equalsIgnoreCase("pxUpdateDateTime"))) &&
					(!(nextProp.getName().equalsIgnoreCase("pxUpdateOperator"))) &&
					(!(nextProp.getName().equalsIgnoreCase("pxInsName"))) &&
					(!(nextProp.getName().equalsIgnoreCase("pzInsKey"))) ) {
				String name = "."
					+ nextProp.getName();
				// Values are trimmed before emitting, and blank ones produce no statement. For
				// example, " Sales " on .pyTitle becomes chartPage.putString(".pyTitle", "Sales")
				// in the generated code.
				String value = sourcePage.getString(name).trim();
				if ( value.length() == 0 ) continue;

				// The value goes through emitEscaped while the surrounding code is emitted as-is,
				// so the value's characters are written inside a Java string literal.
				assembler.emit( targetPageRef + ".putString(\"" + name
					+"\", \"" );
				assembler.emitEscaped( value );
				assembler.emitln( "\");" );
			}
		}
		//second pass is to handle only pages and lists in the current page
		sourcePageIter = sourcePage.keySet().iterator();
		// One temporary variable per recursion level. "ClipboardPage " is emitted only before its
		// first assignment, so the generated code declares it once and reassigns it afterwards.
		// Each level builds its own name from currentTimeUnique, so a nested level does not reuse
		// the parent's variable as long as those values differ.
		String targetPageRefE = null;
		while (sourcePageIter.hasNext()) {

			String propRef = (String) sourcePageIter.next();
			ClipboardProperty nextProp = sourcePage.getProperty(propRef);

			if (nextProp.isPage()) {

				// An embedded pyChart page under the chart is left out of the copy.
				if (nextProp.getName().equals("pyChart")) {
					//an embedded pyChart page is not copied
				} else {
					if ( targetPageRefE == null ){
						targetPageRefE = "tempPage" + ((PegaRequestor) tools.getRequestor()).currentTimeUnique(); //$NON-NLS-1$
						assembler.emit( "ClipboardPage " ); //$NON-NLS-1$
					}

					String name = "."
						+ nextProp.getName();
					// The generated statement points the temporary variable at the embedded page
					// before the recursive call emits that page's contents.
					assembler.emitln( targetPageRefE + " = " + targetPageRef + ".getPage(\"" + name + "\");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					genChartCopyPage( sourcePage.getProperty(name).getPageValue(), targetPageRefE, assembler, tools);
				}
			} else if (nextProp.isList()) {
				// Page lists are indexed from 1. A list of 3 entries emits getPageValue(1), (2)
				// and (3), each followed by a recursive copy into the same temporary variable.
				for (int i = 1; i <= nextProp.size(); i++) {
					if ( targetPageRefE == null ) {
						targetPageRefE = "tempPage" + ((PegaRequestor) tools.getRequestor()).currentTimeUnique();//$NON-NLS-1$
						assembler.emit( "ClipboardPage " ); //$NON-NLS-1$
					}
					String name = "."
						+ nextProp.getName();
					assembler.emitln( targetPageRefE + " = " + targetPageRef + ".getProperty(\"" + name + "\").getPageValue(" + i + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					genChartCopyPage( sourcePage.getProperty(name).getPageValue(i), targetPageRefE, assembler, tools);
				}
			}
		}
	}

	/**
	 * Runs design-time validation on chart label texts. It emits nothing: each non-empty text that
	 * the library reports as a literal is validated as a pyCaption field value. Pie charts are
	 * never checked. Gauges check the Y-axis maximum and minimum labels and the threshold labels.
	 * All other types check the axis labels, the threshold labels and constant series values.
	 */
	private void genFieldValues(PublicAPI tools, ClipboardPage chartPage, ClipboardPage cellPage) {
		String fvTemp = "";

		ClipboardPage pgPresentation = chartPage.getPage(".pyPresentation");

		if (!"pie".equals(chartPage.getString(".pyType"))) {
			if ("gauge".equals(chartPage.getString(".pyType"))) {
				fvTemp = pgPresentation.getString(".pyYAxisMaximumLabel");
				if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
					validateFieldValue("pyCaption", fvTemp, cellPage, tools);
				}
				fvTemp = pgPresentation.getString(".pyYAxisMinimumLabel");
				if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
					validateFieldValue("pyCaption", fvTemp, cellPage, tools);
				}
				Iterator it1 = pgPresentation.getPage(".pyColors").getProperty(".pyThreshold1").iterator();
				while(it1.hasNext()) {
					ClipboardPage pgColor = ((ClipboardProperty) it1.next()).getPageValue();
					fvTemp = pgColor.getString(".pyLabel");
					if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
						validateFieldValue("pyCaption", fvTemp, cellPage, tools);
					}
				}
			} else {
				fvTemp = pgPresentation.getString(".pyXAxisLabel");
				if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
					validateFieldValue("pyCaption", fvTemp, cellPage, tools);
				}
				fvTemp = pgPresentation.getString(".pyYAxisLabel1");
				if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
					validateFieldValue("pyCaption", fvTemp, cellPage, tools);
				}
				Iterator it1 = pgPresentation.getPage(".pyColors").getProperty(".pyThreshold1").iterator();
				while(it1.hasNext()) {
					ClipboardPage pgColor = ((ClipboardProperty) it1.next()).getPageValue();
					fvTemp = pgColor.getString(".pyLabel");
					if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
						validateFieldValue("pyCaption", fvTemp, cellPage, tools);
					}
				}
				it1 = chartPage.getPage(".pyData").getProperty(".pySeries1").iterator();
				while(it1.hasNext()) {
					ClipboardPage pgColor = ((ClipboardProperty) it1.next()).getPageValue();
					// Only series whose value type is "constant" hold literal text in
					// .pyValueProperty. Other series are skipped.
					if ("constant".equals(pgColor.getString(".pyValueType")) ) {
						fvTemp = pgColor.getString(".pyValueProperty");
						if (fvTemp.length() > 0 && isLiteral(fvTemp, tools)) {
							validateFieldValue("pyCaption", fvTemp, cellPage, tools);
						}
					}
				}
			}
		}
	}

	/**
	 * Entry point for generation. It emits the control's runtime code into the assembler found on
	 * pyGenJava, using modePage for size, style and data-source settings and its .pyChart page for
	 * chart type and presentation.
	 */
	public void fua (PublicAPI tools, ClipboardPage modePage, ClipboardPage cellPage, ClipboardPage pyGenJava, boolean bLocalize) {
		IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject(".pyFUAInstance");

		ClipboardPage chartPage = modePage.getPage(".pyChart");
		String pySpecifySize = modePage.getStringIfPresent(".pySpecifySize");
		// "auto" sizing is written back to modePage as 100 %. The reads below and the design-mode
		// width emitted later therefore see 100 and %.
		if ("auto".equals(pySpecifySize)) {
			modePage.putString(".pyWidth","100");
			modePage.putString(".pyWidthUnits","%");
		}

		String pyWidth = modePage.getStringIfPresent(".pyWidth");
		String pyWidthUnits = modePage.getStringIfPresent(".pyWidthUnits");
		String pyHeight = modePage.getStringIfPresent(".pyHeight");
		String pyHeightUnits = modePage.getStringIfPresent(".pyHeightUnits");

		ClipboardPage pyListDataSource = modePage.getPage(".pyListDataSource");
		String pyDataSource = pyListDataSource.getStringIfPresent(".pyListSource");
		String pyControlLoadMode = pyListDataSource.getString(".pyListLoadMode");
		String pzInternalVirtualConfiguration = chartPage.getString("pzInternalVirtualConfiguration");
		// Any non-empty virtual configuration switches the runtime chart page from
		// D_pzRuntimeChart to a page located by that configuration string.
		boolean isVirtualConfiguration = (pzInternalVirtualConfiguration.length() > 0);
		boolean pyIsValidDataPage = false;
		boolean pyHasDPParam = false;

		String loadMode = pyControlLoadMode;

		StringBuffer whenCondition = new StringBuffer();
		ClipboardPage dsPage = null;
		//section for custom page list
		if ("pageList".equals(pyDataSource)) {//$NON-NLS-1$
			dsPage = pyListDataSource.getPage(".pyCBPage");//$NON-NLS-1$
		} else if ("datapage".equals(pyDataSource)) {//$NON-NLS-1$
			dsPage = pyListDataSource.getPage(".pyDataPage");//$NON-NLS-1$
		} else if("reportdefinition".equals(pyDataSource)){  //get page with the info needed for building the report definition parameter page
			dsPage = pyListDataSource.getPage(".pyReportDefinitionPage");//$NON-NLS-1$
		}
		String pyAppliesToClass = "";//$NON-NLS-1$
		String pySourceName = "";//$NON-NLS-1$
		if (dsPage != null) {
			pyAppliesToClass = dsPage.getString(".pyAppliesTo");//$NON-NLS-1$
			pySourceName = dsPage.getString(".pySourceName");//$NON-NLS-1$
		}
		// Emitted before indentation is raised, so this statement sits at the outer level of the
		// generated code.
		assembler.emitln("String ddPropEntryHandle = tools.getActive().getEntryHandle();");//$NON-NLS-1$

		String pyFormat = modePage.getStringIfPresent(".pyFormatRG");
		String className = "";
		// An extra CSS class is used only when the format choice is "other".
		if ("other".equals(pyFormat)) {
			className = modePage.getString(".pyFormatTextRG");
		}

		try {
			ClipboardProperty cp_thisCell = cellPage.getParentProperty();
			ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
			ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();
			ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();

			ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
			ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
			ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
			pg_pySectionBody.getString(".pyBodyType");
		} catch(Exception ex) {
			//Do nothing.
		}

		assembler.increaseIndent();
		assembler.increaseIndent();

		assembler.emitln("String strPropName= tools.getActive().getName();");//$NON-NLS-1$

		String styleAttribute="";//$NON-NLS-1$
		String style = modePage.getStringIfPresent(".pyStyleNameOther");
		String chartDivStyle = chartPage.getStringIfPresent(".pyChartStyle");

		// Builds the class attribute. A style "My Style" alone gives class='my_style'. A chart
		// style "wide" alone gives class='wide'. Standard or empty styles add nothing.
		if (style!=null && !style.equals("") && !style.equalsIgnoreCase("Standard")) styleAttribute="class='"+style.toLowerCase().replace(' ', '_');//$NON-NLS-1$ //$NON-NLS-2$

		if (chartDivStyle!=null && !chartDivStyle.equals(""))//$NON-NLS-1$
			styleAttribute+=(styleAttribute.equals("")?"class='":"")+chartDivStyle;//$NON-NLS-1$ //$NON-NLS-2$
		if (!styleAttribute.equals(""))
			styleAttribute+="'";
		assembler.emitln("pega_uiengine_pzcontrol.pzAddMessages(tools);");//$NON-NLS-1$

		// Adding validate field values call when executing in design mode
		if (!isVirtualConfiguration && bLocalize && "true".equals(tools.getParamValue("bDesignMode"))) {
			// Validation runs only for non-virtual charts, when localization is requested and the
			// bDesignMode parameter is exactly "true".
			genFieldValues(tools, chartPage, cellPage);
		}

		// Stays null when no data source is set, because the support method below is only
		// generated in that case.
		String methodName = null;  //the name of the method that has the chart data we are loading.
		IGeneratedMethod method = null;


		if (pyDataSource != null){
			// Output is redirected into a separate support method until restoreFocus runs. Every
			// emit up to that call belongs to the method body.
			assembler.focusOnSupport();  //the data method is emitted as a separate support method
			method = assembler.createMethod("genchartdata", true); //$NON-NLS-1$
			method.declareExternalEntry();
			assembler.emitln("public void ");
			// insertMethodName leaves a slot for the name that close later assigns, which is why
			// the name is not written literally.
			method.insertMethodName(method.put(""));
			assembler.emitln("() {");
			String rdPageReference = null;
			assembler.emitln("ClipboardProperty cbpResults=null;");

			if ("pageList".equals(pyDataSource) || "datapage".equals(pyDataSource)){

				// The source name is treated as a page reference to resolve at runtime.
				String pageName = pySourceName;
				if ("pageList".equals(pyDataSource)) {

					// For a page list, parameters are built only when it points at a valid data
					// page that takes parameters.
					pyIsValidDataPage = dsPage.getProperty(".pyIsValidDataPage").toBoolean();
					pyHasDPParam = dsPage.getProperty(".pyHasDPParam").toBoolean();

					//for custom page list that uses datapage
					if (pyIsValidDataPage && pyHasDPParam) {
						ClipboardProperty declarePageParams = dsPage.getProperty(".pyDataPageParams");
						buildParamPage(declarePageParams, "declarePageParams", whenCondition, cellPage, assembler, tools);
					}
				} else {
					// The data page existence check runs only when bDesignMode is "true".
					if ("true".equals(tools.getParamValue("bDesignMode"))) {
						validateDPExists(pageName, tools);
					}

					//The datapage data source
					ClipboardProperty declarePageParams = dsPage.getProperty(".pyDataPageParams");
					buildParamPage(declarePageParams, "declarePageParams", whenCondition, cellPage, assembler, tools);
				}
				// Resolves the source reference. A leading dot means a property of the step page.
				// A later dot splits a top-level page from a property path, so "D_Sales.pxResults"
				// has ix 7 and becomes findPage("D_Sales",false).getProperty(".pxResults"). With
				// no dot, the page's .pxResults is used.
				int ix = pageName.indexOf(".");
				if (ix == 0) {
					assembler.emitln("ClipboardProperty tmpCPProp = tools.getStepPage().getProperty(\""+pageName+"\");");//$NON-NLS-1$
				} else if (ix > 0){
					assembler.emitln("ClipboardProperty tmpCPProp = tools.findPage(\""+pageName.substring(0,ix)+"\",false).getProperty(\""+pageName.substring(ix)+"\");");//$NON-NLS-1$ //$NON-NLS-2$
				} else {
					assembler.emitln("ClipboardProperty tmpCPProp = tools.findPage(\""+pageName+"\",false).getProperty(\".pxResults\");");//$NON-NLS-1$ //$NON-NLS-2$
				}

				// The generated code accepts either a page, whose .pxResults becomes the rows, or
				// a list property used directly.
				assembler.emitln("if(tmpCPProp.isPage()){");
				assembler.increaseIndent();
				assembler.emitln("cbpResults=tmpCPProp.getProperty(\".pxResults\");");
				assembler.decreaseIndent();
				assembler.emitln("}else{cbpResults=tmpCPProp;}");

			} else if ("reportdefinition".equals(pyDataSource)){  //if this is the report definition data source
				//for case reportdefinition
				ClipboardProperty rdParameters = dsPage.getProperty(".pyReportDefParams");
				// The report's parameters go into a page named paramPage, which the emitted
				// statements below fill further.
				buildParamPage(rdParameters, "paramPage", whenCondition, cellPage, assembler, tools);

				//construct a unique page name for holding the results of the reportdefinition call
				rdPageReference = "pyChartRD"+Long.toString(((PegaRequestor) tools.getRequestor()).currentTimeUnique());
				// rdPageReference serves as both a Java local name and a clipboard page name in
				// the generated method. It is built from currentTimeUnique and the page is removed
				// after charting.
				assembler.emitln("HashStringMap params = new HashStringMap();");
				assembler.emitln("paramPage.put(\"pyReportName\", \""+pySourceName+"\");");
				assembler.emitln("paramPage.put(\"pyReportClass\", \""+pyAppliesToClass+"\");");
				assembler.emitln("paramPage.put(\"pyPageName\", \""+rdPageReference+"\");");

				assembler.emitln("params.putString(\"pyClassName\", \"Rule-Obj-Report-Definition\");");
				assembler.emitln("params.putString(\"pyActivityName\", \"pxRetrieveReportData\");");

				//call the activity
				assembler.emitln("tools.doActivity(params, tools.getStepPage(), paramPage);");
				// After the retrieval activity runs, the generated code finds the named page and
				// reads its .pxResults as the chart rows.
				assembler.emitln("ClipboardPage "+rdPageReference+" = tools.findPage(\""+rdPageReference+"\",false);");
				assembler.emitln("cbpResults =  tools.getProperty(\""+rdPageReference+".pxResults\");");
				assembler.emitln("pega_uiengine_pzcontrol.pzRuntimeChartDataReportMapping("+rdPageReference+");");
			}

			// The virtual runtime page is resolved like the source reference above, but "primary"
			// means the step page itself. For example, "pyWorkPage.Chart" has ix 10 and becomes
			// findPage("pyWorkPage").getPage(".Chart").
			if (isVirtualConfiguration) {
				assembler.emitln("/*virtual*/");//$NON-NLS-1$
				int ix = pzInternalVirtualConfiguration.indexOf(".");
				if (pzInternalVirtualConfiguration.equalsIgnoreCase("primary")) {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage();");//$NON-NLS-1$
				} else if (ix == 0) {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage().getPage(\""+pzInternalVirtualConfiguration+"\");");//$NON-NLS-1$
				} else if (ix > 0){
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\""+pzInternalVirtualConfiguration.substring(0,ix)+"\").getPage(\""+pzInternalVirtualConfiguration.substring(ix)+"\");");//$NON-NLS-1$ //$NON-NLS-2$
				} else {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\""+pzInternalVirtualConfiguration+"\");");//$NON-NLS-1$ //$NON-NLS-2$
				}

				assembler.emitln("ClipboardPage chartPage = chartRuntimeDataPage.getPage(\".pyChart\");");
			} else {
				assembler.emitln("/*standard*/");//$NON-NLS-1$
				// chartID is set as a parameter only while D_pzRuntimeChart is looked up, then
				// cleared. The old .pyChart is removed before it is fetched again and filled, so
				// values from an earlier call are not kept.
				assembler.emitln("tools.putParamValue(\"ChartID\",chartID);");//$NON-NLS-1$
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\"D_pzRuntimeChart\");");//$NON-NLS-1$
				assembler.emitln("tools.putParamValue(\"ChartID\",\"\");");//$NON-NLS-1$
				assembler.emitln("chartRuntimeDataPage.remove(\".pyChart\");");//$NON-NLS-1$
				assembler.emitln("ClipboardPage chartPage = chartRuntimeDataPage.getPage(\".pyChart\");");//$NON-NLS-1$
				genChartCopyPage( chartPage, "chartPage", assembler, tools);
			}
			assembler.emitln("String chartLibrary = com.lanritec.belvarex.priv.desktop.reporting.chart.ChartFUA.getLibraryName(chartRuntimeDataPage);");
			// The last argument is emitted as a boolean literal that is true only when there is no
			// virtual configuration.
			assembler.emitln("new com.lanritec.belvarex.priv.desktop.reporting.chart.ChartEngine().chart(chartRuntimeDataPage,cbpResults,chartRuntimeDataPage.getPage(\".pzChartData\"),\""+pzInternalVirtualConfiguration+"\","+(pzInternalVirtualConfiguration == null || pzInternalVirtualConfiguration.isEmpty()) +",tools);");


			if ("reportdefinition".equals(pyDataSource)){
				assembler.emitln(rdPageReference+".removeFromClipboard();");
			}


			assembler.emitln("}");
			// The parameter is declared after the body is complete. close returns the generated
			// method name, which is used in data-method and in the inline script.
			method.setParameterDeclaration("String chartID");
			method.declareExternalParameter("chartID", "String", "pxChart"); //$NON-NLS-1$ //$NON-NLS-2$
			methodName = method.close();
			assembler.restoreFocus();
		}

		// At runtime, design mode renders a placeholder through the pzControlChartWrapReadOnly
		// stream, using a temporary page that carries type, subtype and size. The page is then
		// removed.
		assembler.emitln("if (tools.getParamValue(\"pyPegaDesignMode\").equals(\"true\")) {");//$NON-NLS-1$
		assembler.increaseIndent();
		assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.createPage(\"Embed-Control-Mode\",\"ChartDesignMode\");");//$NON-NLS-1$
		assembler.emitln("chartRuntimeDataPage.putString(\".pyChart.pyType\",\""+chartPage.getString(".pyType")+"\");");//$NON-NLS-1$
		assembler.emitln("chartRuntimeDataPage.putString(\".pyChart.pySubType\",\""+chartPage.getString(".pySubType")+"\");");//$NON-NLS-1$
		// These sizes are the modePage values at generation time, including the auto-size rewrite
		// above.
		assembler.emitln("chartRuntimeDataPage.putString(\".pyWidth\",\""+modePage.getString("pyWidth")+"\");");//$NON-NLS-1$
		assembler.emitln("chartRuntimeDataPage.putString(\".pyWidthUnits\",\""+modePage.getString("pyWidthUnits")+"\");");//$NON-NLS-1$
		assembler.emitln("chartRuntimeDataPage.putString(\".pyHeight\",\""+modePage.getString("pyHeight")+"\");");//$NON-NLS-1$
		assembler.emitln("chartRuntimeDataPage.putString(\".pyHeightUnits\",\""+modePage.getString("pyHeightUnits")+"\");");//$NON-NLS-1$
		assembler.emitln("HashStringMap params = new HashStringMap();");
		assembler.emitln("params.put(\"pxObjClass\", \"Rule-Obj-HTML\");"); //$NON-NLS-1$
		assembler.emitln("params.put(\"pyStreamName\", \"pzControlChartWrapReadOnly\");"); //$NON-NLS-1$
		assembler.emitln("params.put(\"pyClassName\", \"Embed-Control-Mode\");"); //$NON-NLS-1$
		assembler.emitln("ParameterPage params2 = new ParameterPage ();"); //$NON-NLS-1$
		assembler.emitln("params2.put(\"ChartReference\",chartRuntimeDataPage.getReference());");
		assembler.emitln("tools.appendStream(params,params2);"); //$NON-NLS-1$
		assembler.emitln("chartRuntimeDataPage.removeFromClipboard();");
		assembler.decreaseIndent();
		assembler.emitln("} else {");//$NON-NLS-1$
		assembler.increaseIndent();
		// The else branch holds the normal rendering path.
		assembler.emitln("String strValue = tools.getActive().getStringValue();");//$NON-NLS-1$
		// The doOnlyOnce key matches the static block's key, so the chart script bundle is emitted
		// once however many charts render.
		assembler.emitln("if(pzAuto.doOnlyOnce(\"pzCKChartScripts\")){");//$NON-NLS-1$
		assembler.increaseIndent();

		IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script", null, "pzCKChartScripts"); //$NON-NLS-1$ //$NON-NLS-2$
		sca.addBundle("pzpega_chart_scripts"); //$NON-NLS-1$
		sca.setMoveToEnd( false );
		sca.emitContent();
		assembler.decreaseIndent();
		assembler.emitln("}");//$NON-NLS-1$

		// The runtime page is resolved again because the support method's local variable is not
		// visible in this render code.
		if (isVirtualConfiguration){
			int ix = pzInternalVirtualConfiguration.indexOf(".");
			if (pzInternalVirtualConfiguration.equalsIgnoreCase("primary")){
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage();");//$NON-NLS-1$
			}else if (ix == 0){
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage().getPage(\""+pzInternalVirtualConfiguration+"\");");//$NON-NLS-1$
			}else if (ix > 0){
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\""+pzInternalVirtualConfiguration.substring(0,ix)+"\").getPage(\""+pzInternalVirtualConfiguration.substring(ix)+"\");");//$NON-NLS-1$
			}else{
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\""+pzInternalVirtualConfiguration+"\");");//$NON-NLS-1$
			}
			assembler.emitln("ClipboardPage chartPage = chartRuntimeDataPage.getPage(\".pyChart\");");
		}

		// chartID is created at runtime. It becomes the div id and is passed to the support
		// method.
		assembler.emitln("String chartID = \"CHART\"+Long.toString(((com.lanritec.belvarex.priv.context.PegaRequestor) tools.getRequestor()).currentTimeUnique());");//$NON-NLS-1$
		// emitASconst appends fixed markup, while emitAS appends the runtime value of the named
		// Java expression.
		assembler.emitASconst("<div "+styleAttribute+"data-ctl='[\"Chart\"]' ");//$NON-NLS-1$
		assembler.emitASconst(" id='");//$NON-NLS-1$
		assembler.emitAS("chartID");//$NON-NLS-1$
		assembler.emitASconst("' data-method='"+methodName+"'");//$NON-NLS-1$//$NON-NLS-2$
		if (!"".equals(className)) {//$NON-NLS-1$
			assembler.emitASconst(" class='"+className+"'");//$NON-NLS-1$//$NON-NLS-2$
		}
		// For example, width 100 % and height 400 px give style='width:100%;height:400px;'.
		assembler.emitASconst(" style='width:"+pyWidth+pyWidthUnits+
				";height:"+pyHeight+pyHeightUnits+";' ");//$NON-NLS-1$//$NON-NLS-2$
		//only emit the load mode when it is not empty
		if (!"".equals(loadMode)){//$NON-NLS-1$
			assembler.emitASconst( " data-loadmode=\"" + loadMode + "\" " );//$NON-NLS-1$ //$NON-NLS-2$
		}
		// For a virtual chart, type, subtype and library are read at runtime. Otherwise they are
		// fixed into the markup at generation time.
		if (isVirtualConfiguration){
			assembler.emitln("String chartType = chartPage.getString(\".pyType\");");
			assembler.emitln("String chartSubType = chartPage.getString(\".pySubType\");");

			assembler.emitln("String chartLibrary = pega_uiengine_pzcontrol.pzRuntimeChartGetLibraryName(chartRuntimeDataPage);");

			assembler.emitASconst(" data-chartsubtype=\"");//$NON-NLS-1$
			assembler.emitAS("chartSubType");//$NON-NLS-1$
			assembler.emitASconst("\" ");//$NON-NLS-1$
			assembler.emitASconst(" data-charttype=\"");//$NON-NLS-1$
			assembler.emitAS("chartType");//$NON-NLS-1$
			assembler.emitASconst("\" ");//$NON-NLS-1$
			assembler.emitASconst(" data-library=\"");//$NON-NLS-1$
			assembler.emitAS("chartLibrary");//$NON-NLS-1$
			assembler.emitASconst("\" ");//$NON-NLS-1$

			assembler.emitASconst(" data-virtual=\"true\" ");//$NON-NLS-1$

		}else{
			assembler.emitASconst(" data-chartsubtype=\"" + chartPage.getString(".pySubType") + "\" ");//$NON-NLS-1$
			assembler.emitASconst(" data-charttype=\"" + chartPage.getString(".pyType") + "\" ");//$NON-NLS-1$
			assembler.emitASconst(" data-library=\"" + getLibraryName(chartPage) + "\" ");//$NON-NLS-1$
		}
		// The generated code builds a JSON object at runtime from localized captions. For example,
		// the first entry becomes "ChartNoDataText":"<caption>", and only the last entry has no
		// trailing comma.
		assembler.emitln("String messages = \"{\"+");//$NON-NLS-1$
		assembler.increaseIndent();
		assembler.emitln("\"\\\"ChartNoDataText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartNoData\")+\"\\\",\"+");//$NON-NLS-1$
		assembler.emitln("\"\\\"PBarLoadingText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartLoading\")+\"\\\",\"+");//$NON-NLS-1$
		assembler.emitln("\"\\\"XMLLoadingText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartLoading\")+\"\\\",\"+");//$NON-NLS-1$
		assembler.emitln("\"\\\"ParsingDataText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartParsing\")+\"\\\",\"+");//$NON-NLS-1$
		assembler.emitln("\"\\\"RenderingChartText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartRendering\")+\"\\\",\"+");//$NON-NLS-1$
		assembler.emitln("\"\\\"LoadDataErrorText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartLoadDataError\")+\"\\\",\"+");//$NON-NLS-1$
		assembler.emitln("\"\\\"InvalidXMLText\\\":\\\"\"+tools.getLocalizedTextForString(\"pyCaption\",\"ChartInvalidXMLError\")+\"\\\"\"+");//$NON-NLS-1$
		assembler.decreaseIndent();
		assembler.emitln("\"}\";");//$NON-NLS-1$
		// The messages text passes through crossScriptingFilter before it is placed inside the
		// single-quoted data-messages attribute.
		assembler.emitASconst(" data-messages='").emitAS("StringUtils.crossScriptingFilter(messages)").emitASconst("' >");//$NON-NLS-1$

		assembler.emitASconst("</div>");//$NON-NLS-1$
		//if a data source is set and we are NOT lazy loading, emit the data with the control
		if ((pyDataSource!= null) && !"lazyload".equals(pyControlLoadMode)) {//$NON-NLS-1$
			assembler.emitASconst("<script>");//$NON-NLS-1$
			assembler.emitASconst("Charts.initSingleChart('");//$NON-NLS-1$
			assembler.emitAS("chartID");//$NON-NLS-1$
			assembler.emitASconst("',{sourcedata:");//$NON-NLS-1$
			assembler.emitln(methodName+"(chartID);");
			assembler.emitASconst("});");//$NON-NLS-1$
			assembler.emitASconst("</script>");//$NON-NLS-1$
		}
		// Closes the runtime else branch opened for normal rendering.
		assembler.decreaseIndent();
		assembler.emitln("}");//$NON-NLS-1$
	}
}
