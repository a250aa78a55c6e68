/*
 * Collects the runtime context metadata gathered while UI sections render and emits it through
 * emitRuntimeContextTree. Callers open and close scopes in pairs for repeating structures,
 * sections, visible-when blocks, view privileges, non-template components and pushed sections.
 * Between those calls they add properties, localized values, subscription IDs, errors, data-source
 * loads, defaults and saved values. The constants supply the string keys, status codes, delimiter
 * characters and escaped text forms used here, and several queries report the current mode, such
 * as analysis phase, offline packaging or live design view.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRuntimeContextTree
{
    /**
     * The value comes from a method call, not a literal, so ModuleVersion.register runs when the
     * interface is initialized rather than at compile time.
     */
    public static final String VERSION = ModuleVersion
            .register("$Id: IRuntimeContextTree.java 0 2019-10-10 14:59:49Z - $");
    //Repeating
    public static final String REPEATING_START_INDEX = "startIndex";
    public static final String PY_ACTIVITY_NAME = "pyActivityName";
    public static final String PY_PAGE_NAME = "pyPageName";
    public static final String PY_CLASS_NAME = "pyClassName";
    public static final String REPEATING_END_INDEX = "endIndex";
    public static final String REPEATING_INDICES = "indices";
    public static final String PARAMETERS = "params";
    public static final String PARAMETER = "param";
    public static final String ADVANCE_PARAMETERS = "advanceParams";
    public static final String OUTERGADGETID = "outerGadget";
    public static final String USING_PAGE = "usingPage";
    public static final String READ_ONLY = "readOnly";
    /**
     * This key differs from READ_ONLY only in the case of its first letter, "ReadOnly" against
     * "readOnly", so String.equals treats them as two different keys.
     */
    public static final String READ_ONLY_PARAM = "ReadOnly";
    public static final String PX_READONLY = "pxReadOnly";
    /**
     * The value is "readOnlyWhen", while IExpressionEvaluator.READONLY_WHEN is "readonlyWhen", so
     * the two constants are not equal strings.
     */
    public static final String READ_ONLY_WHEN = "readOnlyWhen";
    public static final String PXREFERENCED_ID = "pxReferencedId";
    /**
     * The value "sectionUniqueID" has no px prefix, unlike the constant's name; match keys by the
     * value.
     */
    public static final String PXSEC_ID = "sectionUniqueID";
    public static final String UPDATE_PRIVILEGE = "updatePrivilege";
    public static final String DATAPAGE_PARAMS = "dpParams";
    public static final String PRE_ACTIVITY = "preActivity";
    public static final String PRE_DATATRANSFORM = "preDataTransform";
    public static final String PRE_ACTIVITY_PARAMS = "preActivityParams";
    public static final String PRE_DATATRANSFORM_PARAMS = "preDataTransformParams";
    public static final String TOP = "top";
    /**
     * Concatenating TOP and "." gives "top."; because both operands are constants, the result is
     * still a compile-time constant, and PRIMARY_DOT gives "primary." the same way.
     */
    public static final String TOP_DOT = TOP + ".";
    public static final String PRIMARY = "primary";
    public static final String PRIMARY_DOT = PRIMARY + ".";
    public static final String PX_UNIQUE_STREAMHASH = "pxUniqueStreamHash";
    public static final String PX_IS_NONTEMPLATE_STREAM = "pxIsNonTemplateStream";
    public static final String PX_IS_CIRCUMSTANCED = "pxIsCircumstanced";

    public static final String PARENT_DOT = "parent.";
    public static final String PERIOD_STRING = ".";
    public static final String DOLLAR_SIGN = "$";

    public static final String AJAX_TRACKID = "AJAXTrackID";
    public static final String PZ_HARNESSID = "pzHarnessID";

    public static final String RULE_HTML_HARNESS = "Rule-HTML-Harness";

    public static final String PX_RESULTS = "pxResults";

    /**
     * These match Boolean.toString output, so Boolean.parseBoolean(STRING_TRUE) is true, and any
     * text other than a case-insensitive "true" parses as false.
     */
    public static final String STRING_TRUE = "true";
    public static final String STRING_FALSE = "false";
    public static final String INSTANCE_ID = "instanceId";
    public static final String STRING_EMPTY = "";
    public static final String STRING_SPACE = " ";
    public static final String STRING_COLON = ":";
    public static final String IS_USING_PAGE_PROPERTY_REF = "isUsingPagePropertyRef";

    /**
     * These are four distinct int codes, false 0, true 1, none 2 and altered 3, so once NONE or
     * ALTERED can occur, a status cannot be read as a plain 0-or-1 flag.
     */
    public static final int    STATUS_TRUE = 1;
    public static final int    STATUS_FALSE = 0;
    public static final int    STATUS_NONE = 2;
    public static final int    STATUS_ALTERED = 3;

    /**
     * The angle brackets also exist as Strings in STRING_LESS_THAN and STRING_GREATER_THAN, for
     * String methods such as replace(CharSequence, CharSequence).
     */
    public static final char   LEFT_PARENTHESES = '(';
    public static final char   RIGHT_PARENTHESES = ')';
    public static final char   LESS_THAN = '<';
    public static final char   GREATER_THAN = '>';
    public static final char   EXCLAMATION = '!';
    public static final char   PERIOD = '.';
    public static final char   UNDERSCORE = '_';

    public static final String STRING_LESS_THAN = "<";
    public static final String STRING_GREATER_THAN = ">";

    /**
     * These are the HTML entities for the angle brackets: replacing "<" with ENCODED_LESS_THAN and
     * ">" with ENCODED_GREATER_THAN turns "a<b>" into "a&lt;b&gt;".
     */
    public static final String ENCODED_LESS_THAN = "&lt;";
    public static final String ENCODED_GREATER_THAN = "&gt;";

    public static final String APOS = "'";
    public static final String ENCODED_APOS = "&#39;";
    public static final String NEWLINE = "\n";
    public static final String LINE_FEED = "&#10";
    public static final String PARAM_DP = "paramDP";
    public static final String NAME = "name";
    /**
     * PARAMS holds the same text as PARAMETERS, "params", so the two names compare equal with
     * equals.
     */
    public static final String PARAMS = "params";

    public static final String DO_NOT_ADD_TO_METADATA_TREE = "doNotAddToMetadataTree";

    //Contexts
    public static final String CONTEXT_LISTENER = "contextListener";
    public static final String RECURSION_PROPERTY = "recursionProperty";
    
    public static final String PRESERVE_PARAM_STATE = "preserveParamState";

    public static final String ROW_VISIBILITY = "pxRowVisibility";
    
    public static final String ROW_VISIBILITY_ID = "pxRowVisibilityId";
    
    /**
     * @param dpName
     * @param startIndex
     *            (start Index of list)
     * @param endIndex
     * @param metadata
     */

    public void beginRepeatingStructure(final String dpName, final int startIndex, final int endIndex,
                                        final Map<String, Object> metadata);

    /**
     * Ends the current repeating structure.
     */

    public void endRepeatingStructure();

    /**
     * Add the property name to the tree. Taken from <Property> tags.
     *
     * @param property
     */

    public void addProperty(ClipboardProperty property);

    /**
     * Add the property name to the tree. Taken from <Property> tags.
     *
     * @param property
     */

    public void addProperty(String property);


    /**
     * Add the key, value pair to the tree. From data solution- translation
     * information
     *
     * @param key
     * @param value
     */
    public void addLocalizedValue(final String key, final String value);

    /**
     * Add the key, value pair to the tree. From data solution- translation
     * information
     *
     * @param key
     * @param value
     */
    public void addLocalizedValue(final String key, final String value, final byte RTLModeType);

    /**
     * Add the key, value pair to the tree. Used to store the correlationID and
     * clientcorrelationID in realtime scenario.
     *
     * @param key
     * @param value
     */
    public void addSubscriptionId(final String key, final String value);

    /**
     * Add the key, value pair to the tree. Used to store the correlationID and
     * clientcorrelationID in realtime scenario.
     */
    public void addSubscriptionId(final String key, final String value, final String subscriptionMode,
                                  final String referencePage);


    /**
     * Add the key, value pair to the tree. Used to store the correlationID and
     * correlationID in realtime scenario of appWIDE auto repeating grid use case.
     */
    public void addSubscriptionId(final String correlationIdentifier, final String correlationFieldIdentifier,
                                  final List<String> correlationFieldValues, final String componentName);

    /**
     * Add the key, value pair to the tree. Used to store the errorMessages
     *
     * @param id
     * @param errorMessages
     */
    public void addErrors(final String id, final String errorMessages);

    /**
     * Emit the RuntimeContextTree for thread.
     */
    public void emitRuntimeContextTree();

    public boolean ignoreUIMetadataCreation();

    public void addNonTemplateInfo(final String ntKey, final String ntData);

    /**
     * endSection takes no arguments and cannot name the section it closes, so begin and end calls
     * must nest in order.
     */
    public void beginSection(final String assemblyID, final String stepPageUniqueHash, final boolean isNTSection,
                             final String skin);

    public void endSection();

    public String getLastAccesedSectionHash();

    public void setLastAccesedSectionHash(final String sectionHash);

    public String getCurrentSectionHash();

    /**
     * beginVisibleWhen returns a boolean on open while endVisibleWhen returns nothing;
     * beginViewPrivilege and beginNonTemplate have the same shape.
     */
    public boolean beginVisibleWhen(final String propertyRef, final String whenCondition);

    public void endVisibleWhen();

    public void addWhen(final String whenCondition, final String whenConditionAttribute);

    public void addPrivilege(final String privilege, final String privilegeAttribute);

    public void addExpandWhen(final String propertyRef, final String gadgetID, final String contextPageRef, final String param,
            final boolean useValueQuotes);

    public String getCurrentContextPageRef();

    public boolean isProcessed(final String sectionHash);

    public void addDefaultValue(final String defaultValue, final String dataType);
    
    public void addChangeTrackProperty(String changeTrackProperty);
    
    public void addToAddDeleteTrackProperty(String addDeleteTrackProperty);
    
    public void markAsDynamic();

    public void loadSection(String name, String pageRef, Map<String, Object> parameters);

    public boolean ignoreAtomicUpdate();

    public boolean beginViewPrivilege(String funcName, String currentClass);

    public void endViewPrivilege();

    /**
     * beginNonTemplateComponent takes a component ID and returns nothing, and beginNonTemplate
     * takes a page reference and returns a boolean; endNonTemplateComponent is the only
     * non-template closer declared here.
     */
    public void beginNonTemplateComponent(String componentID);

    public boolean beginNonTemplate(String pageRef);

    public void endNonTemplateComponent();

    public LogHelper getLogger();

    /**
     * The overloads differ in how parameters arrive, as a Set of names only or as a name-to-value
     * map; here networkCheckOption is Map<String, String>, while the report-definition and
     * clipboard-page loaders take Map<String, Object>.
     */
    public void loadDataPage(final String dataPageName, final Set<String> paramNames,
                             final String onError, final Map<String, String> networkCheckOption);

    public void loadDataPage(final String dataPageName, final Map<String, Object> parameters,
                             final String onError, final Map<String, String> networkCheckOption);

    /**
     * Argument order differs from loadDataPage: onError comes second, before the parameters, and
     * componentID follows them.
     */
    public void loadReportDefinition(final String reportDefinitionName, final String onError,
                                     final Set<String> paramNames, final String componentID, final Map<String, Object> networkCheckOption);

    public void loadReportDefinition(final String reportDefinitionName, final String onError,
                                     final Map<String, Object> parameters, final String componentID, final Map<String, Object> networkCheckOption);

    /**
     * This loader takes a reference property instead of a data page name, but keeps loadDataPage's
     * order, with onError after the parameters.
     */
    public void loadClipboardPage(final String referenceProperty, final Set<String> paramNames,
                                  final String onError, final Map<String, Object> networkCheckOption);

    public void loadClipboardPage(final String referenceProperty, final Map<String, Object> parameters,
                                  final String onError, final Map<String, Object> networkCheckOption);

    public void addActionString(final String actionString, final String component);

    public String generateContextToken(final String pageRef);

    public boolean isLiveDesignViewMode();

    public ISectionNode getCurrentSectionNode();

    public boolean isSectionCircumstanced(final String uniqueSectionHash);

    public boolean isAnalysisPhase();

    public void clear();

    /**
     * The overloads take different inputs: the non-template flag alone; or a
     * parameterized-reference flag, an array flag and a normalized class name; and the last also
     * takes a local-action flag.
     */
    public boolean canProcessSection(final boolean isNTSection);

    public boolean canProcessSection(final boolean isParameterizedDateReference, final boolean isArray,
            final String normalizedDPClass);

    public boolean canProcessSection(final boolean isParameterizedDateReference, final boolean isArray,
            final String normalizedDPClass, final boolean isLocalAction);

    public void saveValue(final String propertyName, final String propertyValue);

    public String getSaveValue(final String referenceProperty);

    public void addDataPageInfo();

    /**
     * popSection takes no arguments, so each pushSection needs one popSection, in reverse order.
     */
    public void pushSection(final String parameterName, final String uniqueHash);

    public void popSection();

    public String getDataBindingToken(final String referenceProperty);

    /**
     * Parameters arrive here as one String, not as the Set or Map used by the load methods.
     */
    public void addParameterPage(final String parameters);

    public void addDataSource(final String dataPageName);

    public void addDynamicValue(final String propertyName, final String validValues, final boolean hasTimegroup);

    public String getContextData();

    public boolean isOfflinePackaging();

    /**
     * Like the other loaders it takes an onError string, but it adds a default value, grpNavObj
     * and a map from property to Boolean.
     */
    public void loadNavigationPage(final String navigationPageName, final String onError, final String defaultValue,
            final String grpNavObj, final Map<String, Boolean> propMap);

}
