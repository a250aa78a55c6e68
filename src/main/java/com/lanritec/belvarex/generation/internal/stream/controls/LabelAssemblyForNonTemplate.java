/*
 * Generates Java source for a read-only label or text control by writing code into the
 * FirstUseAssembler stored as pyFUAInstance on the pyGenJava page. generateLabel logs and then
 * delegates to generateMetaDataforReadonlyOrLabel, which reads the mode page and chooses between a
 * checkbox-image path and a text path. The text path may wrap the value in a span that carries
 * actions. Helper methods are built by generateMethodForControlAction and generateFormat, which
 * each switch to the support area, create a method, fill it, close it and restore focus. When
 * shouldGenerateVTableAssembly() is true, several choices made here at generation time are instead
 * emitted as runtime checks in the generated code.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Read-only and label markup generator built on AbstractControlAssembly; the constructor is
 * package-private, so instances are created from within this package.
 */
public class LabelAssemblyForNonTemplate extends AbstractControlAssembly
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Debug log written once per generateLabel call with the cell page reference.
	 */
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

	/**
	 * Looked up once when the class loads; used here only by generateFormat for field-value
	 * references in non-vtable mode. The emitted strings that mention controlRuntimeUtilities
	 * refer to a variable in the generated code, not to this field.
	 */
	private static IControlRuntimeUtilities controlRuntimeUtilities = PREngineProvider.getGen().getRuntimeUtilitiesForControl();

	/**
	 * Passes all three arguments to AbstractControlAssembly unchanged.
	 */
	LabelAssemblyForNonTemplate(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava, boolean vtableEnalbed)
	{
		super(assembler, aPyGenJava, vtableEnalbed);
	}

	@Override
	public String getQuotedString(String string){
		if (string != null){
			if(string.contains("\"")){
				string = string.replaceAll("\"", "\\\"");
			}
			return quoteStr(string);
		}
		// A null input returns null, and string concatenation at the callers turns it into the
		// word null, so the emitted line reads pyFormatType = null;.
		return null;
	}
	
	/**
	 * Entry point for a label cell; everything after the debug log is done by
	 * generateMetaDataforReadonlyOrLabel.
	 */
	public void generateLabel(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
	{
		oStreamAssemblyLog.debug(this.getClass().getSimpleName() + ": " + cellPage.getReference());
		generateMetaDataforReadonlyOrLabel(cellPage,modePage, bLocalize);
	}
	@Override
	public void generateMetaDataforReadonlyOrLabel(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
	{
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();

		// This local FirstUseAssembler is the one passed to the helpers;
		// generateMarkupForAutomationID writes to the inherited assembler field instead.
		FirstUseAssembler assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");

		String ctrlContent = modePage.getStringIfPresent("pyContent");
		String ctrlConstant = modePage.getStringIfPresent("pyConstant");
		String pyFormatType = modePage.getStringIfPresent("pyFormatType");
			
		String pyTextAlign;
		// In vtable mode, the generated code reads pyTextAlign and pyFormatType from modePageData2
		// at runtime and falls back to the values read here, emitted as literals through
		// getQuotedString.
		if(shouldGenerateVTableAssembly()){
			pyTextAlign = modePage.getStringIfPresent("pyTextAlign");
			assembler.addCode("String pyTextAlign = modePageData2.getStringIfPresent(\"pyTextAlign\");");	
			assembler.emitln("String pyFormatType = modePageData2.getStringIfPresent(\"pyFormatType\");");
			assembler.emitln("if(pyFormatType == null){");
			assembler.emitln("pyFormatType = " + getQuotedString(pyFormatType) + ";");
			assembler.emitln("}");
			assembler.emitln("if(pyTextAlign == null) {");
			assembler.emitln("pyTextAlign = " + getQuotedString(pyTextAlign) + ";");
			assembler.emitln("}");
		}

		// Matched case-insensitively; an absent property reads as false.
		boolean pyDisplayCaptionReadOnly = "true".equalsIgnoreCase(modePage.getStringIfPresent("pyDisplayCaptionReadOnly"));

		// The caption comes from the cell's first mode; null becomes an empty string so
		// addCheckBoxLabel can splice it into emitted code.
		String pyCheckboxCaption = cellPage.getStringIfPresent(".pyModes(1).pyCheckboxCaption");
		pyCheckboxCaption = pyCheckboxCaption == null ? "" : pyCheckboxCaption;
		// May be null; any value other than left, including null, places the caption after the
		// checkbox image.
		String pyCheckboxCaptionPosition = cellPage.getStringIfPresent(".pyModes(1).pyCheckboxCaptionPosition");

		ClipboardProperty behaviorProps = modePage.getProperty("pyBehaviors");
		// A tag is needed when at least one behavior is configured or the format is number. For
		// example, no behaviors with pyFormatType number gives true, and no behaviors with
		// pyFormatType text gives false.
		boolean willHaveTag = (behaviorProps.size() != 0 ||"number".equals(pyFormatType));
		if(shouldGenerateVTableAssembly()){
			// The behavior count is baked in as a literal now, while the number check is left to
			// the runtime pyFormatType read above.
			assembler.emitln("boolean isActionConfigured = "+(behaviorProps.size()!=0)+";");
			assembler.emitln("boolean willHaveTag = isActionConfigured || \"number\".equals(pyFormatType);");
		}

		boolean showSmartInfo = getRuntimeUtilities().isActionConfigured(behaviorProps, "showSmartInfo");

		String methodName = null;
		
		// The editable mode is the first entry of pyModes on the mode page's parent, so modePage
		// must sit under a page that has at least one mode.
		ClipboardProperty editableModeProp = modePage.getParentPage().getProperty("pyModes").iterator().next();

		ClipboardPage editableModePage = editableModeProp.getPageValue();

		// pyUIElement must be present, because equalsIgnoreCase is called on it directly.
		if (editableModePage.getString("pyUIElement").equalsIgnoreCase("checkbox") && "none".equalsIgnoreCase(pyFormatType))
		{

			methodName = generateMarkupForReadOnlyCheckbox(cellPage, modePage, bLocalize, tools, assembler, pyDisplayCaptionReadOnly, pyCheckboxCaption, pyCheckboxCaptionPosition, willHaveTag, showSmartInfo);
			return;
		}
		else
		{
			// Removes one surrounding quote at each end and then escapes inner quotes for a Java
			// literal. For example, "Say "hi"" becomes Say "hi" after stripping, then Say \"hi\"
			// after the replace.
			if (ctrlConstant != null && !ctrlConstant.equals("")) {
					if (ctrlConstant.charAt(0) == '"') {
						ctrlConstant = ctrlConstant.substring(1);
					}
					if (ctrlConstant.charAt(ctrlConstant.length() - 1) == '"') {
						ctrlConstant = ctrlConstant.substring(0, ctrlConstant.length() - 1);
					}
					ctrlConstant = ctrlConstant.replaceAll("\"", "\\\\\"");
				
			}
		}
		
		// In vtable mode both branches are emitted behind the runtime willHaveTag flag, so
		// generateFormat runs twice and methodName ends up holding the else-branch method.
		if(shouldGenerateVTableAssembly()){
			assembler.emitln("if(willHaveTag){");	
			methodName = generateCodeRelatedToWillHaveTag(cellPage, modePage, bLocalize, assembler, ctrlContent, ctrlConstant, showSmartInfo, editableModePage);
			assembler.emitln("} else {");	
			methodName = generateFormat(cellPage, modePage, bLocalize, assembler, ctrlContent, ctrlConstant, methodName, editableModePage);
			assembler.emitln("}");
		}else {
			// Without vtable, only one branch is generated, chosen by the willHaveTag value
			// computed above.
			if (willHaveTag)// include javascript if there are any actions or if it
			// is a numeric.
			{
				methodName = generateCodeRelatedToWillHaveTag(cellPage, modePage, bLocalize, assembler, ctrlContent, ctrlConstant, showSmartInfo, editableModePage);
			} else {
				methodName = generateFormat(cellPage, modePage, bLocalize, assembler, ctrlContent, ctrlConstant, methodName, editableModePage);
			}
		}
		// In the non-vtable constant case without a tag, generateFormat returns the null it was
		// given, so null is stored here.
		tools.putParamValue("FRMT_VAL_MTHD_NAME", methodName);
	}

	/**
	 * Builds a span start tag piece by piece with appendString calls: includes, the automation ID,
	 * an optional tabindex, the action-method call, then the class or text-align attribute. After
	 * that it closes the tag, writes the formatted value and appends </span>. The order matters
	 * because each step appends to the same open tag.
	 */
	private String generateCodeRelatedToWillHaveTag(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize, FirstUseAssembler assembler, String ctrlContent,
			String ctrlConstant, boolean showSmartInfo, ClipboardPage editableModePage) {
		String methodName;

		// The include generator's result is followed by "();", so the emitted code calls it as a
		// no-argument method.
		assembler.addCode("\n\t\t").append(TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] { "textIncludes", "pzTextIncludes", "NoInput", "Rule-HTML-Fragment", true, "pzTextIncludes", pyGenJava })).append("();");
		if (showSmartInfo) {
			assembler.addCode("\n\t\t").append(
					TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] { "siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava })).append("();");
		}
		generateMarkupForAutomationID(cellPage);

		if (shouldGenerateVTableAssembly()) {
			// In vtable mode, whether behaviors exist is decided at runtime by the
			// hasReadOnlyBehaviors parameter; otherwise the behavior count is baked in as true or
			// false.
			assembler.emitln("\n\t\tif(pzAuto.isAccessible() || paramPage.getStringIfPresent(\"hasReadOnlyBehaviors\").equalsIgnoreCase(\"true\")){");
		} else {
			assembler.emitln("\n\t\tif(pzAuto.isAccessible() || "+(modePage.getProperty("pyBehaviors").size()>=1? "true":"false")+"){");
		}
		
		assembler.emitln("tools.appendString(\" tabindex='0' \");");
		assembler.emitln("\n\t\t}");

		// The action method is generated in the support area, but its call is placed here, inside
		// the open span tag, so whatever it appends lands among the span's attributes.
		methodName = generateMethodForControlAction(cellPage, modePage, bLocalize, assembler);
		assembler.addCode(methodName);
		assembler.addCode("();\n");
		if (showSmartInfo) {
			// The smart-info branch writes a class attribute that also holds the alignment; the
			// other branch writes alignment only when pyTextAlign is set.
			generateMarkupForSmartInfoClass(modePage, assembler);

		} else {
			generateMarkupForClass(modePage, assembler);
		}
		// Closes the span start tag, so the formatted value written next becomes its content.
		assembler.addCode("\n\t\ttools.appendString(\" >\");");
		methodName = generateFormat(cellPage, modePage, bLocalize, assembler, ctrlContent, ctrlConstant, methodName, editableModePage);
		assembler.addCode("\n\t\ttools.appendString(\"</span>\");");
		return methodName;
	}

	/**
	 * In vtable mode, the automation ID is computed by the generated code at runtime; otherwise it
	 * is computed now from the cell page and spliced into the literal.
	 */
	private void generateMarkupForAutomationID(ClipboardPage cellPage) {
		if (shouldGenerateVTableAssembly()) {
			assembler.emitln("\n\t\ttools.appendString(\"\\n<span \"+ controlRuntimeUtilities.getAutomationID(runTimeParamPage, pzSection)+ \" data-ctl='Text' \");");
		} else {
			String automationID = ((String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateAutomationID", new Object[] { cellPage, ""}));
			assembler.emitln("\n\t\ttools.appendString(\"\\n<span " + automationID + " data-ctl='Text' \");");
		}
	}

	private void generateMarkupForClass(ClipboardPage modePage, FirstUseAssembler assembler) {
		String textAlign;
		textAlign = modePage.getStringIfPresent("pyTextAlign");
		// Nothing is emitted when the mode page has no pyTextAlign at generation time, even in
		// vtable mode where the value itself is read at runtime.
		if (textAlign != null){
			if(shouldGenerateVTableAssembly()){
				assembler.emitln("\n\t\ttools.appendString(controlRuntimeUtilities.getTextAlign(pyTextAlign));");
			}else{
				assembler.emitln("\n\t\ttools.appendString(\"" + getRuntimeUtilities().getTextAlign(textAlign) + "\");");
			}
			}
	}

	/**
	 * Emits class='smartInfoNew followed by the alignment value and a closing quote, so the
	 * alignment value is written inside the class attribute.
	 */
	private void generateMarkupForSmartInfoClass(ClipboardPage modePage, FirstUseAssembler assembler) {
		String textAlign;
		assembler.addCode("\n\t\ttools.appendString(\" class='smartInfoNew \");");
		textAlign = modePage.getStringIfPresent("pyTextAlign");
		if (textAlign != null) {
			if(shouldGenerateVTableAssembly()){
				assembler.emitln("\n\t\ttools.appendString(controlRuntimeUtilities.getTextAlignValue(pyTextAlign));");
			}else{
				assembler.emitln("\n\t\ttools.appendString(\"" + getRuntimeUtilities().getTextAlignValue(textAlign) + "\");");
			}
		}
		assembler.addCode("\n\t\ttools.appendString(\" ' \");");
	}

	/**
	 * Emits a checked-image tag that is shown only when the runtime value is true, with an
	 * optional caption label on either side. The image URL comes from webwb/checkmark.gif. Returns
	 * the inclAction method name, but the only caller discards it.
	 */
	private String generateMarkupForReadOnlyCheckbox(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize, PublicAPI tools, FirstUseAssembler assembler, boolean pyDisplayCaptionReadOnly, String pyCheckboxCaption, String pyCheckboxCaptionPosition, boolean willHaveTag, boolean showSmartInfo) {
		String methodName;
		// first gen the checked image url.
		StringBuffer tempImageUrl = new StringBuffer("");
		// The same pyFUAInstance object as assembler, used through IAssemblyStreamSupport to get
		// the file reference.
		IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
		assemblertmp.getBinaryFileRefName(tempImageUrl, "", "webwb/checkmark.gif");
		if (willHaveTag)// include javascript if there are any actions or if it
		// is a numeric.
		{
			assembler.addCode("\n\t\t").append(
					(String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] { "textIncludes", "pzTextIncludes", "NoInput", "Rule-HTML-Fragment", true, "pzTextIncludes", pyGenJava }))
					.append("();");
			if (showSmartInfo) {
				assembler.addCode("\n\t\t").append(
						(String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] { "siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava }))
						.append("();");
			}
		}
		// The generated code shows the image only when the secured value, or else the active
		// value, equals true case-insensitively.
		assembler
				.addCode("\n\t\tif((isSecuredProp && \"true\".equalsIgnoreCase(activePropValue)) || pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true).equalsIgnoreCase(\"true\")){");
		if (pyDisplayCaptionReadOnly && "left".equalsIgnoreCase(pyCheckboxCaptionPosition)) {
			assembler.addCode("tools.appendString(\"<label>\");");
			addCheckBoxLabel(cellPage, bLocalize, tools, assembler, pyCheckboxCaption);
			assembler.addCode("tools.appendString(\"</label>&nbsp;\");");
		}

		assembler.addCode("\n\t\t\ttools.appendString(\"<img src='\");");
		// The buffer's contents are spliced in unquoted, so they must already form a Java string
		// expression.
		assembler.addCode("\n\t\ttools.appendString(" + tempImageUrl.toString() + ");");
		if (bLocalize) {
			assembler
					.addCode("\n\ttools.appendString(\"' alt='\"+tools.getLocalizedTextForString(\".pyActionPrompt\",\"Checked\",StreamBuilder.FMT_NORMAL)+\"' title='\"+tools.getLocalizedTextForString(\".pyActionPrompt\",\"Checked\",StreamBuilder.FMT_NORMAL)+\"' \");");
			// In design mode, the literal Checked prompt is also validated against .pyActionPrompt
			// at generation time.
			if ("true".equals(tools.getParamValue("bDesignMode"))) {
				TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzValidateFieldValue", new Object[] { ".pyActionPrompt", "Checked", cellPage, tools });
			}
		} else {
			assembler.addCode("\n\t\t\ttools.appendString(\"' alt='Checked' title='Checked' \");");
		}
		if (willHaveTag)// include javascript if there are any actions or if
		// it is a numeric.
		{
			assembler.addCode("\n\t\t\ttools.appendString(\" data-ctl='Text' \");");
		}

		// As in the span path, the action method's call goes inside the open img tag so its output
		// becomes attributes.
		methodName = generateMethodForControlAction(cellPage, modePage, bLocalize, assembler);
		assembler.addCode(methodName);
		assembler.addCode("();\n");
		if (showSmartInfo) {
			assembler.addCode("\n\t\t\ttools.appendString(\" class='smartInfoNew' \");");
		}

		assembler.addCode("\n\t\t\ttools.appendString(\"  border='0'>\");");
		// This is the mirror of the left-caption check, so exactly one of the two blocks adds the
		// label when pyDisplayCaptionReadOnly is true.
		if (pyDisplayCaptionReadOnly && !"left".equalsIgnoreCase(pyCheckboxCaptionPosition)) {
			assembler.addCode("tools.appendString(\"&nbsp;<label>\");");
			addCheckBoxLabel(cellPage, bLocalize, tools, assembler, pyCheckboxCaption);
			assembler.addCode("tools.appendString(\"</label>\");");
		}
		assembler.addCode("\n\t\t}");
		return methodName;
	}

	/**
	 * Order matters: focusOnSupport redirects output to the support area, createMethod and
	 * insertMethodName reserve the name, and the control-action generator writes the body through
	 * pyGenJava. close yields the final name, and restoreFocus sends later code back to the
	 * template stream where the caller emits the call.
	 */
	private String generateMethodForControlAction(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize, FirstUseAssembler assembler) {
		String methodName;
		assembler.focusOnSupport();
		IGeneratedMethod method = assembler.createMethod("inclAction", true);
		assembler.addCode("public void ");
		method.insertMethodName(method.put(""));
		assembler.addCode("() {");
		TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateControlAction", new Object[] { cellPage, modePage, bLocalize, pyGenJava });

		assembler.addCode("\n}\n");
		methodName = method.close();
		// restore back to the template
		assembler.restoreFocus();
		return methodName;
	}

	private void addCheckBoxLabel(ClipboardPage cellPage, boolean bLocalize, PublicAPI tools, FirstUseAssembler assembler, String pyCheckboxCaption) {
		// A non-literal caption is treated as a property reference and read at runtime through
		// tools.getProperty.
		if (!StringUtils.isLiteral(pyCheckboxCaption))// it is a property.
		{
			if ("true".equals(tools.getParamValue("bDesignMode"))) {
				TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzValidatePropRef", new Object[] { pyCheckboxCaption, cellPage, tools });
			}
			// Localization is skipped when the control library reports that the property's
			// localization is turned off.
			if (bLocalize && !((Boolean) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzEnabledSkipLocalization", new Object[] { cellPage.getParentProperty(), pyCheckboxCaption }))) {
				assembler.addCode("\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\"" + pyCheckboxCaption
						+ "\").getStringValue(),StreamBuilder.FMT_NORMAL));");
			} else {
				assembler.addCode("\n\t\ttools.appendString(tools.getProperty(\"" + pyCheckboxCaption + "\").getStringValue());");
			}
		} else // it is a literal.
		{
			if (bLocalize) {
				if ("true".equals(tools.getParamValue("bDesignMode")) && StringUtils.isLiteral(pyCheckboxCaption)) {
					TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzValidateFieldValue", new Object[] { ".pyCaption", pyCheckboxCaption, cellPage, tools });
				}
				// The regex removes one pair of surrounding quotes; for example, "Accept" becomes
				// Accept before it is wrapped in a new literal.
				assembler.addCode("\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"" + pyCheckboxCaption.replaceAll("^\"(.*)\"$", "$1")
						+ "\",StreamBuilder.FMT_NORMAL));");
			} else {
				assembler.addCode("\n\t\ttools.appendString(\"" + pyCheckboxCaption.replaceAll("^\"(.*)\"$", "$1") + "\");");
			}
		}
	}

	/**
	 * Emits the formatted value. In the non-vtable constant case, the control library formats
	 * ctrlConstant directly and the incoming methodName is returned. In every other case, an
	 * inclFormattedVal method is created, filled, closed and called, and its name is returned.
	 */
	private String generateFormat(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize, FirstUseAssembler assembler, String ctrlContent, String ctrlConstant, String methodName, ClipboardPage editableModePage) {
		if (!shouldGenerateVTableAssembly() && "constant".equals(ctrlContent))// if
		// control
		// is
		// a
		// constant
		// we
		// need
		// to
		// do
		// some
		// converstion.
		{
			TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateFormat", new Object[] { ctrlConstant, cellPage, modePage, new StringBuffer(), bLocalize, pyGenJava, shouldGenerateVTableAssembly() });
		} else {
			assembler.focusOnSupport();
			IGeneratedMethod method = assembler.createMethod("inclFormattedVal", true);
			assembler.addCode("public void ");
			method.insertMethodName(method.put(""));
			if(shouldGenerateVTableAssembly()){
				// The two parameter lists must match the argument lists emitted at the call sites
				// below for the same mode.
				assembler.addCode("(ClipboardPage runTimeParamPage, boolean isSecuredProp, String activePropValue, boolean isDisplayTextWithParam, String displayTextParamName) {");
			}else{
				assembler.addCode("(boolean isSecuredProp, String activePropValue, boolean isDisplayTextWithParam , String displayTextParamName) {");
			}
			if (shouldGenerateVTableAssembly()) {
				TemplateGenerationUtils.invokeRUF(
						"pega_uiengine_pzcontrol",
						"pzGenerateFormat",
						new Object[] { "(isSecuredProp ? activePropValue : pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true))", cellPage, modePage, new StringBuffer(), bLocalize,
								pyGenJava, shouldGenerateVTableAssembly() });
			} else {
				if ("caption".equals(ctrlContent))// for caption controls we
				// wont to get value from data
				// source and obtain the caption
				// out of it.
				{
					// The list source selects which page holds the data-source settings; any other
					// or missing source uses the editable mode page itself.
					String pyDataSource = editableModePage.getStringIfPresent(".pyListDataSource.pyListSource");
					ClipboardPage dsPage = null;
					if ("datapage".equals(pyDataSource)) {
						dsPage = editableModePage.getPage(".pyListDataSource.pyDataPage");
					} else if ("pageList".equals(pyDataSource)) {
						dsPage = editableModePage.getPage(".pyListDataSource.pyCBPage");
					} else if ("reportdefinition".equals(pyDataSource)) {
						dsPage = editableModePage.getPage(".pyListDataSource.pyReportDefinitionPage");
					} else {
						dsPage = editableModePage;
					}
					String pyActivity = "";
					String pyDT = "";
					String pageName = "";
					String pySourceName = dsPage.getStringIfPresent("pySourceName");
					if ("reportdefinition".equals(pyDataSource)) {
						ClipboardProperty rdParams = dsPage.getProperty("pyReportDefParams");
						pySourceName = mergeRuleAndItsParams(pySourceName, rdParams);
					} else if ("pageList".equals(pyDataSource)) {
						pageName = pySourceName;
						pyActivity = dsPage.getStringIfPresent("pyListPreActivity");
						ClipboardProperty actParams = dsPage.getProperty("pyParams");
						pyActivity = mergeRuleAndItsParams(pyActivity, actParams);
						pyDT = dsPage.getStringIfPresent("pyDTName");
						ClipboardProperty dtParams = dsPage.getProperty("pyDTParams");
						pyDT = mergeRuleAndItsParams(pyDT, dtParams);
					} else if ("datapage".equals(pyDataSource)) {
						pageName = pySourceName;
						ClipboardProperty dpParams = dsPage.getProperty("pyDataPageParams");
						pageName = mergeRuleAndItsParams(pageName, dpParams);
					}
					// The security values are exposed as parameters only while the caption lookup
					// runs, and the block after the format call clears them again.
					assembler.addCode("if (isSecuredProp) { ");
					assembler.addCode("tools.putParamValue(\"proSecurity_isSecuredProp\", isSecuredProp);");
					assembler.addCode("tools.putParamValue(\"proSecurity_activePropValue\", activePropValue);");
					assembler.addCode("}");
					TemplateGenerationUtils.invokeRUF(
							"pega_uiengine_pzcontrol",
							"pzGenerateFormat",
							new Object[] {
									"pega_uiengine_pzcontrol.pzGetCaptionValue(\"" + pyDataSource + "\",\"" + dsPage.getStringIfPresent("pyAppliesTo") + "\",\"" + pySourceName + "\",\"" + pyActivity + "\",\""
											+ pyDT + "\",\"" + pageName + "\",\"" + dsPage.getStringIfPresent("pyPrompt") + "\",\"" + dsPage.getStringIfPresent("pyValue") + "\"," + bLocalize
											+ ",(PegaStreamAPI)tools)", cellPage, modePage, new StringBuffer(), bLocalize, pyGenJava, shouldGenerateVTableAssembly() });
					assembler.addCode("if (isSecuredProp) { ");
					assembler.addCode("tools.putParamValue(\"proSecurity_isSecuredProp\", \"\");");
					assembler.addCode("tools.putParamValue(\"proSecurity_activePropValue\", \"\");");
					assembler.addCode("}");
				} else {
					// Mode pages are read by index 1 and 2; date-time settings come from the
					// first, and the field-value reference comes from the second.
					ClipboardPage modePageData1 = cellPage.getProperty(".pyModes").getPageValue(1);
					ClipboardPage modePageData2 = cellPage.getProperty(".pyModes").getPageValue(2);
					String customTimeZoneMode = modePageData1.getString(".pyCustomTimeZoneMode");
					String dtTimeZonePropRef = modePageData1.getString(".pyDTTimeZonePropRef");
					String dtTimeZoneConst = modePageData1.getString(".pyDTTimeZoneConst");
					boolean isDateTime = customTimeZoneMode != null && !"".equals(customTimeZoneMode);
					if (isDateTime) {
						// A constant time zone is baked in as a literal; a property reference is
						// resolved at runtime, and in both cases it is passed through
						// pyCustomTimeZoneValue.
						if ("constTimeZoneList".equals(customTimeZoneMode)) {
							assembler.addCode("tools.putParamValue(\"pyCustomTimeZoneValue\", \"" + dtTimeZoneConst + "\");");
						} else if ("propertyReference".equals(customTimeZoneMode)) {
							assembler.addCode("String customTZ = tools.getProperty(\"" + dtTimeZonePropRef + "\").getStringValue();");
							assembler.addCode("tools.putParamValue(\"pyCustomTimeZoneValue\",customTZ);");
						}
					}
					String formatTextValue = "(isSecuredProp ? activePropValue : pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true))";
					String propName=cellPage.getString("pyValue").trim();
					// A pyValue that starts with param. or Param. is displayed from the parameter
					// named by displayTextParamName instead of the active value.
					if(propName != null && (propName.startsWith("param.") || propName.startsWith("Param."))){
						formatTextValue =  "tools.getLocalizedTextForString(\"pyCaption\",tools.getParamValue(displayTextParamName))";
					}
					// For field values, the reference with parameters appended replaces the value
					// expression and is also registered as a localized .pyCaption value.
					if("fieldvalue".equals(ctrlContent)) {
						String pyFieldValueRef = modePageData2.getStringIfPresent("pyFieldValueRef");
						pyFieldValueRef = controlRuntimeUtilities.getParametersAppendedFieldValueForNonVtable(cellPage,pyFieldValueRef,"pyFieldValueRef",bLocalize);
						assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(" + pyFieldValueRef + ", \".pyCaption\");");
						formatTextValue = pyFieldValueRef;
					}
					TemplateGenerationUtils.invokeRUF(
							"pega_uiengine_pzcontrol",
							"pzGenerateFormat",
							new Object[] { formatTextValue, cellPage, modePage, new StringBuffer(),
									bLocalize, pyGenJava, shouldGenerateVTableAssembly() });
					// Clears the time-zone parameter so it does not carry over to later controls.
					if (isDateTime && (customTimeZoneMode != null && !"".equals(customTimeZoneMode))) {
						assembler.addCode("tools.putParamValue(\"pyCustomTimeZoneValue\",\"\" );");
					}
				}
			}
			assembler.addCode("\n}\n");
			methodName = method.close();
			// restore back to the template
			assembler.restoreFocus();
			assembler.addCode(methodName);
			if(shouldGenerateVTableAssembly()){
				assembler.addCode("(runTimeParamPage, isSecuredProp, activePropValue , isDisplayTextWithParam , displayTextParamName);\n");
			}else{
				assembler.addCode("(isSecuredProp, activePropValue, isDisplayTextWithParam , displayTextParamName);\n");
			}
		}
		return methodName;
	}

	/**
	 * Appends parameters as name:p1$v1~p2$v2, escaping quotes in values and reading entries by
	 * index from 1. For example, RuleA with id=42 and region=EU gives RuleA:id$42~region$EU; a
	 * null or empty list leaves the name unchanged.
	 */
	private String mergeRuleAndItsParams(String ruleName, ClipboardProperty ruleParams) {
		if (ruleParams != null && ruleParams.size() > 0) {
			ruleName = ruleName + ":";
			for (int i = 0; i < ruleParams.size(); i++) {
				String paramName = ruleParams.getStringValue(i + 1, "pyName");
				String paramValue = ruleParams.getStringValue(i + 1, "pyValue");
				ruleName += paramName + "$" + paramValue.replace("\"", "\\\"");
				if (i != ruleParams.size() - 1) {
					ruleName += "~";
				}
			}
		}
		return ruleName;
	}
}
