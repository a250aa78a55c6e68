package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;

import java.util.Iterator;

/**
 * <p>
 * A FirstUseAssembler that generates a transform from the Java source of the
 * rule definition.
 */
public class TransformAssembler extends FUAInstance implements JavaGenerator {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc."; 
  public static final String VERSION = ModuleVersion.register("$Id: TransformAssembler.java,v 1.2 2006/04/26 21:10:24 devuser Exp $");

  private Context mContext = null;

  // ------------ Internal ------------

  protected class Context {

    public String mPrimaryPageClass;
    
  } // class TransformAssembler.Context
  
  // -------------- Creation -------------

  /**
   * <p>
   * Regular Constructor. 
   * @param aFromFUA the assembler to share the context with, or null
   */
  public TransformAssembler(FirstUseAssembler aFromFUA) {
    super((FUAInstance)aFromFUA);
    if (aFromFUA instanceof TransformAssembler) {
      // A TransformAssembler passed in shares its Context with the new one; a null creates a fresh
      // Context.
      mContext = ((TransformAssembler)aFromFUA).mContext;
    } else if (aFromFUA == null) {
      mContext = new Context();
    }
  }
  
  // -------------- Interface ------------

  /**
   * {@inheritDoc}
   */
  public String getDefinedPrimaryPageClass() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getInterfaceName() {
    // The generated class declares both interfaces named in this string.
    return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport";
  }

  /**
   * {@inheritDoc}
   */
  public String getPagesAndClassesName() { return null; }

  /**
   * {@inheritDoc}
   */
  public String getParametersName() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getLocalParametersName() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getConstructorBody() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void methodCall(String aMethodName, ExpressionMap aKeys) {
    if (aMethodName == null) {
      // A unique variable name keeps several key maps in one generated method from colliding.
      String keys = getUniqueID("keys");
      String keyString = addStringMap(keys, aKeys);
    addCode(keyString);

      addCode("tools.doActivity(").append(keys).append(", ");
      // The step page and parameter page follow the keys argument.
      addCode("tools.getStepPage(), tools.getParameterPage());");
    } else {
      addCode(aMethodName).append("()");
    }
  }

  /**
   * {@inheritDoc}
   */
  public void methodHeader() {

    // The transform body depends on free-text support, so assembly fails early when it is not
    // available.
    if (!InferHelper.isFreeTextAvailable()) {
      throw new UnresolvedAssemblyError(
          "Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1"
          );
    }
    addCode("\npublic void perform() {\n");
  }

  /**
   * {@inheritDoc}
   */
  public byte methodAccess(ExpressionMap aKeys) {
    methodCall(null, aKeys);
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  public void methodBody(int aCircumstanceCount) {
      // These placeholder variables are declared before the rule's Java source so the source can
      // refer to them when it compiles.
      addCode("String aPatternName = \"bogus\";\n");
      addCode("String aSource = \"bogus\";\n");
      addCode("String aMatch = \"bogus\";\n");
      addCode("int aMatchStart = -1;\n");
      addCode("int aMatchEnd = -1;\n");
      addCode("String aMatchGroups[] = {\"bogus\"};\n");
      addCode("String sReturn = aMatch;\n");
      // The rule's own pyJavaSource is inserted verbatim into perform().
      addCode(getDefinition().getString("pyJavaSource"));
  }

  /**
   * {@inheritDoc}
   */
  public void methodAbsent(String aMsgDescr) {
    addCode("throw new UnresolvedAssemblyError(");
    // The message is emitted as a quoted Java string expression.
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
    // The import is added because the generated code throws UnresolvedAssemblyError.
    addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
  }

  /**
   * {@inheritDoc}
   */
  public void methodFinish() {
    // Closes perform() before the init and destroy methods are generated, so they land outside it.
    addCode("\n}\n");
    generateInit();
    generateDestroy();
  }

  // -------------- Further Interface - keys ------------

  /**
   * <p>
   * Defines a StringMap.
   * @param aName the name of the map variable
   * @param aValues the keys and their value expressions
   * @return the generated Java code
   */
  public String addStringMap(String aName, ExpressionMap aValues) {
    StringBuffer keyBuffer = StringBufferFactory.acquire(256);
    // Key names are written unescaped inside quotes, so a key holding a quote or backslash would
    // break the generated code.
    keyBuffer.append("StringMap ").append(aName).append(" = new HashStringMap();\n"); // create empty map of keys
    Iterator iter = aValues.keySet().iterator();
    String keyName = null;
    while(iter.hasNext()) {
      keyName = (String)iter.next();
      keyBuffer.append(aName).append(".putString(\"").append(keyName).append("\", ");
      // The text before each value expression is emitted ahead of the code that the
      // expression writes; the caller emits the returned rest.
      addCode(keyBuffer.toString());
      keyBuffer.setLength(0);
      aValues.getExpression(keyName).addExpression(true, false);
      keyBuffer.append(");\n");
    }
    // The buffer goes back to the factory pool in exchange for its string.
    return StringBufferFactory.exchangeForString(keyBuffer);
  }

}
