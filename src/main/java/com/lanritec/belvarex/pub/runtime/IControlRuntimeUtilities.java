package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.ISectionRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.ui.IExpression;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Map;

/**
 * Helper contract used while streaming UI controls; it builds markup, registers client-side
 * metadata and evaluates control settings.
 */
public abstract interface IControlRuntimeUtilities {
	static final String VERSION = ModuleVersion.register("$Id:$");
	static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

	public abstract String unescapeString(String paramString);

	public abstract String getClassForTextStyle(String paramString1,
			String paramString2, boolean paramBoolean, String paramString3);

	/**
	 * Returns true when extra control markup should be emitted for the given pages.
	 */
	public abstract boolean shouldAddControlMarkup(ClipboardPage paramClipboardPage, PublicAPI paramPublicAPI,
			ClipboardPage paramClipboardPage1, ClipboardPage paramClipboardPage2);

	/**
	 * The variant for output that is not a vertical table; see addControlMarkupForVTable for the
	 * counterpart.
	 */
	public abstract void addControlMarkupForNonVTable(PublicAPI paramPublicAPI,
			String paramString1, int paramInt, boolean paramBoolean,
			String paramString2, String paramString3, String paramString4,
			String paramString5, String paramString6, boolean paramBoolean1);

	public abstract void generateCodeForAJAXTracking(String paramString1,
			String paramString2, StreamBuilderToolKit paramStreamBuilderToolKit, IAutoStreamRuntime paramIAutoStreamRuntime);

	/**
	 * Decides editability from the edit option together with the current stream state.
	 */
	public abstract boolean isControlEditable(ControlsInfo.ControlEditOption paramEditOption,
			IAutoStreamRuntime paramIAutoStreamRuntime, String paramString1,
			ClipboardPage paramClipboardPage,
			String paramString2, StreamBuilderToolKit paramStreamBuilderToolKit);

	public abstract boolean hasPostValueBehavior(ClipboardPage paramClipboardPage);

	/**
	 * Maps each key to its assembly parameters, built from the string map and the multi-valued
	 * map.
	 */
	public abstract Map<String, AssemblyParameters> getAssemblyParamsMap(Map<String, String> paramMap,
			StreamBuilderToolKit paramStreamBuilderToolKit, Map<String, String[]> paramMap1, String paramString);

	/**
	 * The three register methods cover non-literal values, literal values and property references;
	 * each returns a string for use in the generated output.
	 */
	public abstract String registerNonLiteral(String paramString1,
			String paramString2, boolean paramBoolean1,
			StreamBuilderToolKit paramStreamBuilderToolKit, IAutoStreamRuntime paramIAutoStreamRuntime, boolean paramBoolean2);

	public abstract String registerLiteral(String paramString1,
			String paramString2, boolean paramBoolean1,
			PegaStreamAPI paramPegaStreamAPI, StreamBuilderToolKit paramStreamBuilderToolKit, String paramString3,
			IAutoStreamRuntime paramIAutoStreamRuntime, boolean paramBoolean2);

	public abstract String registerPropertyReference(String paramString1,
			String paramString2, boolean paramBoolean1,
			StreamBuilderToolKit paramStreamBuilderToolKit, IAutoStreamRuntime paramIAutoStreamRuntime, String paramString3,
			PegaStreamAPI paramPegaStreamAPI, boolean paramBoolean2);

	public abstract void generateMetadataForTextStyle(
			IUIComponentMetadata paramIUIComponentMetadata, String paramString);

	public abstract String getActivePropertyName(String paramString,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	/**
	 * The boolean selects which form of entry handle is returned.
	 */
	public abstract String getEntryHandle(boolean paramBoolean,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	public abstract String getValidationString(ClipboardPage paramClipboardPage,
			ClipboardPage paramClipboardPage1);

	public abstract void setActivePropertyForReadOnly(ClipboardPage paramClipboardPage,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	public abstract String getTextStyle(String paramString);

	public abstract void generateMarkupForTextStyle(String paramString,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	public abstract String getPlaceHolder(String paramString);

	public abstract String getTypeForTextInput(String paramString,
			boolean paramBoolean1, boolean paramBoolean2);

	public abstract String getPatternForTextInput(String paramString,
			boolean paramBoolean1, boolean paramBoolean2);

	/**
	 * Returns whether a when identifier was recorded into the metadata.
	 */
	public abstract boolean getWhenIdentifierMetadata(
			IUIComponentMetadata paramIUIComponentMetadata, ClipboardPage paramClipboardPage,
			String paramString1, IAutoStreamRuntime paramIAutoStreamRuntime, boolean paramBoolean);

	/**
	 * Returns the expression id together with its expression object in an ExpressionPojo.
	 */
	public abstract ExpressionPojo setExpressionId(
			IUIComponentMetadata paramIUIComponentMetadata, boolean paramBoolean,
			ClipboardPage paramClipboardPage, IAutoStreamRuntime paramIAutoStreamRuntime,
			String paramString1, String paramString2);

	/**
	 * Two variants exist for date range metadata, one of them aimed at offline default values.
	 */
	public abstract void generateMetaDataForDateRangeLabel(ClipboardPage paramClipboardPage,
			IUIComponentMetadata paramIUIComponentMetadata, PegaStreamAPI paramPegaStreamAPI,
			StreamBuilderToolKit paramStreamBuilderToolKit, IAutoStreamRuntime paramIAutoStreamRuntime,
			HashStringMap paramHashStringMap);

	/**
	 * The method name is spelled as it stands, so implementations must match it exactly.
	 */
	public abstract void generateMetadatDateRangeForOfflineDefault(
			IUIComponentMetadata paramIUIComponentMetadata, ClipboardPage paramClipboardPage,
			PegaStreamAPI paramPegaStreamAPI, StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime, ClipboardPage paramClipboardPage1,
			HashStringMap paramHashStringMap);

	public abstract void generateMetaDataForWidth(IUIComponentMetadata paramIUIComponentMetadata,
			String paramString1, String paramString2, String paramString3);

	public abstract String getPropID(boolean paramBoolean, String paramString1,
			String paramString2);

	public abstract void generateMarkupForControlWidth(String paramString1,
			String paramString2, String paramString3,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	public abstract void generateMetadataForTooltip(IUIComponentMetadata paramIUIComponentMetadata,
			boolean paramBoolean, String paramString1, PegaStreamAPI paramPegaStreamAPI,
			StreamBuilderToolKit paramStreamBuilderToolKit, String paramString2,
			IAutoStreamRuntime paramIAutoStreamRuntime);

	public abstract void generateMetadataForHelperTextType(
			IUIComponentMetadata paramIUIComponentMetadata, boolean paramBoolean,
			String paramString1, PegaStreamAPI paramPegaStreamAPI,
			StreamBuilderToolKit paramStreamBuilderToolKit, String paramString2,
			IAutoStreamRuntime paramIAutoStreamRuntime);

	/**
	 * The method name is spelled as it stands; renaming it breaks every implementation.
	 */
	public abstract void generateMetadatForOfflineDefault(
			IUIComponentMetadata paramIUIComponentMetadata, ClipboardPage paramClipboardPage,
			PegaStreamAPI paramPegaStreamAPI, StreamBuilderToolKit paramStreamBuilderToolKit,
			String paramString1, IAutoStreamRuntime paramIAutoStreamRuntime, ClipboardPage paramClipboardPage1);

	public abstract void generateMetadataForTextAlign(IUIComponentMetadata paramIUIComponentMetadata,
			String paramString);

	public abstract String getTextAlign(String paramString);

	public abstract String getTextAlignValue(String paramString);

	public abstract String getClassForTextAlign(String paramString);

	public abstract String getClassValueForTextAlign(StreamBuilderToolKit paramStreamBuilderToolKit,
			String paramString);

	public abstract void generateMetadataForPatternAndFormat(
			IUIComponentMetadata paramIUIComponentMetadata, String paramString,
			boolean paramBoolean1, boolean paramBoolean2);

	/**
	 * Appends to the given buffer and reports through the return value whether minimum-character
	 * metadata was registered.
	 */
	public abstract boolean registerMetadataForMinchars(
			IUIComponentMetadata paramIUIComponentMetadata, String paramString,
			StringBuffer paramStringBuffer,
			boolean paramBoolean);

	public abstract String getAutomationID(ClipboardPage paramClipboardPage,
			ISectionRuntime paramISectionRuntime);

	/**
	 * Emits markup into the stream through the toolkit and returns nothing.
	 */
	public abstract void generateMarkupForCrossScripting(
			StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime, String paramString1, String paramString2,
			boolean paramBoolean);

	public abstract void markUpForReadOnlyFormatting(boolean paramBoolean,
			String paramString1, String paramString2,
			StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime);

	public abstract String generateDisabledWhen(ClipboardPage paramClipboardPage1,
			ClipboardPage paramClipboardPage2, ClipboardPage paramClipboardPage3,
			StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime);

	/**
	 * The misspelled method name is part of the contract; implementations and callers must use it
	 * unchanged.
	 */
	public abstract void geterateClientWhenDiv(String paramString1,
			String paramString2, boolean paramBoolean1, boolean paramBoolean2,
			String paramString3, ClipboardPage paramClipboardPage,
			StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime);

	/**
	 * The method name is spelled as it stands; the two flags control how the number format is
	 * applied to the active value.
	 */
	public abstract String getActiveValueAfterApplyingNumberFormt(
			boolean paramBoolean1, boolean paramBoolean2, String paramString);

	public abstract boolean isNumberFormatTemplateApplicable(String paramString1,
			String paramString2, boolean paramBoolean);

	public abstract boolean isDecimalOrDouble(String paramString);

	public abstract boolean isPassword(String paramString);

	public abstract void registerObfuscatedWhen(IUIComponentMetadata paramIUIComponentMetadata,
			String paramString1, String paramString2, String paramString3,
			String paramString4, String paramString5, String paramString6,
			IAutoStreamRuntime paramIAutoStreamRuntime);

	public abstract boolean isActionConfigured(ClipboardProperty paramClipboardProperty,
			String paramString);

	public abstract String getQuotedString(String paramString);

	public abstract String getObfuscateWhenCondition(ClipboardPage paramClipboardPage);

	public abstract String getHighlightValue(String paramString);

	public abstract String getPropertyOrLiteralValue(String paramString,
			PublicAPI paramPublicAPI, boolean paramBoolean);

	/**
	 * The vertical table counterpart of addControlMarkupForNonVTable, taking fewer parameters.
	 */
	public abstract void addControlMarkupForVTable(PublicAPI paramPublicAPI,
			String paramString1, String paramString2,
			String paramString3, boolean paramBoolean1, boolean paramBoolean2);

	public abstract String getUpdatedPropName(String paramString);

	/**
	 * Reports through the assembly stream support and returns nothing.
	 */
	public abstract void validatePropertyExistence(String paramString1,
			String paramString2, String paramString3,
			ClipboardPage paramClipboardPage, PublicAPI paramPublicAPI,
			IAssemblyStreamSupport paramIAssemblyStreamSupport);

	public abstract String getControlFormatForText(String paramString1,
			String paramString2, boolean paramBoolean1, boolean paramBoolean2,
			PublicAPI paramPublicAPI);

	public abstract String getControlFormatForNone();

	/**
	 * Returns one page combining the two control pages.
	 */
	public abstract ClipboardPage mergeControlPage(
			ClipboardPage paramClipboardPage1, ClipboardPage paramClipboardPage2,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	/**
	 * getControlMetaData returns the metadata, while addControlMetaData takes the same arguments
	 * but returns nothing.
	 */
	public abstract IUIComponentMetadata getControlMetaData(
			StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime, String paramString1,
			String paramString2, ClipboardPage paramClipboardPage,
			boolean paramBoolean);

	public abstract void addControlMetaData(StreamBuilderToolKit paramStreamBuilderToolKit,
			IAutoStreamRuntime paramIAutoStreamRuntime, String paramString1,
			String paramString2, ClipboardPage paramClipboardPage,
			boolean paramBoolean);

	public abstract boolean isOffline(StreamBuilderToolKit paramStreamBuilderToolKit);

	/**
	 * Writes into the given buffer and returns a success flag.
	 */
	public abstract boolean buildParameterPage(ClipboardProperty paramClipboardProperty,
			String paramString, StringBuffer paramStringBuffer,
			StreamBuilderToolKit paramStreamBuilderToolKit);

	public abstract String getFieldValueorPropValue(String paramString1,
			String paramString2, boolean paramBoolean,
			StreamBuilderToolKit paramStreamBuilderToolKit, IAutoStreamRuntime paramIAutoStreamRuntime,
			String paramString3);

	public abstract String getParametersAppendedFieldValue(ClipboardPage paramClipboardPage,
			String paramString1, String paramString2, String paramString3,
			StreamBuilderToolKit paramStreamBuilderToolKit,
			boolean paramBoolean);

	/**
	 * The variant for output that is not a vertical table takes no toolkit.
	 */
	public abstract String getParametersAppendedFieldValueForNonVtable(
			ClipboardPage paramClipboardPage, String paramString1,
			String paramString2, boolean paramBoolean);

	/**
	 * Mutable holder pairing an expression id with its expression object; both fields are public
	 * and have no default value.
	 */
	public static class ExpressionPojo {
		public String expressionId;
		public IExpression expression;
	}
}
