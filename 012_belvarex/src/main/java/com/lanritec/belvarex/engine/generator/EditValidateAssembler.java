package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
 * Java generator for edit validate rules. The generated class implements
 * EditValidate and evaluates the rule's Java code against a property.
 */
public class EditValidateAssembler implements JavaGenerator {
  /**
   * Source copyright.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /**
   * Source version.
   */
  public static final String VERSION = ModuleVersion.register(
    "$Id: EditValidateAssembler.java,v 1.12 2006/04/26 21:10:19 devuser Exp $");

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
  public EditValidateAssembler(FirstUseAssembler aFUA) {
    fua = aFUA;
  }

  /**
   * Determine the name of the interfaces that this generated Java implements.
   *
   * @return The names of the interfaces as a comma-delimited string.
   */
  public String getInterfaceName() {
    return "EditValidate, FUASupport";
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
   * method. Empty code is reported while editing and replaced by code that
   * throws an IndeterminateConditionalException.
   *
   * @param aCircumstanceCount
   *          The number of circumstances to expect.
   */
  public void methodBody(int aCircumstanceCount) {
    // Trimmed so code made only of whitespace counts as empty.
    String theCode = fua.getDefinition().getString(".pyJavaCode").trim();
    if (theCode.length() == 0) {
      if (fua.isEditing()) {
        // The missing code is reported on the rule only while the rule is being edited; in every
        // case the generated method throws at run time instead.
        fua.getDefinition().addMessage("ValueRequired", ".pyJavaCode");
      }
      theCode = "throw new IndeterminateConditionalException(\"No validation code supplied in rule\");";
    }

    fua.addCode(theCode).append('\n');
  }

  /**
   * Generate a call to the validation. Without a method name the call goes
   * through tools.editValidate.
   *
   * @param aMethodName
   *          The method name to use for the call.
   * @param aKeys
   *          A map of the available keys.
   */
  public void methodCall(String aMethodName, ExpressionMap aKeys) {
    if (aMethodName == null) {
      fua.addCode("tools.editValidate(");

      aKeys.getExpression("theProperty").addExpression(true, false);
      fua.addCode(", ");
      // Unlike edit input, pyValidateName is required here.
      aKeys.getExpression("pyValidateName").addExpression(true, false);

      fua.addCode(");\n");
    } else {

      fua.addCode(aMethodName).append('(');

      aKeys.getExpression("theProperty").addExpression(true, false);

      fua.addCode(");\n");
    }
  }

  /**
   * Generate the access code, which is a call through tools.editValidate.
   *
   * @param aKeys
   *          A map of the available keys.
   * @return Always 0.
   */
  public byte methodAccess(ExpressionMap aKeys) {
    methodCall(null, aKeys);
    return 0;
  }

  /**
   * Distribute the code necessary to describe a "missing" value.
   *
   * @param aMsgDescr
   *          A description of the problem.
   */
  public void methodAbsent(String aMsgDescr) {
    fua.addCode("throw new IndeterminateConditionalException(");
    // The message is passed as a string expression, so it reaches the generated code as a Java
    // literal rather than as raw text.
    fua.newStringExpression(aMsgDescr, true).addExpression(true, false);
    fua.addCode(");\n");
  }

  /**
   * Distribute the code necessary to finish a sequence.
   */
  public void methodFinish() {
    // This catch block closes the try that methodHeader opens only at run time; both checks must
    // use the same flag or the generated source will not compile.
    if (fua.isRuntime()) {
      // At run time, any failure in the validation code is reported as an
      // IndeterminateConditionalException.
      fua.addCode("\t} catch(Throwable aThrown) {\n").append(
        "\t\tthrow new IndeterminateConditionalException(aThrown);\n").append(
        "\t}\n");
    }
    fua.addCode("}\n");

    generateInit();
    generateDestroy();
  }

  /**
   * Distribute the code necessary to begin a sequence.
   */
  public void methodHeader() {
    fua.addCode("public boolean evaluate(ClipboardProperty theProperty) {\n").append(
      "\tString  theValue = theProperty.getStringValue();\n").append(
      "\tchar  itsType = theProperty.getType();\n");
    if (fua.isRuntime()) {
      fua.addCode("\ttry {\n");
    }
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
