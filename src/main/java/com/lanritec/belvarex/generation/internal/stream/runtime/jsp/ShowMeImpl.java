/*
 * Defines four ShowMe variants (insert, property, declarative and field value) as anonymous
 * subclasses. Each variant names the support stream it renders by class and stream name, checks at
 * run time whether it is switched on, and supplies the condition text that is placed into
 * generated builder code. At run time doShowMe turns every ShowMe kind off, turns the target rule
 * description into a parameter page, points the active property at the given one and appends the
 * variant's support stream; finally blocks put all of that state back. At generation time
 * generateInlinedShowMe writes a static string-array support member holding the target's values,
 * plus a call that passes that array to pzAuto.implementShowMe. The oStreamProperties table pairs
 * each source property name with the parameter name the support stream receives, and its row order
 * fixes the order of the generated values that getParamsFromTargetRule later reads back.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.Writer;
import java.util.Map;

/**
 *  ShowMe hooks for STREAM.
 */
public abstract class ShowMeImpl implements ShowMe {
  
  private static final String VERSION = ModuleVersion.register("$Id: ShowMeImpl.java 43614 2013-01-14 16:39:36Z jdoe $");

  /**
   * Each variant is built while the class initialises, so PREngineProvider.getGen() is called at
   * that time, once per variant; the tools are used by the isJSPRule checks in
   * shouldShowMeBePerformed.
   */
  protected final StreamTools mStreamTools = PREngineProvider.getGen().getStreamTools(); 

  // Below are (1) the list of stream properties required
  //  for each ShowMe variant and (2) instances
  //  of ShowMeImpl that encapsulate the differences
  //  among the variations of support streams.
  private static final String[][] oStreamProperties
      = new String[][] {
                            {"pyCircumstanceDate",          "targetCircumstanceDate"},
                            {"pyCircumstanceDateProp",      "targetCircumstanceDateProp"},
                            {"pyCircumstanceProp",          "targetCircumstanceProp"},
                            {"pyCircumstanceVal",           "targetCircumstanceVal"},
                            {"pyClassName",                 "targetClassName"},
                            {"pyCorrType",                  "targetCorrType"},
                            {"pyJavaGenerateAPIVersion",    "targetJavaGenerateAPIVersion"},
                            {"pyMethodStatus",              "targetMethodStatus"},
                            {"pxObjClass",                  "targetObjClass"},
                            {"pyRuleAvailable",             "targetRuleAvailable"},
                            {"pyRuleEnds",                  "targetRuleEnds"},
                            {"pyRuleSet",                   "targetRuleSet"},
                            {"pyRuleSetVersion",            "targetRuleSetVersion"},
                            {"pyRuleStarts",                "targetRuleStarts"},
                            {"pyStreamName",                "targetStreamName"},
                            {"pyXMLType",                   "targetXMLType"},
                            {"pzInsKey",                    "targetInsKey"},
                          };

  /**
   * Parameter declaration for the older generated showMe support method when the target is a
   * RuleDependencyInformation. The six String names match the variables that generateShowMeParams
   * reads in its emitted putParamValue lines, and aShowMeType receives the type name placed first
   * in the invocation.
   */
  private static final String gRuleDependencyInfoArgList = "int aShowMeType, "
                                                             + "String aInsKey, "
                                                             + "String aObjClass, "
                                                             + "String aRuleSet, "
                                                             + "String aProperty, "
                                                             + "String aClassName, "
                                                             + "String aFieldValue";
                                                          // See RuleDependencyInformation.
  
  private static final String gStringMapArgList;

  /**
   *  Return the stream properties required for each variant
   *    of the ShowMe support streams.
   */
  public static final String[][] getStreamProperties() {
    // Returns the shared table itself, so a caller that writes into it changes the names and
    // ordering that every method here relies on.
    return oStreamProperties;
  }

  static {
    // Build the argument list "int aShowMeType, String <property>, ..." from the stream properties.
    {
      // 512 is only the initial capacity; the builder grows if the list is longer.
      StringBuilder arglist = new StringBuilder(512);
      // The type comes first, matching the invocation built by old_generateInlinedShowMe, which
      // starts with getShowMeTypeName().
      arglist.append("int aShowMeType, ");
      for ( int streamPropertyIdx = 0;
            streamPropertyIdx < ShowMeImpl.oStreamProperties.length;
            streamPropertyIdx++ ) {
        // Uses the source names (column 0) as parameter names, for example "String
        // pyCircumstanceDate, ", because the putParamValue lines emitted by generateShowMeParams
        // read variables of exactly these names.
        arglist.append("String ").append(ShowMeImpl.oStreamProperties[streamPropertyIdx][0]).append(", ");
      }
      // Drops the trailing ", " after the last entry, so the list ends in "String pzInsKey". With
      // an empty table it would still trim "int aShowMeType, " down to "int aShowMeType".
      arglist.setLength(arglist.length() - 2);
      // The field is final with no initializer, so this is its single assignment, made before any
      // variant below is constructed.
      gStringMapArgList = arglist.toString();
    }
  }

  /**
   * Variant that renders the ShowMeInsert fragment for an included rule.
   */
  public static final ShowMeImpl oInsert      = new ShowMeImpl() {
                                                                                // Filled by the instance initializer below and
                                                                                // returned directly by getStreamKeys; doShowMe
                                                                                // passes it to appendStream to select the support
                                                                                // stream, and isShowMeStream recognises the same
                                                                                // pair.
                                                                                private final StringMap mShowMeKeys = new HashStringMap();
                                                                                {
                                                                                  mShowMeKeys.putString("pxObjClass",  "Rule-HTML-Fragment");
                                                                                  mShowMeKeys.putString("pyStreamName", "ShowMeInsert");
                                                                                }
                                                                                @Override public String getShowMeTypeName() {
                                                                                  // Returns the constant's name as source text, not
                                                                                  // its value; it is spliced into generated
                                                                                  // implementShowMe calls, so it must resolve in the
                                                                                  // generated code.
                                                                                  return "IAutoStreamRuntime.SHOWME_INSERT";
                                                                                }
                                                                                @Override public StringMap getStreamKeys() {
                                                                                  return mShowMeKeys;
                                                                                }
                                                                                @Override public boolean isEnabled(IExecutable aTools) {
                                                                                  // Enabled only when the requestor has the switch on
                                                                                  // and the current thread has not blocked it. The
                                                                                  // casts assume aTools returns exactly these concrete
                                                                                  // types.
                                                                                  return   ((PegaRequestor) aTools.getRequestor()).isShowMeInsertEnabled()
                                                                                          && ! ((PegaThread) aTools.getThread()).isShowMeInsertBlocked();
                                                                                }
                                                                                @Override public String getInlinedConditionForBuilder() {
                                                                                  // Java boolean expression text that the builder
                                                                                  // places into generated code; it is not evaluated
                                                                                  // here.
                                                                                  return "pega.isShowMeInsertEnabled()";
                                                                                }
                                                                                @Override public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object aTagInfo, PegaStreamAPI aTools) {
                                                                                  // The runtime switch is tested first, so when it is
                                                                                  // off the maps are never read. Otherwise the
                                                                                  // included rule must not be an XML rule, its method
                                                                                  // status must not be "Internal", and isJSPRule must
                                                                                  // accept its API version and class. The included map
                                                                                  // must carry pxObjClass, since its value is
                                                                                  // dereferenced by equals.
                                                                                  return    aTools.isShowMeInsertEnabled()
                                                                                         && ! aIncludedStreamProperties.get("pxObjClass").equals("Rule-Obj-XML")
                                                                                         && ! "Internal".equals(aIncludedStreamProperties.get("pyMethodStatus"))
                                                                                         && mStreamTools.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"),
                                                                                                                   (String) aIncludedStreamProperties.get("pxObjClass"));
                                                                                }
                                                                              };

  /**
   * Variant that renders the ShowMeProperty support stream.
   */
  public static final ShowMeImpl oProperty    = new ShowMeImpl() {
                                                                                private final StringMap mShowMeKeys = new HashStringMap();
                                                                                {
                                                                                  mShowMeKeys.putString("pxObjClass",  "Rule-HTML-Property");
                                                                                  mShowMeKeys.putString("pyStreamName", "ShowMeProperty");
                                                                                }
                                                                                @Override public String getShowMeTypeName() {
                                                                                  return "IAutoStreamRuntime.SHOWME_PROPERTY";
                                                                                }
                                                                                @Override public StringMap getStreamKeys() {
                                                                                  return mShowMeKeys;
                                                                                }
                                                                                @Override public boolean isEnabled(IExecutable aTools) {
                                                                                  // Same requestor-and-thread test as the insert
                                                                                  // variant, using the property switch.
                                                                                  return   ((PegaRequestor) aTools.getRequestor()).isShowMePropertyEnabled()
                                                                                          && ! ((PegaThread) aTools.getThread()).isShowMePropertyBlocked();
                                                                                }
                                                                                @Override public String getInlinedConditionForBuilder() {
                                                                                  return "pega.isShowMePropertyEnabled()";
                                                                                }
                                                                                @Override public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object aTagInfo, PegaStreamAPI aTools) {
                                                                                // A null tag info passes both checks below, because
                                                                                // equalsIgnoreCase(null) returns false.
                                                                                String tagInfo = (String) aTagInfo;
                                                                                  // Unlike the insert variant, this reads the
                                                                                  // including stream's method status. It excludes tag
                                                                                  // info "normal" or "literal" in any case (so
                                                                                  // "NORMAL" is excluded too), requires a JSP included
                                                                                  // rule, and tests the runtime switch last, so the
                                                                                  // map lookups run even when ShowMe is off.
                                                                                  return    ! "Internal".equals(aIncludingStreamProperties.get("pyMethodStatus"))
                                                                                         && ! "normal".equalsIgnoreCase(tagInfo) && ! "literal".equalsIgnoreCase(tagInfo)
                                                                                         && mStreamTools.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"),
                                                                                                                   (String) aIncludedStreamProperties.get("pxObjClass"))
                                                                                         && aTools.isShowMePropertyEnabled();
                                                                                }
                                                                              };

  /**
   * Variant rendering ShowMeDeclarative; it uses the same rule class as the property variant and
   * differs from it only in stream name and switch.
   */
  public static final ShowMeImpl oDeclarative = new ShowMeImpl() {
                                                                                private final StringMap mShowMeKeys = new HashStringMap();
                                                                                {
                                                                                  mShowMeKeys.putString("pxObjClass",  "Rule-HTML-Property");
                                                                                  mShowMeKeys.putString("pyStreamName", "ShowMeDeclarative");
                                                                                }
                                                                                @Override public String getShowMeTypeName() {
                                                                                  return "IAutoStreamRuntime.SHOWME_DECLARATIVE";
                                                                                }
                                                                                @Override public StringMap getStreamKeys() {
                                                                                  return mShowMeKeys;
                                                                                }
                                                                                @Override public boolean isEnabled(IExecutable aTools) {
                                                                                  return   ((PegaRequestor) aTools.getRequestor()).isShowMeDeclarativeEnabled()
                                                                                          && ! ((PegaThread) aTools.getThread()).isShowMeDeclarativeBlocked();
                                                                                }
                                                                                @Override public String getInlinedConditionForBuilder() {
                                                                                  return "pega.isShowMeDeclarativeEnabled()";
                                                                                }
                                                                                @Override public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object aTagInfo, PegaStreamAPI aTools) {
                                                                                String tagInfo = (String) aTagInfo;
                                                                                  // Same tests as the property variant, plus a null
                                                                                  // check on the included map before it is read, so a
                                                                                  // null map yields false.
                                                                                  return    ! "Internal".equals(aIncludingStreamProperties.get("pyMethodStatus"))
                                                                                         && ! "normal".equalsIgnoreCase(tagInfo) && ! "literal".equalsIgnoreCase(tagInfo)
                                                                                         && aIncludedStreamProperties != null
                                                                                         && mStreamTools.isJSPRule((String) aIncludedStreamProperties.get("pyJavaGenerateAPIVersion"),
                                                                                                                   (String) aIncludedStreamProperties.get("pxObjClass"))
                                                                                         && aTools.isShowMeDeclarativeEnabled();
                                                                                }
                                                                              };

  /**
   * Variant rendering the ShowMeFieldValue fragment.
   */
  public static final ShowMeImpl oFieldValue  = new ShowMeImpl() {
                                                                                private final StringMap mShowMeKeys = new HashStringMap();
                                                                                {
                                                                                  mShowMeKeys.putString("pxObjClass",  "Rule-HTML-Fragment");
                                                                                  mShowMeKeys.putString("pyStreamName", "ShowMeFieldValue");
                                                                                }
                                                                                @Override public String getShowMeTypeName() {
                                                                                  return "IAutoStreamRuntime.SHOWME_FIELDVALUE";
                                                                                }
                                                                                @Override public StringMap getStreamKeys() {
                                                                                  return mShowMeKeys;
                                                                                }
                                                                                @Override public boolean isEnabled(IExecutable aTools) {
                                                                                  return   ((PegaRequestor) aTools.getRequestor()).isShowMeFieldValueEnabled()
                                                                                          && ! ((PegaThread) aTools.getThread()).isShowMeFieldValueBlocked();
                                                                                }
                                                                                @Override public String getInlinedConditionForBuilder() {
                                                                                  return "pega.isShowMeFieldValueEnabled()";
                                                                                }
                                                                                @Override public boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map aIncludedStreamProperties, Object aTagInfo, PegaStreamAPI aTools) {
                                                                                  // Only the runtime switch decides; the maps and tag
                                                                                  // info are ignored, so callers may pass null for
                                                                                  // them.
                                                                                  return   aTools.isShowMeFieldValueEnabled();
                                                                                }
                                                                              };

  /**
   *  {@inheritDoc}
   */
  public void doShowMe(PegaStreamAPI    aTools,
                       ClipboardProperty aActiveProperty,
                       Object    aTargetStreamProperties,
                       Writer   aWriter) {
    // Disable ShowMe.
    boolean oldShowInsert      = aTools.enableShowMeInsert(false);
    // The insert switch is turned off just above, together with these three. Each call hands back
    // the prior setting, which is kept so that the outer state, including a nested caller's, is
    // restored exactly.
    boolean oldShowProperty    = aTools.enableShowMeProperty(false);
    boolean oldShowDeclarative = aTools.enableShowMeDeclarative(false);
    boolean oldShowFieldValue  = aTools.enableShowMeFieldValue(false);
    // While the support stream is appended, every ShowMe kind stays off, so rendering that stream
    // cannot itself trigger ShowMe. The outer finally turns them back on even if parameter
    // building or appendStream throws.
    try {
      // Convert target properties to a ParameterPage.
      ParameterPage params = getParamsFromTargetRule(aTargetStreamProperties);
      // Save active & set active to target property, if any.
      ClipboardProperty prevActive = aTools.getActive();
      // A null property leaves the current active property unchanged; prevActive is still put back
      // afterwards.
      if ( aActiveProperty != null ) {
        aTools.putActive(aActiveProperty);
      }
      // appendStream renders the stream chosen by getStreamKeys against the step page, with
      // params, into aWriter; aTools must also implement IStreamBuilderTools or the cast fails.
      // The inner finally puts the active property back before the ShowMe switches are restored.
      try {
        // Generate the target rule.
        ((IStreamBuilderTools) aTools).appendStream(getStreamKeys(), aTools.getStepPage(), false, params, aWriter);
      }
      finally {
        // Restore active.
        aTools.putActive(prevActive);
      }
    }
    finally {
      // Restore ShowMe.
      aTools.enableShowMeInsert(oldShowInsert);
      // Put back in the same order the switches were turned off, each to its saved value.
      aTools.enableShowMeProperty(oldShowProperty);
      aTools.enableShowMeDeclarative(oldShowDeclarative);
      aTools.enableShowMeFieldValue(oldShowFieldValue);
    }
  }
  
  /**
   * Accepts three shapes: a String array (either 17 positional values or 6 dependency values), a
   * Map keyed by source property names, or a RuleDependencyInformation. An array of any other
   * length yields an empty page. Any other type fails at the cast. A null target is not an
   * instance of either earlier type, so it reaches the cast and then fails on the first getter.
   */
  private ParameterPage getParamsFromTargetRule(Object aTarget) {
    // A fresh page for each call, so nothing carries over between ShowMe renders.
    ParameterPage params = PREngineProvider.getSession().ctorParameterPage();
    if ( aTarget instanceof String[] ) {
      String[] args = (String[]) aTarget;
      // Either one value per stream property, or the six rule dependency values.
      if ( args.length == ShowMeImpl.oStreamProperties.length  ) {
        for ( int streamPropertyIdx = 0;
              streamPropertyIdx < ShowMeImpl.oStreamProperties.length;
              streamPropertyIdx++ ) {
          params.putParamValue(ShowMeImpl.oStreamProperties[streamPropertyIdx][1], args[streamPropertyIdx]);
        }
      }
      else if ( args.length == 6 ) {
        // The six-value order is the one generateInlinedShowMe writes for a
        // RuleDependencyInformation: instance key, requested class, rule set, property, class name
        // and field value. The last three go to targetRequested* names that are not in the table.
        params.putString("targetInsKey", args[0]);
        params.putString("targetObjClass", args[1]);
        params.putString("targetRuleSet", args[2]);
        params.putString("targetRequestedProperty", args[3]);
        params.putString("targetRequestedClassName", args[4]);
        params.putString("targetRequestedFieldValue", args[5]);
      }
    }
    else if ( aTarget instanceof Map ) {
      // Reads by source name and writes by target name. A missing key stores null, and a value
      // that is not a String fails the cast.
      Map targetStreamProperties = (Map) aTarget;
      for ( int streamPropertyIdx = 0;
            streamPropertyIdx < ShowMeImpl.oStreamProperties.length;
            streamPropertyIdx++ ) {
        params.putParamValue(ShowMeImpl.oStreamProperties[streamPropertyIdx][1],
                            (String) targetStreamProperties.get(ShowMeImpl.oStreamProperties[streamPropertyIdx][0]));
      }
    }
    else {
      // Same six parameters as the six-value array branch, taken from the getters.
      RuleDependencyInformation ruleInfo = (RuleDependencyInformation) aTarget;
      params.putString("targetInsKey", ruleInfo.getInsKey());
      params.putString("targetObjClass", ruleInfo.getRequestedObjClass());
      params.putString("targetRuleSet", ruleInfo.getRuleSet());
      params.putString("targetRequestedProperty", ruleInfo.getRequestedProperty());
      params.putString("targetRequestedClassName", ruleInfo.getRequestedClassName());
      params.putString("targetRequestedFieldValue", ruleInfo.getRequestedFieldValue());
    }
    return params;
  }

  /**
   * Source-text name of the type constant used in generated implementShowMe calls.
   */
  public abstract String getShowMeTypeName();

  /**
   * Keys selecting the support stream that doShowMe appends.
   */
  public abstract StringMap getStreamKeys();
    
  /**
   * Runtime check against the requestor's switch and the thread's block flag.
   */
  public abstract boolean isEnabled(IExecutable aTools);

  /**
   * Java boolean expression text for builder code.
   */
  public abstract String getInlinedConditionForBuilder();

  /**
   * Decides for one include whether ShowMe output is produced; the variants differ in which maps
   * and which tag info they read.
   */
  public abstract boolean shouldShowMeBePerformed(Map aIncludingStreamProperties, Map<String, String> aIncludedStreamProperties, Object aTagInfo, PegaStreamAPI aTools);
  
  public void generateInlinedShowMe(Object aTargetRule, StreamBuilderAssembler aAssembler) {
    // Output moves to the support area until restoreFocus, so everything added up to close lands
    // in the support member.
    aAssembler.focusOnSupport();
    // Put Param table into a support member & reference by name.
    IGeneratedMethod theMethod = aAssembler.createMethod("showMeParams", true);
    aAssembler.addCode("private static final String[] ");
    theMethod.insertMethodName(aAssembler.addCode(""));
    aAssembler.addCode(" = {\n");
    // For a StringMap, the 17 values are written in table order, each inside quotes, for example
    // {"v0", "v1", ..., "v16" }. That is the length getParamsFromTargetRule maps back to target
    // names.
    if ( aTargetRule instanceof StringMap ) {
      StringMap includedRule = (StringMap) aTargetRule;
      for ( int streamPropertyIdx = 0;
            streamPropertyIdx < ShowMeImpl.oStreamProperties.length;
            streamPropertyIdx++ ) {
        // A separator goes before every entry except the first, so there is no trailing comma.
        if ( streamPropertyIdx > 0 ) {
          aAssembler.addCode(", ");
        }
        aAssembler.addCode("\"").append(includedRule.getString(ShowMeImpl.oStreamProperties[streamPropertyIdx][0])).append("\"");
      }
    }
    else {
      // Six values in the order the six-value branch of getParamsFromTargetRule reads them; a null
      // getter result is written as an empty string.
      RuleDependencyInformation ruleInfo = (RuleDependencyInformation) aTargetRule;
      aAssembler.addCode("\"").append(ruleInfo.getInsKey()==null?"":ruleInfo.getInsKey()).append("\"");
      aAssembler.addCode(", \"").append(ruleInfo.getRequestedObjClass()==null?"":ruleInfo.getRequestedObjClass()).append("\"");
      aAssembler.addCode(", \"").append(ruleInfo.getRuleSet()==null?"":ruleInfo.getRuleSet()).append("\"");
      aAssembler.addCode(", \"").append(ruleInfo.getRequestedProperty()==null?"":ruleInfo.getRequestedProperty()).append("\"");
      aAssembler.addCode(", \"").append(ruleInfo.getRequestedClassName()==null?"":ruleInfo.getRequestedClassName()).append("\"");
      aAssembler.addCode(", \"").append(ruleInfo.getRequestedFieldValue()==null?"":ruleInfo.getRequestedFieldValue()).append("\"");
    }
    aAssembler.addCode(" };\n");
    String methodName = theMethod.close();
    // Back in the main code, the call is emitted, for example
    // pzAuto.implementShowMe(IAutoStreamRuntime.SHOWME_INSERT, <member name>); with the type
    // constant unquoted.
    aAssembler.restoreFocus();
    // Call implementShowMe() with the parameter table.
    aAssembler.addCode("\tpzAuto.implementShowMe(").append(getShowMeTypeName()).append(", ").append(methodName).append(");\n");
  }

  /**
   * Emits a private support method that takes the type and the target values as parameters, builds
   * a ParameterPage from them and calls implementShowMe. A call to that method, with the values as
   * literals, is emitted at the current position.
   */
  public void old_generateInlinedShowMe(Object /*StringMap*/ aIncludedStream, StreamBuilderAssembler aAssembler) {
    aAssembler.focusOnSupport();
    // Put the ShowMe call in a support method & reference by name.
    IGeneratedMethod theMethod = aAssembler.createMethod("showMe", true);
    aAssembler.addCode("private void ");
    theMethod.insertMethodName(aAssembler.addCode(""));
    aAssembler.addCode("() {\n");
    // Build the params & collect method parameters & use.
    String paramsKeyVar = "_showMeParams";
    StringBuilder invocationParams = new StringBuilder(1024);
    // The invocation starts with the unquoted type name, which fills the aShowMeType parameter;
    // generateShowMeParams appends the quoted values.
    invocationParams.append(getShowMeTypeName()).append(", ");
    // The returned declaration lists the parameters in the same order as the values appended to
    // invocationParams.
    String showMeArgList = generateShowMeParams(aIncludedStream, aAssembler, "_showMeParams", invocationParams);
    // Call implementShowMe().
    aAssembler.addCode("\tpzAuto.implementShowMe(aShowMeType, ").append("_showMeParams").append(");\n");
    aAssembler.addCode("}\n");
    // Insert support method call.
    if ( invocationParams.length() > 0 ) { theMethod.setParameterDeclaration(showMeArgList); }
    String methodName = theMethod.close();
    aAssembler.restoreFocus();
    // Emits, for example, <name>(IAutoStreamRuntime.SHOWME_PROPERTY, "v0", ..., "v16"); in the
    // main code.
    aAssembler.addCode(methodName).append("(").append(invocationParams).append(");\n");
  }
  
  /** Generates code to put showMe paramaters in <c>aParamsKeyName</c>. */
  private String generateShowMeParams(Object /*StringMap*/       aTargetRule,
                                            StreamBuilderAssembler aAssembler,
                                            String                 aParamsKeyName,
                                            StringBuilder          aInvocation) {
    // Writes two matching sequences at once: the putParamValue lines in the support method body,
    // and the argument literals in aInvocation. It returns the declaration whose parameter order
    // both follow.
    String argList = null;
    // Declares the local page that the emitted putParamValue lines fill and that the emitted
    // implementShowMe call passes on.
    aAssembler.addCode("\t\t\tfinal ParameterPage ").append(aParamsKeyName).append(" = new ParameterPage();\n");
    if ( aTargetRule instanceof StringMap ) {
      argList = ShowMeImpl.gStringMapArgList;
      StringMap includedRule = (StringMap) aTargetRule;
      for ( int streamPropertyIdx = 0;
            streamPropertyIdx < ShowMeImpl.oStreamProperties.length;
            streamPropertyIdx++ ) {
        // Example emitted line: _showMeParams.putParamValue("targetInsKey", pzInsKey); it copies
        // the parameter named by the source property into the target parameter.
        aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"" + ShowMeImpl.oStreamProperties[streamPropertyIdx][1] + "\", ").append(ShowMeImpl.oStreamProperties[streamPropertyIdx][0]).append(");\n");
        // The k-th literal appended here lines up with the k-th String parameter in
        // gStringMapArgList.
        aInvocation.append("\"").append(includedRule.getString(ShowMeImpl.oStreamProperties[streamPropertyIdx][0])).append("\", ");
      }
      // Removes the ", " left after the 17th value.
      aInvocation.setLength(aInvocation.length() - 2);
    }
    else {
      // The six values appended below follow the order of the parameters aInsKey through
      // aFieldValue.
      argList = ShowMeImpl.gRuleDependencyInfoArgList;
      RuleDependencyInformation ruleInfo = (RuleDependencyInformation) aTargetRule;
      // Each emitted line is paired with its literal argument appended on the next line; a null
      // getter result becomes an empty string.
      aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"targetInsKey\", ").append("aInsKey);\n");
      aInvocation.append("\"").append(ruleInfo.getInsKey()==null?"":ruleInfo.getInsKey()).append("\"");
      aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"targetObjClass\", ").append("aObjClass);\n");
      aInvocation.append(", \"").append(ruleInfo.getRequestedObjClass()==null?"":ruleInfo.getRequestedObjClass()).append("\"");
      aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"targetRuleSet\", ").append("aRuleSet);\n");
      aInvocation.append(", \"").append(ruleInfo.getRuleSet()==null?"":ruleInfo.getRuleSet()).append("\"");
      aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"targetRequestedProperty\", ").append("aProperty);\n");
      aInvocation.append(", \"").append(ruleInfo.getRequestedProperty()==null?"":ruleInfo.getRequestedProperty()).append("\"");
      aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"targetRequestedClassName\", ").append("aClassName);\n");
      aInvocation.append(", \"").append(ruleInfo.getRequestedClassName()==null?"":ruleInfo.getRequestedClassName()).append("\"");
      aAssembler.addCode("\t\t\t").append(aParamsKeyName).append(".putParamValue(\"targetRequestedFieldValue\", ").append("aFieldValue);\n");
      aInvocation.append(", \"").append(ruleInfo.getRequestedFieldValue()==null?"":ruleInfo.getRequestedFieldValue()).append("\"");
    }
    return argList;
  }

  /** Returns whether the page identifies the ShowMeInsert, ShowMeProperty or ShowMeDeclarative stream. */
  public static boolean isShowMeStream(StringMap aPage) {
    // Recognises only three of the four variant key pairs; the ShowMeFieldValue fragment returns
    // false.
    String className = aPage.getString("pxObjClass");
    String streamName = aPage.getString("pyStreamName");
    // Constant-first equals calls make a null class or stream name yield false rather than throw.
    if ("Rule-HTML-Fragment".equals(className)) {
      if ("ShowMeInsert".equals(streamName)) {
        return true;
      }
      return false;
    }
    else if ("Rule-HTML-Property".equals(className)) {
      if ("ShowMeProperty".equals(streamName) || "ShowMeDeclarative".equals(streamName)) {
        return true;
      }
      return false;
    }
    else {
      return false;
    }
  }
}
