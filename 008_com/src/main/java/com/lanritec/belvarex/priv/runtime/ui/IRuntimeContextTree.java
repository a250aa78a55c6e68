package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IRuntimeContextTree defines the API for building a nested token
 * hierarchy that represents the runtime layout tree at the stream
 * level (e.g. not going all the way to the generated markup (HTML/JS)
 * level).
 */
public interface IRuntimeContextTree
{
  /**
   * Registers this interface's version string with ModuleVersion when the interface is first
   * initialized.
   */
  public final static String VERSION = ModuleVersion.register("$Id$");

  /**
   * Keys for the properties map passed to beginRepeatingStructure and for other tree node
   * attributes; the values are read elsewhere by name, so changing one breaks those readers.
   */
  public final static String REPEATING_START_INDEX = "startIndex";
  public final static String PY_ACTIVITY_NAME = "pyActivityName";
  public final static String PY_PAGE_NAME = "pyPageName";
  public final static String PY_CLASS_NAME = "pyClassName";
  public final static String REPEATING_END_INDEX = "endIndex";
  public final static String REPEATING_INDICES = "indices";
  public final static String PARAMETERS = "params";
  public final static String PARAMETER = "param";
  public final static String ADVANCE_PARAMETERS = "advanceParams";
  public final static String OUTERGADGETID = "outerGadget";
  public final static String USING_PAGE = "usingPage";

  /**
   * READ_ONLY and READ_ONLY_PARAM differ only by case and belong to different places (DOM
   * attribute versus control page param), so do not merge them.
   */
  public final static String READ_ONLY = "readOnly";         // Attribute on the outer dom element
  public final static String READ_ONLY_PARAM = "ReadOnly";   // Param of control page which indicates section is Readonly/ Partial EditMode
  public final static String PX_READONLY = "pxReadOnly";
  public final static String READ_ONLY_WHEN = "readOnlyWhen";
  
  public final static String PXREFERENCED_ID = "pxReferencedId";
  public final static String PXSEC_ID = "sectionUniqueID";
  public final static String UPDATE_PRIVILEGE = "updatePrivilege";
  public final static String DATAPAGE_PARAMS = "dpParams";
  public final static String PRE_ACTIVITY = "preActivity";
  public final static String PRE_DATATRANSFORM = "preDataTransform";
  public final static String PRE_ACTIVITY_PARAMS = "preActivityParams";
  public final static String PRE_DATATRANSFORM_PARAMS = "preDataTransformParams";
  public final static String TOP = "top";
  /**
   * The "_DOT" constants are the plain names plus a trailing period, for building or matching path
   * prefixes such as "top." and "primary.".
   */
  public final static String TOP_DOT = "top.";
  public final static String PRIMARY = "primary";
  public final static String PRIMARY_DOT = "primary.";
  
  public final static String PX_UNIQUE_STREAMHASH = "pxUniqueStreamHash";
  public final static String PX_IS_NONTEMPLATE_STREAM = "pxIsNonTemplateStream";
  public final static String PX_IS_CIRCUMSTANCED = "pxIsCircumstanced";
  public final static String PARENT_DOT = "parent.";
  public final static String PERIOD_STRING = ".";
  public final static String DOLLAR_SIGN = "$";
  public final static String AJAX_TRACKID = "AJAXTrackID";
  public final static String PZ_HARNESSID = "pzHarnessID";
  public final static String RULE_HTML_HARNESS = "Rule-HTML-Harness";

  public static final String PX_RESULTS = "pxResults";

  public static final String STRING_TRUE = "true";
  public static final String STRING_FALSE = "false";

  public static final String INSTANCE_ID = "instanceId";
  public static final String STRING_EMPTY = "";
  public static final String STRING_SPACE = " ";
  public static final String STRING_COLON = ":";

  /**
   * Markers that go into generated output; the "_DOT" and "ENCODED_" forms must stay consistent
   * with their plain forms.
   */
  public final static String IS_USING_PAGE_PROPERTY_REF = "isUsingPagePropertyRef";
  
  //begin: properties in MD tree if property is dirty - changes are added
  public final static int STATUS_TRUE = 1;
  //end
  
  //begin: properties in MD tree if property is dirty - changes are removed
  public final static int STATUS_FALSE = 0;
  //end
  
  //Status of the property is not declared
  public final static int STATUS_NONE = 2;
  
  //Status of the property is altered by EC clipboard change
  public final static int STATUS_ALTERED = 3;

  /**
   * Single characters, as char values, for scanning property references; the String forms further
   * down are for string replacement.
   */
  public final static char LEFT_PARENTHESES = '(';
  public final static char RIGHT_PARENTHESES = ')';
  public final static char LESS_THAN = '<';
  public final static char GREATER_THAN = '>';
  public final static char EXCLAMATION = '!';
  public final static char PERIOD = '.';
  public final static char UNDERSCORE = '_';
  
  /**
   * Each plain character has an HTML entity partner below; ENCODED_LESS_THAN stands for
   * STRING_LESS_THAN, and likewise for the others.
   */
  public final static String STRING_LESS_THAN = "<";
  public final static String STRING_GREATER_THAN = ">";
  public final static String ENCODED_LESS_THAN = "&lt;";
  public final static String ENCODED_GREATER_THAN = "&gt;";
  public final static String APOS = "'";
  public final static String ENCODED_APOS = "&#39;";
  public final static String NEWLINE = "\n";
  /**
   * This value has no trailing semicolon, unlike the other entities above.
   */
  public final static String LINE_FEED = "&#10";
    
  //Param page name for datapage. "dataObject.paramDP.keyPropName". Used to fetch eligible properties.
  public final static String PARAM_DP = "paramDP";
  /**
   * NAME and PARAMS, like the keys that follow, are attribute names; PARAMS has the same value as
   * PARAMETERS above.
   */
  public final static String NAME = "name";
  public final static String PARAMS = "params";
  public final static String DO_NOT_ADD_TO_METADATA_TREE = "doNotAddToMetadataTree";
  public final static String CONTEXT_LISTENER = "contextListener";
  public final static String RECURSION_PROPERTY = "recursionProperty";
  public final static String PRESERVE_PARAM_STATE = "preserveParamState";

  public final static String ROW_VISIBILITY = "pxRowVisibility";
  public final static String ROW_VISIBILITY_ID = "pxRowVisibilityId";
  
  /**
   * Begin building a new repeating structure.
   *
   * @param name the targeted property path
   *
   * @param start the starting index for the repeating structure
   *    relative to the containing structure
   *
   * @param end the ending index for the repeating structure
   *    relative to the containing structure
   *
   * @param properties a possibly-null map of the properties
   *
   */
  public void beginRepeatingStructure(String name, int start, int end, Map<String, Object> properties);

  /**
   * End the current repeating structure (and ascend to next structure upward.)
   */
  public void endRepeatingStructure();

  /**
   * Add a property to the current page/structure.
   *
   * @param prop the ClipboardProperty, containing the complete property
   *    path
   */
  public void addProperty(ClipboardProperty prop);

  /**
   * Add a property to the current page/structure.
   *
   * @param prop the property name (this API may be further overloaded
   *    in the future to support other usage patterns, such as adding
   *    additional attributes (e.g. "flags")
   */
  public void addProperty(String prop);

  /**
   * The loopCount overload below takes a byte, so callers have to cast int counts to byte.
   */
  public void addLocalizedValue(String rawValue, String id);

  public void addLocalizedValue(String rawValue, String id, byte loopCount);

  public void addSubscriptionId(String fieldRef, String subId);

  public void addSubscriptionId(String fieldPropName, String fieldRef, String instanceCLass, String subId);

  public void addSubscriptionId(String fieldPropName, String fieldRef, List<String> propertyToProcess, String instanceCLass);

  public void addErrors(String property, String message);
  
  /**
   * Flush stream of tokens to the destination.
   */
  public void emitRuntimeContextTree();

  /**
   * When this returns true, callers are expected to skip building UI metadata.
   */
  public boolean ignoreUIMetadataCreation();

  public void addNonTemplateInfo(String hash, String reference);

  /**
   * Each beginSection call should be paired with a later endSection, the same way as
   * beginRepeatingStructure and endRepeatingStructure.
   */
  public void beginSection(String sectionName, String sectionHash, boolean isSectionNonAuto, String reference);

  public void endSection();

  /**
   * The section hash last accessed, which is separate from the current section hash returned by
   * getCurrentSectionHash.
   */
  public String getLastAccesedSectionHash();

  public void setLastAccesedSectionHash(String lastAccesedSection);

  public String getCurrentSectionHash();
  
  /**
   * Pushes a layout group onto the stream.
   * @param propertyRef
   * @param reference 
   */
  public boolean beginVisibleWhen(String propertyRef, String reference); 

  /**
   * Pops a layout group from the stream.
   */
  public void endVisibleWhen();

  /**
   * flag is passed as a String, not a boolean; STRING_TRUE and STRING_FALSE are the matching
   * values.
   */
  public void addWhen(final String propertyName, final String flag);
  
  public void addPrivilege(String propertyName, String flag) ;
  
  public void addExpandWhen(String sectionHash, String propertyName, String flag, String privilege, boolean isNonTemplateScript);

  public String getCurrentContextPageRef();

  public boolean isProcessed(String property);

  public void addDefaultValue(String propertyName, String defaultValue);

  public void addChangeTrackProperty(String propertyName);

  public void addToAddDeleteTrackProperty(String propertyName);

  public void markAsDynamic();

  /**
   * 
   * @param sectionName
   * @param referencedId
   * @param propertyMap
   */
  public void loadSection(String sectionName, String referencedId, Map<String, Object> propertyMap);

  /**
   * When this returns true, callers are expected to skip atomic update handling.
   */
  public boolean ignoreAtomicUpdate();
  
  
  /**
   * Pushes a layout group onto the stream.
   * @param propertyRef
   * @param reference 
   */
  public boolean beginViewPrivilege(String propertyRef, String reference); 

  /**
   * Pops a layout group from the stream.
   */
  public void endViewPrivilege();

  /**
   * Calls to beginNonTemplateComponent pair with endNonTemplateComponent; beginNonTemplate returns
   * a boolean result.
   */
  public void beginNonTemplateComponent(String componentId);

  public boolean beginNonTemplate(final String sectionId);
  
  public void endNonTemplateComponent();

  public LogHelper getLogger();

  /**
   * The loaders come in pairs: this form takes a set of property names and the one after it takes
   * a map, for data pages, report definitions and clipboard pages alike.
   */
  public void loadDataPage(final String dataPageName,
                           final Set<String> propertyNames,
                           final String inputParameters,
                           final Map<String, String> outputValues);

  public void loadReportDefinition(final String reportDefinitionName,
                                   final String parentClass,
                                   final Set<String> propertyNames,
                                   final String inputParameters,
                                   final Map<String, Object> outputValues);

  public void loadClipboardPage(final String templateName,
                                final Set<String> propertyNames,
                                final String inputParameters,
                                final Map<String, Object> outputValues);

  /**
   * Map form of loadDataPage; its output map holds Strings, while the report definition and
   * clipboard page forms hold Objects.
   */
  public void loadDataPage(final String dataPageName,
                           final Map<String, Object> groundedButtons,
                           final String inputParameters, 
                           final Map<String, String> outputValues);

  public void loadReportDefinition(final String reportDefinitionName, 
                                   final String contextClass, 
                                   final Map<String, Object> setValues,
                                   final String inputParameters, 
                                   final Map<String, Object> outputValues);

  public void loadClipboardPage(final String templateName,
                                final Map<String, Object> groundedButtons,
                                final String inputParameters, 
                                final Map<String, Object> outputValues);

  public void addActionString(final String entityType, final String actionEntityName);

  public String generateContextToken(final String entityType);

  public boolean isLiveDesignViewMode();

  public ISectionNode getCurrentSectionNode();

  public boolean isSectionCircumstanced(String sectionHash);
  
  public boolean isAnalysisPhase();

  /**
   * Resets the tree state that has built up.
   */
  public void clear() ;

  /**
   * Three overloads decide whether a section is processed, each one adding more inputs than the
   * last.
   */
  public boolean canProcessSection(boolean isHarnessPage);
  
  public boolean canProcessSection(final boolean isSectionReadOnly, final boolean isWhenPassed, final String whenValue);

  public boolean canProcessSection(final boolean isSectionReadOnly, final boolean isWhenPassed, final String whenValue, final boolean isNonTemplateStream);

  /**
   * Values saved here are read back by getSaveValue with the same key.
   */
  public void saveValue(String key, String value);

  public String getSaveValue(String key);

  public void addDataPageInfo();

  /**
   * Each pushSection call should be paired with popSection.
   */
  public void pushSection(String sectionName, String classType);

  public void popSection();

  public String getDataBindingToken(String propertyName);

  public void addParameterPage(String parameterPageName);

  public void addDataSource(final String isDataSource);

  public void addDynamicValue(String propertyName, String propertyValue, boolean fromDataAPI);

  /**
   * Returns the Properties and their Attibutes in JSON Format.
   * @return
   */
  public String getContextData();

  /**
   * Declared with no modifier, which still makes it public, as it is for every interface method.
   */
  boolean isOfflinePackaging();

  /**
   * This method adds required data to clipboard. this data is used by nav rendering code to render nav
   * 
   * @param navigationName
   * @param className
   * @param reference
   * @param scopedRereferencedId
   * @param booleanFlags
   */
  void loadNavigationPage(String navigationName, String className, String reference, String scopedRereferencedId,
			  Map<String, Boolean> booleanFlags);

}
