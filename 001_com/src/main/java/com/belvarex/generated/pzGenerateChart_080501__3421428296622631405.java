/*
 * Emits the Java source and HTML fragments that render a chart control into an assembly stream,
 * rather than drawing a chart itself. invoke unpacks an argument array and delegates to the static
 * generator. The generator reads settings from the mode page and its embedded chart page, and
 * optionally writes a separate data-fetching method chosen by the data source type. It then writes
 * a design-mode branch and a runtime branch that outputs a chart div with data attributes and an
 * optional init script. Calls into other rule libraries go through small wrappers that bind a
 * CallSite once through a bootstrap handle and cache it, or its LinkageError, in the eleven-slot
 * array of the nested Linkage class. Emit order matters: text is appended in sequence, indentation
 * changes come in pairs, and the support method must be closed and focus restored before the
 * markup continues.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implementing Function lets callers run the generator reflectively with an Object[] of arguments.
 */
public class pzGenerateChart_080501__3421428296622631405 extends pega_uiengine_pzcontrol  implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
	/**
	 * Arguments are positional: [0] cell page, [1] mode page, [2] buffer, [3] localize flag, [4]
	 * generator page. A wrong type or a short array fails with ClassCastException or
	 * ArrayIndexOutOfBoundsException, and a null flag fails on unboxing. The result is always null
	 * because the work is done on the assembler.
	 */
	public Object invoke( Object[] aArgs ) throws Exception
	{
		pzGenerateChart08_05_01( (ClipboardPage) aArgs[0], (ClipboardPage) aArgs[1], (StringBuffer) aArgs[2], (Boolean) aArgs[3], (ClipboardPage) aArgs[4] );
		return null;
	}

	/**
	 * Output goes to the IAssemblyStreamSupport stored under pyFUAInstance on pyGenJava. modePage
	 * holds the control settings, including an embedded pyChart page, and cellPage supplies the
	 * bound property through pyValue and its clipboard parent.
	 */
	public final static void pzGenerateChart08_05_01( final ClipboardPage cellPage, final ClipboardPage modePage, final StringBuffer aDocument, final boolean bLocalize, final ClipboardPage pyGenJava )
	{
		// The cast assumes the thread context registered for the current thread is a PRThread.
		final PRThread thrHandle = (PRThread) ThreadContainer.get();
		final PublicAPI tools = thrHandle.getPublicAPI();

		// Every emit call below goes through this single instance, so a missing or wrong object
		// fails at the cast or at its first use.
		final IAssemblyStreamSupport assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");

		// Set up some page properties we need to get to several times..
		final ClipboardPage chartPage = modePage.getProperty("pyChart").getPageValue();

		//Hard coded Chart dimensions logic
		String pySpecifySize = modePage.getStringIfPresent("pySpecifySize");
		// With auto sizing the width is written back onto the mode page as 100 and % before it is
		// read below, so the emitted style becomes width:100%. Height is left as configured.
		if("auto".equals(pySpecifySize)) {
			modePage.putString("pyWidth", "100");
			modePage.putString("pyWidthUnits", "%");
		}
		
		// These four values are concatenated unchanged into the inline style near the end. For
		// example, 300, px, 200 and px give width:300px;height:200px.
		String pyWidth = modePage.getStringIfPresent("pyWidth");
		String pyWidthUnits = modePage.getStringIfPresent("pyWidthUnits");
		String pyHeight = modePage.getStringIfPresent("pyHeight");
		String pyHeightUnits = modePage.getStringIfPresent("pyHeightUnits");

		// The source type decides which source page is read and whether a data method and init
		// script are written at all. A null value skips both.
		String pyDataSource = modePage.getStringIfPresent(".pyListDataSource.pyListSource");
		String pyControlLoadMode = modePage.getString(".pyListDataSource.pyListLoadMode");
		modePage.getString(".pyListDataSource.pyEnableCaching");

		String pzInternalVirtualConfiguration = chartPage.getString("pzInternalVirtualConfiguration");
		// A non-empty virtual configuration means the chart's runtime page is found from this
		// string rather than built from a copy of the design chart page. It also turns off
		// design-time caption validation.
		final boolean isVirtualConfiguration = (pzInternalVirtualConfiguration.length() > 0);
		boolean pyIsValidDataPage = false;
		boolean pyHasDPParam = false;

		String dataConfig = "";
       
		String loadMode = pyControlLoadMode;

		StringBuffer whenCondition = new StringBuffer();
		ClipboardPage dsPage =null;
		// Each recognised source type reads its own embedded page. Any other value, including
		// null, leaves dsPage null.
		if("pageList".equals(pyDataSource)) {
			dsPage = modePage.getPage(".pyListDataSource.pyCBPage");
		} else if("datapage".equals(pyDataSource)) {
			dsPage = modePage.getPage(".pyListDataSource.pyDataPage");
		} else if("reportdefinition".equals(pyDataSource)){
			dsPage = modePage.getPage(".pyListDataSource.pyReportDefinitionPage");
	    }
       
		String pyAppliesToClass = "";
		String pySourceName = "";

		// Class and source name stay empty strings without a source page. They feed the emitted
		// report parameters and page lookups.
		if (dsPage != null) {
			pyAppliesToClass = dsPage.getString("pyAppliesTo");
			pySourceName = dsPage.getString("pySourceName");
               
			dsPage.getString("pyClipboardPage");
		}

		final boolean bRunOnClient = modePage.getProperty("pyRunOnClient").toBoolean();

		// These emitted statements capture the active property's reference at runtime, and the
		// later emitted strValue lookup reads ddPropRef back.
		assembler.emitln("String ddPropRef = tools.getActive().getReference();");

		assembler.emitln("String ddPropEntryHandle = tools.getActive().getEntryHandle();");

		// A null result means the control is never disabled. Otherwise the condition text becomes
		// a runtime when-evaluation that sets bDisabledCtrl.
		final String disable_when = generateDisableWhen(cellPage,modePage,pyGenJava);

		if (disable_when != null) {
			// The condition is placed between double quotes unchanged, so it must not contain an
			// unescaped double quote or the emitted source will not compile.
			assembler.emitln("boolean bDisabledCtrl = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \""
					+ disable_when + "\", null, false);");
		} else {
			assembler.emitln("boolean bDisabledCtrl = false;");
		}

		String pyFormat = modePage.getStringIfPresent("pyFormatRG");

		String className = "";
		// Only the other format choice supplies a custom CSS class, which is later added as a
		// class attribute on the chart div.
		if ("other".equals(pyFormat)) {
			className = modePage.getString("pyFormatTextRG");
		}

		if (tools.getParamAsBoolean('T', "pzIsGrid") || tools.getParamAsBoolean('T', "pzFromGrid")) {
			tools.getParamValue("strRepeatDirection");
		}

		try {
			ClipboardProperty cp_thisCell = cellPage.getParentProperty();
			ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
			ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();
			ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
			ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
			ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
			ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
			pg_pySectionBody.getString("pyBodyType");
		}catch (Exception e) {
			// cell is not nested in a section body
		}

		// Emitted lines from here on nest two levels deeper. Each later increase below has a
		// matching decrease, so nesting returns to this depth.
		assembler.increaseIndent().increaseIndent();

		assembler.emitln("String strPropName= tools.getActive().getName();");

		// The class of the property that contains the cell is paired with the trailing segment of
		// pyValue for the dictionary lookup.
		String strClassName = pzGetPropertyClass(cellPage.getParentProperty());

		String strPropName = cellPage.getString("pyValue");
		// This keeps the text after the last dot, so .Customer.Revenue gives Revenue. A name
		// without a dot is kept whole because lastIndexOf returns -1 and substring starts at 0.
		String updatedPropName = strPropName.substring(strPropName.lastIndexOf(".") + 1);

		tools.getDictionary().getImmutablePropertyInfo(strClassName, updatedPropName);

		String styleAttribute = "";
		String style = modePage.getStringIfPresent("pyStyleNameOther");
		String chartDivStyle = modePage.getStringIfPresent(".pyChart.pyChartStyle");

		// Builds a class attribute that is still open, skipping the Standard skin style. Case is
		// lowered and spaces become underscores, so My Style gives class='my_style. A chart style
		// alone gives class=' followed by that style.
		if (style != null && !style.equals("") && !style.equalsIgnoreCase("Standard")) {
			styleAttribute = "class='" + style.toLowerCase().replace(' ', '_');
		}
		if (chartDivStyle != null && !chartDivStyle.equals("")) {
			styleAttribute = styleAttribute + (styleAttribute.equals("") ? "class='" : "") + chartDivStyle;
		}
		// The closing quote is added once here, so the attribute is either complete or absent.
		if (!styleAttribute.equals("")) {
			styleAttribute = styleAttribute + "'";
		}

		// The emitted call registers the control's messages before any chart markup is written.
		assembler.emitln("pega_uiengine_pzcontrol.pzAddMessages(tools);");

		//
		// At design time, validate the literal values of the chart labels
		// as localizable captions
        //
		if (!isVirtualConfiguration && bLocalize && "true".equals(tools.getParamValue("bDesignMode"))) {
			// Pie charts validate nothing. Gauges validate their maximum and minimum axis labels
			// and threshold labels. Every other type validates the X and Y axis labels, threshold
			// labels and constant series values.
			String fvTemp = "";
			if(!"pie".equals(chartPage.getString(".pyType"))) {
				if("gauge".equals(chartPage.getString(".pyType"))) {
					fvTemp = chartPage.getString(".pyPresentation.pyYAxisMaximumLabel");
					if(fvTemp.length() > 0) {
						// Empty labels are skipped, and only text the isLiteral rule accepts as a
						// literal is checked as a localizable pyCaption.
						if(isLiteral1(fvTemp)) {
							pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
						}
					}
					fvTemp = chartPage.getString(".pyPresentation.pyYAxisMinimumLabel");
					if(fvTemp.length() > 0) {
						if(isLiteral2(fvTemp)) {
							pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
						}
					}
					ClipboardProperty colorList = chartPage.getProperty(".pyPresentation.pyColors.pyThreshold1");
					// Each element of the threshold list is cast to ClipboardProperty and read as
					// a page, so non-page entries would fail here.
					Iterator it1 = colorList.iterator();
					ClipboardPage pgColor = null;
					while (it1.hasNext()) {
						pgColor = ((ClipboardProperty) it1.next()).getPageValue();
						fvTemp = pgColor.getString(".pyLabel");
						if(fvTemp.length() > 0) {
							if(isLiteral3(fvTemp)) {
								pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
							}
						}
					}
				}else {
					fvTemp = chartPage.getString(".pyPresentation.pyXAxisLabel");
					if(fvTemp.length() > 0) {
						if(isLiteral4(fvTemp)) {
							pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
						}
					}
					fvTemp = chartPage.getString(".pyPresentation.pyYAxisLabel1");
					if(fvTemp.length() > 0) {
						if(isLiteral5(fvTemp)) {
							pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
						}
					}
					ClipboardProperty colorList = chartPage.getProperty(".pyPresentation.pyColors.pyThreshold1");
					Iterator it1 = colorList.iterator();
					ClipboardPage pgColor = null;
					while (it1.hasNext()) {
						pgColor = ((ClipboardProperty) it1.next()).getPageValue();
						fvTemp = pgColor.getString(".pyLabel");
						if(fvTemp.length() > 0) {
							if(isLiteral6(fvTemp)) {
								pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
							}
						}
					}
					ClipboardProperty pySeriesList = chartPage.getProperty(".pyData.pySeries1");
					it1 = pySeriesList.iterator();
					pgColor = null;
					while (it1.hasNext()) {
						pgColor = ((ClipboardProperty) it1.next()).getPageValue();
						// Only constant series carry literal text in pyValueProperty. Other value
						// types are not validated.
						if("constant".equals(pgColor.getString(".pyValueType"))) {
							fvTemp = pgColor.getString(".pyValueProperty");
							if(fvTemp.length() > 0) {
								if(isLiteral7(fvTemp)) {
									pzValidateFieldValue("pyCaption", fvTemp, cellPage, tools);
								}
							}
						}
					}
				}        	   
			}
		}

		IGeneratedMethod method = null;
		String methodName = null;
		// The data method is written only when a source type is set. Otherwise methodName stays
		// null, and the data-method attribute later receives the text null.
		if (pyDataSource != null) {
			// Output is diverted into a support area until restoreFocus, so the method body is not
			// mixed into the markup stream.
			assembler.focusOnSupport();

			// begin writing a function
			method = assembler.createMethod("genchartdata", true);
			// The method is declared as an external entry, and its name is generated rather than
			// chosen here.
			method.declareExternalEntry();
			assembler.emitln("public void ");

			// The generated name is inserted between the emitted return type and the parameter
			// list. close() returns the same name, which is used for data-method and the init
			// script.
			method.insertMethodName(method.put(""));
			assembler.emitln("() {");

			// call the activity to get the data and run it through a Chart Data
			// Mapping rule.
			String rdPageReference = null;
			// cbpResults starts as null so each source branch can assign it and the emitted null
			// check can end the method early.
			assembler.emitln("ClipboardProperty cbpResults=null;");
			if ("pageList".equals(pyDataSource) || "datapage".equals(pyDataSource))
			{
				String pageName = pySourceName;
				dsPage.getStringIfPresent("pyPromptClass");

				// A page-list source builds parameters only when it is flagged as a valid data
				// page with parameters, while a data-page source always builds them.
				if("pageList".equals(pyDataSource)) {
					pyIsValidDataPage = dsPage.getProperty("pyIsValidDataPage").toBoolean();
					pyHasDPParam = dsPage.getProperty("pyHasDPParam").toBoolean();

					if (pyIsValidDataPage && pyHasDPParam) {
						ClipboardProperty declarePageParams = dsPage.getProperty("pyDataPageParams");
						// The name declarePageParams becomes the emitted parameter variable, so it
						// has to match whatever the emitted lookup code expects.
						pzBuildParameterPage(declarePageParams, "declarePageParams", whenCondition, cellPage, assembler, tools);
					}
				}
				else {
					// In design mode the declared page rule must exist. Its keys are the object
					// class, the embedded class resolved from the page name, and the page name
					// itself.
					if ("true".equals(tools.getParamValue("bDesignMode"))) {//Validate if the rule exists
                		HashStringMap hsmKeys = new HashStringMap();
                		hsmKeys.putString("pxObjClass", "Rule-Declare-Pages");
                		hsmKeys.putString("pyClassName", ((PegaAPI)tools).getDeclarativePageUtils().getEmbeddedClassOfDeclarePage(pageName));
                		hsmKeys.putString("pyPageName", pageName);
                		validateRuleExistence(hsmKeys,null, null, null);
                	}
					
					ClipboardProperty declarePageParams = dsPage.getProperty("pyDataPageParams");
					pzBuildParameterPage(declarePageParams, "declarePageParams", whenCondition, cellPage, assembler, tools);
				}

				int ix;
				// The lookup depends on the position of the first dot. At 0, as in .Orders, the
				// property is read off the step page. Inside, as in D_List.Items (ix 6), page
				// D_List is found and .Items is read. With no dot, the page's .pxResults is read.
				if((ix = pageName.indexOf(".")) == 0) {
					assembler.emitln("ClipboardProperty tmpCPProp = tools.getStepPage().getProperty(\"" + pageName + "\");");					
				}else if(ix > 0) {
					assembler.emitln("ClipboardProperty tmpCPProp = tools.findPage(\"" + pageName.substring(0,ix) + "\",false).getProperty(\"" + pageName.substring(ix) + "\");");
				}else {//List
					assembler.emitln("ClipboardProperty tmpCPProp = tools.findPage(\"" + pageName + "\",false).getProperty(\".pxResults\");");
				}				
				// A page-valued property is unwrapped to its .pxResults list, and a list property
				// is used directly.
				assembler.emitln("if(tmpCPProp.isPage()){");
				assembler.increaseIndent();
				assembler.emitln("cbpResults="+"tmpCPProp.getProperty(\".pxResults\");");
				assembler.decreaseIndent();
				assembler.emitln("}else{cbpResults=tmpCPProp;}");
			} else if ("reportdefinition".equals(pyDataSource)) {
				ClipboardProperty rdParameters = dsPage.getProperty("pyReportDefParams");
				// paramPage is the variable name handed to pzBuildParameterPage, and the emitted
				// report calls below refer to the same name.
				pzBuildParameterPage(rdParameters, "paramPage", whenCondition, cellPage, assembler, tools);

				// The name is fixed at emit time and made distinct with the requestor's unique
				// time value. It serves both as the clipboard page name and as an emitted local
				// variable, so it must stay a valid Java identifier.
				rdPageReference = "pyChartRD"+Long.toString(((PegaRequestor) tools.getRequestor()).currentTimeUnique());
				assembler.emitln("HashStringMap params = new HashStringMap();");

				assembler.emitln("paramPage.put(\"pyReportName\", \"" + pySourceName + "\");");
				assembler.emitln("paramPage.put(\"pyReportClass\", \"" + pyAppliesToClass + "\");");
				assembler.emitln("paramPage.put(\"pyPageName\", \"" + rdPageReference + "\");");
				assembler.emitln("paramPage.put(\"pySkipSummaryProcessing\", \"true\");");
				assembler.emitln("params.putString(\"pyClassName\", \"Rule-Obj-Report-Definition\");");
				assembler.emitln("params.putString(\"pyActivityName\", \"pxRetrieveReportData\");");
				// The report runs through an activity with pzRetrieveReportData against the step
				// page. Summary processing is skipped, and the results land on the named page.
				assembler.emitln("tools.doActivity(params, tools.getStepPage(), paramPage);");
				assembler.emitln("ClipboardPage "+rdPageReference+" = tools.findPage(\""+rdPageReference+"\",false);");

				assembler.emitln("cbpResults =  tools.getProperty(\"" + rdPageReference + ".pxResults\");");

				assembler.emitln("pega_uiengine_pzcontrol.pzRuntimeChartDataReportMapping(" + rdPageReference + ");");

			}

			// This uses the same dot rule as the source lookup, plus primary in any case, which
			// means the step page itself.
			if (isVirtualConfiguration)	{
				int ix = pzInternalVirtualConfiguration.indexOf(".");
				if(pzInternalVirtualConfiguration.equalsIgnoreCase("primary")) {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage();");
				}else if(ix == 0) {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage().getPage(\"" + pzInternalVirtualConfiguration + "\");");                    
				}else if(ix > 0) {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\"" + pzInternalVirtualConfiguration.substring(0,ix) + "\").getPage(\"" + pzInternalVirtualConfiguration.substring(ix) + "\");");                    
				}else {
					assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\"" + pzInternalVirtualConfiguration + "\");");
				}
				assembler.emitln("ClipboardPage chartPage = chartRuntimeDataPage.getPage(\"pyChart\");");
			}else {
				// The ChartID parameter is set only while the runtime page loads and is then
				// cleared. The old .pyChart is removed, and the design chart page is emitted as a
				// copy into the new chartPage variable.
				assembler.emitln("tools.putParamValue(\"ChartID\",chartID);");
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\"D_pzRuntimeChart\");");
				assembler.emitln("tools.putParamValue(\"ChartID\",\"\");");
				assembler.emitln("chartRuntimeDataPage.remove(\".pyChart\");");
				assembler.emitln("ClipboardPage chartPage = chartRuntimeDataPage.getPage(\"pyChart\");");

				copyChartPage(chartPage, "chartPage", assembler, tools);
			}

			// A null result logs a message and streams the literal {} in place of chart data
			// before returning.
			assembler.emitln("if(cbpResults == null) {");

			assembler.increaseIndent();

			assembler.emitln("oLog.info(\"Null results during pxChart display.  Check that your chart data sourcing is correctly configured\");");
            assembler.emitASconst("{}");
			assembler.emitln("return;");

			assembler.decreaseIndent();
            
			// close if (results == null)
			assembler.emitln("}");

			// The skin format name is fixed at emit time, and the theme is resolved at runtime and
			// its name stored on the presentation page.
			assembler.emitln("com.lanritec.belvarex.priv.desktop.reporting.chart.theme.SkinTheme themeInfo = com.lanritec.belvarex.priv.desktop.reporting.chart.theme.SkinThemeFactory.getSkinTheme(tools, \""
					+ chartPage.getString(".pyPresentation.pyChartFormatFromSkin") + "\");");
			assembler.emitln("chartPage.getPage(\".pyPresentation\").putString(\".pyChartThemeNameFromSkin\",themeInfo.getThemeName());");
			assembler.emitln("String chartLibrary = pega_uiengine_pzcontrol.pzRuntimeChartGetLibraryName(chartRuntimeDataPage);");
			assembler.emitln("try{");

			assembler.increaseIndent();
			// The last argument is a literal true or false, decided at emit time by whether a
			// virtual configuration was set.
			assembler.emitln("new com.lanritec.belvarex.priv.desktop.reporting.chart.ChartEngine().chart(chartRuntimeDataPage,cbpResults,chartRuntimeDataPage.getPage(\".pzChartData\"),\""+pzInternalVirtualConfiguration+"\","+(pzInternalVirtualConfiguration!=null && !pzInternalVirtualConfiguration.isEmpty())+",tools);");

			assembler.decreaseIndent();               
			// Any Throwable while combining data is logged and streams {}, so the caller still
			// receives an object.
			assembler.emitln("}catch(Throwable th){");

			assembler.increaseIndent();
			assembler.emitln("oLog.error(\"Exception during chart data combination: \"+th.getMessage(),th);");
            assembler.emitASconst("{}");
            assembler.emitln("return;");
            
			assembler.decreaseIndent();                 
			assembler.emitln("}");

			// The temporary report page is removed after charting. A virtual runtime page belongs
			// to the caller and is left in place.
			if ("reportdefinition".equals(pyDataSource)) {
				assembler.emitln(rdPageReference + ".removeFromClipboard();");
			}
			if(!isVirtualConfiguration) {

				assembler.emitln("chartRuntimeDataPage.removeFromClipboard();");
			}

			// This closes the emitted method body opened by the parameter list.
			assembler.emitln("}");

			// chartID is the emitted method's only parameter. close() ends the method and returns
			// its name, and restoreFocus sends output back to the markup stream.
			method.setParameterDeclaration("String chartID");
			method.declareExternalParameter("chartID", "String", "pxChart");

			methodName = method.close();
			assembler.restoreFocus();
		}

    	// In the emitted design-mode branch, the chart is drawn from a throwaway page holding only
    	// type, subtype and size. It is rendered through a read-only wrapper stream and then
    	// removed.
    	assembler.emitln("if (tools.getParamValue(\"pyPegaDesignMode\").equals(\"true\")) {");

    	assembler.increaseIndent();
    	assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.createPage(\"Embed-Control-Mode\",\"ChartDesignMode\");");
		// These values are read from the design pages at emit time and embedded as string
		// literals.
		assembler.emitln("chartRuntimeDataPage.putString(\".pyChart.pyType\",\""+chartPage.getString(".pyType")+"\");");
		assembler.emitln("chartRuntimeDataPage.putString(\".pyChart.pySubType\",\""+chartPage.getString(".pySubType")+"\");");
		assembler.emitln("chartRuntimeDataPage.putString(\".pyWidth\",\""+modePage.getString("pyWidth")+"\");");
		assembler.emitln("chartRuntimeDataPage.putString(\".pyWidthUnits\",\""+modePage.getString("pyWidthUnits")+"\");");
		assembler.emitln("chartRuntimeDataPage.putString(\".pyHeight\",\""+modePage.getString("pyHeight")+"\");");
		assembler.emitln("chartRuntimeDataPage.putString(\".pyHeightUnits\",\""+modePage.getString("pyHeightUnits")+"\");");

    	assembler.emitln("HashStringMap params = new HashStringMap();");
    	assembler.emitln("params.put(\"pxObjClass\", \"Rule-Obj-HTML\");");
    	assembler.emitln("params.put(\"pyStreamName\", \"pzControlChartWrapReadOnly\");");
    	assembler.emitln("params.put(\"pyClassName\", \"Embed-Control-Mode\");");
    	assembler.emitln("ParameterPage params2 = new ParameterPage ();");
    	assembler.emitln("params2.put(\"ChartReference\",chartRuntimeDataPage.getReference());");
    	assembler.emitln("tools.appendStream(params,params2);");
    	assembler.emitln("chartRuntimeDataPage.removeFromClipboard();");

    	assembler.decreaseIndent();

    	assembler.emitln("} else {");

    	assembler.increaseIndent();
    	
		// ddPropRef is the reference captured by the first emitted statements, so those must come
		// before this line.
		assembler.emitln("String strValue = tools.getProperty(ddPropRef).getStringValue();");

		// accessibility support
		assembler.emitln("boolean isAccessible = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"pyUseAccessibleDropdown\",null,false);");

		// The static script block gathers the chart script bundle. The theme file is added at
		// runtime through the block's static variable.
		IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script", null);
		assembler.emitln("if(pzAuto.doOnlyOnce(\"pzCKChartScripts\")){").increaseIndent();
		sca.addBundle("pzpega_chart_scripts");
		assembler.decreaseIndent().emitln("}");
		assembler
				.emitln("com.lanritec.belvarex.priv.desktop.reporting.chart.theme.SkinTheme themeInfo = com.lanritec.belvarex.priv.desktop.reporting.chart.theme.SkinThemeFactory.getSkinTheme(tools, \""
						+ chartPage.getString(".pyPresentation.pyChartFormatFromSkin")
						+ "\");");

		// themeInfo refers to the emitted variable declared just above, so the theme file is
		// resolved on every render.
		assembler.emitln(sca.getStaticVar() + ".addFile(themeInfo.getThemeFile());");

		sca.setMoveToEnd(false);

		sca.emitContent();

        // The virtual runtime page is resolved again here because variables from the separate data
        // method are not in scope in this branch.
        if (isVirtualConfiguration)	{
			int ix = pzInternalVirtualConfiguration.indexOf(".");
			if(pzInternalVirtualConfiguration.equalsIgnoreCase("primary")) {
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage();");
			}else if(ix == 0) {
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.getStepPage().getPage(\"" + pzInternalVirtualConfiguration + "\");");                    
			}else if(ix > 0) {
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\"" + pzInternalVirtualConfiguration.substring(0,ix) + "\").getPage(\"" + pzInternalVirtualConfiguration.substring(ix) + "\");");                    
			}else {
				assembler.emitln("ClipboardPage chartRuntimeDataPage = tools.findPage(\"" + pzInternalVirtualConfiguration + "\");");
			}
			assembler.emitln("ClipboardPage chartPage = chartRuntimeDataPage.getPage(\"pyChart\");");
        }
    	
		// Unlike the report page name, chartID is computed at runtime, so each render gets its own
		// element id, which is passed to the data method.
		assembler.emitln("String chartID = \"CHART\"+Long.toString(((com.lanritec.belvarex.priv.context.PegaRequestor) tools.getRequestor()).currentTimeUnique());");

		assembler.emitln("pega_rules_utilities.pzRegisterActivity(tools, \"pzRuntimeChartMethodInvocation\");");
		assembler.emitln("pega_rules_utilities.pzRegisterActivity(tools, \"pzRuntimeChartCleanup\");");

		assembler.emitln("if(!isAccessible) {");
		assembler.increaseIndent();
		assembler.emitASconst("<div " + styleAttribute + "data-ctl='[\"Chart\"]' ");
		assembler.decreaseIndent().emitln("} else {");
		assembler.increaseIndent();
		assembler.emitASconst("<div " + styleAttribute + "data-ctl='[\"Chart\"]' ");
		assembler.decreaseIndent().emitln("}");

		// The id, data-method, optional class and inline size follow the opening tag in exactly
		// this emit order.
		assembler.emitASconst(" id='");
		assembler.emitAS("chartID");
		assembler.emitASconst("' data-method='" + methodName + "'");

		if (!"".equals(className)) {
			assembler.emitASconst(" class='" + className + "'");
		}
		assembler.emitASconst(" style='width:" + pyWidth + pyWidthUnits + ";height:" + pyHeight + pyHeightUnits
				+ "' ");
		// Load mode comes from getString and is written only when it is not empty.
		if (!"".equals(loadMode))
		{
			assembler.emitASconst(" data-loadmode=\"" + loadMode + "\" ");
		}
		if (!"".equals(dataConfig))
		{
			assembler.emitASconst(" data-config='" + dataConfig);

			if (!"".equals(pyDataSource) && !"associated".equals(pyDataSource)) {
				assembler.emitASconst(",\"");

				if ("pageList".equals(pyDataSource)) {
					pzBuildListParams(dsPage.getProperty("pyDTParams"), cellPage, assembler, tools);

					assembler.emitASconst("\",\"");

					pzBuildListParams(dsPage.getProperty("pyParams"), cellPage, assembler, tools);
					if (pyIsValidDataPage && pyHasDPParam) {
						// if it's a DataPage and has parameters
						assembler.emitASconst("\",\"");

						pzBuildListParams(dsPage.getProperty("pyDataPageParams"), cellPage, assembler, tools);
					}
				} else if ("datapage".equals(pyDataSource)) {
					pzBuildListParams(dsPage.getProperty("pyDataPageParams"), cellPage, assembler, tools);
				}
				else if ("reportdefinition".equals(pyDataSource)) {
					pzBuildListParams(dsPage.getProperty("pyReportDefParams"), cellPage, assembler, tools);
				}

				assembler.emitASconst("\"");
			}
			assembler.emitASconst("]'");
		}

		// Virtual charts read type, subtype and library from the runtime page when rendered, while
		// others have them fixed at emit time from the design chart page.
		if (isVirtualConfiguration) {
			assembler.emitln("String chartType = chartPage.getString(\".pyType\");");
			assembler.emitln("String chartSubType = chartPage.getString(\".pySubType\");");
			// An overlaid area chart with a border is reported as splinearea. The non-virtual
			// branch below applies the same rule at emit time.
			assembler.emitln("if(\"area\".equalsIgnoreCase(chartType) && \"overlaid\".equalsIgnoreCase(chartSubType)){");
			assembler.emitln("if(chartPage.getBoolean(\".pyPresentation.pyShowBorder\")) {");
			assembler.emitln("chartSubType = \"splinearea\";\n}\n}");

			assembler.emitln("String chartLibrary = pega_uiengine_pzcontrol.pzRuntimeChartGetLibraryName(chartRuntimeDataPage);");

			assembler.emitASconst(" data-chartsubtype=\"");
		    assembler.emitAS("chartSubType");
		    assembler.emitASconst("\" ");
		    assembler.emitASconst(" data-charttype=\"");
		    assembler.emitAS("chartType");
		    assembler.emitASconst("\" ");
		    assembler.emitASconst(" data-library=\"");
		    assembler.emitAS("chartLibrary");
		    assembler.emitASconst("\" ");
		    assembler.emitASconst(" data-virtual=\"true\" ");
		}
		else {
		    if ("area".equalsIgnoreCase(chartPage.getString(".pyType")) && "overlaid".equalsIgnoreCase(chartPage.getString(".pySubType")) && chartPage.getBoolean(".pyPresentation.pyShowBorder")) {
		        assembler.emitASconst(" data-chartsubtype=\"splinearea\" ");
		    }
		    else {
		        assembler.emitASconst(" data-chartsubtype=\"" + chartPage.getString(".pySubType") + "\" ");
		    }
		    assembler.emitASconst(" data-charttype=\"" + chartPage.getString(".pyType") + "\" ");
		    assembler.emitASconst(" data-library=\"" +  pzRuntimeChartGetLibraryName(chartPage) + "\" ");
		}
			
    
		// Builds an object string of localized status texts, escaped once for Java and once for
		// the string literal. Each key pairs with a caption field value, such as ChartNoDataText
		// with ChartNoData, and the last entry has no trailing comma.
		assembler.emitln("String messages = \"{\"+");
		assembler.increaseIndent();
		assembler.emitln("\"\\\"ChartNoDataText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartNoData\")+\"\\\",\"+");
		assembler.emitln("\"\\\"PBarLoadingText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartLoading\")+\"\\\",\"+");
		assembler.emitln("\"\\\"XMLLoadingText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartLoading\")+\"\\\",\"+");
		assembler.emitln("\"\\\"ParsingDataText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartParsing\")+\"\\\",\"+");
		assembler.emitln("\"\\\"RenderingChartText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartRendering\")+\"\\\",\"+");
		assembler.emitln("\"\\\"LoadDataErrorText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartLoadDataError\")+\"\\\",\"+");
		assembler.emitln("\"\\\"InvalidXMLText\\\":\\\"\"+tools.getLocalizedTextForString(\".pyCaption\",\"ChartInvalidXMLError\")+\"\\\"\"+");
		assembler.decreaseIndent();
		assembler.emitln("\"}\";");
		// The messages pass through StringUtils.crossScriptingFilter before entering the
		// single-quoted attribute.
		assembler.emitASconst(" data-messages='").emitAS("StringUtils.crossScriptingFilter(messages)");
		assembler.emitASconst("' >");

		assembler.emitASconst("</div>");

		// Immediate initialisation is written only with a data source and a load mode other than
		// lazyload. The data method streams its output between {sourcedata: and }); so its {}
		// fallback keeps the script well formed.
		if ((pyDataSource != null) && (!"lazyload".equals(pyControlLoadMode))) {
			assembler.emitASconst("<script>");
			assembler.emitASconst("Charts.initSingleChart('");
			assembler.emitAS("chartID");
			
			assembler.emitASconst("',{sourcedata:");
			assembler.emitln(methodName + "(chartID);");
			assembler.emitASconst("});");
			assembler.emitASconst("</script>");
		}
		// This closes the emitted else branch that handles non-design mode.
		assembler.decreaseIndent().emitln("}");
		if (disable_when != null && bRunOnClient)
			assembler.emitASconst("</div> ");
	}

	/**
	 * getRuleSetForUnqualifiedVersion reads entries 4 and 2 of this array.
	 */
	private final static String[] pzMetadataString = 
		{
			"pzGenerateChart", 
			"RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECHART #20200627T182533.451 GMT", 
			"08-05-01",
			"20200627T182533.451 GMT", 
			"Pega-UIEngine", 
			"Final"
		};

	/**
	 * The same array instance is returned on every call.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Each call builds a new two-element array holding metadata entry 4 followed by entry 2.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
	/**
	 * On first use this binds a call site for an external disable-when generator in slot 0, then
	 * invokes it with the three pages. A LinkageError from binding is cached, so later calls
	 * rethrow it instead of retrying.
	 */
	private static String generateDisableWhen(final com.lanritec.belvarex.pub.clipboard.ClipboardPage param, final com.lanritec.belvarex.pub.clipboard.ClipboardPage param2, final com.lanritec.belvarex.pub.clipboard.ClipboardPage param3) {
		final int cell = 0;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzGenerateDisableWhen", disableWhenType(), "pega_uiengine_harness", "pzGenerateDisableWhen--(Clipboarde4ffa87b2157096fbc9d64afec97148"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			// invokeExact needs the call's static types to match String(ClipboardPage,
			// ClipboardPage, ClipboardPage) exactly, hence the cast. Any throwable is rethrown
			// unchanged through pass.
			return (String)((CallSite)site.get()).getTarget().invokeExact(param,param2,param3);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Slot 1 caches the bootstrap handle shared by every wrapper. Reflective lookup failures are
	 * turned into a matching LinkageError by failure before they are cached.
	 */
	private static MethodHandle linkageHandle() {
		final int cell = 1;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageHandleType()), null);
			} catch (final ReflectiveOperationException problem) {
				site = Linkage.keep(cell, null, Linkage.failure(problem));
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		return (MethodHandle)site.get();
	}
	/**
	 * Describes the bootstrap signature findStatic requires: CallSite(Lookup, String, MethodType,
	 * Object[]).
	 */
	private static MethodType linkageHandleType() {
		final Class<?> returnType = CallSite.class;
		final Class<?>[] parameterTypes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
		final MethodType _methodType = MethodType.methodType(returnType, parameterTypes);
		return _methodType;
	}
	/**
	 * The exact type the disable-when call site must have, checked in Linkage.site and required by
	 * invokeExact.
	 */
	private static MethodType disableWhenType() {
		final Class<?> returnType = String.class;
		final Class<?>[] parameterTypes = new Class<?>[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class};
		final MethodType _methodType = MethodType.methodType(returnType, parameterTypes);
		return _methodType;
	}
	/**
	 * Binds the isLiteral rule in slot 2. The other isLiteral wrappers bind the same target
	 * independently, each in its own slot.
	 */
	private static boolean isLiteral1(final java.lang.String param) {
		final int cell = 2;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			// The (boolean) cast keeps the return type primitive, matching isLiteralType for
			// invokeExact.
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	private static MethodType isLiteralType() {
		final Class<?> returnType = boolean.class;
		final Class<?>[] parameterTypes = new Class<?>[] {java.lang.String.class};
		final MethodType _methodType = MethodType.methodType(returnType, parameterTypes);
		return _methodType;
	}
	/**
	 * Same as isLiteral1, but cached in slot 3.
	 */
	private static boolean isLiteral2(final java.lang.String param) {
		final int cell = 3;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same as isLiteral1, but cached in slot 4.
	 */
	private static boolean isLiteral3(final java.lang.String param) {
		final int cell = 4;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same as isLiteral1, but cached in slot 5.
	 */
	private static boolean isLiteral4(final java.lang.String param) {
		final int cell = 5;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same as isLiteral1, but cached in slot 6.
	 */
	private static boolean isLiteral5(final java.lang.String param) {
		final int cell = 6;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same as isLiteral1, but cached in slot 7.
	 */
	private static boolean isLiteral6(final java.lang.String param) {
		final int cell = 7;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Same as isLiteral1, but cached in slot 8.
	 */
	private static boolean isLiteral7(final java.lang.String param) {
		final int cell = 8;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(param);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	/**
	 * Binds the rule-existence check in slot 9 and returns the page the external method produces.
	 */
	private static com.lanritec.belvarex.pub.clipboard.ClipboardPage validateRuleExistence(final com.lanritec.belvarex.pub.util.HashStringMap param, final com.lanritec.belvarex.pub.clipboard.ClipboardProperty param2, final java.lang.String param3, final com.lanritec.belvarex.pub.clipboard.ClipboardPage param4) {
		final int cell = 9;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "validateRuleExistence2", validateRuleType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		try {
			return (com.lanritec.belvarex.pub.clipboard.ClipboardPage)((CallSite)site.get()).getTarget().invokeExact(param,param2,param3,param4);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	private static MethodType validateRuleType() {
		final Class<?> returnType = com.lanritec.belvarex.pub.clipboard.ClipboardPage.class;
		final Class<?>[] parameterTypes = new Class<?>[] {com.lanritec.belvarex.pub.util.HashStringMap.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class};
		final MethodType _methodType = MethodType.methodType(returnType, parameterTypes);
		return _methodType;
	}
	/**
	 * Binds the chart-page copier in slot 10. It takes the source page, the emitted variable name,
	 * the assembler and the API.
	 */
	private static void copyChartPage(final com.lanritec.belvarex.pub.clipboard.ClipboardPage param, final java.lang.String param2, final com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport param3, final com.lanritec.belvarex.pub.runtime.PublicAPI param4) {
		final int cell = 10;
		Linkage site = Linkage.cells.get(cell);
		if (site == null) {
			try {
				site = Linkage.keep(cell, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzGenerateChartCopyPage", copyChartPageType(), "pega_uiengine_pzcontrol", "pzGenerateChartCopyPage--(Clipbo43f06b335964351957efdda6962909dd"), null);
			} catch (final LinkageError problem) {
				site = Linkage.keep(cell, null, problem);
			}
		}
		// A void target may be invoked with invokeExact as a plain statement, with no cast.
		try {
			((CallSite)site.get()).getTarget().invokeExact(param,param2,param3,param4);
		} catch (final Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}
	private static MethodType copyChartPageType() {
		final Class<?> returnType = void.class;
		final Class<?>[] parameterTypes = new Class<?>[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class};
		final MethodType _methodType = MethodType.methodType(returnType, parameterTypes);
		return _methodType;
	}
    /**
     * Holds either one resolved value or the error from resolving it. cells has one slot per
     * wrapper, indexed by the constant in that wrapper, so a new wrapper needs a new index and a
     * larger array.
     */
    private static final class Linkage {
		final static AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(11);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        /**
         * If two threads resolve the same slot at once, compareAndSet keeps the first result and
         * both return the stored entry, so every caller sees one shared outcome.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        /**
         * The cached error is rethrown on every call, so a failed binding stays failed for the
         * life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object constant(MethodHandle bsm, Object... arguments) {
        	try {
    			if (bsm.type().parameterCount() < 2
    					|| bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
    				throw new BootstrapMethodError();
    			}
    			final Object value = bsm.invokeWithArguments(arguments);
    			final MethodHandle converter = MethodHandles.identity((Class<?>)arguments[2]);
    			return converter.invoke(value);
    		} catch (Error problem) {
    			throw problem;
    		} catch (Throwable problem) {
    			throw new BootstrapMethodError(problem);
    		}
        }
        /**
         * Runs the bootstrap with the lookup, name, type and extra arguments, and accepts only a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... arguments) {
        	try {
        		Object site = bsm.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error problem) {
				throw problem;
			} catch (Throwable problem) {
				throw new BootstrapMethodError(problem);
			}
        }
        /**
         * The unchecked cast to T erases to Throwable, so any throwable escapes without being
         * wrapped. The RuntimeException return type only lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
        /**
         * Returns a LinkageError cause as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to their Error forms and anything else to
         * IncompatibleClassChangeError, with the original cause chained.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
    		if (problem.getCause() instanceof LinkageError) {
    			return (LinkageError) problem.getCause();
    		}
    		LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
    		if (problem instanceof IllegalAccessException) error = new IllegalAccessError(problem.getMessage());
    		if (problem instanceof NoSuchMethodException) error = new NoSuchMethodError(problem.getMessage());
    		if (problem instanceof NoSuchFieldException) error = new NoSuchFieldError(problem.getMessage());
    		error.initCause(problem.getCause() == null ? problem : problem.getCause());
    		return error;
    	}
    }
}
