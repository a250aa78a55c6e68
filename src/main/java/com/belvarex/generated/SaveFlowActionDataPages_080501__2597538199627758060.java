/*
 * Emits a private method named SaveFlowActionDataPages_circum plus the circumstance count, which
 * saves the data pages and autopopulate properties listed on the flow action definition during
 * post-processing. Each entry in .pySavableDataPageList gets its own numbered block, optionally
 * guarded by a when rule. Each block calls a work utility save routine and adds any returned error
 * to the work page. All blocks share one try, whose catch turns any Throwable into a work page
 * message and parameter values for the error and stack trace.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class SaveFlowActionDataPages_080501__2597538199627758060 extends pega_processengine_flowactionfua implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

	/*
	 * Invoke the method for the given arguments.
	 */
	public Object invoke( Object[] aArgs ) throws Exception
	{
		// Arguments must be the public API and the assembler context page, in that order.
		SaveFlowActionDataPages08_05_01( (PublicAPI) aArgs[0]  , (ClipboardPage) aArgs[1]  );

		return null;
	}

	public static final void SaveFlowActionDataPages08_05_01(PublicAPI tools, final ClipboardPage aAssemblerContext)
	{
		// The assembler context carries the first-use assembler that collects generated code, plus
		// the circumstance count used to make the emitted method name unique per circumstance.
		FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject( ".pyFUAInstance" );
		JavaGeneratorExtended object = (JavaGeneratorExtended)aAssemblerContext.getObject( ".pyAssembler" );
		aAssemblerContext.getPage("pyAssemblerContext");
		int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();
	
		fua.isEditing();
		ClipboardPage pgFlowAction = fua.getDefinition();
		pgFlowAction.getString(".pyClassName");
		
		// For count 2 this emits SaveFlowActionDataPages_circum2; the body opened here is closed
		// at the end whether or not any entries exist.
		fua.addCode("\tprivate void SaveFlowActionDataPages_circum" + aCircumstanceCount + "()\n");
		fua.addCode("\t{\n");
		fua.addCode("\t\tClipboardPage dataPage;\n");
		fua.addCode("\t\tboolean IsDataPageSaveSuccess = true;\n");
		fua.addCode("\t\tString errorMessage;\n");
		fua.addCode("\t\t\n");
		
		ClipboardProperty datapageList = pgFlowAction.getProperty(".pySavableDataPageList");
		// With a missing or empty list, the emitted method contains only its local declarations
		// and does nothing.
		if (datapageList != null && datapageList.size() > 0){
			ClipboardProperty datapageProperty = null;
			String dataPageName = "";
			ParameterPage newParamsPage = null;
			ClipboardProperty pyDPParams = null;
			ClipboardProperty autoPopulateProperty = null;
			String autoPopulatePropertyName = "";
			String saveAutopopPropWhen = "";
			
			// One try wraps every entry, so an exception in one save skips the blocks of all later
			// entries.
			fua.addCode("\t\t\ttry {\n");
			// Clipboard page lists are indexed from 1, so i runs from 1 through size and also
			// numbers the generated variables, e.g. isDP1Save and when1Params, keeping them
			// distinct within one method.
			for(int i =1 ; i <= datapageList.size();i++){
				ClipboardPage dataPage = datapageList.getPageValue(i);
				boolean isAutoPopulateSpecified = dataPage.getBoolean("pyIsSpecifyAutopopulate");
				String saveWhen = dataPage.getString("pySaveDPWhen");			
				// Each entry either names a data page with parameters or, when
				// pyIsSpecifyAutopopulate is true, an autopopulate property.
				if(!isAutoPopulateSpecified){	
					// get the name of the data page and the parameters from the page
					datapageProperty = dataPage.getProperty("pyDPName");
					dataPageName = datapageProperty.getStringValue();
					newParamsPage = new ParameterPage();
					pyDPParams = dataPage.getProperty("pyDPParams");
					fua.addCode("\n\t\t\t\t// Save Data page " + dataPageName + "\n");			
				} else {
					// autopopulate property specified
					autoPopulateProperty = dataPage.getProperty("pyAutopopulatePropertyName");
					autoPopulatePropertyName = autoPopulateProperty.getStringValue();
					fua.addCode("\n\t\t\t\t// Save autopopulate property " + autoPopulatePropertyName + "\n");
					boolean isAutopopLoadEachPgSeparately = dataPage.getBoolean("pyIsAutoPopLoadEachPgSeparately");
					saveAutopopPropWhen = "";
					if (isAutopopLoadEachPgSeparately) {
						// This value is reset for each entry, so an entry without the
						// flag uses no condition.
						saveAutopopPropWhen = dataPage.getString("pySaveAutoPopPropWhen");
					}
				}
									
				fua.addCode("\t\terrorMessage = \"\";\n");
				
				// if save when is specified, verify when condition and decide
				fua.addCode("\t\tboolean isDP" + i + "Save = true;\n");
				// A when rule evaluated against interestPage's class can veto the save; if the
				// rule cannot be decided, its message goes onto interestPage and the save is
				// skipped.
				if(!StringUtils.isBlank(saveWhen)){
					fua.addCode("\t\tStringMap when" + i + "Params = new HashStringMap();\n");
					fua.addCode("\t\twhen"+ i + "Params.putString(\"pxObjClass\", \"Rule-Obj-When\");\n");
					fua.addCode("\t\twhen"+ i + "Params.putString(\"pyClassName\", interestPage.getClassName());\n");
					fua.addCode("\t\twhen"+ i + "Params.putString(\"pyBlockName\", \"" + saveWhen + "\");\n");
					fua.addCode("\t\ttry {\n");
					fua.addCode("\t\t\tif (!tools.evaluateWhen(when" + i +"Params))\n");
					fua.addCode("\t\t\t\tisDP" + i + "Save =  false;\n");
					fua.addCode("\t\t} catch (IndeterminateConditionalException ide) {\n");
					fua.addCode("\t\t\tinterestPage.addMessage(ide.getMessage());\n" );
					fua.addCode("\t\t\tisDP" + i + "Save =  false;\n");
					fua.addCode("\t\t}\n");
				}
				
				fua.addCode("\t\tif(isDP" + i + "Save)\n");
				fua.addCode("\t\t{\n");
					
				if(!isAutoPopulateSpecified){
					// Generate code to check for parameters, if specified
					fua.addCode("\t\tParameterPage dp" + i + "ParamsPage = new ParameterPage();\n");
					// Parameters come from pyDPParams; pyTempPlaceHolder and blank values are left
					// out, and each remaining value is compiled from an expression into Java that
					// fills the generated parameter page at run time.
					Iterator ParamsEnum = pyDPParams.iterator();
					while(ParamsEnum.hasNext())
					{
						ClipboardProperty thisParam = (ClipboardProperty)ParamsEnum.next();

						String paramValue = thisParam.getStringValue();
						if(!thisParam.getName().equals("pyTempPlaceHolder") && ! StringUtils.isBlank(paramValue))
						{
							CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), false);
							fua.addCode("\t\t\tdp" + i + "ParamsPage.putString(\"" + thisParam.getName() + "\", " + theCodeParam.getTertiary() + ");\n");
							newParamsPage.putString(thisParam.getName(),theCodeParam.getTertiary());
						}
					}
					
					// Save Data page
					fua.addCode("\t\t\t\t// Trace Save data pages\n");
					fua.addCode("\t\t\t\tLogTraceMessage(\"Saving Data page before post processing: " + dataPageName + "\");\n");
					fua.addCode("\t\t\t\t// Call API to Save data pages and provide error handling\n");
					// The data page name is written into the generated code as a string literal,
					// and an empty returned message means success.
					fua.addCode("\t\t\t\terrorMessage = pega_processengine_workutilities.pzSaveDataPage(\"" + dataPageName + "\", dp" + i + "ParamsPage);\n");					
				} else {
					// Save autopopulate property
					fua.addCode("\t\t\t\t// Trace Save autopopulate property\n");
					fua.addCode("\t\t\t\tLogTraceMessage(\"Saving autopopulate property before post processing: " + autoPopulatePropertyName + "\");\n");
					fua.addCode("\t\t\t\t// Call API to Save autopopulate property and provide error handling\n");
					// saveAutopopPropWhen is empty unless the entry loads each page separately, as
					// set in the branch above.
					fua.addCode("\t\t\t\terrorMessage = pega_processengine_workutilities.pzSaveAutopopulateProperty(\"" + autoPopulatePropertyName + "\", interestPage, \"" + saveAutopopPropWhen + "\");\n");
				}
				
				// A non-empty message from either save is added to the work page under
				// Flow_PostProcessSaveFail, and the next entry's block still runs.
				fua.addCode("\t\t\t\tif (!errorMessage.equals(\"\"))\n");					
				fua.addCode("\t\t\t\t\tworkPage.addMessage(\"Flow_PostProcessSaveFail\\t\"+ errorMessage, \"pyMessageLabel\", \"@baseclass\");\n");
				fua.addCode("\t\t}\n");
			}
			// Platform exception types contribute their message and anything else its toString;
			// the failure is also recorded in IsDataPageSaveSuccess and in the pyErrorMessage and
			// pyStackTrace parameters.
			fua.addCode("\t\t\t} catch (Throwable e) {\n");
			fua.addCode("\t\t\t\toLog.error(\"DEBUG: \" + e.getMessage());\n");	
			fua.addCode("\t\t\t\tif (e instanceof PRRuntimeError){\n");
			fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
			fua.addCode("\t\t\t\t}else if (e instanceof PRRuntimeException){\n");
			fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
			fua.addCode("\t\t\t\t}else if (e instanceof PRException){\n");
			fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
			fua.addCode("\t\t\t\t}else if (e instanceof PRAppRuntimeException){\n");
			fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
			fua.addCode("\t\t\t\t}else{\n");
			fua.addCode("\t\t\t\t\terrorMessage = e.toString();\n");
			fua.addCode("\t\t\t\t}\n");
			fua.addCode("\t\t\t\tIsDataPageSaveSuccess = false;\n");
			fua.addCode("\t\t\t\t// Add error messages to workpage\n");		
			fua.addCode("\t\t\t\tworkPage.addMessage(\"Flow_PostProcessSaveFail\\t\"+ errorMessage, \"pyMessageLabel\", \"@baseclass\");\n");
			fua.addCode("\t\t\t\ttools.putParamValue(\"pyErrorMessage\", errorMessage);\n");
			fua.addCode("\t\t\t\ttools.putParamValue(\"pyStackTrace\", pega_rules_utilities.getStackTrace(e));\n");
			fua.addCode("\t\t\t}\n");
		}		
		
		fua.addCode("\t}\n");
		fua.addCode("\n");
	}


	/*
	 *  Metadata for this rule, and a method to get it.
	 */

	private static final String[] pzMetadataString =
	{
			"SaveFlowActionDataPages",
			"RULE-UTILITY-FUNCTION FLOWACTIONFUA SAVEFLOWACTIONDATAPAGES--(PUBLICAPI,CLIPBOARDPAGE) #20200218T064840.805 GMT",
			"08-05-01",
			"20200228T060401.572 GMT",
			"Pega-ProcessEngine",
			"Final"
	};


	public final String[] pzGetMetaData() { return pzMetadataString;  };


	public static String[] getRuleSetForUnqualifiedVersion()  { return new String[] { pzMetadataString[4], pzMetadataString[2] } ; }

}
