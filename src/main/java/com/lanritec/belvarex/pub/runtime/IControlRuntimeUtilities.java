/*
 * Declares, with no implementation, the helpers that control rendering code calls: text style and
 * alignment classes, metadata recorded on IUIComponentMetadata, literal and property-reference
 * registration, editability and when-condition checks, and markup written through
 * StreamBuilderToolKit or PublicAPI. Most methods take the same runtime context of a
 * StreamBuilderToolKit, an IAutoStreamRuntime and clipboard pages, so callers pass those objects
 * along on each call. Several results match the inputs of other methods: shouldAddControlMarkup
 * returns a boolean of the same name that addControlMarkupForVTable takes, and setExpressionId
 * returns an ExpressionPojo holding an id together with its IExpression.
 */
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

public abstract interface IControlRuntimeUtilities {
	/**
	 * Holds what ModuleVersion.register returns for this Id string; like every interface field it
	 * is implicitly public, static and final, and it is set when the interface is initialized.
	 */
	static final String VERSION = ModuleVersion.register("$Id:$");
	static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

	public abstract String unescapeString(String str);

	/**
	 * Folds four inputs, style, alignment, a checkbox-or-radio flag and a format type, into one
	 * String result.
	 */
	public abstract String getClassForTextStyle(String textStyle,
			String textAlign, boolean isCheckboxOrRadio, String pyFormatType);

	/**
	 * Its boolean result has the same name and type as the last parameter of
	 * addControlMarkupForVTable, so it can be passed straight there; mergedCtrlPage has the type
	 * that mergeControlPage returns.
	 */
	public abstract boolean shouldAddControlMarkup(ClipboardPage pg_thisCell, PublicAPI tools,
			ClipboardPage pg_thisModePage, ClipboardPage mergedCtrlPage);

	/**
	 * Unlike the VTable form, this one also takes a maximum length, an action-type flag, a string
	 * type, an edit validation and an input handler, and it does not take the
	 * shouldAddControlMarkup flag.
	 */
	public abstract void addControlMarkupForNonVTable(PublicAPI tools,
			String propName, int maxLength, boolean bIsActionType,
			String methodName, String pyStringType, String pyEditValidate,
			String pyOnInput, String valueListPropName, boolean bIsValueList);

	public abstract void generateCodeForAJAXTracking(String requiredWhen,
			String requiredWhenROC, StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto);

	/**
	 * Decides one boolean from a ControlsInfo.ControlEditOption together with a read-only
	 * condition string, a mode page and a property name.
	 */
	public abstract boolean isControlEditable(ControlsInfo.ControlEditOption ctrlEditiablity,
			IAutoStreamRuntime pzAuto, String cellReadOnlyCond,
			ClipboardPage modePageData2,
			String propName, StreamBuilderToolKit tools);

	public abstract boolean hasPostValueBehavior(ClipboardPage cellPage);

	/**
	 * Both input maps and the result map are keyed by String; the result maps each key to an
	 * AssemblyParameters.
	 */
	public abstract Map<String, AssemblyParameters> getAssemblyParamsMap(Map<String, String> oControlPathsMap,
			StreamBuilderToolKit tools, Map<String, String[]> oCellRuntimeParamsMap, String pxUniqueStreamHash);

	/**
	 * registerNonLiteral, registerLiteral and registerPropertyReference all take propRef,
	 * fieldName, bLocalize, tools, pzAuto and a trailing returnValue flag; only the last two also
	 * need a repeat index and a pega argument.
	 */
	public abstract String registerNonLiteral(String propRef,
			String fieldName, boolean bLocalize,
			StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, boolean returnValue);

	/**
	 * The argument order differs from registerPropertyReference: here pega comes before tools, and
	 * pzAuto after repeatIndx; those arguments differ in type, so a swapped call fails to compile,
	 * but swapping the String arguments would not.
	 */
	public abstract String registerLiteral(String propRef,
			String fieldName, boolean bLocalize,
			PegaStreamAPI pega, StreamBuilderToolKit tools, String repeatIndx,
			IAutoStreamRuntime pzAuto, boolean returnValue);

	public abstract String registerPropertyReference(String propRef,
			String fieldName, boolean bLocalize,
			StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, String repeatIndx,
			PegaStreamAPI pega, boolean returnValue);

	/**
	 * Text style comes in three forms: getTextStyle returns a string, generateMarkupForTextStyle
	 * writes through tools, and this method records it on a metadata object.
	 */
	public abstract void generateMetadataForTextStyle(
			IUIComponentMetadata modePage1, String textStyle);

	public abstract String getActivePropertyName(String propName,
			StreamBuilderToolKit tools);

	public abstract String getEntryHandle(boolean isEditable,
			StreamBuilderToolKit tools);

	public abstract String getValidationString(ClipboardPage cellPage,
			ClipboardPage modePageData1);

	/**
	 * Pairs with getActivePropertyName; both take a StreamBuilderToolKit, but this one works from
	 * a mode page and returns nothing.
	 */
	public abstract void setActivePropertyForReadOnly(ClipboardPage modePage2,
			StreamBuilderToolKit tools);

	public abstract String getTextStyle(String textStyle);

	public abstract void generateMarkupForTextStyle(String textStyle,
			StreamBuilderToolKit tools);

	public abstract String getPlaceHolder(String placeHolder);

	/**
	 * getTypeForTextInput and getPatternForTextInput take the same three arguments;
	 * generateMetadataForPatternAndFormat takes them as well, reordered as formatType, isPassword,
	 * pyDisplayReadOnlyFormatting.
	 */
	public abstract String getTypeForTextInput(String formatType,
			boolean pyDisplayReadOnlyFormatting, boolean isPassword);

	public abstract String getPatternForTextInput(String formatType,
			boolean pyDisplayReadOnlyFormatting, boolean isPassword);

	/**
	 * Takes the same inputs as setExpressionId except expressionId, in a different order, and
	 * reports only a boolean.
	 */
	public abstract boolean getWhenIdentifierMetadata(
			IUIComponentMetadata modePage, ClipboardPage modeDataPage,
			String controlUniqueHash, IAutoStreamRuntime pzAuto, boolean ignoreRequiredWhen);

	/**
	 * Returns an ExpressionPojo rather than a bare id, so the caller receives the id and the
	 * IExpression together.
	 */
	public abstract ExpressionPojo setExpressionId(
			IUIComponentMetadata modePage, boolean ignoreRequiredWhen,
			ClipboardPage modeDataPage, IAutoStreamRuntime pzAuto,
			String controlUniqueHash, String expressionId);

	public abstract void generateMetaDataForDateRangeLabel(ClipboardPage cellPage,
			IUIComponentMetadata datePage, PegaStreamAPI pega,
			StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto,
			HashStringMap additionalArgs);

	/**
	 * Compared with the date range label method, this drops cellPage and adds runTimeParamPage and
	 * paramPage; generateMetadatForOfflineDefault takes the same pages but a repeat index in place
	 * of additionalArgs.
	 */
	public abstract void generateMetadatDateRangeForOfflineDefault(
			IUIComponentMetadata datePage, ClipboardPage runTimeParamPage,
			PegaStreamAPI pega, StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto, ClipboardPage paramPage,
			HashStringMap additionalArgs);

	/**
	 * Width has a metadata form here and a markup form in generateMarkupForControlWidth; both take
	 * the same three strings in the same order.
	 */
	public abstract void generateMetaDataForWidth(IUIComponentMetadata modePage1,
			String ctrlSpecifySize, String ctrlWidth, String ctrlWidthUnits);

	public abstract String getPropID(boolean isValueListParam, String pzPLPropName,
			String propName);

	public abstract void generateMarkupForControlWidth(String ctrlSpecifySize,
			String ctrlWidth, String ctrlWidthUnits,
			StreamBuilderToolKit tools);

	/**
	 * generateMetadataForTooltip and generateMetadataForHelperTextType share one parameter list
	 * and differ only in the third, the tooltip or the helper text type string.
	 */
	public abstract void generateMetadataForTooltip(IUIComponentMetadata modePage1,
			boolean localize, String ctrlTooltip, PegaStreamAPI pega,
			StreamBuilderToolKit tools, String repeatIndx,
			IAutoStreamRuntime pzAuto);

	public abstract void generateMetadataForHelperTextType(
			IUIComponentMetadata modePage1, boolean localize,
			String ctrlHelperTextType, PegaStreamAPI pega,
			StreamBuilderToolKit tools, String repeatIndx,
			IAutoStreamRuntime pzAuto);

	public abstract void generateMetadatForOfflineDefault(
			IUIComponentMetadata modePage1, ClipboardPage runTimeParamPage,
			PegaStreamAPI pega, StreamBuilderToolKit tools,
			String repeatIndx, IAutoStreamRuntime pzAuto, ClipboardPage paramPage);

	public abstract void generateMetadataForTextAlign(IUIComponentMetadata modePage1,
			String ctrlTextAlign);

	/**
	 * Alignment has four String getters: getTextAlign and getTextAlignValue take the raw setting,
	 * getClassForTextAlign takes an alignment, and getClassValueForTextAlign also needs tools.
	 */
	public abstract String getTextAlign(String ctrlTextAlign);

	public abstract String getTextAlignValue(String ctrlTextAlign);

	public abstract String getClassForTextAlign(String textAlign);

	public abstract String getClassValueForTextAlign(StreamBuilderToolKit tools,
			String ctrlTextAlign);

	public abstract void generateMetadataForPatternAndFormat(
			IUIComponentMetadata modePage1, String formatType,
			boolean isPassword, boolean pyDisplayReadOnlyFormatting);

	/**
	 * Takes a StringBuffer, which an implementation can append to, and an addedValidation flag,
	 * and returns a boolean, so a caller can pass the result as addedValidation to a later
	 * validation step.
	 */
	public abstract boolean registerMetadataForMinchars(
			IUIComponentMetadata modePage1, String ctrlMinChars,
			StringBuffer pegaValidation,
			boolean addedValidation);

	/**
	 * The only method here that takes an ISectionRuntime.
	 */
	public abstract String getAutomationID(ClipboardPage cellPage,
			ISectionRuntime pzSection);

	public abstract void generateMarkupForCrossScripting(
			StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto, String activeValue, String placeHolderR,
			boolean isPlaceHolderConfigured);

	public abstract void markUpForReadOnlyFormatting(boolean bOptimizedMarkup,
			String propRef, String activeValue,
			StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto);

	/**
	 * Returns its result as a String, while geterateClientWhenDiv returns nothing and takes the
	 * display, read-only and refresh conditions as strings.
	 */
	public abstract String generateDisabledWhen(ClipboardPage cellPage,
			ClipboardPage modePage, ClipboardPage paramPage,
			StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto);

	public abstract void geterateClientWhenDiv(String strDisplayWhen,
			String strReadOnlyWhen, boolean bAddIndex, boolean bAddSubscript,
			String strRefreshWhen, ClipboardPage paramPage,
			StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto);

	/**
	 * Its two boolean flags match the results of isNumberFormatTemplateApplicable and
	 * isDecimalOrDouble, which can supply them.
	 */
	public abstract String getActiveValueAfterApplyingNumberFormt(
			boolean numberFormatTemplate, boolean isDecimalOrDouble, String activeValue);

	public abstract boolean isNumberFormatTemplateApplicable(String propType,
			String formatType, boolean pyDisplayReadOnlyFormatting);

	public abstract boolean isDecimalOrDouble(String propType);

	public abstract boolean isPassword(String propType);

	public abstract void registerObfuscatedWhen(IUIComponentMetadata modePage,
			String pyObfuscated, String pyObfuscatedWhen, String strObfuscatedWhenCode,
			String pyObfuscatedWhen_Ctrl, String strObfuscatedWhenCode_Ctrl, String controlUniqueHash,
			IAutoStreamRuntime pzAuto);

	public abstract boolean isActionConfigured(ClipboardProperty behaviorProps,
			String action);

	public abstract String getQuotedString(String string);

	public abstract String getObfuscateWhenCondition(ClipboardPage modePageData2);

	public abstract String getHighlightValue(String highlight);

	/**
	 * escapeQuoteEncoding selects whether quote escaping is applied to the returned value.
	 */
	public abstract String getPropertyOrLiteralValue(String appender,
			PublicAPI tools, boolean escapeQuoteEncoding);

	public abstract void addControlMarkupForVTable(PublicAPI tools,
			String propName, String methodName,
			String valueListPropName, boolean bIsValueList, boolean shouldAddControlMarkup);

	public abstract String getUpdatedPropName(String propName);

	/**
	 * Takes both propName and updatedPropName; getUpdatedPropName turns the first into a value of
	 * the second's type.
	 */
	public abstract void validatePropertyExistence(String propName,
			String updatedPropName, String propClass,
			ClipboardPage cellPage, PublicAPI tools,
			IAssemblyStreamSupport fuaInsObject);

	public abstract String getControlFormatForText(String appendStr,
			String prependStr, boolean bObfuscate, boolean bLocalize,
			PublicAPI tools);

	/**
	 * Takes no arguments, unlike getControlFormatForText, which needs append and prepend strings,
	 * two flags and tools.
	 */
	public abstract String getControlFormatForNone();

	public abstract ClipboardPage mergeControlPage(
			ClipboardPage pg_Control, ClipboardPage pg_thisCell,
			StreamBuilderToolKit tools);

	/**
	 * getControlMetaData returns the metadata, while addControlMetaData takes the same six
	 * arguments and returns nothing.
	 */
	public abstract IUIComponentMetadata getControlMetaData(
			StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto, String propName,
			String controlName, ClipboardPage pg_thisCell,
			boolean bLocalize);

	public abstract void addControlMetaData(StreamBuilderToolKit tools,
			IAutoStreamRuntime pzAuto, String propName,
			String controlName, ClipboardPage cellPage,
			boolean bLocalize);

	public abstract boolean isOffline(StreamBuilderToolKit tools);

	/**
	 * whenCondition is a StringBuffer that an implementation can append to, alongside the boolean
	 * it returns.
	 */
	public abstract boolean buildParameterPage(ClipboardProperty paramList,
			String paramPageName, StringBuffer whenCondition,
			StreamBuilderToolKit tools);

	public abstract String getFieldValueorPropValue(String propRef,
			String fieldName, boolean bLocalize,
			StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto,
			String repeatIndx);

	public abstract String getParametersAppendedFieldValue(ClipboardPage cellPage,
			String resolvedFieldValue, String fieldValueProp, String fieldValueName,
			StreamBuilderToolKit tools,
			boolean bLocalise);

	/**
	 * The non-VTable form drops fieldValueName and tools from the parameter list of
	 * getParametersAppendedFieldValue.
	 */
	public abstract String getParametersAppendedFieldValueForNonVtable(
			ClipboardPage cellPage, String resolvedFieldValue,
			String fieldValueProp, boolean bLocalise);

	/**
	 * Mutable holder with two public fields and no constructor; nested in an interface, it is
	 * static anyway, so it is created without an outer instance.
	 */
	public static class ExpressionPojo {
		public String expressionId;
		public IExpression expression;
	}
}
