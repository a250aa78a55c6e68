/*
 * Each processNode overload renders one node type into a CodeBufferManager, and children typed as
 * PRNodeInfo go through the PRNodeInfo overload, which wraps them in their conversion text before
 * handing them to the superclass. A reference becomes one accessor call on a page expression, and
 * the whole reference string is its argument; the string is built from the keyword tables filled
 * in the static block, and computed subscripts are spliced into it. Parameterized pages and
 * assignments share state through the AssemblyContext. A page fetch is written once into the
 * context's supporting code and its variable name is kept on the node, and an assignment writes
 * that supporting code out before its statement. Errors are recorded on the context while the
 * generated text keeps its shape.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Constants;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesConstantForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction;
import com.lanritec.belvarex.generation.internal.assembly.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The expression code generator of the 6.x rule language: renders every kind of expression node
 * (constants, unary expressions, operators, function calls, references and their suffixes,
 * parameterized pages, assignments, blocks and error nodes) as Java source, reading property
 * values through the page accessors of ClipboardPage (myStepPage.getString("A"),
 * tools.getParamValue("P"), ...). Later strategies (CodeGenStrategy7xPR and its subclasses)
 * replace the reference and suffix rendering and use the keyword and conversion tables kept here.
 * <p>
 * Every map keyed by a Java type name has a "!!default!!" entry, which {@link #lookupMap} returns
 * for a key the map does not hold.
 */
public class CodeGenStrategy6x extends CodeGenStrategy
{
  private static final String VERSION = ModuleVersion.register("$Id: CodeGenStrategy6x.java $");

  private static final LogHelper oLog = new LogHelper(CodeGenStrategy6x.class);

  /** Logs, at debug level, each reference read while skipping declaratives ("GET|reference"). */
  protected static final LogHelper oAvoidAutoChainLog = new LogHelper("AvoidAutoChain");

  /**
   * This is the key of each table's fallback entry; it contains '!', which no Java type name or
   * keyword can, so it never clashes with a real key.
   */
  protected static final String DEFAULT_KEY = "!!default!!";

  /** Page keywords as written (any case) to their lower-case name. */
  protected static final Map<String, String> oPrefixPageKeywordMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  /** Keywords that stand alone as a page (or the tools object), to their Java expression. */
  protected static final Map<String, String> oPrefixOnlyKeywordsMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  /** The same, for a reference that reads around declaratives. */
  protected static final Map<String, String> oPrefixForKeywordIgnoreDeclarativesMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  /** Lower-case page keyword to the page expression its properties are read from (ends in "."). */
  protected static final Map<String, String> oPrefixForKeywordPageMap = new HashMap<String, String>();

  /** The same, with the page cast to PegaClipboardPage for the reads that skip declaratives. */
  protected static final Map<String, String> oPrefixForKeywordPageIgnoreDeclarativesMap = new HashMap<String, String>();

  /** Text a keyword puts at the start of the property reference itself ("Top", "Parent"). */
  protected static final Map<String, String> oPrefixForKeywordPageSelectorMap = new HashMap<String, String>();

  /** Java type name to the page accessor that reads a property as that type. */
  protected static final Map<String, String> oPropertySelectionMap = new HashMap<String, String>();

  /** Java type name to the parameter accessor taking a PropertyInfo type ("tools.getParamAsX(type, "). */
  protected static final Map<String, String> oPrefixForParamReferenceWithPI = new HashMap<String, String>();

  /** Java type name to the plain parameter accessor ("tools.getParamValue("). */
  protected static final Map<String, String> oPrefixForParamReference = new HashMap<String, String>();

  /** &lt;current&gt; in a repeat over a property list or group: the current property as the type. */
  protected static final Map<String, String> oPrefixForCurrentPropertyRepeatMap = new HashMap<String, String>();

  /** &lt;current&gt; in a counted repeat (pages, embedded pages, repeats): the counter as the type. */
  protected static final Map<String, String> oPrefixForCurrentCountedRepeatMap = new HashMap<String, String>();

  /** &lt;current&gt; in a declarative rule with a target: the target property as the type. */
  protected static final Map<String, String> oPrefixForCurrentDeclarativeTargetMap = new HashMap<String, String>();

  /** Repeat type to the Java expression of the current subscript. */
  protected static final Map<String, String> oSuffixForCurrentMap = new HashMap<String, String>();

  static
  {
    // The keyword maps are case-insensitive TreeMaps; this one turns "Primary" or "PRIMARY" into
    // "primary", the form the case-sensitive HashMaps below are keyed by.
    oPrefixPageKeywordMap.put("primary", "primary");
    oPrefixPageKeywordMap.put("mysteppage", "mysteppage");
    oPrefixPageKeywordMap.put("steppage", "steppage");
    oPrefixPageKeywordMap.put("top", "top");
    oPrefixPageKeywordMap.put("parent", "parent");

    // Only these keywords can stand alone as a whole reference; "this" and "tools" both give the
    // tools object and "null" gives the Java null.
    oPrefixOnlyKeywordsMap.put("primary", "tools.getPrimaryPage()");
    oPrefixOnlyKeywordsMap.put("mysteppage", "myStepPage");
    oPrefixOnlyKeywordsMap.put("steppage", "myStepPage");
    oPrefixOnlyKeywordsMap.put("this", "tools");
    oPrefixOnlyKeywordsMap.put("tools", "tools");
    oPrefixOnlyKeywordsMap.put("null", "null");

    oPrefixForKeywordIgnoreDeclarativesMap.put("primary", "((PegaClipboardPage)tools.getPrimaryPage())");
    oPrefixForKeywordIgnoreDeclarativesMap.put("mysteppage", "((PegaClipboardPage)myStepPage)");
    oPrefixForKeywordIgnoreDeclarativesMap.put("steppage", "((PegaClipboardPage)myStepPage)");
    oPrefixForKeywordIgnoreDeclarativesMap.put("this", "tools");
    oPrefixForKeywordIgnoreDeclarativesMap.put("tools", "tools");
    oPrefixForKeywordIgnoreDeclarativesMap.put("null", "null");
    oPrefixForKeywordIgnoreDeclarativesMap.put(DEFAULT_KEY, "((PegaClipboardPage)myStepPage)");

    oPrefixForKeywordPageMap.put("primary", "tools.getPrimaryPage().");
    oPrefixForKeywordPageMap.put("mysteppage", "myStepPage.");
    oPrefixForKeywordPageMap.put("steppage", "myStepPage.");
    oPrefixForKeywordPageMap.put("top", "myStepPage.");
    oPrefixForKeywordPageMap.put("parent", "myStepPage.");
    oPrefixForKeywordPageMap.put(DEFAULT_KEY, "myStepPage.");

    oPrefixForKeywordPageIgnoreDeclarativesMap.put("primary", "((PegaClipboardPage)tools.getPrimaryPage()).");
    oPrefixForKeywordPageIgnoreDeclarativesMap.put("mysteppage", "((PegaClipboardPage)myStepPage).");
    oPrefixForKeywordPageIgnoreDeclarativesMap.put("steppage", "((PegaClipboardPage)myStepPage).");
    oPrefixForKeywordPageIgnoreDeclarativesMap.put("top", "((PegaClipboardPage)myStepPage).");
    oPrefixForKeywordPageIgnoreDeclarativesMap.put("parent", "((PegaClipboardPage)myStepPage).");
    oPrefixForKeywordPageIgnoreDeclarativesMap.put(DEFAULT_KEY, "((PegaClipboardPage)myStepPage).");

    // "Top" and "Parent" are read from the step page with the keyword leading the reference.
    oPrefixForKeywordPageSelectorMap.put("top", "Top");
    oPrefixForKeywordPageSelectorMap.put("parent", "Parent");
    // Every other keyword puts nothing at the start of the string, so the first suffix then
    // follows without a dot.
    oPrefixForKeywordPageSelectorMap.put(DEFAULT_KEY, "");

    // A long is read as text and parsed by the reference's RC_long conversion; a page is read as
    // its property and opened by the RC_ClipboardPage conversion.
    oPropertySelectionMap.put("String", "getString(\"");
    oPropertySelectionMap.put("boolean", "getBoolean(\"");
    oPropertySelectionMap.put("int", "getInteger(\"");
    oPropertySelectionMap.put("double", "getDouble(\"");
    oPropertySelectionMap.put("BigDecimal", "getBigDecimal(\"");
    oPropertySelectionMap.put("Date", "getDate(\"");
    oPropertySelectionMap.put("Object", "getObject(\"");
    oPropertySelectionMap.put("ClipboardProperty", "getProperty(\"");
    oPropertySelectionMap.put("ClipboardPage", "getProperty(\"");
    // Any type not listed here, char and long among them, and the empty type name are read with
    // getString.
    oPropertySelectionMap.put(DEFAULT_KEY, "getString(\"");

    // Only these five types have a typed parameter accessor; the reference code tries this map
    // first with a plain get and falls back to oPrefixForParamReference.
    oPrefixForParamReferenceWithPI.put("boolean", "tools.getParamAsBoolean(");
    oPrefixForParamReferenceWithPI.put("double", "tools.getParamAsDouble(");
    oPrefixForParamReferenceWithPI.put("int", "tools.getParamAsInteger(");
    oPrefixForParamReferenceWithPI.put("BigDecimal", "tools.getParamAsBigDecimal(");
    oPrefixForParamReferenceWithPI.put("Date", "tools.getParamAsDate(");

    oPrefixForParamReference.put("String", "tools.getParamValue(");
    // An Object parameter is read straight from the parameter page.
    oPrefixForParamReference.put("Object", "tools.getParameterPage().getObject(");
    oPrefixForParamReference.put(DEFAULT_KEY, "tools.getParamValue(");

    oPrefixForCurrentPropertyRepeatMap.put("BigDecimal", "currentProperty.toBigDecimal()");
    oPrefixForCurrentPropertyRepeatMap.put("int", "currentProperty.toInteger()");
    oPrefixForCurrentPropertyRepeatMap.put("boolean", "currentProperty.toBoolean()");
    oPrefixForCurrentPropertyRepeatMap.put("char", "currentProperty.toCharacter()");
    oPrefixForCurrentPropertyRepeatMap.put("Date", "currentProperty.toDate()");
    oPrefixForCurrentPropertyRepeatMap.put("double", "currentProperty.toDouble()");
    oPrefixForCurrentPropertyRepeatMap.put("long", "currentProperty.toLong()");
    oPrefixForCurrentPropertyRepeatMap.put("Object", "currentProperty.getObjectValue()");
    oPrefixForCurrentPropertyRepeatMap.put("ClipboardProperty", "currentProperty");
    // Any other type, String included, takes the current property's text.
    oPrefixForCurrentPropertyRepeatMap.put(DEFAULT_KEY, "currentProperty.getStringValue()");

    // Example: in a repeat expected as boolean, <current> becomes (forEachCounter != 0); expected
    // as Object, it is boxed with Integer.valueOf.
    oPrefixForCurrentCountedRepeatMap.put("BigDecimal", "new BigDecimal(forEachCounter)");
    oPrefixForCurrentCountedRepeatMap.put("int", "forEachCounter");
    oPrefixForCurrentCountedRepeatMap.put("boolean", "(forEachCounter != 0)");
    oPrefixForCurrentCountedRepeatMap.put("char", "(char)forEachCounter");
    oPrefixForCurrentCountedRepeatMap.put("Date", "new java.util.Date((long)forEachCounter)");
    oPrefixForCurrentCountedRepeatMap.put("double", "(double)forEachCounter");
    oPrefixForCurrentCountedRepeatMap.put("long", "(long)forEachCounter");
    oPrefixForCurrentCountedRepeatMap.put("Object", "Integer.valueOf(forEachCounter)");
    // In a counted repeat the current page is the step page itself.
    oPrefixForCurrentCountedRepeatMap.put("ClipboardPage", "myStepPage");
    oPrefixForCurrentCountedRepeatMap.put(DEFAULT_KEY, "String.valueOf(forEachCounter)");

    oPrefixForCurrentDeclarativeTargetMap.put("BigDecimal", "currentProperty.toBigDecimal()");
    oPrefixForCurrentDeclarativeTargetMap.put("int", "currentProperty.toInteger()");
    oPrefixForCurrentDeclarativeTargetMap.put("boolean", "currentProperty.toBoolean()");
    oPrefixForCurrentDeclarativeTargetMap.put("char", "currentProperty.toCharacter()");
    oPrefixForCurrentDeclarativeTargetMap.put("Date", "currentProperty.toDate()");
    oPrefixForCurrentDeclarativeTargetMap.put("double", "currentProperty.toDouble()");
    oPrefixForCurrentDeclarativeTargetMap.put("long", "currentProperty.toLong()");
    oPrefixForCurrentDeclarativeTargetMap.put("Object", "currentProperty.getObjectValue()");
    // This table has no ClipboardProperty entry, so a property-typed <current> falls to the text
    // form.
    oPrefixForCurrentDeclarativeTargetMap.put(DEFAULT_KEY, "currentProperty.getStringValue()");

    oSuffixForCurrentMap.put("embedded", "forEachCounter");
    oSuffixForCurrentMap.put("page", "forEachCounter");
    oSuffixForCurrentMap.put("propertylist", "forEachCounter");
    // A property group's subscript comes from the pzForEachSubscript parameter; every other repeat
    // type uses the loop counter.
    oSuffixForCurrentMap.put("propertygroup", "tools.getParamValue(\"pzForEachSubscript\")");
    oSuffixForCurrentMap.put("repeat", "forEachCounter");
  }

  /** Operator codes of ConversionUtility.getOperatorCode. */
  private static final int OP_ADD = 43;
  private static final int OP_SUBTRACT = 44;
  private static final int OP_MULTIPLY = 45;
  private static final int OP_DIVIDE = 46;
  private static final int OP_REMAINDER = 47;

  protected AssemblyContext mContext;

  /**
   * The debug setting is read once when the strategy is built, so a log level changed later does
   * not switch node tracing on or off for this instance.
   */
  protected boolean mDebug;

  /**
   * This constructor leaves mContext null and mDebug false; rendering dereferences mContext, so it
   * must be set before any node is processed.
   */
  protected CodeGenStrategy6x()
  {
  }

  public CodeGenStrategy6x(AssemblyContext aContext)
  {
    mContext = aContext;
    mDebug = oLog.isDebugEnabled();
  }

  /**
   * The map's value for the key, or its default entry when it holds none for the key.
   */
  protected static String lookupMap(Map<String, String> aMap, String aKey)
  {
    // A null key goes straight to the default entry, because the case-insensitive TreeMaps cannot
    // take null in get.
    String value = (aKey == null) ? null : aMap.get(aKey);
    if (value == null)
      value = aMap.get(DEFAULT_KEY);
    return value;
  }

  /**
   * The accessor (with its opening parenthesis and quote) that reads the referenced property as
   * the expected Java type. When the expression asks for if-present reads without Java property
   * lookup, or the reference is an if-present one expected as a property, the property itself is
   * read with getIfPresent.
   */
  protected String emitPrefixPropertySelectionCode(PRReferenceNodeInfo aNode, String aExpectedJavaTypeName)
  {
    // When the context asks for if-present reads without Java property lookup, that request wins
    // over the type mapping, whatever the expected type.
    if (mContext.getExpectedUseIfPresent() && mContext.getExpectedAvoidJavaPropertyLookup())
      return "getIfPresent(\"";
    if (aNode.isUseIfPresent() && "ClipboardProperty".equals(aExpectedJavaTypeName))
      return "getIfPresent(\"";
    return lookupMap(oPropertySelectionMap, aExpectedJavaTypeName);
  }

  private void debugNode(String aKind, PRNodeInfo aNode, int aLevel)
  {
    StringBuilder text = new StringBuilder();
    // The node's depth sets the indentation, so the debug log shows the shape of the tree.
    Constants.tabs(text, aLevel);
    text.append(aKind).append(" - ").append(aNode.getText());
    oLog.debug(text.toString());
  }

  /**
   * Renders the node wrapped in the conversion the semantic pass chose for it (its conversion
   * name), so the value reaches its consumer as the promoted type.
   */
  @Override
  public void processNode(CodeBufferManager aCode, PRNodeInfo aNode, int aLevel)
  {
    // Nothing at all is emitted for an absent node, not even the conversion text.
    if (aNode == null)
      return;
    // The entry's first string is written before the node's own code and its second after it, so
    // each node reaches its parent already converted.
    String[] conversion = ConversionUtility.getConversionEntry(aNode.getConversionName());
    aCode.append(conversion[0]);
    super.processNode(aCode, aNode, aLevel);
    aCode.append(conversion[1]);
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PRConstantNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRConstantNodeInfo", aNode, aLevel);

    String text = aNode.getText();
    TypeCodesConstantForm form = aNode.getConstantForm();

    // True and false constants become Java literals whatever their case, so TRUE gives true.
    if (form == TypeCodesConstantForm.TRUE || form == TypeCodesConstantForm.FALSE)
    {
      aCode.append(text.toLowerCase());
      return;
    }
    if (form == TypeCodesConstantForm.UNQUOTED_STRING || form == TypeCodesConstantForm.ANGLE_BRACKET_IDENTIFIER
        || form == TypeCodesConstantForm.DATETIME)
    {
      // text that is not yet a Java literal becomes one
      aCode.append(isQuoted(text) ? text : "\"" + FUAJavaGenerateHelper.formatAsJavaString(text) + "\"");
      return;
    }

    boolean numeric = form == TypeCodesConstantForm.INTEGER || form == TypeCodesConstantForm.LONG
        || form == TypeCodesConstantForm.FLOAT || form == TypeCodesConstantForm.DOUBLE;
    // A conversion named no_constructor_marker keeps the number a plain literal even when it is
    // promoted to BigDecimal.
    boolean bigDecimal = aNode.getPromotedJavaType() == TypeCodesJavaImpl.BIG_DECIMAL
        && !"no_constructor_marker".equals(aNode.getConversionName());
    // Example: 0 gives BigDecimal.ZERO, 25 gives new BigDecimal(25), and a non-integer such as 2.5
    // gives BigDecimal.valueOf(2.5).
    if (numeric && bigDecimal)
    {
      if (form == TypeCodesConstantForm.INTEGER && "0".equals(text))
        aCode.append("BigDecimal.ZERO");
      else if (form == TypeCodesConstantForm.INTEGER && "1".equals(text))
        aCode.append("BigDecimal.ONE");
      else if (form == TypeCodesConstantForm.INTEGER && "10".equals(text))
        aCode.append("BigDecimal.TEN");
      else if (form == TypeCodesConstantForm.INTEGER)
        aCode.append("new BigDecimal(").append(text).append(")");
      else
        aCode.append("BigDecimal.valueOf(").append(text).append(")");
      return;
    }
    // quoted strings, characters and plain numbers are Java literals as written
    aCode.append(text);
  }

  private static boolean isQuoted(String aText)
  {
    // Only text of two or more characters that both starts and ends with a double quote counts as
    // quoted; a lone quote character or empty text does not.
    return aText.length() >= 2 && aText.charAt(0) == '"' && aText.charAt(aText.length() - 1) == '"';
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PRExpressionNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRExpressionNodeInfo", aNode, aLevel);

    PRNodeInfo source = aNode.getSourceNode();
    String unaryOp = aNode.getUnaryOp();
    // Example: -x gives (x.negate()) when x is a BigDecimal and (-x) when x is an int.
    if ("-".equals(unaryOp))
    {
      if (source.getPromotedJavaType() == TypeCodesJavaImpl.BIG_DECIMAL)
      {
        // BigDecimal has no unary minus operator
        aCode.append("(");
        processNode(aCode, source, aLevel + 1);
        aCode.append(".negate())");
      }
      else
      {
        aCode.append("(-");
        processNode(aCode, source, aLevel + 1);
        aCode.append(")");
      }
    }
    else if ("!".equals(unaryOp))
    {
      aCode.append("(!");
      processNode(aCode, source, aLevel + 1);
      aCode.append(")");
    }
    else
    {
      // With no unary operator, nothing is added around the source.
      processNode(aCode, source, aLevel + 1);
    }
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PRFunctionNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRFunctionNodeInfo", aNode, aLevel);

    // an intrinsic may have rewritten the call into another expression
    PRNodeInfo rewrite = aNode.getIntrinsicRewrite();
    if (rewrite != null)
    {
      // The rewritten node is rendered in place of the call, with its own conversion, and nothing
      // of the original call is emitted.
      processNode(aCode, rewrite, aLevel + 1);
      return;
    }
    IIntrinsicFunction intrinsic = aNode.getIntrinsicImplementation();
    // An intrinsic without its own emitter is rendered like any other function below.
    if (intrinsic != null && intrinsic.hasCustomCodeEmitter())
    {
      intrinsic.emitCode(aCode, aNode, aLevel);
      return;
    }

    List<PRNodeInfo> params = aNode.getActualParameters();
    String name = aNode.getFunctionName();
    String ruleSet = aNode.getRuleSet();
    String library = aNode.getLibrary();

    // the built-in if, and and or are Java operators between their arguments
    if (ruleSet == null && library == null && params != null
        && ("if".equalsIgnoreCase(name) || "and".equalsIgnoreCase(name) || "or".equalsIgnoreCase(name)))
    {
      // Example: and(a, b, c) gives (a && b && c), or(a, b) gives (a || b), and if(c, x, y) gives
      // (c ? x : y); this applies only with no rule set or library and a parameter list present.
      String separator = "and".equalsIgnoreCase(name) ? " && " : " || ";
      aCode.append("(");
      for (int idx = 0; idx < params.size(); idx++)
      {
        if (idx > 0)
        {
          if ("if".equalsIgnoreCase(name))
            aCode.append(idx == 1 ? " ? " : " : ");
          else
            aCode.append(separator);
        }
        processNode(aCode, params.get(idx), aLevel + 1);
      }
      aCode.append(")");
      return;
    }

    String qualifiedName = aNode.getFullyQualifiedMethodName();
    if (qualifiedName != null)
    {
      // a Java method named by the semantic pass or an intrinsic
      aCode.append(qualifiedName).append("(");
      appendArguments(aCode, params, aLevel);
      aCode.append(")");
      return;
    }

    // This direct form is used only when the context does not resolve library functions at run
    // time.
    if (ruleSet != null && library != null && !mContext.isRufRuntimeResolutionEnabled())
    {
      // the library's generated class: com.belvarex.generated.<ruleset>_<library>
      StringBuilder className = new StringBuilder(ruleSet.length() + library.length() + 1);
      className.append(ruleSet).append('_').append(library);
      // Example: rule set My-Set and library Util give My_Set_Util, lower-cased to my_set_util;
      // every character Java does not allow in an identifier becomes an underscore.
      for (int idx = 0; idx < className.length(); idx++)
      {
        if (!Character.isJavaIdentifierPart(className.charAt(idx)))
          className.setCharAt(idx, '_');
      }
      aCode.append("com.belvarex.generated.").append(className.toString().toLowerCase()).append('.')
          .append(name).append("(");
      appendArguments(aCode, params, aLevel);
      aCode.append(")");
      return;
    }

    // resolved when the rule runs, through the engine's function resolution
    TypeCodesJavaImpl returnType = aNode.getJavaType();
    // The call's result is cast to the function's Java type, as ((T)pega.resolveMethodCall(...)),
    // only when that type is known and not void.
    boolean cast = returnType != null && returnType != TypeCodesJavaImpl.VOID && returnType != TypeCodesJavaImpl.UNKNOWN;
    if (cast)
      aCode.append("((").append(returnType.getQualifiedJavaType()).append(")");
    String decorated = aNode.getDecoratedFunctionName();
    // The decorated name falls back to the plain name; a missing rule set or library is passed as
    // a typed null, and the arguments go in an Object array.
    aCode.append("pega.resolveMethodCall(").append(StringUtils.quote(decorated == null ? name : decorated))
        .append(", ").append(StringUtils.quote(name))
        .append(", ").append(ruleSet == null ? "(String)null" : StringUtils.quote(ruleSet))
        .append(", ").append(library == null ? "(String)null" : StringUtils.quote(library))
        .append(", new Object[] {");
    appendArguments(aCode, params, aLevel);
    aCode.append("})");
    if (cast)
      aCode.append(")");
  }

  private void appendArguments(CodeBufferManager aCode, List<PRNodeInfo> aParams, int aLevel)
  {
    // A function with no parameter list gets an empty argument list.
    if (aParams == null)
      return;
    for (int idx = 0; idx < aParams.size(); idx++)
    {
      if (idx > 0)
        aCode.append(", ");
      processNode(aCode, aParams.get(idx), aLevel + 1);
    }
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PROperatorNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PROperatorNodeInfo", aNode, aLevel);

    String op = aNode.getOperatorText();
    PRNodeInfo op1 = aNode.getOperand1();
    PRNodeInfo op2 = aNode.getOperand2();
    PRNodeInfo op3 = aNode.getOperand3();

    // Three operands form the conditional operator, (a ? b : c).
    if (op3 != null)
    {
      aCode.append("(");
      processNode(aCode, op1, aLevel + 1);
      aCode.append(" ? ");
      processNode(aCode, op2, aLevel + 1);
      aCode.append(" : ");
      processNode(aCode, op3, aLevel + 1);
      aCode.append(")");
      return;
    }
    if (op2 == null)
    {
      // unary operator
      if ("-".equals(op) && op1.getPromotedJavaType() == TypeCodesJavaImpl.BIG_DECIMAL)
      {
        aCode.append("(");
        processNode(aCode, op1, aLevel + 1);
        aCode.append(".negate())");
      }
      else
      {
        // A unary plus is dropped, so +x gives (x); any other unary operator keeps its text, as in
        // (!x).
        aCode.append("(").append("+".equals(op) ? "" : op);
        processNode(aCode, op1, aLevel + 1);
        aCode.append(")");
      }
      return;
    }

    // the comparison style follows the first operand's promoted type
    TypeCodesJavaImpl type = op1.getPromotedJavaType();
    boolean bigDecimal = type == TypeCodesJavaImpl.BIG_DECIMAL;
    boolean useCompareTo = bigDecimal || type == TypeCodesJavaImpl.STRING || type == TypeCodesJavaImpl.DATE;
    boolean nativeType = type == TypeCodesJavaImpl.BOOLEAN || type == TypeCodesJavaImpl.INT
        || type == TypeCodesJavaImpl.DOUBLE || type == TypeCodesJavaImpl.LONG || type == TypeCodesJavaImpl.CHAR;

    aCode.append("(");
    // All five spellings of equality and inequality reduce to two forms. Example: BigDecimal a = b
    // gives (a.compareTo(b) == 0), String a <> b gives (a.compareTo(b) != 0), and an Object a != b
    // gives (!a.equals(b)).
    if ("==".equals(op) || "=".equals(op) || "!=".equals(op) || "<>".equals(op) || "^=".equals(op))
    {
      boolean equal = "==".equals(op) || "=".equals(op);
      if (nativeType)
      {
        processNode(aCode, op1, aLevel + 1);
        aCode.append(equal ? " == " : " != ");
        processNode(aCode, op2, aLevel + 1);
      }
      else if (useCompareTo)
      {
        processNode(aCode, op1, aLevel + 1);
        aCode.append(".compareTo(");
        processNode(aCode, op2, aLevel + 1);
        aCode.append(equal ? ") == 0" : ") != 0");
      }
      else
      {
        if (!equal)
          aCode.append("!");
        processNode(aCode, op1, aLevel + 1);
        aCode.append(".equals(");
        processNode(aCode, op2, aLevel + 1);
        aCode.append(")");
      }
    }
    else if ("~=".equals(op))
    {
      // ~= ignores case for text by comparing the toString of both sides; for every other type it
      // is plain equality.
      processNode(aCode, op1, aLevel + 1);
      if (type == TypeCodesJavaImpl.STRING || type == TypeCodesJavaImpl.STRING_BUFFER)
      {
        aCode.append(".toString().equalsIgnoreCase(");
        processNode(aCode, op2, aLevel + 1);
        aCode.append(".toString())");
      }
      else if (nativeType)
      {
        aCode.append(" == ");
        processNode(aCode, op2, aLevel + 1);
      }
      else
      {
        aCode.append(".equals(");
        processNode(aCode, op2, aLevel + 1);
        aCode.append(")");
      }
    }
    else if ("<".equals(op) || ">".equals(op) || "<=".equals(op) || ">=".equals(op))
    {
      // Example: Date a <= b gives (a.compareTo(b) <= 0), while int a <= b gives (a <= b).
      processNode(aCode, op1, aLevel + 1);
      if (useCompareTo)
      {
        aCode.append(".compareTo(");
        processNode(aCode, op2, aLevel + 1);
        aCode.append(") ").append(op).append(" 0");
      }
      else
      {
        aCode.append(" ").append(op).append(" ");
        processNode(aCode, op2, aLevel + 1);
      }
    }
    else if ("&&".equals(op) || "||".equals(op))
    {
      processNode(aCode, op1, aLevel + 1);
      aCode.append(" ").append(op).append(" ");
      processNode(aCode, op2, aLevel + 1);
    }
    else
    {
      // Arithmetic operators become the codes that ConversionUtility.getOperatorCode turns into
      // Java text for the operand type; any other operator gets 0.
      int code = "+".equals(op) ? OP_ADD : "-".equals(op) ? OP_SUBTRACT : "*".equals(op) ? OP_MULTIPLY
          : "/".equals(op) ? OP_DIVIDE : "%".equals(op) ? OP_REMAINDER : 0;
      if (code == 0)
      {
        // The error goes on the context, and the operator is still written between the operands so
        // the generated expression keeps its shape.
        mContext.addError("PegaEL-InvalidExpression\tError: unsupported operator \"" + op + "\"");
        processNode(aCode, op1, aLevel + 1);
        aCode.append(" ").append(op).append(" ");
        processNode(aCode, op2, aLevel + 1);
      }
      else if (bigDecimal && code == OP_DIVIDE)
      {
        // BigDecimal division is a helper call taking both operands
        aCode.append(ConversionUtility.getOperatorCode(code, type));
        processNode(aCode, op1, aLevel + 1);
        aCode.append(", ");
        processNode(aCode, op2, aLevel + 1);
        aCode.append(")");
      }
      else
      {
        processNode(aCode, op1, aLevel + 1);
        // For BigDecimal the operator text follows the first operand directly and a parenthesis
        // closes after the second operand, so the text must open a call on the first operand;
        // native types get the operator between spaces.
        if (bigDecimal)
          aCode.append(ConversionUtility.getOperatorCode(code, type));
        else
          aCode.append(" ").append(ConversionUtility.getOperatorCode(code, type)).append(" ");
        processNode(aCode, op2, aLevel + 1);
        if (bigDecimal)
          aCode.append(")");
      }
    }
    // This closes the parenthesis opened before the first operand, so every binary result is one
    // parenthesised expression.
    aCode.append(")");
  }

  /**
   * The 6.x reference form: the page expression, the accessor for the expected type, and the
   * whole reference as one string ("myStepPage.getString(\"A.B(1)\")"); param, local, and
   * &lt;current&gt; references use their own forms.
   */
  @Override
  protected void processNode(CodeBufferManager aCode, PRReferenceNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRReferenceNodeInfo", aNode, aLevel);

    List elements = aNode.getElementInfo();
    // A reference without elements writes nothing.
    if (elements == null)
      return;
    // The first element is the prefix (a keyword, a page name, param, local, <current> or empty);
    // every later element is a suffix.
    PRReferenceNodeInfo prefixNode = (PRReferenceNodeInfo) elements.get(0);
    String prefixString = prefixNode.getText();
    TypeCodesJavaImpl expectedJavaType = aNode.getPromotedJavaType();
    // A missing type becomes the empty name, which no table holds, so the lookups take their
    // default entries.
    String expectedJavaTypeName = expectedJavaType == null ? "" : expectedJavaType.getName();
    boolean skipDeclaratives = aNode.referenceIsPropertyThatCanIgnoreDeclarativesOnGet();
    boolean refNameOnly = aNode.getValueForm() == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY;
    int len = elements.size();

    // <current> never builds a reference string: it becomes the loop counter or the current
    // property, converted to the expected type, so an int <current> in a counted repeat gives
    // forEachCounter.
    if ("<current>".equals(prefixString))
    {
      String repeatType = prefixNode.getRepeatTypeForCurrent();
      if (repeatType != null)
      {
        if ("propertylist".equals(repeatType) || "propertygroup".equals(repeatType))
          aCode.append(lookupMap(oPrefixForCurrentPropertyRepeatMap, expectedJavaTypeName));
        else
          aCode.append(lookupMap(oPrefixForCurrentCountedRepeatMap, expectedJavaTypeName));
      }
      else if (mContext.isDeclarativeRule())
      {
        // In a declarative rule with no repeat, an untyped <current> is the property itself; a
        // typed one is converted only when the rule has a target and is otherwise read as text.
        if (expectedJavaType == null)
          aCode.append("currentProperty");
        else if (prefixNode.getHasDeclarativeTarget())
          aCode.append(lookupMap(oPrefixForCurrentDeclarativeTargetMap, expectedJavaTypeName));
        else
          aCode.append("currentProperty.getStringValue()");
      }
      return;
    }
    if ("local".equalsIgnoreCase(prefixString))
    {
      // A local is a Java variable of the generated code, so its name, taken from the second
      // element, is written as is: Local.total gives total.
      aCode.append(((PRSuffixNodeInfo) elements.get(1)).getSuffixName());
      return;
    }
    if ("param".equalsIgnoreCase(prefixString))
    {
      // Example: Param.P expected as int gives tools.getParamAsInteger(<property info name>, "P"),
      // and expected as String it gives tools.getParamValue("P").
      String prefixCode = oPrefixForParamReferenceWithPI.get(expectedJavaTypeName);
      if (prefixCode == null)
        aCode.append(lookupMap(oPrefixForParamReference, expectedJavaTypeName)).append("\"");
      else
        aCode.append(prefixCode).append(aNode.getPromotedPegaType().getPropertyInfoName()).append(", \"");
      aCode.append(((PRSuffixNodeInfo) elements.get(1)).getSuffixName()).append("\")");
      return;
    }
    if (len == 1 && oPrefixOnlyKeywordsMap.containsKey(prefixString))
    {
      // Example: Primary alone gives tools.getPrimaryPage(); when declaratives are skipped, the
      // cast form of the page is written instead.
      aCode.append(skipDeclaratives ? lookupMap(oPrefixForKeywordIgnoreDeclarativesMap, prefixString)
          : oPrefixOnlyKeywordsMap.get(prefixString));
      return;
    }

    // lcPrefix is null for any prefix that is not a page keyword, such as a page name.
    String lcPrefix = oPrefixPageKeywordMap.get(prefixString);
    if (len == 1 && lcPrefix == null && prefixString.length() != 0 && !refNameOnly)
    {
      // a page name alone: the page itself, or its name where text is expected
      if (expectedJavaType == TypeCodesJavaImpl.STRING)
      {
        // Where text is expected, a bare page name becomes a parenthesised string literal of the
        // name, e.g. ("MyPage").
        aCode.append("(\"").append(prefixString).append("\")");
      }
      else
      {
        // A data page is fetched through supporting code first and its variable reused; any other
        // page is found by name with the class from quotedClassName.
        if (aNode.getParameterizedPage() != null)
        {
          processNode(aCode, aNode.getParameterizedPage(), aLevel);
          aNode.setPageVarName(aNode.getParameterizedPage().getPageVarName());
        }
        String pageVar = aNode.getPageVarName();
        if (pageVar != null)
          aCode.append(pageVar);
        else
          aCode.append("pega.findPage(\"").append(prefixString).append("\", ").append(quotedClassName(prefixString, aNode)).append(")");
      }
      return;
    }

    if (refNameOnly)
    {
      // A name-only reference is just the quoted reference text, with no page expression or
      // accessor; the name of a page parameter is left out of it.
      aCode.append("\"");
      if (!aNode.getPageParam())
        aCode.append(lcPrefix == null ? prefixString : lookupMap(oPrefixForKeywordPageSelectorMap, lcPrefix));
    }
    else
    {
      // An empty prefix, as in a reference .A, is treated as mysteppage.
      if (lcPrefix != null || prefixString.length() == 0)
      {
        String keyword = lcPrefix == null ? "mysteppage" : lcPrefix;
        aCode.append(lookupMap(skipDeclaratives ? oPrefixForKeywordPageIgnoreDeclarativesMap : oPrefixForKeywordPageMap, keyword));
      }
      else
      {
        if (skipDeclaratives)
          aCode.append("((PegaClipboardPage)");
        // Example: MyPage.A read as String gives pega.findPageWithException("MyPage",
        // <class>).getString("A") when MyPage is an ordinary page.
        aCode.append(pageExpression(aCode, aNode, prefixString, aLevel));
        if (skipDeclaratives)
          aCode.append(")");
        aCode.append(".");
      }
      aCode.append(emitPrefixPropertySelectionCode(aNode, expectedJavaTypeName));
      // Example: .A as String gives myStepPage.getString("A, while Top.X goes on with Top and ends
      // as myStepPage.getString("Top.X").
      if (lcPrefix != null)
        aCode.append(lookupMap(oPrefixForKeywordPageSelectorMap, lcPrefix));
    }

    // leading says whether text already stands in the string before the first suffix, so that the
    // suffix needs a dot. It is true for Top and Parent, and in name-only form for a page name
    // that is not a page parameter; it is false for an empty prefix.
    boolean leading = refNameOnly ? !aNode.getPageParam() && (lcPrefix == null ? prefixString.length() != 0
        : lookupMap(oPrefixForKeywordPageSelectorMap, lcPrefix).length() != 0)
        : lcPrefix != null && lookupMap(oPrefixForKeywordPageSelectorMap, lcPrefix).length() != 0;
    // Suffixes are joined with dots, so .A.B(1) puts A.B(1) into the string.
    for (int idx = 1; idx < len; idx++)
    {
      if (idx > 1 || leading)
        aCode.append(".");
      appendSuffix(aCode, (PRSuffixNodeInfo) elements.get(idx), aLevel + 1);
    }
    // This closes the reference string literal; name-only references end here.
    aCode.append("\"");
    if (!refNameOnly)
    {
      // The trailing flags are positional. Skipping declaratives adds true as the first flag, and
      // the if-present request then adds true as the second; without skipping, that request adds
      // false, true.
      if (skipDeclaratives)
      {
        oAvoidAutoChainLog.debug("GET|" + aNode.getText());
        aCode.append(", true");
        if (mContext.getExpectedUseIfPresent() && mContext.getExpectedAvoidJavaPropertyLookup())
          aCode.append(", true");
      }
      else if (mContext.getExpectedUseIfPresent() && mContext.getExpectedAvoidJavaPropertyLookup())
      {
        aCode.append(", false, true");
      }
      // This closes the accessor call opened by emitPrefixPropertySelectionCode.
      aCode.append(")");
    }
  }

  /** The Java expression of a named page (a page parameter, a locate page, or a clipboard page). */
  private String pageExpression(CodeBufferManager aCode, PRReferenceNodeInfo aNode, String aPageName, int aLevel)
  {
    // When locate pages are supported, names that begin with locate in any case, e.g.
    // LocateCustomer, are fetched through the context's locate method.
    if (mContext.getLocatePageSupported() && aPageName.regionMatches(true, 0, "locate", 0, 6))
      return mContext.getLocatePageMethodName() + "(\"" + aPageName + "\", true)";
    // A page parameter holds the page's name, so the page is found by the parameter's value.
    if (aNode.getPageParam())
      return "pega.findPage(tools.getParamValue(\"" + aPageName + "\"), " + quotedClassName(aPageName, aNode) + ")";
    // The data page is rendered only once per node; the buffer passed in is discarded, since that
    // rendering writes its fetch into the context's supporting code and only leaves the variable
    // name on the node.
    if (aNode.getParameterizedPage() != null && aNode.getPageVarName() == null)
    {
      // The reference's if-present request is handed to the page fetch before the fetch is
      // rendered.
      aNode.getParameterizedPage().setIfPresent(aNode.isUseIfPresent());
      processNode(new CodeBufferManager(TypeCodesJavaImpl.CLIPBOARD_PAGE), aNode.getParameterizedPage(), aLevel);
      aNode.setPageVarName(aNode.getParameterizedPage().getPageVarName());
    }
    if (aNode.getPageVarName() != null)
      return aNode.getPageVarName();
    return "pega.findPageWithException(\"" + aPageName + "\", " + quotedClassName(aPageName, aNode) + ")";
  }

  /** The page's class as a Java literal, from its page descriptor or parameterized page; else null. */
  private String quotedClassName(String aPageName, PRReferenceNodeInfo aNode)
  {
    // The descriptor's class wins over the parameterized page's class; an empty class name counts
    // as none, and with no class at all a typed null literal is written.
    PageDescriptor descriptor = mContext.getPageDescriptor(aPageName, false);
    String className = descriptor == null ? null : descriptor.getClassName();
    if ((className == null || className.length() == 0) && aNode.getParameterizedPage() != null)
      className = aNode.getParameterizedPage().getClassName();
    return (className == null || className.length() == 0) ? "(String)null" : "\"" + className + "\"";
  }

  /**
   * One suffix inside the reference string: its name and its subscript; a computed subscript is
   * spliced into the string literal ("A(\" + expr + \")").
   */
  private void appendSuffix(CodeBufferManager aCode, PRSuffixNodeInfo aNode, int aLevel)
  {
    aCode.append(aNode.getSuffixName());
    // Case 1 writes an empty subscript, cases 2 to 4 a literal subscript, case 5 literal text
    // followed by a computed expression, and case 6 a computed expression only; any other selector
    // type adds nothing after the name.
    switch (aNode.getSelectorType())
    {
      case 1:
        aCode.append("()");
        break;
      case 2:
      case 3:
      case 4:
        String text = aNode.getSelectorText();
        // A <current> subscript is spliced in as the repeat's counter, so A(<current>) in a page
        // repeat becomes A(" + forEachCounter + ") inside the string.
        if ("<current>".equals(text))
        {
          String repeatType = aNode.getRepeatTypeForCurrent();
          String code = repeatType == null ? null : oSuffixForCurrentMap.get(repeatType);
          if (code != null)
          {
            aCode.append("(\" + ").append(code).append(" + \")");
          }
          else
          {
            // An unmapped <current> stays literally in the string; an error is recorded only when
            // the rule type does not allow it.
            if (!aNode.getCurrentValidForRuleType())
              mContext.addError("PegaEL-InvalidExpression\tError: <current> is not valid here");
            aCode.append("(<current>)");
          }
        }
        else
        {
          aCode.append("(").append(text).append(")");
        }
        break;
      case 5:
        // Example: with text X and expression i, this writes A(X" + i + ") inside the reference
        // string.
        aCode.append("(").append(aNode.getSelectorText()).append("\" + ");
        processNode(aCode, aNode.getSelectorExpression(), aLevel + 1);
        aCode.append(" + \")");
        break;
      case 6:
        aCode.append("(\" + ");
        processNode(aCode, aNode.getSelectorExpression(), aLevel + 1);
        aCode.append(" + \")");
        break;
      default:
        break;
    }
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PRSuffixNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRSuffixNodeInfo", aNode, aLevel);
    appendSuffix(aCode, aNode, aLevel);
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PRErrorNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRErrorNodeInfo", aNode, aLevel);
    // The error node is rendered as the code CodeGenSupport builds from its expression, its errors
    // and its default message, in place of the expression.
    aCode.append(CodeGenSupport.generateUnresolvedAssemblyError(aNode.getExpression(), aNode.getErrorList(),
        aNode.getDefaultMessage()));
  }

  @Override
  protected void processNode(CodeBufferManager aCode, PRBlockNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRBlockNodeInfo", aNode, aLevel);
    List<PRNodeInfo> body = aNode.getBlockBody();
    if (body == null)
      return;
    // Statements are rendered in order into the same buffer, each one through the conversion
    // wrapper.
    for (PRNodeInfo statement : body)
      processNode(aCode, statement, aLevel + 1);
  }

  /**
   * An assignment statement: the target's setter form (with its &lt;$value$&gt; and
   * &lt;$validate$&gt; markers, as the reference rendering leaves it) takes the source's value.
   */
  @Override
  protected void processNode(CodeBufferManager aCode, PRAssignmentNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRAssignmentNodeInfo", aNode, aLevel);

    // This is cleared first, so a setter left over from an earlier assignment cannot be taken for
    // this target.
    mContext.setLHS71OptimizedCode(null);
    PRNodeInfo lhs = aNode.getTargetReference();
    PRNodeInfo rhs = aNode.getSourceExpression();

    // The source is rendered first, into its own buffer typed as its promoted type (Object when
    // unknown), so any page fetch it needs reaches the supporting code before that code is written
    // out below.
    CodeBufferManager rhsCode = new CodeBufferManager(rhs.getPromotedJavaType() == null ? TypeCodesJavaImpl.OBJECT : rhs.getPromotedJavaType());
    processNode(rhsCode, rhs, aLevel + 1);
    String value = rhsCode.getRHSExpression();
    // An empty source is rendered as the empty string literal.
    if (value.length() == 0)
      value = "\"\"";

    // The target is rendered as a reference; a setter that the context holds after this rendering
    // takes precedence over the rendered text.
    CodeBufferManager lhsCode = new CodeBufferManager(TypeCodesJavaImpl.STRING);
    processNode(lhsCode, lhs, aLevel + 1);
    String setter = mContext.getLHS71OptimizedCode();
    if (setter == null)
      setter = lhsCode.getRHSExpression();

    aCode.append("// LHS: ").append(lhs.getText()).append("\n");
    aCode.append("// RHS: ").append(rhs.getText()).append("\n");
    // The supporting code, such as data page fetches, comes before the statement that uses its
    // variables.
    aCode.append(mContext.getSupportingCode());
    // A target whose rendering has no <$value$> marker cannot be set, so an error is recorded and
    // error code is written in place of the statement.
    if (setter.indexOf("<$value$>") < 0)
    {
      String message = "PegaEL-InvalidExpression\tError: " + lhs.getText() + " cannot be assigned to";
      mContext.addError(message);
      aCode.append(CodeGenSupport.generateUnresolvedAssemblyError(mContext.getExpression(), mContext.getErrorList(), message));
    }
    else
    {
      // Validation is requested only when the node asks for it and the target is not a page-mode
      // property; otherwise false is written.
      String validate = (aNode.isValidateAfterAssignment()
          && (lhs.getPropertyInfo() == null || !lhs.getPropertyInfo().isModePage())) ? "true" : "false";
      // Example: the setter X(<$value$>, <$validate$>) with value 5 and validate false becomes
      // X(5, false); only the first occurrence of each marker is replaced.
      String statement = replaceFirst(replaceFirst(setter, "<$value$>", value), "<$validate$>", validate);
      aCode.append(statement);
      // A semicolon is added unless the statement already ends with one.
      if (!statement.trim().endsWith(";"))
        aCode.append(";");
      aCode.append("\n");
    }
    // This is cleared again so the next assignment starts without this setter.
    mContext.setLHS71OptimizedCode(null);
  }

  private static String replaceFirst(String aBase, String aMarker, String aValue)
  {
    int begin = aBase.indexOf(aMarker);
    if (begin < 0)
      return aBase;
    return aBase.substring(0, begin) + aValue + aBase.substring(begin + aMarker.length());
  }

  /**
   * A parameterized (data) page: its page is fetched once into a variable declared in the
   * expression's supporting code, with the keyed parameters as name/value pairs; the variable's
   * name is kept on the node for the references that use it.
   */
  @Override
  protected void processNode(CodeBufferManager aCode, PRPageNodeInfo aNode, int aLevel)
  {
    if (mDebug)
      debugNode("PRPageNodeInfo", aNode, aLevel);
    // A page that was already rendered keeps its variable, and later references reuse it instead
    // of fetching the page again.
    if (aNode.getPageVarName() != null)
      return;

    // The context supplies a variable name based on pzParamPage that is unique within the
    // generated code.
    String pageVar = mContext.getUniqueID("pzParamPage");
    CodeBufferManager fetch = new CodeBufferManager(TypeCodesJavaImpl.CLIPBOARD_PAGE);
    // Example: page D_Item with key id gives ClipboardPage <var> = pega.findDataPage("D_Item",
    // false, "id", <id code>); with true in place of false when the fetch is if-present.
    fetch.append("ClipboardPage ").append(pageVar).append(" = pega.findDataPage(\"").append(aNode.getPageName())
        .append("\", ").append(aNode.isIfPresent() ? "true" : "false");
    Map<String, PRNodeInfo> params = aNode.getKeyedParams();
    if (params != null)
    {
      // Each keyed parameter adds its name and its rendered value, in the map's iteration order.
      for (Map.Entry<String, PRNodeInfo> param : params.entrySet())
      {
        fetch.append(", \"").append(param.getKey()).append("\", ");
        processNode(fetch, param.getValue(), aLevel + 1);
      }
    }
    fetch.append(");\n");
    // Nothing is written to aCode: the fetch goes into the supporting code, and references use the
    // variable name kept on the node.
    mContext.appendSupportingCode(fetch.getRHSExpression());
    aNode.setPageVarName(pageVar);
  }
}
