package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
 * Java generator for edit input rules. The generated class implements
 * EditInput and assigns a value to a property after running the rule's
 * Java code.
 */
public class EditInputAssembler implements JavaGenerator {
  /**
   * Source copyright.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /**
   * Source version.
   */
  public static final String VERSION = ModuleVersion
    .register("$Id: EditInputAssembler.java,v 1.11 2006/04/26 21:10:19 devuser Exp $");

  /**
   * This variable keeps track of the driving assembler.
   */
  private final FirstUseAssembler fua;

  // ---------------------------------------------------------------
  /**
   * Constructor identifies its driver.
   *
   * @param aFUA
   *          Reference to the class that drives this one.
   */
  public EditInputAssembler(FirstUseAssembler aFUA) {
    fua = aFUA;
  }

  /**
   * Determine the name of the interfaces that this generated Java implements.
   *
   * @return The names of the interfaces as a comma-delimited string.
   */
  public String getInterfaceName() {
    return "EditInput, FUASupport";
  }

  /**
   * Determine the name of the page and imported classes map.
   *
   * @return The page and classes name.
   */
  public String getPagesAndClassesName() {
    return null;
  }

  /**
   * Determine the name of the pages local to an instance.
   *
   * @return The local parameter page name.
   */
  public String getLocalParametersName() {
    return null;
  }

  /**
   * Determine the name of the input and output pages.
   *
   * @return The parameter page name.
   */
  public String getParametersName() {
    return null;
  }

  /**
   * Set any Java code that will be placed in a default constructor for the
   * generated Java.
   *
   * @return The code needed in the constructor.
   */
  public String getConstructorBody() {
    return null;
  }

  /**
   * Add the rule's Java code (.pyJavaCode) as the body of the generated
   * method.
   *
   * @param aCircumstanceCount
   *          The number of circumstances to expect.
   */
  public void methodBody(int aCircumstanceCount) {
    // The rule's Java code is copied unchanged, so an empty .pyJavaCode leaves the body empty.
    fua.addCode(fua.getDefinition().getString(".pyJavaCode")).append('\n');
  }

  /**
   * Generate a call to the edit input. Without a method name the call goes
   * through tools.editInput.
   *
   * @param aMethodName
   *          The method name to use for the call.
   * @param aKeys
   *          A map of the available keys.
   */
  public void methodCall(String aMethodName, ExpressionMap aKeys) {
    if (aMethodName == null) {
      fua.addCode("tools.editInput(");

      // Both keys must be present in the map; only pyEditInputName is optional.
      aKeys.getExpression("theProperty").addExpression(true, false);
      fua.addCode(", ");
      aKeys.getExpression("theValue").addExpression(true, false);
      fua.addCode(", ");
      if (aKeys.containsKey("pyEditInputName")) {
        aKeys.getExpression("pyEditInputName").addExpression(true, false);
      } else {
        // Without an edit input name, a literal null is passed as the third argument.
        fua.addCode("null");
      }

      fua.addCode(");\n");
    } else {

      // A named call passes only the property and the value, never the edit input name.
      fua.addCode(aMethodName).append('(');

      aKeys.getExpression("theProperty").addExpression(true, false);
      fua.addCode(", ");
      aKeys.getExpression("theValue").addExpression(true, false);

      fua.addCode(");\n");
    }

  }

  /**
   * Generate the access code, which is a call through tools.editInput.
   *
   * @param aKeys
   *          A map of the available keys.
   * @return Always 0.
   */
  public byte methodAccess(ExpressionMap aKeys) {
    // The access code is the same tools.editInput call as an unnamed methodCall.
    methodCall(null, aKeys);
    // 0 is the access code in every case.
    return 0;
  }

  /**
   * Distribute the code necessary to describe a "missing" value.
   *
   * @param aMsgDescr
   *          A description of the problem.
   */
  public void methodAbsent(String aMsgDescr) {
    // A missing value only leaves a comment in the generated code, so the generated assign method
    // goes on and sets the value.
    fua.addCode("// Just ignore: ").append(aMsgDescr).append('\n');
  }

  /**
   * Distribute the code necessary to finish a sequence.
   */
  public void methodFinish() {
    // This closes the assign method opened by methodHeader. Each code string begins with a tab,
    // which puts it inside that method.
    fua.addCode("\ttheProperty.setValue(theValue);\n").append("}\n");

    generateInit();
    generateDestroy();
  }

  /**
   * Distribute the code necessary to begin a sequence.
   */
  public void methodHeader() {
    // Opens a method that only methodFinish closes, so the two must always be used as a pair.
    fua.addCode("public void assign(ClipboardProperty theProperty, String theValue) {\n").append(
      "\tchar  itsType = theProperty.getType();\n");
  }

  /**
   * Return the default class of the first parameter to pass into any model
   * method.
   *
   * @return The default primary page class name.
   */
  public String getDefinedPrimaryPageClass() {
    return "@baseclass";
  }

  /**
   * Generate an empty fuaInit method.
   */
  public void generateInit() {
    fua.addCode("\tpublic void fuaInit() {\n\t}\n\n");
  }

  /**
   * Generate an empty fuaDestroy method.
   */
  public void generateDestroy() {
    fua.addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
  }
}
