/*
 * Emits, through the FirstUseAssembler stored on pyGenJava, the source of a no-argument method
 * named methodName that turns the current parameter page into a name=value string. invoke passes
 * the page and method name straight through. The emitted code is bracketed by focusOnSupport and
 * restoreFocus, so it lands in the assembler's support section. Its skip list is extended by the
 * ADPParamsToAvoid parameter as read at generation time.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzGenerateGetParamPage_080501_3379472275510558109 extends pega_uiengine_harness implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	public Object invoke(Object[] aArgs)
		throws Exception
	{
		pzGenerateGetParamPage08_05_01((ClipboardPage)aArgs[0], (String)aArgs[1]);
		return null;
	}

	/**
	 * Requires a thread context and a pyGenJava page holding pyFUAInstance; if either is missing,
	 * tools or fuaInsObject stays null and its first use throws NullPointerException.
	 */
	public static final void pzGenerateGetParamPage08_05_01(ClipboardPage pyGenJava, String methodName)
	{
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if(thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		
		FirstUseAssembler fuaInsObject = null;
		if(pyGenJava != null) {
		   fuaInsObject = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
		}
		
		String ADPParamsToAvoid = tools.getParamValue("ADPParamsToAvoid");
		// Everything added from here goes to the support area until the matching restoreFocus,
		// which is the last call below.
		fuaInsObject.focusOnSupport();
		fuaInsObject.addCode("\n\npublic String " + methodName + "() {");
		fuaInsObject.addCode("\n\tParameterPage paramPage = tools.getParameterPage();");
		// At render time an empty parameter page makes the generated method return an empty
		// string.
		fuaInsObject.addCode("\n\tif(paramPage.isEmpty()) {");
		fuaInsObject.addCode("\n\t\treturn \"\";");
		fuaInsObject.addCode("\n\t}");
		
		// Names in this list are left out of the output entirely, whatever their value.
		fuaInsObject.addCode("\n\n\tList paramsToAvoid = Arrays.asList(new Object[]{\"pzuiactionzzz\", \"labelStyle\", \"workClass\",  \"CoverClass\",");
		fuaInsObject.addCode("\n\t\"labelForStyle\", \"FlowType\", \"OutputPageName\",");
		fuaInsObject.addCode("\n\t\"valueStyle\",\"isWebMashup\", \"CreatesTemporaryObject\", \"repeatPageStyle\",");
		fuaInsObject.addCode("\n\t\"streamKeys2\", \"ModelToUse\", \"pyActivity\",");
		fuaInsObject.addCode("\n\t\"RunRuleInsKey\", \"Purpose\", \"FolderType\",");
		fuaInsObject.addCode("\n\t\"pzHarnessID\", \"streamKeys\", \"InsClass\",");
		fuaInsObject.addCode("\n\t\"FormError\", \"RenderSingle\", \"section_base_ref\",");
		fuaInsObject.addCode("\n\t\"HTMLClass\", \"StartingModel\", \"separatorStyle\",");
		fuaInsObject.addCode("\n\t\"repeatStyle\", \"MergePage\", \"workHandle\",");
		fuaInsObject.addCode("\n\t\"FlowHandle\", \"SkipNewHarness\", \"AlwaysShowFormLevelErrors\",");
		fuaInsObject.addCode("\n\t\"KeepFixedVisible\", \"GetWorkCreateInfo\", \"StartingHarness\",");
		fuaInsObject.addCode("\n\t\"lazyLoadInfo\", \"OnlyCreateOutputPageIfError\", \"ReadOnly\",");
		fuaInsObject.addCode("\n\t\"pzTransactionId\", \"StreamClass\", \"lazyLoadId\",");
		fuaInsObject.addCode("\n\t\"PreActivity\", \"PreDataTransform\", \"BaseReference\", \"lazySection\",\"pyListViewOutput\",");
		fuaInsObject.addCode("\n\t\"StreamName\", \"SectionReadOnly\", \"ActivityParams\",");
		fuaInsObject.addCode("\n\t\"filteredIndicesSet\", \"currentRowPage\", \"parameters\", \"StreamList\", \"UITemplateMetaDataPath\" , \"UITemplatingStatus\"");
		
		// ADPParamsToAvoid is inserted verbatim after a comma, so it must already be Java source.
		// For example, "Foo", "Bar" with its quotes extends the list to ..."UITemplatingStatus",
		// "Foo", "Bar"}. An absent or empty parameter adds nothing.
		if(ADPParamsToAvoid != null && !("".equals(ADPParamsToAvoid))) {
			fuaInsObject.addCode("\n\t, "+ADPParamsToAvoid);
		}
		fuaInsObject.addCode("\n\t});");
			
		// These four names keep their raw values; every other kept value passes through
		// StringUtils.crossScriptingFilter.
		fuaInsObject.addCode("\n\n\tList paramsToSkipEncoding = Arrays.asList(new Object[]{\"pzPrimaryPageName\", \"TempAssignPage\",  \"InterestPage\", \"UsingPage\"});");
		
		fuaInsObject.addCode("\n\n\tStringBuffer paramsAsNameValue = new StringBuffer();");
		fuaInsObject.addCode("\n\n\tjava.util.Set params = paramPage.keySet();");
		fuaInsObject.addCode("\n\tjava.util.Iterator paramsIter = params.iterator();");
		fuaInsObject.addCode("\n\tString paramName = \"\";");
		fuaInsObject.addCode("\n\tObject paramValue = null;");
		
		fuaInsObject.addCode("\n\n\twhile (paramsIter.hasNext()) {");
		fuaInsObject.addCode("\n\t\tboolean skipEncoding = false;");
		fuaInsObject.addCode("\n\t\tparamName = paramsIter.next().toString();");
		fuaInsObject.addCode("\n\t\tif(paramsToAvoid.contains(paramName)) {");
		fuaInsObject.addCode("\n\t\t\tcontinue;");
		fuaInsObject.addCode("\n\t\t}else if(paramsToSkipEncoding.contains(paramName)) {");
		fuaInsObject.addCode("\n\t\t\tskipEncoding = true;");
		fuaInsObject.addCode("\n\t\t}");
		fuaInsObject.addCode("\n\n\t\tparamValue = paramPage.getDefinition(paramName);");
		// Only definitions that are non-empty Strings are kept; page or other object values are
		// skipped.
		fuaInsObject.addCode("\n\t\tif(paramValue == null || !(paramValue instanceof String) || \"\".equals(paramValue.toString())) {");
		fuaInsObject.addCode("\n\t\t\tcontinue;");
		fuaInsObject.addCode("\n\t\t}");
		
		// Each pair carries a leading comma, so the result starts with one. For example,
		// pzPrimaryPageName=pyWorkPage followed by Mode gives ,pzPrimaryPageName=pyWorkPage,Mode=
		// plus Mode's filtered value. Pairs follow the key set's iteration order.
		fuaInsObject.addCode("\n\n\t\tparamsAsNameValue.append(\",\" + paramName + \"=\" + (skipEncoding?paramValue.toString():StringUtils.crossScriptingFilter(paramValue.toString())));");
		fuaInsObject.addCode("\n\t}");
		
		fuaInsObject.addCode("\n\n\treturn paramsAsNameValue.toString();");
		fuaInsObject.addCode("\n}");
		fuaInsObject.restoreFocus();

	}

    private static final String[] pzMetadataString = {"pzGenerateGetParamPage", "RULE-UTILITY-FUNCTION HARNESS PZGENERATEGETPARAMPAGE--(CLIPBOARDPAGE,STRING) #20200702T145600.500 GMT", "08-05-01", "20200702T145600.500 GMT", "Pega-UIEngine", "Final"};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Builds a fresh two-element array holding metadata entries 4 and 2, in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String aRuleSet[] = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return aRuleSet;
    }
}
