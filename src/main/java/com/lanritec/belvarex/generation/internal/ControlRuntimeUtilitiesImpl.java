/*
 * Implements control-runtime helpers that generated UI streams call while rendering controls. They
 * turn cell and mode pages into class attributes, validation lists, when-condition ids, client
 * expressions and display metadata, and they register property references and localizable literals
 * with the runtime context tree. getAssemblyParamsMap drives control assembly: it resolves each
 * cell's section page, fills a runtime-params page from a positional value array, and adds layout
 * facts from getStructuredParamsMapForHash. Methods share state through the stream tools'
 * parameter page (REQUIRED_WHEN, hasPostValueBehavior, controlMarkup, formatter flags), so the
 * writer of a param must run before its reader. getControlMetaData merges cell and control modes
 * into display-text metadata, which addControlMetaData emits as a component.
 */
package com.lanritec.belvarex.generation.internal;

import org.apache.commons.lang.StringEscapeUtils;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.controls.ControlAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.ISectionRuntime;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.ui.IExpression;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.priv.runtime.ui.UIControlsStructuredParameters;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.ControlsInfo;
import com.lanritec.belvarex.pub.runtime.HarnessRUF;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-instance state beyond constants. getAssemblyParamsMap is synchronized but keeps its
 * working maps local, so the lock only serializes concurrent callers on the same instance.
 */
public class ControlRuntimeUtilitiesImpl implements IControlRuntimeUtilities
{

    public final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    /**
     * Registers this module's revision id with ModuleVersion once, at class load; the returned
     * string is kept as a constant.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Shared logger. Assembly and structured-param failures are logged here before being rethrown
     * as PRRuntimeException, while RUF and merge failures are only logged at info level.
     */
    private static final LogHelper oLog = new LogHelper(ControlRuntimeUtilitiesImpl.class);

    /**
     * Value written back to the hasPostValueBehavior param by shouldAddControlMarkup to clear the
     * flag after each control.
     */
    private static final String FALSE_STRING = "false";
    /**
     * Property names on mode and behavior pages: pyBehaviors is the behavior list inside each mode
     * page, and pyAction holds a behavior's action name, which is compared case-insensitively
     * against postvalue and refresh.
     */
    private static final String PYBEHAVIORS = "pyBehaviors";
    private static final String PYACTIONS = "pyAction";

    /**
     * Builds a class attribute from a text style name, lower-casing it and turning spaces into
     * underscores. It returns null for a blank or Standard style and for checkboxes or radios. An
     * alignment class is appended only for number formats. Example: style Heavy Text, align Right,
     * format number gives class='heavy_text rightJustifyStyle' with a trailing space after the
     * closing quote.
     */
    @Override
    public String getClassForTextStyle(String textStyle, String textAlign, boolean isCheckboxOrRadio,
            String pyFormatType)
    {
        String classValue = null;
        if (!(StringUtils.isBlank(textStyle) || textStyle.equalsIgnoreCase("Standard") || isCheckboxOrRadio))
        {
            String textAlignClass = null;
            // Alignment matters only for numbers; for any other format type textAlignClass stays
            // null and the single-class branch below is used.
            if (textAlign != null && "number".equalsIgnoreCase(pyFormatType))
            {
                textAlignClass = getTextAlignValue(textAlign);
            }
            if (textAlignClass != null)
            {
                classValue = "class='" + textStyle.toLowerCase().replace(' ', '_') + " " + textAlignClass + "' ";
            }
            else
            {
                classValue = "class='" + textStyle.toLowerCase().replace(' ', '_') + "' ";
            }

        }
        return classValue;
    }

    @Override
    public String getControlFormatForText(String appendStr, String prependStr, boolean bObfuscate, boolean bLocalize,
            PublicAPI tools)
    {
        prependStr = getPropertyOrLiteralValue(prependStr, tools, true);
        appendStr = getPropertyOrLiteralValue(appendStr, tools, true);

        StringBuffer temp = new StringBuffer("");
        temp.append("T");
        temp.append("&&");
        temp.append(bObfuscate);
        temp.append("&&");
        // An empty prepend or append is written as * so it still occupies its own slot between the
        // && separators.
        if (prependStr != null && !(prependStr.equals("")))
        {
            temp.append(prependStr);
        }
        else
        {
            temp.append("*");
        }
        temp.append("&&");
        if (appendStr != null && !(appendStr.equals("")))
        {
            temp.append(appendStr);
        }
        else
        {
            temp.append("*");
        }
        temp.append("&&");
        temp.append(new Boolean(bLocalize).toString());
        return temp.toString();

    }

    /**
     * Token used when no formatting applies, the counterpart of the T&&… token from
     * getControlFormatForText.
     */
    @Override
    public String getControlFormatForNone()
    {
        return "NF";
    }

    /**
     * Copies each pyName/pyValue row of paramList into the tools' parameter page and reports
     * whether any value was a plain property reference. Such references are also appended to
     * whenCondition as '<ref> Changes || ', and the trailing ' || ' is left for the caller to
     * handle. Rows with an empty name are skipped. Example: rows (A, "x") and (B, .Total) set A to
     * x and B to the value of .Total, append '.Total Changes || ' and return true.
     */
    @Override
    public boolean buildParameterPage(ClipboardProperty paramList, String paramPageName, StringBuffer whenCondition,
            StreamBuilderToolKit tools)
    {

        boolean returnValue = false;

        if (paramList != null && paramList.size() > 0)
        {

            for (int i = 0; i < paramList.size(); i++)
            {
                // Clipboard list indexes start at 1, hence i + 1.
                String paramName = paramList.getStringValue(i + 1, "pyName");
                String paramValue = paramList.getStringValue(i + 1, "pyValue");
                if (!("".equals(paramName)))
                {
                    if (!StringUtils.isLiteral(paramValue))
                    {
                        // A param. prefix in any case copies another parameter: substring(6) drops
                        // the six characters of that prefix, and a value that is exactly two
                        // double quotes is cleared to empty.
                        if (paramValue.toLowerCase().startsWith("param."))
                        {
                            tools.putParamValue(paramName,
                                    tools.getParamValue(paramValue.substring(6)).replaceAll("^\\\"\"$", ""));
                        }
                        else
                        {
                            // Only property references mark a change dependency; param copies and
                            // literals leave returnValue untouched.
                            returnValue = true;
                            whenCondition.append(paramValue + " Changes || ");
                            tools.putParamValue(paramName, tools.getProperty(paramValue).getStringValue());
                        }
                    }
                    else
                    {
                        // A literal loses one leading and one trailing double quote, so "abc"
                        // becomes abc while inner quotes stay.
                        tools.putParamValue(paramName, paramValue.replaceAll("^\"|\"$", ""));
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Resolves a field value for generated output. A non-literal reference becomes an action token
     * wrapped in #~ and ~# markers. A localized literal is looked up through
     * getLocalizedTextForString. Otherwise the literal is unquoted and, unless the
     * skipDoubleEscape param is true, each inner quote gets a backslash. Example: the unlocalized
     * literal "a"b" with enclosing quotes gives a\"b.
     */
    @Override
    public String getFieldValueorPropValue(String propRef, String fieldName, boolean bLocalize,
            StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, String repeatIndx)
    {
        StringBuilder token = new StringBuilder();
        String tokenSplSymbolsStart = "#~";
        String tokenSplSymbolsEnd = "~#";
        String fieldValueOrPropValue = null;
        if (!(Boolean.valueOf(StringUtils.isLiteral(propRef))))
        {
            fieldValueOrPropValue = token.append(tokenSplSymbolsStart
                    + pzAuto.getUIComponentRuntime().generateActionToken(propRef) + tokenSplSymbolsEnd).toString();
        }
        else
        {
            if (bLocalize)
            {
                // The key is the text after trimEscapeQuote, plus a separator that is the two
                // characters backslash and t (not a tab), wrapped in quotes by quoteStr and
                // followed by repeatIndx.
                fieldValueOrPropValue = tools.getLocalizedTextForString(fieldName,
                        quoteStr(trimEscapeQuote(propRef) + "\\t") + repeatIndx, (byte) 0);
            }
            else
            {
                //if the string is not client escaped than insert \\ so that java will treat it as a escaped string and not in case if its client encoded. 
                if ("true".equals(tools.getParamValue("skipDoubleEscape")))
                {
                    // The regex strips the enclosing quotes only when the value both starts and
                    // ends with one; embedded quotes are left as they are.
                    fieldValueOrPropValue = propRef.replaceAll("^\"(.*)\"$", "$1");
                }
                else
                {
                    fieldValueOrPropValue = propRef.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"", "\\\\\"");
                }
            }
        }
        return fieldValueOrPropValue;
    }

    /**
     * Stores the required-when condition and its run-on-client flag as the REQUIRED_WHEN and
     * REQUIRED_WHEN_ROC params, which setExpressionId later reads through the runtime's stream
     * tools. When the condition runs on the client, every property it references is also
     * registered with the change tracker named by the AJAXTrackID param. Example: .Status on step
     * page pyWorkPage is tracked as pyWorkPage.Status.
     */
    @Override
    public void generateCodeForAJAXTracking(String requiredWhen, String requiredWhenROC, StreamBuilderToolKit tools,
            IAutoStreamRuntime pzAuto)
    {
        //Record what has been used for tracking
        tools.putParamValue("REQUIRED_WHEN", requiredWhen);
        tools.putParamValue("REQUIRED_WHEN_ROC", requiredWhenROC);
        // Tracking is set up only for a non-empty condition whose run-on-client flag is exactly
        // true.
        if (!("".equals(requiredWhen)) && "true".equals(requiredWhenROC))
        {
            // Collecting the names into a set collapses duplicates before they are registered.
            Set propSet = new HashSet();
            propSet.addAll(HarnessRUF.getPropsForTracking(false, requiredWhen));
            if (!propSet.isEmpty())
            {
                // Exceptions from the tracker lookup or registration are caught below and dropped,
                // so a tracking failure does not abort generation.
                try
                {
                    //track RequiredWhen properties only if AJAXTrackId is not null or ""
                    if (tools.getParamValue("AJAXTrackID") != null && !tools.getParamValue("AJAXTrackID").equals(""))
                    {
                        IStreamChangeTracker req_changeTracker = pzAuto
                                .getChangeTracker(tools.getParamValue("AJAXTrackID"));

                        Iterator iterator = propSet.iterator();
                        while (iterator.hasNext())
                        {
                            String strProp = (String) iterator.next();

                            if (strProp.startsWith("."))
                            {
                                req_changeTracker.trackValueChanges(tools.getStepPage().getReference() + strProp, -1L);
                            }
                            else
                            {
                                req_changeTracker.trackValueChanges(strProp, -1L);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }

        }
    }

    /**
     * Maps the edit option to an editability flag. READ_ONLY_ALWAYS gives false and EDITABLE gives
     * true. READ_ONLY_CONDITION evaluates cellReadOnlyCond through the section's control, and AUTO
     * lets the control decide without a condition; any other option leaves false. Two overrides
     * then follow in order: read-only formatting can force false, and templating mode then forces
     * true.
     */
    @Override
    public boolean isControlEditable(ControlsInfo.ControlEditOption ctrlEditiablity, IAutoStreamRuntime pzAuto,
            String cellReadOnlyCond, ClipboardPage modePageData2, String propName, StreamBuilderToolKit tools)
    {
        boolean isEditable = false;
        if (ctrlEditiablity == ControlsInfo.ControlEditOption.READ_ONLY_ALWAYS)
        {
            isEditable = false;
        }
        else if (ctrlEditiablity == ControlsInfo.ControlEditOption.EDITABLE)
        {
            isEditable = true;
        }
        else if (ctrlEditiablity == ControlsInfo.ControlEditOption.READ_ONLY_CONDITION)
        {
            isEditable = pzAuto.getSection().getControl().isControlEditable(true, cellReadOnlyCond);
        }
        else if (ctrlEditiablity == ControlsInfo.ControlEditOption.AUTO)
        {
            isEditable = pzAuto.getSection().getControl().isControlEditable(false, null);
        }

        // If ShowInReadOnlyMode Rule Formatting is checked for a field on a section
        // and if property in triage providing that section has a message,
        // then do not context the bad property as cell goes into ReadOnly mode.
        if ("true".equalsIgnoreCase(modePageData2.getStringIfPresent("pyShowReadonlyFormatting")) && isEditable
                && "true".equals(tools.getParamValue("getReadonlyFormat"))
                && !tools.getStepPage().getProperty(propName).hasAttrError())
        {
            isEditable = false;
        }

        //In UI templating mode keep the original isControlEditable result as a param
        if (pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y')
        {
            // The computed result is saved as isControlEditableOriginal before being overridden.
            // Because this step runs last, the saved value already includes the
            // read-only-formatting override.
            tools.putParamValue("isControlEditableOriginal", isEditable);
            isEditable = true;
        }

        return isEditable;

    }

    /**
     * Sets hasReadOnlyBehaviors to true when the second mode page of pyModes lists at least one
     * behavior. Otherwise the param is left untouched rather than set to false.
     */
    public void setReadOnlyBehaviorsParam(ClipboardPage cellPage, ClipboardPage runtimeParams)
    {
        ClipboardProperty modesProp = cellPage.getProperty("pyModes");

        if (modesProp != null && modesProp.size() > 0 && modesProp.getPageValue(2) != null
                && modesProp.getPageValue(2).getProperty(PYBEHAVIORS).size() >= 1)
        {
            runtimeParams.putString("hasReadOnlyBehaviors", "true");
        }
    }

    /**
     * Returns true as soon as any of these holds: the cell's click action is POSTCELL, any mode
     * has pyShowReadonlyFormatting set to true, or any behavior in any mode has the action
     * postvalue in any case. Example: a cell whose first mode has no behaviors but whose second
     * mode has a postvalue behavior returns true while scanning the second mode.
     */
    @Override
    public boolean hasPostValueBehavior(ClipboardPage cellPage)
    {
        String clientEventType = cellPage.getString("pyClientAction");
        if (clientEventType != null && clientEventType.equals("POSTCELL"))
        {
            return true;
        }
        else
        {
            // Each element of pyModes is a mode page carrying its own pyBehaviors list, which the
            // inner loop scans.
            Iterator<ClipboardProperty> iter = cellPage.getProperty(".pyModes").iterator();
            ClipboardProperty modeProperty;
            while (iter.hasNext())
            {
                modeProperty = iter.next();
                if ("true"
                        .equalsIgnoreCase(modeProperty.getPageValue().getStringIfPresent("pyShowReadonlyFormatting")))
                {
                    return true;
                }
                ClipboardProperty behaviorProp = modeProperty.getProperty(PYBEHAVIORS);
                Iterator<ClipboardProperty> behaviorPropIter = behaviorProp.iterator();
                while (behaviorPropIter.hasNext())
                {
                    ClipboardProperty behaviorProperty = behaviorPropIter.next();
                    String action = behaviorProperty.getPageValue().getString(PYACTIONS);
                    if ("postvalue".equalsIgnoreCase(action))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Offline generation requires three things: pxRequestor.pzIsOfflineEnabled is exactly true,
     * the package runtime allows packaging, and the isForPackagingTempWorkPage param is not true.
     * The tools object is cast to PegaAPI without a check, so callers must pass one.
     */
    @Override
    public boolean isOffline(StreamBuilderToolKit tools)
    {
        boolean isOffline = false;

        PegaAPI pegaAPI = (PegaAPI) tools;
        String pzIsOfflineEnabled = tools.getProperty("pxRequestor.pzIsOfflineEnabled").getStringValue();
        if (!(StringUtils.isBlank(pzIsOfflineEnabled)))
        {
            if ("true".equals(pzIsOfflineEnabled))
            {
                isOffline = true;
            }
        }
        String isForPackagingTempWorkPage = "";
        // Without a parameter page the packaging flag stays empty, which counts as not packaging a
        // temp work page.
        if (tools.getParameterPage() != null)
        {
            isForPackagingTempWorkPage = tools.getParamValue("isForPackagingTempWorkPage");
        }
        // Offline status is true only if packaging is allowed
        // and pxRequestor.pzIsOfflineEnabled is set to true
        return isOffline && pegaAPI.getPackageRuntime().canPackage() && !"true".equals(isForPackagingTempWorkPage);

    }

    /**
     * Builds assembly parameters for every control in oControlPathsMap. Keys have the form
     * cellId||sectionInsKey and values path||controlCellPath; the section part is optional, and
     * without it the step page acts as the section page. For each entry, the section rule is
     * opened and, when flagged, merged with its design template. The cell is then located and
     * stamped with the stream hash, section key and path, and a runtime-params page is filled from
     * oCellRuntimeParamsMap.
     */
    @Override
    public synchronized Map<String, AssemblyParameters> getAssemblyParamsMap(Map<String, String> oControlPathsMap,
            StreamBuilderToolKit tools, Map<String, String[]> oCellRuntimeParamsMap, String pxUniqueStreamHash)
    {
        Map<String, AssemblyParameters> oAssemblyParamsMap = new HashMap<>();
        // Caches opened section pages by inskey for this call only, so a section shared by many
        // controls is read from the database and template-merged once.
        Map<String, ClipboardPage> oSectionPageMap = new HashMap<>();
        try
        {
            Map.Entry pair;
            //This map will be of the form <Cell / Control Key || Section Ins Key, Cell Path || Control Cell Path>
            Iterator it = oControlPathsMap.entrySet().iterator();
            while (it.hasNext())
            {
                pair = (Map.Entry) it.next();
                //Get the unique id for the cell / control from the hash map
                String cellID = (String) pair.getKey();
                String hashCellKey = cellID;
                String path = (String) pair.getValue();
                // Example: key btn1||SECTIONKEY splits into cellID btn1 and sectionInsKey
                // SECTIONKEY, while a key without || leaves sectionInsKey empty and selects the
                // step page below.
                String[] cellArr = cellID.split("\\|\\|");
                cellID = cellArr[0];
                String sectionInsKey = "";
                if (cellArr.length > 1)
                {
                    sectionInsKey = cellArr[1];
                }

                //split control cell path
                String[] pathArr = path.split("\\|\\|");
                path = pathArr[0];
                String ctrlCellPath = null;
                if (pathArr.length > 1)
                {
                    ctrlCellPath = pathArr[1];
                }
                ClipboardPage oSectionPage = null;
                boolean isEditMode = false;
                if (tools.getParameterPage() != null)
                {
                    isEditMode = "true".equals(tools.getParamValue("pzFetchAssemblyParametersInEditMode"));
                }
                String isUsingDesignTemplate = null;
                // If we are in edit mode then we will get the assembly parameter with uncommited values of a control during a live edit scenario
                // by setting the assembly parameter page to the current page instead of fetching the page from database
                if (!("".equals(sectionInsKey)) && !isEditMode)
                {
                    oSectionPage = oSectionPageMap.get(sectionInsKey);
                    try
                    {
                        if (oSectionPage == null)
                        {
                            oSectionPage = tools.getDatabase().open(sectionInsKey, false, false, false, null);
                            // The design-template flag counts as set for any non-empty value other
                            // than false.
                            isUsingDesignTemplate = oSectionPage.getStringIfPresent("pyIsUsingDesignTemplate");
                            if (isUsingDesignTemplate != null && !"false".equals(isUsingDesignTemplate)
                                    && !("".equals(isUsingDesignTemplate)))
                            {
                                StringMap actKeys = new HashStringMap();
                                actKeys.putString("pyClassName", "Rule-HTML-Section");
                                actKeys.putString("pyActivityName", "pzMergeWithDesignTemplate");
                                // The merge activity runs on the freshly opened page before it is
                                // cached, so later entries with the same inskey get the page as it
                                // is after the activity.
                                tools.doActivity(actKeys, oSectionPage, null);
                            }
                            oSectionPageMap.put(sectionInsKey, oSectionPage);
                        }

                    }
                    catch (DatabaseException e)
                    {
                        // A database failure is only logged. oSectionPage stays null, and the null
                        // check below skips the entry, so the result has no key for it.
                        oLog.error("Unable to open object by handle for inskey:" + sectionInsKey + e.getMessage(), e);
                    }
                }
                else
                {

                    oSectionPage = tools.getStepPage();
                }
                ClipboardProperty cellProp;

                //If oSectionPage is not null then proceed else skip processing
                if (oSectionPage != null)
                {
                    //If the cell is not on the section page, look it up on the step page and then on its top level page
                    cellProp = oSectionPage.getIfPresent(path);
                    // Lookup order is section page, then step page, then the step page's top-level
                    // page. The step page also becomes oSectionPage here, which changes where
                    // pzChecksum is read later.
                    if (cellProp == null)
                    {
                        oSectionPage = tools.getStepPage();
                        cellProp = oSectionPage.getIfPresent(path);
                        if (cellProp == null)
                        {
                            cellProp = oSectionPage.getTopLevelPage().getIfPresent(path);
                        }
                    }

                    // The design-template flag is re-read from the top-level page of the cell
                    // actually found, because the cell may have come from the step page instead of
                    // the opened section.
                    isUsingDesignTemplate = cellProp.getTopLevelPage().getStringIfPresent("pyIsUsingDesignTemplate");
                    // This condition is added to get the correct cell page when a Design Template is used.
                    if (isUsingDesignTemplate != null && !("false".equals(isUsingDesignTemplate))
                            && !("".equals(isUsingDesignTemplate)))
                    {
                        if (ctrlCellPath != null && ctrlCellPath != path)
                        {
                            // With a design template, the control's own cell path, when given and
                            // present on the top-level page, replaces the cell found by path.
                            ClipboardProperty tempCellProp = oSectionPage.getTopLevelPage().getIfPresent(ctrlCellPath);
                            if (tempCellProp != null)
                            {
                                cellProp = tempCellProp;
                            }
                        }
                    }
                    //get the control cell page
                    ClipboardPage controlCellPage = cellProp.getPageValue();

                    //set the unique stream hash in controlcell so that it can be read directly in changetracker
                    controlCellPage.putString("pxUniqueStreamHash", pxUniqueStreamHash);
                    controlCellPage.putString("pxControlSectionInsKey", sectionInsKey);
                    controlCellPage.putString("pxControlCellPath", path);

                    // A page from the factory holds this control's runtime params and is handed to
                    // the assembly parameters below.
                    ClipboardPage runTimeParamsPage = ClipboardPageFactory.acquire();
                    runTimeParamsPage.putString("pxObjClass", "@baseclass");
                    //add CELL ruleLabelFieldValue so that it can be used during runtime
                    if (controlCellPage.getIfPresent(".pyLabelFieldValue") != null)
                    {
                        runTimeParamsPage.putString("CtrlLabelFieldValue",
                                StringUtils.crossScriptingFilter(controlCellPage.getString("pyLabelFieldValue")));
                    }
                    // The array is positional: [0] is the UI element, [1] the control name, then
                    // one value per tool param name from getParamsFromParamPage, then one per
                    // entry of getParamNamesArray. Example: tool params a,b and one runtime param
                    // name need five values, read at indexes 2, 3 and 4.
                    String[] paramValuesArr = oCellRuntimeParamsMap.get(hashCellKey);
                    String uiElement = paramValuesArr[0];
                    String controlName = paramValuesArr[1];

                    // Both loops share index, so the second list continues where the first
                    // stopped.
                    String[] toolsParams = ControlsInfo.getParamsFromParamPage(uiElement).split(",");
                    int index = 2;
                    runTimeParamsPage.putString("uielement", paramValuesArr[0]);
                    for (int i = 0; i < toolsParams.length; i++)
                    {
                        String paramName = toolsParams[i];
                        String paramValue = paramValuesArr[index++];
                        runTimeParamsPage.putString(paramName, paramValue);
                    }
                    List<ControlsInfo.RuntimeParam> paramNamesList = ControlsInfo.getParamNamesArray(uiElement);
                    for (int paramNamesIndex = 0; paramNamesIndex < paramNamesList.size(); paramNamesIndex++)
                    {
                        String paramName = paramNamesList.get(paramNamesIndex).getPropertyName();
                        String paramValue = paramValuesArr[index++];
                        runTimeParamsPage.putString(paramName, paramValue);
                    }

                    // The page must be filled before the structured params are computed, because
                    // that call reads pzFromGrid from it and may write pySection into it.
                    setReadOnlyBehaviorsParam(controlCellPage, runTimeParamsPage);
                    runTimeParamsPage.putString("pxUniqueStreamHash", pxUniqueStreamHash);
                    runTimeParamsPage.putString("pyIsOffline", Boolean.valueOf(isOffline(tools)).toString());

                    // construct structured params for hash
                    // Perform assembly using the given params
                    AssemblyParameters assemblyParams = ((PegaAPI) tools).getStreamAssemblyParameters(sectionInsKey,
                            path, oSectionPage.getInteger("pzChecksum"), controlName, controlCellPage,
                            runTimeParamsPage,
                            getStructuredParamsMapForHash(controlCellPage, uiElement, runTimeParamsPage));
                    // The result is keyed by cellID and sectionInsKey rather than the original
                    // key, so a key without a section becomes, for example, btn1|| with an empty
                    // section part.
                    oAssemblyParamsMap.put(cellID + "||" + sectionInsKey, assemblyParams);
                }

            }
            return oAssemblyParamsMap;
        }
        catch (Throwable t)
        {
            oLog.error("Error initializing Assembly Params", t);
            throw new PRRuntimeException(t);

        }
    }

    /**
     * Derives a small map of layout facts used for the assembly hash: whether the cell sits in an
     * ACTION body, in a header table, or in the pyDirtyCheckConfirm section, whether it is in a
     * next-gen grid, and whether it comes from a grid. It returns null when neither mode has
     * behaviors, for a label with no mode-2 behaviors, and for cells in a pyRegions layout.
     * Refresh behaviors that target thisSection also write pySection into runTimeParamsPage.
     */
    public Map<String, String> getStructuredParamsMapForHash(ClipboardPage cellPage, String uiElement,
            ClipboardPage runTimeParamsPage)
    {

        ClipboardProperty modesProp = cellPage.getProperty("pyModes");
        // Both mode pages are read by their 1-based index, so pyModes needs at least two entries.
        int modePage1BehaviorSize = modesProp.getPageValue(1).getProperty(PYBEHAVIORS).size();
        int modePage2BehaviorSize = modesProp.getPageValue(2).getProperty(PYBEHAVIORS).size();

        if (modePage1BehaviorSize == 0 && modePage2BehaviorSize == 0)
        {
            return null;
        }
        else
        {
            // A label without read-only behaviors needs no structured params
            if ("label".equals(uiElement))
            {
                if (modePage2BehaviorSize == 0)
                    return null;
            }
        }

        String bodyType = "";

        String isBodyTypeAction = "F";
        String isInHeaderTable = "F";
        String isPyDirtyCheckConfirm = "F";
        String strRuleName = null;
        String isOptimisedGrid = "false";
        HashMap<String, String> structredParamsForHash = new HashMap<>();
        if (cellPage != null)
        {

            try
            {
                // Walks up the clipboard structure: the cell page sits in pyCells, whose row sits
                // in pyRows, whose table sits under a section body.
                ClipboardProperty cp_thisCell = cellPage.getParentProperty();//pyCell property
                ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
                ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();// pyRows property
                ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
                ClipboardProperty cp_pyTable = null;
                ClipboardProperty cp_pySectionBody = null;
                // Cells under pyRegions have no table or section body to inspect, and the else
                // branch returns null for them.
                if (!("pyRegions".equalsIgnoreCase(cp_pyRows.getName())))
                {
                    //either pyTable (in normal case) or pyHeaderTable
                    cp_pyTable = cp_pyRows.getParentProperty();
                    cp_pySectionBody = cp_pyTable.getParentProperty(); // pySectionBody property
                    ClipboardProperty cpSections;
                    // A header table's section body has pySections as its direct parent. For a
                    // normal table, three parent steps from the section body are needed to reach
                    // pySections.
                    if ("pyHeaderTable".equalsIgnoreCase(cp_pyTable.getName()))
                    {
                        cpSections = cp_pySectionBody.getParentProperty(); // pySections property
                    }
                    else
                    {
                        ClipboardProperty cpParentSectionBody = cp_pySectionBody.getParentProperty();
                        cpSections = cpParentSectionBody.getParentProperty().getParentProperty(); // pySections property
                    }
                    ClipboardPage pgSectionRule = cpSections.getParentPage(); //page to which pySections property belongs to i.e. Section
                    strRuleName = pgSectionRule.getStringIfPresent("pyRuleName");

                    //If the field belongs to the section include the parent section, trace till the root section
                    if (strRuleName == null)
                    {
                        // When the immediate section has no pyRuleName, the loop climbs until it
                        // finds a property named pySections whose owning page has one. It stops at
                        // the first name found or at the root.
                        if (cpSections != null)
                        {
                            ClipboardProperty cpRightSection = cpSections.getParentProperty();
                            while (cpRightSection != null && strRuleName == null)
                            {
                                if ("pySections".equals(cpRightSection.getName()))
                                {
                                    ClipboardPage cpRightSectionRule = cpRightSection.getParentPage();
                                    strRuleName = cpRightSectionRule.getStringIfPresent("pyRuleName");
                                }
                                cpRightSection = cpRightSection.getParentProperty();
                            }
                        }
                    }
                    if (cp_pySectionBody != null && cp_pySectionBody.isPage())
                    {
                        ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();

                        bodyType = pg_pySectionBody.getString("pyBodyType");
                        ClipboardProperty cpGridProps = pg_pySectionBody.getProperty("pyGridProps");
                        if (cpGridProps != null)
                        {
                            // pyNextGenGrid is compared case-insensitively and normalized to
                            // lower-case true or false.
                            isOptimisedGrid = cpGridProps.getStringValue("pyNextGenGrid").equalsIgnoreCase("true")
                                    ? "true"
                                    : "false";
                        }
                    }
                    if ("ACTION".equals(bodyType))
                    {
                        isBodyTypeAction = "T";
                    }
                    if ("pyHeaderTable".equalsIgnoreCase(cp_pyTable.getName()))
                    {
                        isInHeaderTable = "T";
                    }
                    if ("pyDirtyCheckConfirm".equalsIgnoreCase(strRuleName))
                    {
                        isPyDirtyCheckConfirm = "T";
                    }

                    structredParamsForHash.put("isBodyTypeAction", isBodyTypeAction);
                    structredParamsForHash.put("isInHeaderTable", isInHeaderTable);
                    structredParamsForHash.put("isPyDirtyCheckConfirm", isPyDirtyCheckConfirm);
                    structredParamsForHash.put("pyNextGenGrid", isOptimisedGrid);
                    // pzFromGrid is added only when true; a missing key means the cell does not
                    // come from a grid.
                    if (runTimeParamsPage.getBoolean("pzFromGrid"))
                    {
                        structredParamsForHash.put("pzFromGrid", "T");
                    }
                    // Mode 2 is processed after mode 1, so when both carry a thisSection refresh,
                    // mode 2's stream name is the one left in pySection.
                    if (modePage1BehaviorSize >= 1)
                    {
                        setRefreshActionStreamName(modesProp.getPageValue(1).getProperty(PYBEHAVIORS),
                                runTimeParamsPage);
                    }

                    if (modePage2BehaviorSize >= 1)
                    {
                        setRefreshActionStreamName(modesProp.getPageValue(2).getProperty(PYBEHAVIORS),
                                runTimeParamsPage);
                    }
                }
                else
                {
                    return null;
                }
            }
            catch (Throwable t)
            {
                // Any failure during the walk, such as a missing parent, is logged and rethrown;
                // getAssemblyParamsMap then logs it again and wraps it once more.
                oLog.error("Error initializing structred params for hash", t);
                throw new PRRuntimeException(t);
            }
        }

        return structredParamsForHash;
    }

    /**
     * Scans a behavior list for refresh actions whose API page targets thisSection and stores that
     * page's top-level pyStreamName as pySection. Other actions and targets are ignored, and a
     * later match overwrites an earlier one.
     */
    private void setRefreshActionStreamName(ClipboardProperty pyBehaviors, ClipboardPage runTimeParamsPage)
    {
        ClipboardProperty cpActionAPI;
        ClipboardPage pgActionAPI;
        Iterator behaviorPropIter = pyBehaviors.iterator();
        ClipboardProperty behaviorProp;
        while (behaviorPropIter.hasNext())
        {
            behaviorProp = (ClipboardProperty) behaviorPropIter.next();
            if ("refresh".equalsIgnoreCase(behaviorProp.getPageValue().getString(PYACTIONS)))
            {
                cpActionAPI = behaviorProp.getPageValue().getProperty("pyActionAPI");
                pgActionAPI = cpActionAPI.getPageValue();
                String target = pgActionAPI.getString("pyTarget");
                if ("thisSection".equals(target))
                {
                    //Get the root section's stream name
                    runTimeParamsPage.putString("pySection", pgActionAPI.getTopLevelPage().getString("pyStreamName"));
                }
            }

        }
    }

    /**
     * Throws when the checksum recorded at assembly time differs from the current one, which
     * signals that the section must be reassembled. Otherwise it returns true so the check can sit
     * inside a condition.
     */
    static boolean validateCheckSum(int aAssemblyCheckSum, int aNewChekSum)
    {
        if (aAssemblyCheckSum != aNewChekSum)
        {
            throw new IllegalStateException(
                    "Section checksum modification has been detectd as section has been re-saved , Mark the section for re-assembly");
        }
        return true;
    }

    /**
     * Registers a property reference for client binding and returns the name the caller should
     * use. parent. and top. references resolve to the full reference of the property they point
     * to. param. or Param. references are replaced by the parameter's value and are not added to
     * the context tree; anything else is added as a property. Example: param.Label with Label set
     * to Name returns Name.
     */
    @Override
    public String registerNonLiteral(String propRef, String fieldName, boolean bLocalize, StreamBuilderToolKit tools,
            IAutoStreamRuntime pzAuto, boolean returnValue)
    {
        String tempProp = propRef;
        // The parent/top test ignores case, while the param test below matches only the two
        // spellings param. and Param..
        if ((tempProp.toLowerCase().startsWith("parent.") || tempProp.toLowerCase().startsWith("top.")))
        {
            tempProp = tools.getProperty(tempProp).getReference();
        }

        if ((propRef.startsWith("param.")) || (propRef.startsWith("Param.")))
        {
            // The text after the first dot is the parameter name.
            tempProp = tools.getParamValue(propRef.substring(propRef.indexOf(".") + 1));
        }
        else
        {
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(tempProp);
        }

        // The localized value is keyed by the resolved name, or by the parameter's value for a
        // param reference.
        if (bLocalize)
        {
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(tempProp, fieldName);
        }
        return tempProp;
    }

    /**
     * Delegates to commons-lang unescapeJava, turning Java escape sequences such as backslash-n
     * into the characters they denote.
     */
    @Override
    public String unescapeString(String str)
    {
        return StringEscapeUtils.unescapeJava(str);
    }

    /**
     * Registers a quoted literal and returns its text. trimEscapeQuote strips the outer quotes and
     * escapes the inner ones, and unescapeJava then undoes that while also resolving other escape
     * sequences, so "a"b" becomes a"b. When packaging is possible, the text is only looked up for
     * translation. Otherwise it is added to the context tree as a localized value, and it is also
     * looked up unless returnValue is set.
     */
    @Override
    public String registerLiteral(String propRef, String fieldName, boolean bLocalize, PegaStreamAPI pega,
            StreamBuilderToolKit tools, String repeatIndx, IAutoStreamRuntime pzAuto, boolean returnValue)
    {
        String trimEscape = trimEscapeQuote(propRef);
        trimEscape = StringEscapeUtils.unescapeJava(trimEscape);

        if (bLocalize)
        {
            /*Register Localizable string as token, and allocate text for translation lookups in bundles*/
            if (pega.getPackageRuntime().canPackage())
            {
                // The lookup key joins the unescaped text, the two characters backslash and t, and
                // repeatIndx.
                tools.getLocalizedTextForString(fieldName, trimEscape + "\\t" + repeatIndx, (byte) 0);
            }
            else
            {
                pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(trimEscape, fieldName);
                if (!returnValue)
                {
                    tools.getLocalizedTextForString(fieldName, trimEscape + "\\t" + repeatIndx, (byte) 0);
                }
            }
            return trimEscape;
        }
        else
        {
            //skip the extra escaping when the value is already client encoded
            if ("true".equals(tools.getParamValue("skipDoubleEscape")))
            {
                // This branch returns the original propRef with only its enclosing quotes removed,
                // so escape sequences are kept as written.
                return propRef.replaceAll("^\"(.*)\"$", "$1");
            }

            return trimEscape.replaceAll("\"", "\\\"");

        }

    }

    /**
     * Removes one pair of enclosing double quotes, then puts a backslash before every remaining
     * quote. Example: "a"b" becomes a\"b, and a value without enclosing quotes only has its quotes
     * escaped.
     */
    protected static String trimEscapeQuote(String input)
    {
        input = input.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"", "\\\\\"");
        return input;
    }

    /**
     * Sends property references to registerNonLiteral and everything else to registerLiteral.
     * Backslash-escaped quotes are turned back into plain quotes before the literal test, so an
     * escaped quoted string still counts as a literal.
     */
    @Override
    public String registerPropertyReference(String propRef, String fieldName, boolean bLocalize,
            StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, String repeatIndx, PegaStreamAPI pega,
            boolean returnValue)
    {
        if (!StringUtils.isLiteral(propRef.replaceAll("\\\\\"", "\"")) && StringUtils.isPropertyReference(propRef))
        {
            return registerNonLiteral(propRef, fieldName, bLocalize, tools, pzAuto, returnValue);
        }
        else
        {
            return registerLiteral(propRef, fieldName, bLocalize, pega, tools, repeatIndx, pzAuto, returnValue);
        }

    }

    /**
     * Stores the class attribute from getTextStyle, or an empty string for a blank or Standard
     * style, under the normalized PYSTYLENAMEOTHER key.
     */
    @Override
    public void generateMetadataForTextStyle(IUIComponentMetadata modePage1, String textStyle)
    {
        textStyle = getTextStyle(textStyle);

        modePage1.put(UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(), textStyle);
    }

    /**
     * Maps a property name through the currentFunctionsMap object on the parameter page when that
     * map is present and non-empty; a name absent from a non-empty map yields null. Without the
     * map, the name is returned unchanged.
     */
    @Override
    public String getActivePropertyName(String propName, StreamBuilderToolKit tools)
    {
        Map functionsMap = (Map) tools.getParameterPage().get("currentFunctionsMap");
        if (functionsMap != null && !functionsMap.isEmpty())
        {
            propName = (String) functionsMap.get(propName);
        }
        return propName;
    }

    /**
     * Editable controls use the active property's plain entry handle, while read-only ones use the
     * getEntryHandle(true, false) overload.
     */
    @Override
    public String getEntryHandle(boolean isEditable, StreamBuilderToolKit tools)
    {
        if (isEditable)
        {
            return tools.getActive().getEntryHandle();
        }
        else
        {
            return tools.getActive().getEntryHandle(true, false);
        }
    }

    /**
     * Returns the validation list for a cell: required, auto_format, both joined by a comma and
     * space, or null for neither. The mode's pyRequiredNew overrides the cell's pyRequired only
     * when both it and the cell's pyFormat are non-empty. true, truewhn and always force required,
     * false clears it, and other values keep the cell setting. Example: pyRequired false,
     * pyInputFormat true and pyRequiredNew always give required, auto_format.
     */
    @Override
    public String getValidationString(ClipboardPage cellPage, ClipboardPage modePageData1)
    {
        boolean isRequired = cellPage.getProperty("pyRequired").toBoolean();
        boolean bInputFormat = cellPage.getProperty("pyInputFormat").toBoolean();
        if (!"".equals(modePageData1.getString("pyRequiredNew"))
                && !"".equals(cellPage.getString("pyFormat")))
        {
            if ("true".equals(modePageData1.getString("pyRequiredNew"))
                    || "truewhn".equals(modePageData1.getString("pyRequiredNew"))
                    || "always".equals(modePageData1.getString("pyRequiredNew")))
            {
                isRequired = true;
            }
            else if ("false".equals(modePageData1.getString("pyRequiredNew")))
            {
                isRequired = false;
            }
        }
        if (isRequired && bInputFormat)
        {
            return "required, auto_format";
        }
        else if (isRequired && !bInputFormat)
        {
            return "required";
        }
        else if (!isRequired && bInputFormat)
        {
            return "auto_format";
        }
        return null;
    }

    /**
     * When the read-only mode shows different content, the active property is switched to the step
     * page's pyDifferentProperty, so later calls that read the active property see it; otherwise
     * the active property is left as is.
     */
    @Override
    public void setActivePropertyForReadOnly(ClipboardPage modePage2, StreamBuilderToolKit tools)
    {
        String contentType = modePage2.getString("pyContent");
        String differentPropertyName = modePage2.getString("pyDifferentProperty");

        if (contentType.equalsIgnoreCase("different"))
        {
            tools.putActive(tools.getStepPage().getProperty(differentPropertyName));
        }
    }

    /**
     * Turns a style name into a class attribute, so Bold Title becomes class= 'bold_title'. Null,
     * empty and Standard in any case give an empty string, so callers can concatenate the result
     * directly.
     */
    @Override
    public String getTextStyle(String textStyle)
    {

        if (textStyle != null && !(textStyle.equals("")) && !(textStyle.toLowerCase().equals("standard")))
        {
            textStyle = textStyle.toLowerCase();
            textStyle = textStyle.replace(' ', '_');
            textStyle = "class= '" + textStyle + "'";
        }
        else
        {
            textStyle = "";
        }

        return textStyle;
    }

    /**
     * Only the opening span is written here; with a blank or Standard style the class part is
     * empty.
     */
    @Override
    public void generateMarkupForTextStyle(String textStyle, StreamBuilderToolKit tools)
    {
        // The textStyle class is set on a container around the <input> field
        tools.appendString("<span data-control-mode='input' " + getTextStyle(textStyle) + " nowrap>");
    }

    /**
     * Normalizes a blank placeholder, including whitespace-only text, to null so callers test a
     * single value.
     */
    @Override
    public String getPlaceHolder(String placeHolder)
    {

        if (!StringUtils.isBlank(placeHolder))
        {
            return placeHolder;
        }
        else
        {
            return null;
        }
    }

    /**
     * Puts the name and value directly on the page without any conversion.
     */
    protected void addPropInMetaDataPage(String name, String value, ClipboardPage metaDataPage)
    {
        metaDataPage.put(name, value);
    }

    /**
     * Chooses the input type attribute. A password wins; read-only formatting, a format of none or
     * a blank format give text; any other format type is used as the type itself, so number stays
     * number.
     */
    @Override
    public String getTypeForTextInput(String formatType, boolean pyDisplayReadOnlyFormatting, boolean isPassword)
    {
        String type = formatType;
        if (isPassword)
        {
            type = "password";
        }
        else if (pyDisplayReadOnlyFormatting || ("none".equals(formatType)) || StringUtils.isBlank(formatType))
        {
            type = "text";
        }

        return type;
    }

    /**
     * Adds a digits-only pattern when read-only formatting is on, except for passwords; formatType
     * does not affect the result.
     */
    @Override
    public String getPatternForTextInput(String formatType, boolean pyDisplayReadOnlyFormatting, boolean isPassword)
    {
        String pattern = "";
        if (pyDisplayReadOnlyFormatting && !isPassword)
        {
            pattern = "pattern ='[0-9]*'";
        }

        return pattern;
    }

    /**
     * Registers server-side disabled-when and required-when conditions with the context tree under
     * ids made from controlUniqueHash with the suffixes _1 and _2. The ids are recorded on one
     * PXWHENIDENTIFIERS metadata page, created when first needed. Conditions without a when name
     * become disabled=always or required=always, and double quotes become single quotes. The
     * returned flag feeds setExpressionId: it is false only when the caller passed false and a
     * required-when runs on the client.
     */
    @Override
    public boolean getWhenIdentifierMetadata(IUIComponentMetadata modePage, ClipboardPage modeDataPage,
            String controlUniqueHash, IAutoStreamRuntime pzAuto, boolean ignoreRequiredWhen)
    {

        String pyDisabledNew = modeDataPage.getString("pyDisabledNew");
        String pyDisabledWhen = modeDataPage.getStringIfPresent("pyDisabledWhen");
        String pyRunOnClient = modeDataPage.getString("pyRunOnClient");
        boolean disabledControl = modeDataPage.getProperty("pyDisabled").toBoolean();
        String pyDisabledWhenId;
        IUIComponentMetadata pxWhenIdentifiers = null;
        if (disabledControl)
        {
            if (pyDisabledWhen != null && !("".equals(pyDisabledWhen)))
            {
                // Only conditions evaluated on the server are registered here; a disabled-when
                // that runs on the client becomes an expression in setExpressionId.
                if (("true".equals(pyDisabledNew) || "truewhn".equals(pyDisabledNew))
                        && !("true".equals(pyRunOnClient)))
                {
                    pyDisabledWhenId = controlUniqueHash + "_1";
                    pzAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen(pyDisabledWhen.replace('"', '\''),
                            pyDisabledWhenId);
                    pxWhenIdentifiers = pzAuto.getUIComponentRuntime().createMetadata();
                    modePage.putMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),
                            pxWhenIdentifiers);
                    pxWhenIdentifiers.put(UIComponentConstants.PYDISABLEDWHENID.getNormalizedName(), pyDisabledWhenId);
                    // truewhn also records the condition's name and the class it is evaluated in,
                    // alongside the id.
                    if ("truewhn".equals(pyDisabledNew))
                    {
                        pxWhenIdentifiers.put(UIComponentConstants.PYDISABLEDWHENNAME.getNormalizedName(),
                                pyDisabledWhen.replace('"', '\''));
                        pxWhenIdentifiers.put(UIComponentConstants.PYDISABLEDWHENCLASS.getNormalizedName(),
                                pzAuto.getClassName());
                    }
                }
            }
            else
            {
                modePage.put("disabled", "always");
            }
        }
        // When the caller already handled required-when, the required block is skipped and true is
        // returned unchanged.
        if (!ignoreRequiredWhen)
        {
            // The answer defaults to ignore; only the run-on-client branch below turns it back to
            // false.
            ignoreRequiredWhen = true;
            String pyRequiredNew = modeDataPage.getString("pyRequiredNew");
            String pyRequiredWhen = modeDataPage.getStringIfPresent("pyRequiredWhen");
            String pyReqRunOnClient = modeDataPage.getString("pyReqRunOnClient");
            boolean isRequired = modeDataPage.getProperty("pyRequired").toBoolean();
            if (isRequired)
            {
                if (!(StringUtils.isBlank(pyRequiredWhen)))
                {
                    if ("true".equals(pyRequiredNew) || "truewhn".equals(pyRequiredNew))
                    {
                        if ("true".equals(pyReqRunOnClient))
                        {
                            ignoreRequiredWhen = false;
                        }
                        else
                        {
                            String pyRequiredWhenId = controlUniqueHash + "_2";
                            pzAuto.getUIComponentRuntime().getRuntimeContextTree()
                                    .addWhen(pyRequiredWhen.replace('"', '\''), pyRequiredWhenId);
                            // This reuses the identifiers page created for disabled-when when
                            // there is one, so both ids sit on the same page.
                            if (pxWhenIdentifiers == null)
                            {
                                pxWhenIdentifiers = pzAuto.getUIComponentRuntime().createMetadata();
                                modePage.putMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),
                                        pxWhenIdentifiers);
                            }
                            pxWhenIdentifiers.put(UIComponentConstants.PYREQUIREDWHENID.getNormalizedName(),
                                    pyRequiredWhenId);
                        }
                    }
                }
                else
                {
                    modePage.put("required", "always");
                }
            }

        }

        return ignoreRequiredWhen;
    }

    /**
     * Adds client-side expressions for required-when and disabled-when and returns the last
     * expression added, together with the id used. The required-when text comes from the
     * REQUIRED_WHEN params that generateCodeForAJAXTracking stored, and it is used only when it
     * runs on the client and is not empty, always, never or null. An id passed in is kept;
     * otherwise the first expression picks _3, or _4 for disabled-when, and a later one reuses it.
     */
    @Override
    public ExpressionPojo setExpressionId(IUIComponentMetadata modePage, boolean ignoreRequiredWhen,
            ClipboardPage modeDataPage, IAutoStreamRuntime pzAuto, String controlUniqueHash, String expressionId)
    {
        boolean disabledTextInput = modeDataPage.getBoolean("pyDisabled");
        String disable_when = null;
        IExpression expression = null;
        // A disabled flag with no condition is treated as the constant condition true.
        if (disabledTextInput)
        {
            disable_when = modeDataPage.getStringIfPresent("pyDisabledWhen");
            if (StringUtils.isBlank(disable_when))
            {
                disable_when = "true";
            }
        }
        if (!ignoreRequiredWhen)
        {
            String requiredWhen = pzAuto.getUIComponentRuntime().getStreamTools().getParamValue("REQUIRED_WHEN");
            String requiredWhenROC = pzAuto.getUIComponentRuntime().getStreamTools().getParamValue("REQUIRED_WHEN_ROC");
            if (!"".equals(requiredWhen) && !"always".equals(requiredWhen) && !"null".equals(requiredWhen)
                    && !"never".equals(requiredWhen) && "true".equals(requiredWhenROC))
            {
                if (StringUtils.isBlank(expressionId))
                {
                    // Example: hash H with both conditions on the client gives id H_3 for both
                    // expressions, and the disableWhen expression is the one returned.
                    expressionId = controlUniqueHash + "_3";
                }
                expression = pzAuto.getUIComponentRuntime()
                        .getExpressionEvaluator()
                        .addExpression("requiredWhen", requiredWhen, expressionId);
            }
        }
        if (disable_when != null)
        {
            String pyRunOnClient = modeDataPage.getString("pyRunOnClient");
            // Only disabled conditions evaluated on the client become expressions; server-side
            // ones are registered by getWhenIdentifierMetadata.
            if ("true".equals(pyRunOnClient))
            {
                disable_when = disable_when.replace("\"", "'");
                if (StringUtils.isBlank(expressionId))
                {
                    expressionId = controlUniqueHash + "_4";
                }
                expression = pzAuto.getUIComponentRuntime()
                        .getExpressionEvaluator()
                        .addExpression("disableWhen", disable_when, expressionId);
            }
        }
        // The id is written to the mode page only if one was passed in or assigned above.
        if (!StringUtils.isBlank(expressionId))
        {
            modePage.put("pyExpressionId", expressionId);
        }
        ExpressionPojo expr = new ExpressionPojo();
        expr.expression = expression;
        expr.expressionId = expressionId;
        return expr;

    }

    /*
     * Adds the width style of the control to the metadata
     * 
     * @param ctrlSpecifySize "custom" when a custom width is configured
     * 
     * @param ctrlWidth Width of the control
     * 
     * @param ctrlWidthUnits Units for the width
     */
    @Override
    public void generateMetaDataForWidth(IUIComponentMetadata modePage1, String ctrlSpecifySize, String ctrlWidth,
            String ctrlWidthUnits)
    {
        // Example: custom, 200 and px give style= 'width:200px;'. A custom size with a blank width
        // stores the blank width as given, while any other size stores an empty string.
        // ctrlSpecifySize must not be null.
        if (ctrlSpecifySize.equals("custom"))
        {
            if (!(StringUtils.isBlank(ctrlWidth)))
            {
                ctrlWidth = "style= 'width:" + ctrlWidth + ctrlWidthUnits + ";'";
            }
        }
        else
        {
            ctrlWidth = "";
        }
        modePage1.put("pyWidth", ctrlWidth);
    }

    /**
     * Picks the value-list property name or the plain one, then keeps only the part after the last
     * dot. pyWorkPage.Customer.Name gives Name, a name without dots is returned whole, and null
     * stays null.
     */
    @Override
    public String getPropID(boolean isValueListParam, String pzPLPropName, String propName)
    {
        String propID = "";
        if (isValueListParam)
        {
            propID = pzPLPropName;
        }
        else
        {
            propID = propName;

        }
        if (propID != null)
        {
            int dotIndex = propID.lastIndexOf(".");
            propID = propID.substring(dotIndex + 1);
        }
        return propID;
    }

    /**
     * Writes an inline width only for a custom size with a non-blank width. The unit px is kept,
     * and any other unit is written as %, so 50 with % appends a width of 50%.
     */
    @Override
    public void generateMarkupForControlWidth(String ctrlSpecifySize, String ctrlWidth, String ctrlWidthUnits,
            StreamBuilderToolKit tools)
    {

        if ("custom".equals(ctrlSpecifySize) && !(StringUtils.isBlank(ctrlWidth)))
        {

            tools.appendString(" style=\"width: " + ctrlWidth + "");
            if (ctrlWidthUnits.equals("px"))
            {
                tools.appendString("px;\" ");
            }
            else
            {
                tools.appendString("%;\" ");
            }

        }

    }

    /**
     * Puts the label text for one half of a date range on datePage. dateRangePart picks the From
     * or To set of cell properties. Only a SIMPLELAYOUT body reads them, choosing the label-for
     * text or the label field value by the use-label-description flag; other bodies leave the
     * label empty. A label that is not JSP is escaped into Java string form and registered as
     * .pyCaption.
     */
    @Override
    public void generateMetaDataForDateRangeLabel(ClipboardPage cellPage, IUIComponentMetadata datePage,
            PegaStreamAPI pega, StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, HashStringMap additionalArgs)
    {
        String strDateUseLabelDesc, strDateLabelFor, strDateLabelFieldValue;
        String dateLabelFor = "";
        boolean useLabelDesc;
        strDateUseLabelDesc = strDateLabelFor = strDateLabelFieldValue = "";
        ClipboardPage paramPage = cellPage.getPage("runTimeParamsPage");
        String bodyType = paramPage.getString("pyBodyType");
        String dateRangePart = additionalArgs.getString("dateRangePart");
        // Localization is on only for the exact string true in additionalArgs.
        boolean bLocalize = "true".equals(additionalArgs.getString("localize"));
        String repeatIndx = additionalArgs.getString("repeatIndx");
        if ("startDate".equals(dateRangePart))
        {
            strDateUseLabelDesc = "pyFromDateUseLabelDesc";
            strDateLabelFor = "pyFromDateLabelFor";
            strDateLabelFieldValue = "pyFromDateLabelFieldValue";
        }
        else if ("endDate".equals(dateRangePart))
        {
            strDateUseLabelDesc = "pyToDateUseLabelDesc";
            strDateLabelFor = "pyToDateLabelFor";
            strDateLabelFieldValue = "pyToDateLabelFieldValue";
        }

        if ("SIMPLELAYOUT".equalsIgnoreCase(bodyType))
        {
            // Any value other than true in any case, including a missing property, selects the
            // label field value.
            useLabelDesc = ("true".equalsIgnoreCase(cellPage.getStringIfPresent(strDateUseLabelDesc))) ? true : false;
            if (useLabelDesc)
            {
                dateLabelFor = cellPage.getStringIfPresent(strDateLabelFor);
            }
            else
            {
                dateLabelFor = cellPage.getStringIfPresent(strDateLabelFieldValue);
            }
        }
        // The label is treated as not JSP by default, so a failed RUF call still escapes and
        // registers it.
        boolean isNotJSP = true;
        try
        {
            isNotJSP = (Boolean) TemplateGenerationUtils.invokeRUF("pega_procom_harness", "IsNotJSP",
                    new Object[] { dateLabelFor });
        }
        catch (Exception e)
        {
            oLog.info("invokeRUF failed for pega_procom_harness.IsNotJSP");
        }

        if (isNotJSP)
        {
            dateLabelFor = StringUtils.escapeIntoJavaString(dateLabelFor);
            // The registration result is not stored; the escaped text itself is what goes on
            // datePage below.
            registerPropertyReference(dateLabelFor,
                    ".pyCaption",
                    bLocalize,
                    tools,
                    pzAuto,
                    repeatIndx,
                    pega,
                    true);
        }
        datePage.put(UIComponentConstants.PYLABELVALUE.getNormalizedName(), dateLabelFor);

    }

    /**
     * Registers the tooltip as a property reference or literal, localized if requested, and stores
     * the returned text; a blank tooltip adds nothing.
     */
    @Override
    public void generateMetadataForTooltip(IUIComponentMetadata modePage1, boolean localize, String ctrlTooltip,
            PegaStreamAPI pega, StreamBuilderToolKit tools, String repeatIndx, IAutoStreamRuntime pzAuto)
    {
        if (!(StringUtils.isBlank(ctrlTooltip)))
        {
            String pyTooltip = registerPropertyReference(ctrlTooltip,
                    ".pyTooltip",
                    localize,
                    tools,
                    pzAuto,
                    repeatIndx,
                    pega,
                    true);
            modePage1.put(UIComponentConstants.PYTOOLTIP.getNormalizedName(), pyTooltip);
        }

    }

    /**
     * Works like the tooltip, but localization is always passed as false, so a literal takes the
     * non-localized branch of registerLiteral.
     */
    @Override
    public void generateMetadataForHelperTextType(IUIComponentMetadata modePage1, boolean localize,
            String ctrlHelperTextType, PegaStreamAPI pega, StreamBuilderToolKit tools, String repeatIndx,
            IAutoStreamRuntime pzAuto)
    {
        if (!(StringUtils.isBlank(ctrlHelperTextType)))
        {
            String pyHelperTextType = registerPropertyReference(ctrlHelperTextType,
                    ".pyHelperTextType",
                    false,
                    tools,
                    pzAuto,
                    repeatIndx,
                    pega,
                    true);

            modePage1.put(UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(), pyHelperTextType);
        }

    }

    /**
     * Adds the control's default value from pyUserData for offline use. Only when the value is
     * non-empty and the pyIsOffline param is true are double quotes made single, the value
     * registered without localization, and the result stored as defaultValue. pyIsOffline is the
     * name getAssemblyParamsMap writes from isOffline.
     */
    @Override
    public void generateMetadatForOfflineDefault(IUIComponentMetadata modePage1, ClipboardPage runTimeParamPage,
            PegaStreamAPI pega, StreamBuilderToolKit tools, String repeatIndx, IAutoStreamRuntime pzAuto,
            ClipboardPage paramPage)
    {
        String defaultValue;
        ClipboardPage userDataPage = runTimeParamPage.getPage("pyUserData");
        defaultValue = userDataPage.getString("pyDefaultValue");
        if (!("".equals(defaultValue)))
        {
            defaultValue = defaultValue.replace("\"", "'");
            boolean isOffline = paramPage.getBoolean("pyIsOffline");
            if (isOffline)
            {
                defaultValue = registerPropertyReference(defaultValue,
                        "defaultValue",
                        false,
                        tools,
                        pzAuto,
                        repeatIndx,
                        pega,
                        true);
                modePage1.put("defaultValue", defaultValue);

            }
        }

    }

    /**
     * Applies the same rule as generateMetadatForOfflineDefault to one half of a date range,
     * reading pyFromDateDefaultValue or pyToDateDefaultValue. Any other dateRangePart leaves the
     * value empty, so nothing is added.
     */
    @Override
    public void generateMetadatDateRangeForOfflineDefault(IUIComponentMetadata datePage,
            ClipboardPage runTimeParamPage, PegaStreamAPI pega, StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto,
            ClipboardPage paramPage, HashStringMap additionalArgs)
    {
        String dateDefaultValue = "";
        ClipboardPage userDataPage;
        String dateRangePart = additionalArgs.getString("dateRangePart");
        String repeatIndx = additionalArgs.getString("repeatIndx");
        if ("startDate".equals(dateRangePart))
        {
            userDataPage = runTimeParamPage.getPage("pyUserData");
            dateDefaultValue = userDataPage.getString("pyFromDateDefaultValue");
        }
        else if ("endDate".equals(dateRangePart))
        {
            userDataPage = runTimeParamPage.getPage("pyUserData");
            dateDefaultValue = userDataPage.getString("pyToDateDefaultValue");

        }
        if (!("".equals(dateDefaultValue)))
        {
            dateDefaultValue = dateDefaultValue.replace("\"", "'");
            boolean isOffline = paramPage.getBoolean("pyIsOffline");
            if (isOffline)
            {
                dateDefaultValue = registerPropertyReference(dateDefaultValue,
                        "defaultValue",
                        false,
                        tools,
                        pzAuto,
                        repeatIndx,
                        pega,
                        true);
                datePage.put("defaultValue", dateDefaultValue);
            }
        }

    }

    /**
     * Stores the ready-made class attribute, including its leading space, or an empty string as
     * inputClass.
     */
    @Override
    public void generateMetadataForTextAlign(IUIComponentMetadata modePage1, String ctrlTextAlign)
    {
        String classValue = getTextAlign(ctrlTextAlign);
        modePage1.put("inputClass", classValue);
    }

    /**
     * Wraps the alignment class as an attribute with a leading space, so Right gives class=
     * 'rightJustifyStyle'. An unknown or null alignment gives an empty string.
     */
    @Override
    public String getTextAlign(String ctrlTextAlign)
    {
        String classValue = getTextAlignValue(ctrlTextAlign);
        if (!StringUtils.isBlank(classValue))
        {
            classValue = " class= '" + classValue + "'";
        }
        return classValue;
    }

    /**
     * Maps Left, Center and Right, ignoring case, to justify classes. Anything else, including
     * null, gives an empty string and never null.
     */
    @Override
    public String getTextAlignValue(String ctrlTextAlign)
    {
        String classValue = "";
        if (ctrlTextAlign != null)
        {

            if (ctrlTextAlign.equalsIgnoreCase("Left"))
            {
                classValue = "leftJustifyStyle";
            }
            else if (ctrlTextAlign.equalsIgnoreCase("Center"))
            {
                classValue = "centerJustifyStyle";
            }
            else if (ctrlTextAlign.equalsIgnoreCase("Right"))
            {
                classValue = "rightJustifyStyle";
            }

        }

        return classValue;
    }

    /**
     * Uses the same mapping as getTextAlignValue, with the checks in a different order; both
     * return an empty string for unknown values.
     */
    @Override
    public String getClassForTextAlign(String textAlign)
    {
        String styleClass = "";
        if (textAlign != null)
        {
            if ("left".equalsIgnoreCase(textAlign))
            {
                styleClass = "leftJustifyStyle";
            }
            else if ("right".equalsIgnoreCase(textAlign))
            {
                styleClass = "rightJustifyStyle";
            }
            else if ("center".equalsIgnoreCase(textAlign))
            {
                styleClass = "centerJustifyStyle";
            }
        }
        return styleClass;
    }

    /**
     * Adds the ErrorShade class when the active property has messages or is marked bad; with no
     * active property, the plain alignment attribute is returned.
     */
    @Override
    public String getClassValueForTextAlign(StreamBuilderToolKit tools, String ctrlTextAlign)
    {
        String classValue = getTextAlign(ctrlTextAlign);

        // If control value is not valid, alert styling class is added to syntax
        if (tools.getActive() != null
                && (tools.getActive().getMessageCount() > 0 || tools.getActive().isBad()))
        {
            classValue = classValue + " ErrorShade ";
        }

        return classValue;
    }

    /**
     * Stores the input type and pattern chosen by getTypeForTextInput and getPatternForTextInput,
     * so both follow the same password and read-only-formatting rules.
     */
    @Override
    public void generateMetadataForPatternAndFormat(IUIComponentMetadata modePage1, String formatType,
            boolean isPassword, boolean pyDisplayReadOnlyFormatting)
    {
        String textInputType = getTypeForTextInput(formatType, pyDisplayReadOnlyFormatting, isPassword);
        String pattern = getPatternForTextInput(formatType, pyDisplayReadOnlyFormatting, isPassword);
        modePage1.put("type", textInputType);
        modePage1.put("pattern", pattern);
    }

    /**
     * Records a minimum-length rule. pyMin becomes minchars= 'n', and minchars is appended to the
     * comma-separated pegaValidation list, with a comma only if an earlier rule was added. The
     * return value tells the next rule whether a comma is needed. Example: addedValidation true
     * with list required gives required,minchars; an empty value stores an empty pyMin and returns
     * the flag unchanged.
     */
    @Override
    public boolean registerMetadataForMinchars(IUIComponentMetadata modePage1, String ctrlMinChars,
            StringBuffer pegaValidation, boolean addedValidation)
    {
        if (!("".equals(ctrlMinChars)))
        {
            ctrlMinChars = "minchars= '" + ctrlMinChars + "'";
            if (addedValidation)
            {
                pegaValidation.append(",");
            }
            addedValidation = true;
            pegaValidation.append("minchars");
        }

        modePage1.put("pyMin", ctrlMinChars);
        return addedValidation;
    }

    /*
     * Method to generate the markup for Auto generated test id
     */
    @Override
    public String getAutomationID(ClipboardPage cellPage, ISectionRuntime pzSection)
    {
        String autoID = "";
        if (cellPage != null)
        {
            autoID = cellPage.getStringIfPresent("pyAutomationID");
        }
        // A blank id yields an empty string. Otherwise the layout decides through
        // getTestIdIfEnabled, and a space is appended so the result can be concatenated into a
        // tag.
        if (!(StringUtils.isBlank(autoID)))
        {
            return pzSection.getLayout().getTestIdIfEnabled(autoID) + " ";
        }
        return "";
    }

    /**
     * Writes a placeholder attribute only when one is configured and non-empty; placeHolderR must
     * be non-null whenever isPlaceHolderConfigured is true.
     */
    @Override
    public void generateMarkupForCrossScripting(StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto,
            String activeValue, String placeHolderR, boolean isPlaceHolderConfigured)
    {
        if (isPlaceHolderConfigured && placeHolderR.length() > 0)
        {
            //Filter the placeholder to avoid Cross Site Scripting attacks.
            tools.appendString(" placeholder=\"" + StringUtils.crossScriptingFilter(placeHolderR) + "\"");

        }

    }

    /**
     * Optimized markup writes the context tree's data-binding token for propRef in place of the
     * value; otherwise the current value itself goes through appendCSF.
     */
    @Override
    public void markUpForReadOnlyFormatting(boolean bOptimizedMarkup, String propRef, String activeValue,
            StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto)
    {
        if (bOptimizedMarkup)
        {
            tools.appendCSF(pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(propRef));
        }
        else
        {
            tools.appendCSF(activeValue);
        }
    }

    /**
     * Returns the disabled condition for a control: null when not disabled, true when disabled
     * without a disableWhen param, and otherwise the condition with double quotes made single. For
     * a condition evaluated on the client, it also writes the CT div carrying only the read-only
     * condition.
     */
    @Override
    public String generateDisabledWhen(ClipboardPage cellPage, ClipboardPage modePage, ClipboardPage paramPage,
            StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto)
    {
        boolean pyDisabled = modePage.getBoolean("pyDisabled");
        boolean bRunOnClient = modePage.getBoolean("pyRunOnClient");
        String pyDisabledWhen = paramPage.getString("disableWhen");
        if (pyDisabled)
        {
            if (!StringUtils.isBlank(pyDisabledWhen))
            {
                pyDisabledWhen = pyDisabledWhen.replace("\"", "'");

                if (bRunOnClient)
                { /* Generate tags to make feild as read only at client */
                    // No display condition is passed, so the div gets only name and DISABLE_WHEN,
                    // and handleChangeTracking receives whenResult false and registers nothing.
                    geterateClientWhenDiv("", pyDisabledWhen, false, false, "", paramPage, tools, pzAuto);
                }

                return pyDisabledWhen;
            }

            else
            {
                return "true";
            }
        }

        return null;

    }

    /**
     * Writes an opening div with id CT that carries the client-side show, read-only and refresh
     * conditions as attributes, then registers the properties those conditions use for change
     * tracking. The display condition is also evaluated on the server, and a false result adds
     * height='0px'. Property lists for the display and refresh conditions (SWP, RWP) come from
     * HarnessRUF.
     */
    @Override
    public void geterateClientWhenDiv(String strDisplayWhen, String strReadOnlyWhen, boolean bAddIndex,
            boolean bAddSubscript, String strRefreshWhen, ClipboardPage paramPage, StreamBuilderToolKit tools,
            IAutoStreamRuntime pzAuto)
    {
        String strSWP = "";
        boolean whenResult = false;

        if (!strDisplayWhen.equals(""))
        {
            StringMap whenKeys = new HashStringMap();
            whenKeys.putString("pyBlockName", strDisplayWhen);
            whenResult = tools.evaluateWhen(whenKeys);
            strSWP = HarnessRUF.getClientWhenProperties(strDisplayWhen);
        }

        String strRWP = "";
        if (!strRefreshWhen.equals(""))
        {
            strRWP = HarnessRUF.getClientWhenProperties(strRefreshWhen);
        }
        String strName = "";
        // Extracts a property name from the read-only condition: start after the first dot,
        // keeping a dot, then take identifier characters, dots and parentheses until anything
        // else. Examples: .Status == 'X' gives .Status, Work.Items(1).Done gives .Items(1).Done,
        // and IsClosed gives IsClosed.
        if (!strReadOnlyWhen.equals(""))
        {
            char[] chars = strReadOnlyWhen.toCharArray();
            int index = 0;
            if (strReadOnlyWhen.startsWith("."))
            {
                index = 1;
                strName += ".";
            }
            else if (strReadOnlyWhen.indexOf(".") != -1)
            {
                index = strReadOnlyWhen.indexOf(".") + 1;
                strName += ".";
            }
            for (int i = index; i < chars.length; i++)
            {

                if (Character.isUnicodeIdentifierPart(chars[i]) || chars[i] == '.' || chars[i] == '('
                        || chars[i] == ')')
                {
                    strName += String.valueOf(chars[i]);
                }
                else
                {
                    break;
                }
            }
        }
        tools.appendString("<div id='CT' ");
        String threadName = tools.getThread().getName();
        // Only threads whose name contains /$WorkProcessing or /$FlowModalProcess get a
        // thread_name attribute.
        if ((threadName.indexOf("/$WorkProcessing") != -1) || (threadName.indexOf("/$FlowModalProcess") != -1))
        {
            tools.appendString(" thread_name = '" + threadName + "' ");
        }
        // index takes priority; subscript is written only when index is not requested.
        if (bAddIndex)
        {
            tools.appendString("index= " + String.valueOf(tools.getActive().indexOf()));
        }
        else
            if (bAddSubscript)
            {
                tools.appendString(" subscript= " + String.valueOf(tools.getActive().getPropertyValue("pxSubscript")));
            }
        if (!strRefreshWhen.equals(""))
        {
            tools.appendString(" RWP='" + strRWP + "' RW='" + strRefreshWhen + "' ");
        }
        StringBuffer buffer = new StringBuffer();
        // There are three attribute layouts: both conditions, display only (possibly at zero
        // height), or read-only only. With none of them, the div carries no condition attributes.
        if (!strDisplayWhen.equals("") && !strReadOnlyWhen.equals(""))
        {
            buffer.append(" SWP='" + strSWP + "' name='" + strName + "' DISABLE_WHEN=\"" + strReadOnlyWhen
                    + "\" SHOW_WHEN=\"" + strDisplayWhen + "\" ");
            buffer.append(" style='display:block' ");
        }
        else
            if (!strDisplayWhen.equals(""))
            {
                buffer.append(" SWP='" + strSWP + "' SHOW_WHEN=\"" + strDisplayWhen + "\"  style='display:block' ");
                if (whenResult == false)
                {
                    buffer.append(" height='0px' ");
                }
            }
            else
                if (!strReadOnlyWhen.equals(""))
                {
                    buffer.append(" name='" + strName + "' DISABLE_WHEN=\"" + strReadOnlyWhen + "\" ");
                }
        tools.appendString(buffer.append(" >").toString());

        // Tracking runs after the tag is written and does anything only when the display condition
        // evaluated true.
        handleChangeTracking(strDisplayWhen, strReadOnlyWhen, strRefreshWhen, tools, pzAuto, whenResult);

    }

    /**
     * Registers the properties used by the display, refresh and read-only conditions with the
     * tracker named by the AJAXTrackID param, but only when whenResult is true. The tracker is
     * looked up once, by whichever condition first yields properties. Refresh names with the $@+-
     * marker track list additions and removals, while others track value changes. Display and
     * read-only properties are pooled and registered at the end, with dot-relative names qualified
     * by the step page reference.
     */
    private static void handleChangeTracking(String strDisplayWhen, String strReadOnlyWhen, String strRefreshWhen,
            StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, boolean whenResult)
    {
        IStreamChangeTracker changeTracker = null;
        if (whenResult)
        {
            // Exceptions in this block are caught and dropped, so tracking problems do not
            // interrupt markup generation.
            try
            {
                boolean streamChangeTrackerflag = false;
                Set propSet;
                propSet = new HashSet();
                Set propSetRW;
                if (!strDisplayWhen.equals(""))
                {
                    propSet.addAll(HarnessRUF.getPropsForTracking(false, strDisplayWhen));
                    if (!propSet.isEmpty() && !streamChangeTrackerflag)
                    {
                        streamChangeTrackerflag = true;
                        changeTracker = getChangeTracker(tools, pzAuto, changeTracker);
                    }
                }
                propSetRW = new HashSet();

                if (!strRefreshWhen.equals(""))
                {
                    propSetRW.addAll(HarnessRUF.getPropsForTracking(true, strRefreshWhen));
                    // The refresh loop runs only when this branch is the one that fetches the
                    // tracker.
                    if (!propSetRW.isEmpty() && !streamChangeTrackerflag)
                    {
                        streamChangeTrackerflag = true;
                        changeTracker = getChangeTracker(tools, pzAuto, changeTracker);
                        if (changeTracker != null)
                        {
                            Iterator RWiterator = propSetRW.iterator();
                            while (RWiterator.hasNext())
                            {
                                String strPropRW = (String) RWiterator.next();
                                if (strPropRW.startsWith("$@+-"))
                                {
                                    changeTracker
                                            .trackAddRemoveTo(HarnessRUF.getPropertyNameForTracking(strPropRW));
                                }
                                else
                                {
                                    changeTracker.trackValueChanges(HarnessRUF.getPropertyNameForTracking(strPropRW),
                                            -1L);
                                }
                            }
                        }
                        else
                        {
                            oLog.error(
                                    "Could not get change tracker with ID " + tools.getParamValue("AJAXTrackID"));
                        }
                    }
                }

                if (!strReadOnlyWhen.equals(""))
                {
                    // Read-only properties join the display properties in one set, so a name used
                    // by both is registered once.
                    propSet.addAll(HarnessRUF.getPropsForTracking(false, strReadOnlyWhen));
                    if (!propSet.isEmpty() && !streamChangeTrackerflag)
                    {
                        streamChangeTrackerflag = true;
                        changeTracker = getChangeTracker(tools, pzAuto, changeTracker);
                    }
                }
                // This runs when either set has entries and a tracker lookup was made; only
                // propSet is iterated here, because refresh names were handled in their own
                // branch.
                if (!(propSet.isEmpty() && propSetRW.isEmpty()) && streamChangeTrackerflag)
                {
                    if (changeTracker != null)
                    {
                        Iterator iterator = propSet.iterator();
                        while (iterator.hasNext())
                        {
                            String strProp = (String) iterator.next();
                            if (strProp.startsWith("."))
                            {
                                changeTracker.trackValueChanges(
                                        tools.getStepPage().getReference() + "" + strProp + "", -1L);
                            }
                            else
                            {
                                changeTracker.trackValueChanges("" + strProp + "", -1L);
                            }
                        }
                    }
                    else
                    {
                        oLog.error("Could not get change tracker with ID " + tools.getParamValue("AJAXTrackID"));
                    }
                }
            }
            catch (Exception e)
            {

            }
        }

    }

    /**
     * Returns a tracker for a non-empty AJAXTrackID param and otherwise hands back the tracker it
     * was given, which may be null.
     */
    private static IStreamChangeTracker getChangeTracker(StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto,
            IStreamChangeTracker changeTracker)
    {
        //get the change tracker only if AJAXTrackId is not null or ""
        if (tools.getParamValue("AJAXTrackID") != null && !tools.getParamValue("AJAXTrackID").equals(""))
        {
            changeTracker = pzAuto.getChangeTracker(tools.getParamValue("AJAXTrackID"));
        }
        return changeTracker;
    }

    /* This is used to get the number formatTemplate applied active value */
    @Override
    public String getActiveValueAfterApplyingNumberFormt(boolean numberFormatTemplate, boolean isDecimalOrDouble,
            String activeValue)
    {

        // Reformats the active value with the default decimal or integer format when
        // numberFormatTemplate is set. For decimals, the digits after the last dot are counted and
        // kept, so 1234.50 keeps 2. Any exception, such as a value that does not parse, leaves the
        // value unformatted.
        if (numberFormatTemplate)
            try
            {

                if (isDecimalOrDouble)
                {

                    int decDigits = activeValue.lastIndexOf(".");
                    if (decDigits != -1)
                    {
                        //number of digits after the decimal point
                        decDigits = activeValue.length() - decDigits - 1;
                    }
                    else
                    {
                        decDigits = 0;
                    }
                    BigDecimal bigValue = new BigDecimal(activeValue);
                    activeValue = PRNumberFormat.format(null, "\tdecimal_default", false, null, decDigits, bigValue);
                }
                else
                {
                    activeValue = PRNumberFormat.format(null, "\tinteger_default", false, null,
                            Long.valueOf(activeValue).longValue());
                }
            }
            catch (Exception e)
            {
            }

        return activeValue;
    }

    /**
     * Returns true when the first type character is R, E or N and the format is text, none or
     * empty, or read-only formatting is displayed. propType must be non-empty because its first
     * character is read.
     */
    @Override
    public boolean isNumberFormatTemplateApplicable(String propType, String formatType,
            boolean pyDisplayReadOnlyFormatting)
    {

        char propertyType = propType.charAt(0);

        if (("text".equals(formatType) || "none".equals(formatType) || "".equals(formatType)
                || pyDisplayReadOnlyFormatting)
                && (propertyType == 'R' || propertyType == 'E' || propertyType == 'N' || propertyType == 'N'))
        {
            return true;
        }

        return false;

    }

    /**
     * Only type codes starting with R or E count, which is a subset of the codes
     * isNumberFormatTemplateApplicable accepts.
     */
    @Override
    public boolean isDecimalOrDouble(String propType)
    {
        char propertyType = propType.charAt(0);

        if (propertyType == 'R' || propertyType == 'E')
        {
            return true;
        }

        return false;
    }

    /**
     * A type code starting with P marks a password, and getTypeForTextInput then gives the input
     * type password.
     */
    @Override
    public boolean isPassword(String propType)
    {
        char propertyType = propType.charAt(0);

        if (propertyType == 'P')
        {
            return true;
        }

        return false;

    }

    @Override
    public void registerObfuscatedWhen(IUIComponentMetadata modePage, String pyObfuscated, String pyObfuscatedWhen,
            String strObfuscatedWhenCode, String pyObfuscatedWhen_Ctrl, String strObfuscatedWhenCode_Ctrl,
            String controlUniqueHash, IAutoStreamRuntime pzAuto)
    {
        if ("true".equals(pyObfuscated))
        {
            String pyObfuscatedWhenId;
            String when = pyObfuscatedWhen;
            String code = strObfuscatedWhenCode;
            if (when == null)
            {
                when = pyObfuscatedWhen_Ctrl;
                code = strObfuscatedWhenCode_Ctrl;
            }
            if (!(StringUtils.isBlank(when)))
            {
                pyObfuscatedWhenId = controlUniqueHash + "_5";
                pzAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen(code, pyObfuscatedWhenId);
                IUIComponentMetadata pxWhenIdentifiers = pzAuto.getUIComponentRuntime().createMetadata();
                modePage.putMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),
                        pxWhenIdentifiers);
                pxWhenIdentifiers.put(UIComponentConstants.PYOBFUSCATEDWHENID.getNormalizedName(),
                        pyObfuscatedWhenId);
            }
            else
            {
                modePage.put("pyObfuscated", "always");
            }
        }
    }

    /**
     * Reports whether any behavior's action matches, ignoring case; the whole list is scanned even
     * after a match, with the same result.
     */
    @Override
    public boolean isActionConfigured(ClipboardProperty behaviorProps, String action)
    {
        Iterator behaviorPropIter = behaviorProps.iterator();
        ClipboardProperty behaviorProp;
        boolean isActionConfigured = false;

        while (behaviorPropIter.hasNext())
        {
            behaviorProp = (ClipboardProperty) behaviorPropIter.next();
            if ((behaviorProp.getPageValue().getString(PYACTIONS)).equalsIgnoreCase(action))
            {
                isActionConfigured = true;
            }
        }

        return isActionConfigured;

    }

    /**
     * Escapes inner double quotes with a backslash and wraps the text in quotes, so say "hi"
     * becomes "say \"hi\""; null stays null.
     */
    @Override
    public String getQuotedString(String string)
    {
        if (string != null)
        {
            if (string.contains("\""))
            {
                string = string.replace("\"", "\\\"");
            }
            return quoteStr(string);
        }
        else
        {
            return null;
        }
    }

    /**
     * Wraps the text in double quotes without escaping, so callers escape first.
     */
    protected static String quoteStr(String input)
    {
        return '\"' + input + '\"';
    }

    @Override
    public String getObfuscateWhenCondition(ClipboardPage modePageData2)
    {

        String obfuscateWhenCondition = "";
        boolean isObfuscatedChecked = modePageData2.getBoolean("pyObfuscated");
        String obfuscatedWhenOrExpCond = modePageData2.getStringIfPresent("pyObfuscatedWhenCond");

        if (isObfuscatedChecked && obfuscatedWhenOrExpCond != null)
        {
            obfuscateWhenCondition = obfuscatedWhenOrExpCond.replace("\"", "'");
        }
        else if (isObfuscatedChecked)
        {
            obfuscateWhenCondition = "true";
        }
        else
        {
            obfuscateWhenCondition = "false";
        }

        return obfuscateWhenCondition;
    }

    /**
     * Turns a highlight setting into a Java expression string for generated code. A literal
     * becomes a quoted Java string with backslashes doubled and quotes escaped. param.X in any
     * case, with spaces trimmed, becomes a tools.getParamValue call; anything else becomes a
     * tools.getProperty(...).getStringValue() call. Null or blank input is returned as is.
     * Example: .Flag has an empty prefix before its dot, so it becomes a property call.
     */
    @Override
    public String getHighlightValue(String highlight)
    {

        if (highlight != null && !("".equals(highlight.trim())))
        {
            if (StringUtils.isLiteral(highlight))
            {
                // The literal becomes a quoted Java string. Every backslash is doubled first, and
                // then inner quotes are escaped.
                highlight = "\"" + highlight.replaceAll("^\"(.*)\"$", "$1").replace("\\",
                        "\\\\").replaceAll("\"", "\\\\\\\"") + "\"";
            }
            else
            {
                int dotIndex = highlight.indexOf(".");
                if (dotIndex != -1)
                {
                    if ((highlight.substring(0, dotIndex).trim()).equalsIgnoreCase("param"))
                    {
                        highlight = "tools.getParamValue(\"" + (highlight.substring(dotIndex + 1)).trim() + "\")";
                    }
                    else
                    {
                        highlight = "tools.getProperty(\"" + highlight + "\").getStringValue()";
                    }
                }
                else
                {
                    highlight = "tools.getProperty(\"" + highlight + "\").getStringValue()";
                }
            }
        }

        return highlight;
    }

    // TODO: Possible refactor to define appender value similarly for all string properties
    @Override
    public String getPropertyOrLiteralValue(String appender, PublicAPI tools, boolean escapeQuoteEncoding)
    {
        // Resolves a value that may be a quoted literal or a property reference. Null and empty
        // give an empty string. A literal loses its enclosing quotes and, with
        // escapeQuoteEncoding, gets a backslash before each inner quote; anything else is read as
        // a property value. Example: the quoted literal "kg" gives kg, and .Unit gives the
        // property's current value.
        if (appender == null)
        {
            appender = "";
        }
        if (appender.equals(""))
        {
            appender = "";
        }
        else
            if (StringUtils.isLiteral(appender))
            {
                appender = appender.replaceAll("^\"(.*)\"$", "$1");
                if (escapeQuoteEncoding)
                {
                    appender = appender.replaceAll("\"", "\\\\\\\"");
                }
            }
            else
            {
                appender = tools.getProperty(appender).getStringValue();
            }
        return appender;
    }

    /**
     * Decides whether a control needs server-generated markup for post events. The control must be
     * not read-only, or an action-type or hidden element. In addition, the cell must post on click
     * (POSTCELL), the hasPostValueBehavior param must be true, or the mode must show read-only
     * formatting. The hasPostValueBehavior param is reset to false on every call, so one control's
     * flag does not carry into the next.
     */
    @Override
    public boolean shouldAddControlMarkup(ClipboardPage pg_thisCell, PublicAPI tools, ClipboardPage pg_thisModePage,
            ClipboardPage mergedCtrlPage)
    {
        boolean addControlMarkup = false;

        // The UI element is taken from the merged control page, so the merged cell settings decide
        // its type.
        String uiElement = UIControlsStructuredParameters.getUIElementFromCellPage(mergedCtrlPage);
        ControlsInfo.UIElement element = ControlsInfo.UIElement.getUIElement(uiElement);
        boolean bIsHidden = element.isHidden();

        //Adding ActionType along with Hidden. If modetype of Control is READ_ONLY and there is post event configured, markup should be generated for performing that post event
        boolean bIsActionType = element.isActionType();

        ControlAssembly.ModeType modeType = ControlAssembly.ModeType
                .getModeType(pg_thisModePage.getString("pyModeType"));
        if (modeType != ControlAssembly.ModeType.READONLY || bIsActionType || bIsHidden)
        {
            /* Check for POSTCELL event in cell's click behavior as well as postValue event in mode behavior */
            String clientEventType = pg_thisCell.getString("pyClientAction");
            if ((clientEventType != null && clientEventType.equals("POSTCELL"))
                    || "true".equals(tools.getParamValue("hasPostValueBehavior")))
            {
                addControlMarkup = true;
            }
            else if ("true"
                    .equalsIgnoreCase(pg_thisModePage.getStringIfPresent("pyShowReadonlyFormatting")))
            {
                addControlMarkup = true;
            }
        }
        tools.putParamValue("hasPostValueBehavior", FALSE_STRING);
        return addControlMarkup;
    }

    /**
     * Appends a scriptlet to the shared controlMarkup buffer on the parameter page. The scriptlet
     * dispatches on the pyPropertyTarget param and, when that matches this control's entry handle,
     * calls methodName. Action-type controls call it with no arguments, while others pass the
     * property name, maxLength, onInput, edit-validate and string type as literals. Nothing is
     * written without a buffer or when generatePartial is REPEATING.
     */
    @Override
    public void addControlMarkupForNonVTable(PublicAPI tools, String propName, int maxLength, boolean bIsActionType,
            String methodName, String pyStringType, String pyEditValidate, String pyOnInput, String valueListPropName,
            boolean bIsValueList)
    {
        StringBuffer controlMarkup = (StringBuffer) tools.getParameterPage().getObject("controlMarkup");
        String generatePatial = tools.getParamValue("generatePartial");
        if (controlMarkup != null && !"REPEATING".equalsIgnoreCase(generatePatial))
        {
            controlMarkup.append("<%");
            {
                // The buffer equals <% here only when it was empty before this call, so every
                // later control begins with else, chaining all controls into one if / else if
                // sequence. Example: a second control appends <%else if(...){...}%> after the
                // first control's <%if(...){...}%>.
                if (!(controlMarkup.toString().equals("<%")))
                {
                    controlMarkup.append("else ");
                }
                if (bIsValueList)
                {
                    // For value lists, the target is compared with the value-list property's entry
                    // handle and the call passes valueListPropName. The templating setup and
                    // insertTemplateScripts are emitted only in the plain-property branch.
                    controlMarkup.append(
                            "if(tools.getParamValue(\"pyPropertyTarget\").equals(tools.getStepPage().getProperty(\""
                                    + valueListPropName + "\").getEntryHandle())){");
                    if (bIsActionType)
                    {
                        controlMarkup.append(methodName).append("();");
                    }
                    else
                    {
                        controlMarkup.append(methodName).append("(\"" + valueListPropName + "\"," + maxLength
                                + ",\"" + pyOnInput + "\",\""
                                + pyEditValidate + "\",\"" + pyStringType + "\");");
                    }
                }
                else
                {
                    controlMarkup.append(
                            "if(tools.getParamValue(\"pyPropertyTarget\").equals(" + "tools.getStepPage().getProperty(\""
                                    + propName
                                    + "\").getEntryHandle())){");
                    // The generated code switches the runtime into templating mode when the
                    // UITemplatingStatus param is Y, before the control method runs.
                    controlMarkup.append("if(tools.getParamValue(\"UITemplatingStatus\").equals(\"Y\")) {\n");
                    controlMarkup.append("\tpzAuto.getUIComponentRuntime().setTemplatingUIStatus('Y');\n");
                    controlMarkup.append("}");
                    if (bIsActionType)
                    {
                        controlMarkup.append(methodName).append("();");
                    }
                    else
                    {
                        controlMarkup.append(methodName).append("(\"" + propName + "\"," + maxLength + ",\""
                                + pyOnInput + "\",\""
                                + pyEditValidate + "\",\"" + pyStringType + "\");");
                    }

                    // This is placed after the control call, inside the same matching if block.
                    controlMarkup.append("pzAuto.getUIComponentRuntime().insertTemplateScripts();");
                }
                controlMarkup.append("}%>");
            }
        }
    }

    /**
     * Builds the same dispatch chain as addControlMarkupForNonVTable, but the generated control
     * calls take no arguments. When shouldAddControlMarkup is false, an empty <%%> scriptlet is
     * still appended.
     */
    @Override
    public void addControlMarkupForVTable(PublicAPI tools, String propName, String methodName,
            String valueListPropName, boolean bIsValueList, boolean shouldAddControlMarkup)
    {
        StringBuffer controlMarkup = (StringBuffer) tools.getParameterPage().getObject("controlMarkup");
        String generatePatial = tools.getParamValue("generatePartial");

        if (controlMarkup != null && !"REPEATING".equalsIgnoreCase(generatePatial))
        {
            controlMarkup.append("<%");
            if (shouldAddControlMarkup)
            {
                if (!(controlMarkup.toString().equals("<%")))
                {
                    controlMarkup.append("else ");
                }
                if (bIsValueList)
                {
                    controlMarkup.append(
                            "if(tools.getParamValue(\"pyPropertyTarget\").equals(tools.getStepPage().getProperty(\""
                                    + valueListPropName + "\").getEntryHandle())){");
                    controlMarkup.append(methodName).append("();");
                    controlMarkup.append("}");
                }
                else
                {
                    controlMarkup.append(
                            "if(tools.getParamValue(\"pyPropertyTarget\").equals(" + "tools.getStepPage().getProperty(\""
                                    + propName
                                    + "\").getEntryHandle())){");
                    controlMarkup.append("if(tools.getParamValue(\"UITemplatingStatus\").equals(\"Y\")) {\n");
                    controlMarkup.append("\tpzAuto.getUIComponentRuntime().setTemplatingUIStatus('Y');\n");
                    controlMarkup.append("}");
                    controlMarkup.append(methodName).append("();");
                    controlMarkup.append("pzAuto.getUIComponentRuntime().insertTemplateScripts();");
                    controlMarkup.append("}");
                }
            }

            controlMarkup.append("%>");
        }

    }

    /**
     * Removes the last parenthesized subscript from a property name, so A(1).B(2).C becomes
     * A(1).B.C and Items(3).Price becomes Items.Price. An empty name gives an empty string, and a
     * name without both parentheses is returned unchanged.
     */
    @Override
    public String getUpdatedPropName(String propName)
    {
        String updatedPropName = "";

        if (!(propName.equals("")))
        {
            updatedPropName = propName;
            int index1 = propName.lastIndexOf("(");
            int index2 = propName.lastIndexOf(")");
            if (index1 != -1 && index2 != -1)
            {
                updatedPropName = propName.substring(0, index1) + (propName.substring(index2 + 1, propName.length()));
            }
        }
        return updatedPropName;

    }

    /**
     * Records that the stream depends on the property rule for the last segment of updatedPropName
     * in propClass, with its instance key, update time and ruleset version read from the
     * dictionary. Then, in design mode outside an RD grid, it asks a RUF to confirm the rule
     * exists. That check is skipped for an always-read-only cell bound to a param. property.
     */
    @Override
    public void validatePropertyExistence(String propName, String updatedPropName, String propClass,
            ClipboardPage cellPage, PublicAPI tools, IAssemblyStreamSupport fuaInsObject)
    {
        HashStringMap instanceKeys;
        instanceKeys = new HashStringMap();
        instanceKeys.putString("pxObjClass", "Rule-Obj-Property");
        instanceKeys.putString("pyClassName", propClass);
        // Only the text after the last dot names the property, so .Customer.Name is looked up as
        // Name in propClass.
        instanceKeys.putString("pyPropertyName",
                updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1));
        instanceKeys.putString("pzInsKey", tools.getDictionary().fromDefinition(propClass,
                updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1), "pzInsKey"));
        instanceKeys.putString("pxUpdateDateTime",
                tools.getDictionary().fromDefinition(propClass,
                        updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1),
                        "pxUpdateDateTime"));
        instanceKeys.putString("pyRuleSetVersion",
                tools.getDictionary().fromDefinition(propClass,
                        updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1),
                        "pyRuleSetVersion"));
        instanceKeys.putString("pyRuleSet",
                tools.getDictionary().fromDefinition(propClass,
                        updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1),
                        "pyRuleSet"));
        fuaInsObject.noteInstanceUsed(instanceKeys,
                fuaInsObject.createPageDescriptor(null, propClass, false, false,
                        false));

        boolean shouldValidate = true;
        String cellReadOnly = cellPage.getString("pyEditOptions");
        // pyEditOptions is preferred, and pyReadOnly is used when it is blank.
        if (StringUtils.isBlank(cellReadOnly))
        {
            cellReadOnly = cellPage.getString("pyReadOnly");
        }
        // The read-only condition comes from the cell's pyUserData page.
        String cellReadOnlyCond = cellPage.getPage("pyUserData").getString("pyReadOnlyCondition");
        ControlsInfo.ControlEditOption ctrlEditiablity = ControlsInfo.ControlEditOption.computeControlEditOption(cellReadOnly,
                cellReadOnly, cellReadOnlyCond);
        if (ctrlEditiablity == ControlsInfo.ControlEditOption.READ_ONLY_ALWAYS
                && (propName.startsWith("param.") || propName.startsWith("Param.")))
        {
            shouldValidate = false;
        }

        if ("true".equals(tools.getParamValue("bDesignMode")) && shouldValidate
                && !("true".equals(tools.getParamValue("pzIsRDGrid"))))
        {
            TemplateGenerationUtils.NullClass param = new TemplateGenerationUtils.NullClass("ClipboardPage");
            TemplateGenerationUtils.invokeRUF("pega_rules_utilities", "validateRuleExistence2",
                    new Object[] { instanceKeys, cellPage.getProperty("pyValue"), propName, param });
        }

    }

    /**
     * Copies pyAutoAppend and pyAutoPrepend only when the mode page has them, so absent keys stay
     * absent from the metadata.
     */
    private void generateMetadataForTextLabel(ClipboardPage modePage, IUIComponentMetadata modePageData)
    {
        String pyAutoAppend = modePage.getStringIfPresent("pyAutoAppend");
        String pyAutoPrepend = modePage.getStringIfPresent("pyAutoPrepend");

        if (pyAutoAppend != null)
        {
            modePageData.put("pyAutoAppend", pyAutoAppend);
        }
        if (pyAutoPrepend != null)
        {
            modePageData.put("pyAutoPrepend", pyAutoPrepend);
        }

    }

    /**
     * Adds date-time display metadata for the read-only mode. Custom formats copy the hour format
     * and custom pattern. Frame formats copy the seconds cutoff and the active property's type
     * name, so the bound property must be active, as getControlMetaData arranges. Other formats
     * call the formatter RUF with a fixed sample value while forDateTimeFormatTemplate is true,
     * then turn the PRDateFormatCodeforTemplate param into a locale pattern.
     */
    private void generateMetadataForDateTimeLabel(ClipboardPage modePage, IUIComponentMetadata modePageData,
            StreamBuilderToolKit tools)
    {
        String pyDateTimeFormat = modePage.getString("pyDateTimeFormat");
        modePageData.put("pyDateTimeFormat", pyDateTimeFormat);
        if (("DateTime-Custom").equals(pyDateTimeFormat))
        {
            modePageData.put("pyDateTimeHourFormat", modePage.getString("pyDateTimeHourFormat"));
            modePageData.put("pyCustDateTime", modePage.getString("pyCustDateTime"));
        }
        else
            if (("DateTime-Frame").equals(pyDateTimeFormat) || ("DateTime-Frame-Short").equals(pyDateTimeFormat))
            {
                modePageData.put("pyDateTimeSecondCutoff", modePage.getString("pyDateTimeSecondCutoff"));
                //Get the type of the active property
                ClipboardProperty currProp = tools.getActive();
                String propTypeName = currProp.getTypeName();
                modePageData.put("pyPropertyType", propTypeName);
                if (("DateTime-Frame-Short").equals(pyDateTimeFormat))
                {
                    modePageData.put("pyDontShowPastFuture", modePage.getString("pyDontShowPastFuture"));
                }
            }
            else
            {
                modePageData.put("pyDateTimeHourFormat", modePage.getString("pyDateTimeHourFormat"));
                //Determine the current locale of the requestor to calculate appropriate display format for the date
                tools.putParamValue("forDateTimeFormatTemplate", "true");
                // What is read afterwards is the PRDateFormatCodeforTemplate param. A failed call
                // only logs at info level, and an empty param falls back to the default code.
                try
                {
                    TemplateGenerationUtils.invokeRUF("pega_uiengine_formatter", "pxFormatDateTime",
                            new Object[] { "20150821T065508.000 GMT", pyDateTimeFormat, "datetime", Boolean.valueOf(true) });
                }
                catch (Exception e)
                {
                    oLog.info("invokeRUF failed for pega_uiengine_formatter.pxFormatDateTime");
                }
                String requestorLocale = null;

                // Without a pxRequestor page, the locale passed to getFormatPattern stays null.
                if (tools.findPage("pxRequestor") != null) {
                    requestorLocale = tools.findPage("pxRequestor").getString(".pxReqLocale");
                }

                String dateFormatForTemplate = tools.getParamValue("PRDateFormatCodeforTemplate");
                if ("".equals(dateFormatForTemplate))
                {
                    dateFormatForTemplate = "\tdate_medium"; //setting default format
                }
                String pattern = PRDateFormat.getFormatPattern(requestorLocale, dateFormatForTemplate);
                modePageData.put("pyCustDateTime", pattern);
                // Both params are reset so the next control's formatting does not see this
                // control's template mode or code.
                tools.putParamValue("forDateTimeFormatTemplate", "false");
                tools.putParamValue("PRDateFormatCodeforTemplate", "");
            }

    }

    /**
     * Works like generateMetadataForDateTimeLabel but is keyed on pyDateFormat, copies no hour
     * format, and sets pyFormatType to date on the params before the formatter call.
     */
    private void generateMetadataForDateLabel(ClipboardPage modePage, IUIComponentMetadata modePageData,
            StreamBuilderToolKit tools)
    {
        String pyDateFormat = modePage.getString("pyDateFormat");
        modePageData.put("pyDateFormat", pyDateFormat);
        if (("DateTime-Custom").equals(pyDateFormat))
        {
            modePageData.put("pyCustDateTime", modePage.getString("pyCustDateTime"));
        }
        else
            if (("DateTime-Frame").equals(pyDateFormat) || ("DateTime-Frame-Short").equals(pyDateFormat))
            {
                modePageData.put("pyDateTimeSecondCutoff", modePage.getString("pyDateTimeSecondCutoff"));
                //Get the type of the active property
                ClipboardProperty currProp = tools.getActive();
                String propTypeName = currProp.getTypeName();
                modePageData.put("pyPropertyType", propTypeName);
                if (("DateTime-Frame-Short").equals(pyDateFormat))
                {
                    modePageData.put("pyDontShowPastFuture", modePage.getString("pyDontShowPastFuture"));
                }
            }
            else
            {
                //Determine the current locale of the requestor to calculate appropriate display format for the date
                tools.putParamValue("forDateTimeFormatTemplate", "true");
                tools.putParamValue("pyFormatType", "date");
                try
                {
                    TemplateGenerationUtils.invokeRUF("pega_uiengine_formatter", "pxFormatDateTime",
                            new Object[] { "20150821T065508.000 GMT", pyDateFormat, "date", Boolean.valueOf(true) });
                }
                catch (Exception e)
                {
                    oLog.info("invokeRUF failed for pega_uiengine_formatter.pxFormatDateTime");
                }
                String requestorLocale = null;

                if (tools.findPage("pxRequestor") != null) {
                    requestorLocale = tools.findPage("pxRequestor").getString(".pxReqLocale");
                }

                String dateFormatForTemplate = tools.getParamValue("PRDateFormatCodeforTemplate");
                if ("".equals(dateFormatForTemplate))
                {
                    dateFormatForTemplate = "\tdate_medium"; //setting default format
                }
                String pattern = PRDateFormat.getFormatPattern(requestorLocale, dateFormatForTemplate);
                modePageData.put("pyCustDateTime", pattern);
                tools.putParamValue("forDateTimeFormatTemplate", "false");
                tools.putParamValue("PRDateFormatCodeforTemplate", "");
            }

    }

    /**
     * For text display, the true and false labels are registered under .pyCaption as property
     * references or localizable literals, then copied. For image display, both images are passed
     * through the pzGetbase64encodedImage RUF and the returned strings are stored. A failure of
     * those calls propagates to getControlMetaData, which then returns its config-issue metadata.
     * The read-only caption settings come from mode 1.
     */
    private void generateMetadataForTrueFalseLabel(ClipboardPage modePage, IUIComponentMetadata modePageData,
            IAutoStreamRuntime pzAuto, boolean bLocalize, ClipboardPage modePage1)
    {
        String pyShowValueAs = modePage.getString("pyShowValueAs");
        modePageData.put("pyShowValueAs", pyShowValueAs);
        if (("text").equalsIgnoreCase(pyShowValueAs))
        {
            registerProperties(pzAuto, modePage.getString("pyTrueLabel"), bLocalize, ".pyCaption");
            modePageData.put("pyTrueLabel", modePage.getString("pyTrueLabel"));
            registerProperties(pzAuto, modePage.getString("pyFalseLabel"), bLocalize, ".pyCaption");
            modePageData.put("pyFalseLabel", modePage.getString("pyFalseLabel"));

        }
        else
            if (("image").equalsIgnoreCase(pyShowValueAs))
            {
                String offlineTrueImage = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol",
                        "pzGetbase64encodedImage", new Object[] { modePage.getString("pyTrueImage") });
                String offlineFlaseImage = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol",
                        "pzGetbase64encodedImage", new Object[] { modePage.getString("pyFalseImage") });
                modePageData.put("pyTrueImage", offlineTrueImage);
                modePageData.put("pyFalseImage", offlineFlaseImage);
            }

        if ("true".equalsIgnoreCase(modePage.getString("pyDisplayCaptionReadOnly")))
        {
            modePageData.put("pyDisplayCaptionReadOnly", modePage.getString("pyDisplayCaptionReadOnly"));
            modePageData.put("pyCheckboxCaptionPosition", modePage1.getString("pyCheckboxCaptionPosition"));
            modePageData.put("pyCheckboxCaption", modePage1.getString("pyCheckboxCaption"));
            registerProperties(pzAuto, modePage1.getString("pyCheckboxCaption"), bLocalize, ".pyCaption");
        }

    }

    /**
     * Appends the values of a localized field value's parameters, each after a tab character, so
     * the text and its arguments form one tab-separated string. Empty input gives an empty string,
     * and property references and non-localized values are returned unchanged. Defaults containing
     * param. are read from params with their first six characters dropped, property references
     * from the clipboard, and other text is escaped. Example: Hello with default param.Name, where
     * Name is Ann, gives Hello, a tab, then Ann.
     */
    @Override
    public String getParametersAppendedFieldValue(ClipboardPage cellPage, String resolvedFieldValue,
            String fieldValueProp, String fieldValueName, StreamBuilderToolKit tools, boolean bLocalise)
    {
        String fvStr;

        if (resolvedFieldValue == null || "".equals(resolvedFieldValue))
        {
            return "";
        }

        if (!StringUtils.isLiteral(resolvedFieldValue.replaceAll("\\\\\"", "\""))
                && StringUtils.isPropertyReference(resolvedFieldValue))
        {
            return resolvedFieldValue;
        }
        else
        {
            if (!bLocalise)
            {
                return resolvedFieldValue;
            }
            fvStr = resolvedFieldValue;
            ClipboardProperty fvParamsGrpProp = cellPage.getProperty("pyFieldValueParams");
            String defaultValue = "";

            if (fvParamsGrpProp != null && fvParamsGrpProp.size() > 0)
            {
                // The parameter group is indexed by the field value's property name, not by
                // position.
                ClipboardPage fvParamsPage = fvParamsGrpProp.getPageValue(fieldValueProp);
                if (fvParamsPage != null)
                {
                    ClipboardProperty fvParamsPageListProp = fvParamsPage.getProperty("pyFieldValueParamsList");
                    Iterator paramsIterator = fvParamsPageListProp.iterator();

                    if (fvParamsPageListProp.size() > 0)
                    {
                        while (paramsIterator.hasNext())
                        {
                            fvStr += "\t";
                            ClipboardProperty paramProp = (ClipboardProperty) paramsIterator.next();
                            ClipboardPage paramPage = paramProp.getPageValue();

                            defaultValue = paramPage.getStringIfPresent("pyDefault");
                            if (defaultValue.contains("param.") || defaultValue.contains("Param.")) {
                                fvStr = fvStr + tools.getParamValue(StringUtils.escapeIntoJavaString(defaultValue.substring(6)));
                            }
                            else
                            {
                                if (defaultValue.equals("") || StringUtils.isLiteral(defaultValue))
                                {
                                    fvStr += StringUtils.escapeIntoJavaString(defaultValue);
                                }
                                else
                                {
                                    if (StringUtils.isPropertyReference(defaultValue))
                                    {
                                        fvStr += tools.getProperty(StringUtils.escapeIntoJavaString(defaultValue))
                                                .getStringValue();
                                    }
                                    else
                                    {
                                        fvStr += StringUtils.escapeIntoJavaString(defaultValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return fvStr;
        }
    }

    /**
     * Builds the same tab-separated string as Java source text rather than as a value. The result
     * is a quoted literal, with param and property defaults spliced in as tools.getParamValue and
     * tools.getProperty calls. Example: Hello {1} with a param.Name default gives "Hello {1}\t" +
     * tools.getParamValue("Name") +"". Empty input gives a pair of double quotes.
     */
    @Override
    public String getParametersAppendedFieldValueForNonVtable(ClipboardPage cellPage, String resolvedFieldValue,
            String fieldValueProp, boolean bLocalise)
    {
        String fvStr;

        if (resolvedFieldValue == null || "".equals(resolvedFieldValue))
        {
            return "\"\"";
        }

        if (!StringUtils.isLiteral(resolvedFieldValue.replaceAll("\\\\\"", "\""))
                && StringUtils.isPropertyReference(resolvedFieldValue))
        {
            return "\"" + resolvedFieldValue + "\"";
        }
        else
        {
            if (!bLocalise)
            {
                return "\"" + resolvedFieldValue + "\"";
            }
            fvStr = resolvedFieldValue.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"", "\\\\\"");
            ClipboardProperty fvParamsGrpProp = cellPage.getProperty("pyFieldValueParams");
            String defaultValue = "";

            if (fvParamsGrpProp != null && fvParamsGrpProp.size() > 0)
            {
                ClipboardPage fvParamsPage = fvParamsGrpProp.getPageValue(fieldValueProp);
                if (fvParamsPage != null)
                {
                    ClipboardProperty fvParamsPageListProp = fvParamsPage.getProperty("pyFieldValueParamsList");
                    Iterator paramsIterator = fvParamsPageListProp.iterator();

                    if (fvParamsPageListProp.size() > 0)
                    {
                        while (paramsIterator.hasNext())
                        {
                            // The separator is written as a backslash and t, which the generated
                            // string literal turns into a tab when compiled.
                            fvStr += "\\t";
                            ClipboardProperty paramProp = (ClipboardProperty) paramsIterator.next();
                            ClipboardPage paramPage = paramProp.getPageValue();

                            defaultValue = paramPage.getStringIfPresent("pyDefault");
                            if (defaultValue.contains("param.") || defaultValue.contains("Param.")) {
                                fvStr = fvStr + "\" + tools.getParamValue(\""+ StringUtils.escapeIntoJavaString(defaultValue.substring(6))+ "\") +\"";
                            }
                            else
                            {
                                if (defaultValue.equals("") || StringUtils.isLiteral(defaultValue))
                                {
                                    fvStr += StringUtils.escapeIntoJavaString(defaultValue);
                                }
                                else
                                {
                                    if (StringUtils.isPropertyReference(defaultValue))
                                    {
                                        fvStr += "\" + tools.getProperty(\"" + StringUtils.escapeIntoJavaString(defaultValue)
                                                + "\").getStringValue() + \"";
                                    }
                                    else
                                    {
                                        fvStr += StringUtils.escapeIntoJavaString(defaultValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return "\"" + fvStr + "\"";
        }
    }

    /**
     * Copies number display settings to the read-only metadata. Locale-dependent symbol and format
     * text is derived by calling the number formatter RUF with a fixed sample value while
     * forNumberFormatTemplate is true. The symbol, currency symbol and locale format are then read
     * from the symbolValueCalc, currencySymbolCalc and localeNumFormat params, and those params
     * are reset to false together with the flag.
     */
    private void generateMetadataForNumberLabel(ClipboardPage modePage, IUIComponentMetadata modePageData,
            IAutoStreamRuntime pzAuto, boolean bLocalize, StreamBuilderToolKit tools)
    {
        modePageData.put("pyScale", modePage.getString("pyScale"));
        modePageData.put("pySeparators", modePage.getString("pySeparators"));
        // Decimal places default to 0 and are overwritten only by a value that parses as an
        // integer; a non-integer such as 2.5 keeps 0 and is logged at info level.
        modePageData.put("pyDecimalPlaces", "0");
        if (modePage.getStringIfPresent("pyDecimalPlaces") != null)
        {
            try
            {
                int pyDecimalPlaces = Integer.parseInt(modePage.getString("pyDecimalPlaces"));
                modePageData.put("pyDecimalPlaces", "" + pyDecimalPlaces);
            }
            catch (NumberFormatException e)
            {
                oLog.info("Parsing failed for pyDecimalPlaces");
            }
        }
        String negativeFormat = modePage.getString("pyNegativeFormat");
        modePageData.put("pyNegativeFormat", negativeFormat);
        String negativeFormatStyle = modePage.getString("pyNegativeFormatStyle");

        // The negative style is kept only for the styleref, minusStyle and parensStyle formats.
        if (("styleref").equals(negativeFormat) || ("minusStyle").equals(negativeFormat)
                || ("parensStyle").equals(negativeFormat))
        {
            modePageData.put("pyNegativeFormatStyle", negativeFormatStyle);
        }

        String roundingMethod = modePage.getString("pyRoundingMethod");
        modePageData.put("pyRoundingMethod", roundingMethod);
        String symbol = modePage.getStringIfPresent("pySymbol");
        modePageData.put("pySymbol", symbol);
        String symbolValue = modePage.getStringIfPresent("pySymbolValue");

        //Symbol Value can be dynamic and hence localization support is required
        if ("reference".equalsIgnoreCase(symbol) && !("".equals(symbolValue)))
        {
            //If Symbol value is dynamic, it needs to be localized and added as string reference in harness
            registerProperties(pzAuto, symbolValue, bLocalize, ".pyCaption");
            modePageData.put("pySymbolValue", symbolValue);
        }

        if (!("".equals(modePage.getString("pyTextAlign"))))
        {
            modePageData.put("pyTextAlign", modePage.getString("pyTextAlign"));
        }
        else
        {
            modePageData.put("pyNumberFormatForLocale", "Left");
        }
        // The currency settings are passed to the formatter as a single map argument.
        HashMap currencyParamsMap = new HashMap();
        currencyParamsMap.put("currencyType", modePage.getString("pyCurrencyType"));
        currencyParamsMap.put("otherCurrencySymbolValue", modePage.getString("pyOtherCurrencySymbolValue"));
        currencyParamsMap.put("currencyPosition", modePage.getString("pyCurrencyPosition"));
        currencyParamsMap.put("displayCurrencyAs", modePage.getString("pyDisplayCurrencyAs"));
        currencyParamsMap.put("useTrailingIsoCode", modePage.getString("pyUseTrailingIsoCode"));
        currencyParamsMap.put("symbolPosition", modePage.getString("pySymbolPosition"));

        tools.putParamValue("forNumberFormatTemplate", "true");
        try
        {
            TemplateGenerationUtils.invokeRUF("pega_uiengine_formatter", "pxFormatNumber",
                    new Object[] { "123450.6789", null, Boolean.valueOf(true),
                            Integer.valueOf(4), "none", negativeFormat, negativeFormatStyle, symbol,
                            symbolValue, roundingMethod, "associated", Boolean.valueOf(bLocalize),
                            currencyParamsMap });
        }
        catch (Exception e)
        {
            oLog.info("invokeRUF failed for pega_uiengine_formatter.pxFormatNumber");
        }
        modePageData.put("pyNumberSymbolValue", tools.getParamValue("symbolValueCalc"));
        modePageData.put("pyCurrencySymbol", tools.getParamValue("currencySymbolCalc"));
        modePageData.put("pyNumberFormatForLocale", tools.getParamValue("localeNumFormat"));
        tools.putParamValue("forNumberFormatTemplate", "false");
        tools.putParamValue("symbolValueCalc", "false");
        tools.putParamValue("currencySymbolCalc", "false");
        tools.putParamValue("localeNumFormat", "false");

    }

    /**
     * Property references are added to the context tree and, when localizing, also registered as
     * localized values under fieldName. Literals are only registered for localization, so an
     * unlocalized literal leaves nothing. Escaped quotes are unescaped before the literal test, as
     * in registerPropertyReference.
     */
    private void registerProperties(IAutoStreamRuntime pzAuto, String propName, boolean bLocalize, String fieldName)
    {
        if (!StringUtils.isLiteral(propName.replaceAll("\\\\\"", "\"")) && StringUtils.isPropertyReference(propName))
        {
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(propName);
            if (bLocalize)
            {
                pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(propName, fieldName);
            }
        }
        else
        {
            if (bLocalize)
            {
                pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(propName, fieldName);
            }
        }
    }

    /**
     * Opens the control rule by its stream name. A DatabaseException is logged and null returned,
     * which getControlMetaData answers with an empty metadata page.
     */
    private ClipboardPage getControlPage(StreamBuilderToolKit tools, String controlName)
    {
        ClipboardPage pg_Control = null;
        StringMap keys;
        keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-HTML-Property");
        keys.putString("pyStreamName", controlName);

        try
        {
            pg_Control = tools.getDatabase().open(keys, true);

        }
        catch (DatabaseException dbex)
        {
            oLog.error("Error opening Control", dbex);
        }
        return pg_Control;
    }

    /**
     * Builds a new page that holds the cell's pyModes, then merges in the control's pyModes with
     * pyBehaviors removed from every mode, so the control's own behaviors are never merged. Any
     * failure is logged at info level, and the page built so far is returned, or null if its
     * creation failed.
     */
    @Override
    public ClipboardPage mergeControlPage(ClipboardPage pg_Control, ClipboardPage pg_thisCell,
            StreamBuilderToolKit tools)
    {
        // in this case merge cell page with control page
        // this is necessary to merge the cell metadata
        ClipboardPage mergedCtrlPage = null;
        try
        {
            mergedCtrlPage = tools.createPage("Rule-HTML-Property", "");
            mergedCtrlPage.put(pg_thisCell.getProperty(".pyModes"));
            ClipboardPage tempPage = tools.createPage("Rule-HTML-Property", "");
            // A second scratch page receives the control's modes so their behaviors can be
            // stripped there before the merge.
            tempPage.put(pg_Control.getProperty(".pyModes"));

            ClipboardProperty modes = tempPage.getProperty(".pyModes");

            Iterator modesIterator = modes.iterator();
            while (modesIterator.hasNext())
            {
                ClipboardProperty mode = (ClipboardProperty) modesIterator.next();
                mode.remove(".pyBehaviors");
            }

            mergedCtrlPage.putAll(tempPage, (byte) 0);
        }
        catch (Exception e)
        {
            oLog.info("Error on merging control page", e);
        }

        return mergedCtrlPage;
    }

    /**
     * Builds display-text metadata for a control bound to propName: a root page holding pyCell,
     * which carries pyValue, pyValueRO and a pyModes array of two mode pages. The control rule is
     * read from the database and merged with the cell when one is given, and mode 2's format type
     * picks the label helper that fills mode 2. If the rule cannot be opened, an empty page is
     * returned. Any other failure yields cellInfo set to the control name and msgText config
     * issue.
     */
    @Override
    public IUIComponentMetadata getControlMetaData(StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto,
            String propName, String controlName, ClipboardPage pg_thisCell, boolean bLocalize)
    {

        IUIComponentMetadata metadataPage = pzAuto.getUIComponentRuntime().createMetadata();
        try
        {

            ClipboardPage mergedCtrlPage = null;
            ClipboardPage pyModePage1 = null;
            ClipboardPage pyModePage2 = null;

            /* Get control's page from DB*/
            ClipboardPage pg_Control = getControlPage(tools, controlName);
            if (pg_Control == null)
            {
                return metadataPage;
            }

            //Section references controls editing mode might not have a cell page. The modes then, will be from control page

            /*Merge cell & control page*/
            ClipboardProperty modes = pg_Control.getProperty(".pyModes");

            if (pg_thisCell != null)
            {
                // cell modes take precedence over the control modes
                mergedCtrlPage = mergeControlPage(pg_Control, pg_thisCell, tools);
                if (mergedCtrlPage != null)
                {
                    modes = mergedCtrlPage.getProperty(".pyModes");
                }
            }

            //Create the metadata page to be sent along with active page
            IUIComponentMetadata cellPage = pzAuto.getUIComponentRuntime().createMetadata();
            IUIComponentMetadata modePage1 = pzAuto.getUIComponentRuntime().createMetadata();
            IUIComponentMetadata modePage2 = pzAuto.getUIComponentRuntime().createMetadata();

            // We always use mode 1 and mode2.
            pyModePage1 = modes.getPageValue(1);

            pyModePage2 = modes.getPageValue(2);

            //  pyValue ,pyValueRO and pyCaption(label) and other control properties are referencing the property name.
            cellPage.put("pyValue", propName);
            cellPage.put("pyValueRO", propName);

            modePage1.put("pyValue", propName);

            registerProperties(pzAuto, propName, bLocalize, ".pyCaption");

            String pyContent = pyModePage2.getString("pyContent");
            String formatType = pyModePage2.getString("pyFormatType");
            String pyObfuscated = pyModePage2.getString("pyObfuscated");

            modePage2.put("pyFormatType", formatType);

            // Adding 'pyContent' to modePage2 as a metadata.
            modePage2.put("pyContent", pyContent);

            // Adding 'pyObfuscated' as a metadata
            if ("true".equalsIgnoreCase(pyObfuscated))
            {
                modePage2.put("pyObfuscated", pyObfuscated);
            }

            // The bound property is made active so the frame formats can read its type; the
            // previous active property is put back after the label helpers.
            ClipboardProperty propActivePrev = tools.getActive();
            tools.putActive(tools.getStepPage().getProperty(propName));

            // An unknown or blank format type adds only pyFormatType and pyContent to mode 2.
            if (!StringUtils.isBlank(formatType))
            {
                if (("text").equals(formatType))
                {
                    generateMetadataForTextLabel(pyModePage2, modePage2);
                }
                else
                    if (("datetime").equals(formatType))
                    {
                        generateMetadataForDateTimeLabel(pyModePage2, modePage2, tools);
                    }
                    else
                        if (("date").equals(formatType))
                        {
                            generateMetadataForDateLabel(pyModePage2, modePage2, tools);
                        }
                        else
                            if (("truefalse").equals(formatType))
                            {
                                generateMetadataForTrueFalseLabel(pyModePage2, modePage2, pzAuto, bLocalize, pyModePage1);
                            }
                            else
                                if (("number").equals(formatType))
                                {
                                    generateMetadataForNumberLabel(pyModePage2, modePage2, pzAuto, bLocalize, tools);
                                }
            }
            tools.putActive(propActivePrev);
            // Mode 1 is added before mode 2 so the array positions follow the clipboard mode
            // order.
            cellPage.addMetadataInArray("pyModes", modePage1);
            cellPage.addMetadataInArray("pyModes", modePage2);

            //Add the cell page as metadata
            metadataPage.putMetadata("pyCell", cellPage);
        }
        catch (Exception e)
        {
            oLog.error(e.getMessage());
            // add cell as the metadata and look if its required at runtime
            metadataPage.put("cellInfo", controlName);
            metadataPage.put("msgText", "config issue");
        }
        return metadataPage;
    }

    /**
     * Gets the metadata through tools.getControlUtilities() rather than this object, so the
     * utilities the tools provide build it. It then declares the client scripts the display-text
     * component depends on and emits a pxDisplayText component with nothing between its begin and
     * end.
     */
    @Override
    public void addControlMetaData(StreamBuilderToolKit tools, IAutoStreamRuntime pzAuto, String propName,
            String controlName, ClipboardPage cellPage, boolean bLocalize)
    {

        IUIComponentMetadata metadataPage = tools.getControlUtilities().getControlMetaData(tools, pzAuto, propName,
                controlName,
                cellPage, bLocalize);

        IUIComponent ctrlComponent = pzAuto.getUIComponent();
        ctrlComponent.addDependentScripts(
                "pzpega_ui_decimal.js",
                "pzpega_ui_formatNumber.js",
                "pzpega_ui_markdown_it.js",
                "pzXss.js", "pzpega_ui_advancedtext.js",
                "pzpega_ui_template_displayText.js",
                "pzpega_ui_calendar_util.js",
                "pzpega_ui_calendar_dbp.js",
                "pzpega_ui_calendar.js",
                "pzpega_ui_formatDateTime.js",
                "pzpega_moment_with_locales.js",
                "pzPega_moment_timezone_with_data.js");

        ctrlComponent.beginComponent("pxDisplayText", metadataPage);
        ctrlComponent.endComponent();

    }
}
