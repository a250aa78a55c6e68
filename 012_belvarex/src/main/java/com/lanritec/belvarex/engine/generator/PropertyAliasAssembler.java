package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.engine.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
 * Generate the getValue method, and support methods and strings, for a
 * PropertyAlias based rule.
 */

public class PropertyAliasAssembler extends FUAInstance implements JavaGenerator {

  /**
   * Revision information. (do not enter line breaks in the <code>VERSION</code> String).
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PropertyAliasAssembler.java,v 1.13 2006/04/26 21:10:19 devuser Exp $");

  private Context mContext;

  private String mJavaReturnType;

  private TypeCodesPega mTcp;

  private TypeCodesJava mTcj;

  static Class loadedPropertyAliasAssemblerClass;

  /**
   * The logger is built in the static initializer, so the class literal is resolved by name
   * through lookupClass; a missing class surfaces as NoClassDefFoundError during class
   * initialization.
   */
  private static final LogHelper oLog = new LogHelper(loadedPropertyAliasAssemblerClass == null ? (loadedPropertyAliasAssemblerClass = lookupClass("com.lanritec.belvarex.engine.generator.PropertyAliasAssembler")) : loadedPropertyAliasAssemblerClass);

  // collects the when-change properties of an expression alias
  private ClipboardPage mContextPage = ClipboardPageFactory.acquire();

  /**
   * Set in methodBody and read in methodFinish, so methodBody must run first or methodFinish fails
   * on a null page.
   */
  private ClipboardPage myStepPage = null;

  
  public String getPagesAndClassesName() { return ""; }


  /**
   * Returns the primary page class, read from the definition on first use.
   */
  public String getDefinedPrimaryPageClass() {
    // The value is cached in the shared Context, so an assembler sharing that Context reuses the
    // first class read rather than reading its own definition.
    if (mContext.mPPageClass == null) {
      mContext.mPPageClass = getDefinition().getString("pyClassName");
    }
    return mContext.mPPageClass;
  }


  /**
   * Construct a new assembler.
   *
   * @param aFUA assembler
   */
  public PropertyAliasAssembler(FirstUseAssembler aFUA) {
    // The cast requires every caller to be an FUAInstance; any other FirstUseAssembler fails here
    // with ClassCastException.
    super((FUAInstance) aFUA);
    // share the context of a calling alias assembler
    if (aFUA instanceof PropertyAliasAssembler)
         mContext = ((PropertyAliasAssembler) aFUA).mContext;
    else mContext = new Context();
  }


  /**
   * Returns a comma-separated list of interface names for the generated
   * class ("PropertyAlias, FUASupport").
   */
  public String getInterfaceName() {
    return "PropertyAlias, FUASupport";
  }


  /**
   * This method returns null for parameters since PropertyAlias
   * rules have no parameters or local variables.
   */
  public String getParametersName() {
    return null;
  }


  public String getLocalParametersName() {
    return null;
  }


  /**
   * No constructor code is needed.
   *
   * @return null
   */
  public String getConstructorBody() {
    return null;
  }


  // generate a call to the alias value, inline or by method name
  public void methodCall(String aMethodName, ExpressionMap aKeys) {
    if (aMethodName == null) {
      // inline generation: call a generated support method that
      // builds the keys of the alias

      // create name and get value with it
      String keysName = getUniqueID("keys");

      // add call to getAliasValue
      addCode("tools.getAliasValue(").append(keysName).append("())");

      // The support method maps the pyPropertyName expression to the key pyBlockName; pyClassName
      // is added only when the keys hold it.
      addToSupport("public StringMap ").append(keysName).append("() {\n").append("\tStringMap  result = new HashStringMap();\n").append("\tresult.putString(\"pxObjClass\", ");
      // Each addExpression writes into the support text just opened, so these calls must stay
      // interleaved with the addToSupport fragments in this order.
      aKeys.getExpression("pxObjClass").addExpression(false, false);
      addToSupport(");\n").append("\tresult.putString(\"pyBlockName\", ");
      aKeys.getExpression("pyPropertyName").addExpression(false, false);
      addToSupport(");\n");
      if (aKeys.containsKey("pyClassName")) {
        addToSupport("\tresult.putString(\"pyClassName\", ");
        aKeys.getExpression("pyClassName").addExpression(false, false);
        addToSupport(");\n");
      }
      addToSupport("return result;\n");
      addToSupport("}\n");

    } else {
      addCode(aMethodName).append("()");
    }
  }


  /**
   * Generate the header line for the getValue method.
   */
  public void methodHeader() {

    // The handle is reset to empty before each lookup, so a database failure leaves an empty
    // handle rather than the one from an earlier call.
    setContextHandle();

    // determine type
    String strType = getDefinition().getString(".pyStringType").trim();
    // A blank string type defaults to TEXT; the trim means a definition without pyStringType must
    // still return a non-null string here.
    if (strType.length() == 0)
      mTcp = TypeCodesPega.TEXT;
    else
      mTcp = TypeCodesPega.getFromName(strType);

    mTcj = mTcp.getJavaType();
    mJavaReturnType = mTcj.getName();

    // The returned method name is only meaningful after methodHeader has set mJavaReturnType; if
    // it has not run, the declared type is the text "null".
    setDeclarativeInvoked(true);

    addCode("public Object getValue() {\n");
  }


  /**
   * Generate the method name accessor for an invoked property alias.
   */
  public byte methodAccess(ExpressionMap aKeys) {

    // always in line
    mInlining = true;

    setContextHandle();

    // create name and get value with it
    String uniqueMethodName = getUniqueID("getValue");

    mManager.setEvaluateMethodName(uniqueMethodName);

    // declare the support method
    addToSupport("public ").append(mJavaReturnType).append(" ").append(uniqueMethodName).append("() {\n");
    // Forces inline generation for every invoked alias.
    return 2;
  }


  /**
   * The method does not exist.
   *
   * @param aMsgDescr message describing the problem
   */
  public void methodAbsent(String aMsgDescr) {
    addCode("throw new PRRuntimeException(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }


  /**
   * Generates the body of the getValue() method.
   */
  public void methodBody(int aCircumstanceCount) {

    setContextHandle();

    // Get the definition instance.
    myStepPage = getDefinition();

    addCode("ClipboardPage myStepPage = tools.getStepPage();\n");

    // If there is no step page, throw an exception.

    // Start an if block.
    addCode("if (myStepPage == null) {\n");
    // The generated code checks at run time for a missing step page before any property is read.
    addCode("throw new InvalidReferenceException(\"\", " + "\"this step page does not exist and cannot be used\");\n");
    addCode("}\n");

    // Get the property name.
    String category = myStepPage.getString("pyCategory");
    String propertyAlias = myStepPage.getString("pyReference");
    addCode("Object returnObject = null;\n");

    // initialize the value.
    String middle = "";
    boolean needSuffix = true;

    // Only the category Expression, in any case, is translated as an expression; every other
    // category reads pyReference as a property name.
    if (category.equalsIgnoreCase("Expression")) {
      // For an expression convert to a java expression
      needSuffix = false;
      GeneratedCode expectedCode = new GeneratedCode();
      expectedCode.setPegaType(mTcp);
      expectedCode.setMode('s');
      expectedCode.setJavaType(mTcj);
      GeneratedCode genCode = FUAJavaGenerateHelper.getJavaForExpression(propertyAlias, myStepPage.getProperty("pyReference"), expectedCode, this, false);

      // When-change properties of the expression are collected on mContextPage and copied to the
      // step page in methodFinish.
      RuleDeclareUtil.addWhenChange(genCode, null, mContextPage, this);
      middle = genCode.getTertiary();
    } else {
      // get the property alias from the clipboard property
      needSuffix = true;
      // The reference is inserted unescaped, so a quote in pyReference would break the generated
      // string literal.
      middle = new StringBuffer().append("tools.getProperty(\"").append(propertyAlias).append("\")").toString();
    }

    addCode("returnObject = ");

    // Each branch wraps the value in the boxed type of mTcj because getValue returns Object; a
    // clipboard read needs the matching to... conversion first, e.g. INT gives new
    // Integer(tools.getProperty("x").toInteger()).
    if (mTcj == TypeCodesJava.BIG_DECIMAL) {
      addCode(middle);
      if (needSuffix)
        addCode(".toBigDecimal()");
    } else if (mTcj == TypeCodesJava.BOOLEAN) {
      addCode("new Boolean(");
      addCode(middle);
      if (needSuffix)
        addCode(".toBoolean()");
      addCode(")");
    } else if (mTcj == TypeCodesJava.DATE) {
      addCode("new Date(");
      addCode(middle);
      if (needSuffix)
        addCode(".toDate()");
      addCode(")");
    } else if (mTcj == TypeCodesJava.DOUBLE) {
      addCode("new Double(");
      addCode(middle);
      if (needSuffix)
        addCode(".toDouble()");
      addCode(")");
    } else if (mTcj == TypeCodesJava.INT) {
      addCode("new Integer(");
      addCode(middle);
      if (needSuffix)
        addCode(".toInteger()");
      addCode(")");
    } else {
      addCode(middle);
      if (needSuffix)
        addCode(".toString()");
    }

    addCode(";\n");

    addCode("return returnObject;\n");

  }


  /**
   * Complete assembly of the method.
   */
  public void methodFinish() {
    // close method
    addCode("}\n");

    // Replace the when change on the step page with the one collected
    // from the expression (if any).
    generateInit();
    // Init and destroy code is generated after the method is closed so it lands at class level.
    generateDestroy();

    // Any existing pyWhenChange is always removed; it is restored only when the expression
    // collected at least one entry.
    myStepPage.remove("pyWhenChange");
    if (mContextPage.getProperty("pyWhenChange").size() > 0) {
      myStepPage.put(mContextPage.getProperty("pyWhenChange"));
    }
  }


  /**
   * This method creates the handle for the definition page.
   */
  private void setContextHandle() {
    mContext.mInsHandle = "";
    try {
      // Get the definition of this rule.
      ClipboardPage myPrimaryPage = getDefinition();
      mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
    } catch (DatabaseException dbe) {
      // On a database failure this text goes into the generated code, which then fails to compile,
      // rather than throwing here.
      addCode("Invalid handle. Could not generate perform method.");
    }
  }

  static Class lookupClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Context shared between an assembler and the alias assemblers
   * constructed from it.
   */
  protected static class Context {

    protected String mPPageClass = null;

    protected String mInsHandle = null;

  }

}
