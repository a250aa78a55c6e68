/*
 * Generates a boolean evaluate(ClipboardProperty) method that runs a rule's Java validation code
 * against a property's string value. methodHeader declares theValue, decrypted when the property
 * is encrypted, and itsType, and at runtime opens a try. methodBody inserts the code, a
 * placeholder throw, or a delegation to an inner $_Evaluate class. methodFinish closes the try
 * with its catches, closes the method, and emits the inner class, init, destroy and an import.
 * Header, body and finish must run in that order so the generated braces balance; the version,
 * init and close hooks throw UnsupportedOperationException.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

public
class EditValidateAssembler implements JavaGenerator
{
  public static final String VERSION = ModuleVersion.register("$Id: EditValidateAssembler.java 0 2019-10-10 14:59:01Z - $");
  public static final String COPYRIGHT =  "Copyright (c) 2003  Example Corp.";
  private final FirstUseAssembler fua;
  private static final String innerClassName="$_Evaluate";

  public EditValidateAssembler(FirstUseAssembler aFUA)
  {
    super();
    fua = aFUA;
  }

  public String getInterfaceName()
  {
    return "EditValidate, FUASupport";
  }

  /*
   * No step local pages or classes.
   */
  public String getPagesAndClassesName()
  {
    return null;
  }

  /*
   * No step local parameters
   */
  public String getLocalParametersName()
  {
    return null;
  }

  /*
   * No step parameters
   */
  public String getParametersName()
  {
    return null;
  }

  /*
   * No constructor body.
   */
  public String getConstructorBody()
  {
    return null;
  }

  /**
   * A null name yields tools.editValidate(theProperty, pyValidateName); a named method receives
   * only theProperty.
   */
  public void methodCall(String aMethodName,ExpressionMap aKeys)
  {
    if(aMethodName == null)
    {
      fua.
          addCode("tools.editValidate(");
      aKeys.
          getExpression("theProperty").
          addExpression(true,false);
      fua.
          addCode(", ");
      aKeys.
          getExpression("pyValidateName").
          addExpression(true,false);
      fua.
          addCode(");\n");
    }
    else {
      fua.
          addCode(aMethodName).
          append('(');
      aKeys.
          getExpression("theProperty").
          addExpression(true,false);
      fua.
          addCode(");\n");
    }
    return;
  }

  public void methodCallVersion(String aVersion)
  {
    throw new UnsupportedOperationException();
  }

  public void methodHeader()
  {
    fua.
        addCode("public boolean evaluate(ClipboardProperty theProperty) {\n").
        append("\tboolean isEncryptedProperty = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, tools);\n").
        append("\tString  theValue = theProperty.getStringValue();\n").
        append("\tif(isEncryptedProperty) {\n").
        append("\ttheValue = tools.getPRCrypto().decryptPropertyValue(theValue);\n").
        append("\t}\n").
        append("\tchar  itsType = theProperty.getType();\n");
    // The try opened here is closed only by methodFinish, which tests isRuntime the same way, so
    // both calls must see the same value.
    if(fua.isRuntime())
    {
      fua.
          addCode("\ttry {\n");
    }
  }

  public String methodVersionHeader(int aVersion)
  {
    throw new UnsupportedOperationException();
  }

  public byte methodAccess(ExpressionMap aKeys)
  {
    methodCall(null,aKeys);
    return 0;
  }

  /**
   * The description goes through newStringExpression rather than being pasted as raw code, so it
   * reaches the generated throw as an expression argument.
   */
  public void methodAbsent(String aMsgDescr)
  {
    fua.
        addCode("throw new IndeterminateConditionalException(");
    fua.
        newStringExpression(aMsgDescr,true).addExpression(true,false);
    fua.
        addCode(");\n");
    return;
  }


  /*
   * Versions are not supported.
   */
  public void methodVersionFinish(int aVersion)
  {
    throw new UnsupportedOperationException();
  }

  public void methodInit()
  {
    throw new UnsupportedOperationException();
  }

  public void methodClose()
  {
    throw new UnsupportedOperationException();
  }

  public void methodBody(final int aCircumstanceCount)
  {
    String theCode = fua.getDefinition().getString(".pyJavaCode").trim();
    // Blank or whitespace-only code counts as empty. While editing, the rule gets a ValueRequired
    // message on .pyJavaCode, and in every empty case the generated body becomes a throw.
    if(theCode.length()==0)
    {
      if(fua.isEditing())
      {
        fua.getDefinition().addMessage("ValueRequired",".pyJavaCode");
      }
      theCode = "throw new IndeterminateConditionalException(\"No validation code supplied in rule\");";
    }
    else{
      if (((Assembler) fua).getManager().applyJavaRestrictions(fua.getDefinition()))
      {
        // The delegated form returns the inner result directly, so the body ends with a return
        // instead of falling through.
        theCode = innerClassName+" rsEvaluate = new "+innerClassName+"(pega);\n return rsEvaluate.evaluate(theProperty);";
      }
    }
    fua.
        addCode(theCode).
        append('\n');
    return;
  }

  public void methodFinish()
  {
    if(fua.isRuntime())
    {
      // The SecurityException catch must come before the Throwable catch, because Java rejects a
      // catch made unreachable by an earlier, broader one. This lets security failures propagate
      // unchanged, while every other failure is wrapped in an IndeterminateConditionalException.
      fua.
          addCode("\t} catch (java.lang.SecurityException se) {\n").
          append("\t\tthrow se;\n").
          append("\t}\n");
      fua.
          addCode("\t catch (Throwable aThrown) {\n").
          append("\t\tthrow new IndeterminateConditionalException(aThrown);\n").
          append("\t}\n");
    }
    fua.
        addCode("}\n");

    // Checked again rather than remembered from methodBody, so the manager must answer the same
    // way for the same definition.
    if(((Assembler) fua).getManager().applyJavaRestrictions(fua.getDefinition()))
      createInnerClass(this, innerClassName);

    generateInit();
    generateDestroy();
    fua.
        addImport("com.belvarex.generated.*");

    return;
  }

  public String getDefinedPrimaryPageClass()
  {
    return "@baseclass";
  }

  /**
   * As in the outer method, the inner evaluate decrypts encrypted properties before the rule's
   * code sees theValue, and it repeats the empty-code handling.
   */
  private static void createInnerClass(EditValidateAssembler aContext, final String aClassName)
  {
    // Writes through the outer assembler's sink, so the class lands after evaluate's closing brace
    // in the same generated source.
    FirstUseAssembler theFUA = aContext.fua;
    theFUA.addCode("protected class ").append(aClassName);
    theFUA.addCode(" {\n");
    theFUA.addCode("private PublicAPI tools = null;\n");
    theFUA.addCode("private PegaAPI pega = null;\n");
    theFUA.addCode("public ").append(aClassName).append("(PegaAPI aContext) {\n");
    theFUA.addCode("tools = aContext;\n").append("pega = aContext;\n");
    theFUA.addCode("}\n");
    theFUA.addCode("public boolean evaluate(ClipboardProperty theProperty) {\n\n");
    theFUA.addCode("boolean isEncryptedProperty = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, tools);\n");
    theFUA.addCode("String  theValue = theProperty.getStringValue();\n");
    theFUA.addCode("if(isEncryptedProperty) {\n").append("theValue = tools.getPRCrypto().decryptPropertyValue(theValue);\n").append("}\n");
    theFUA.addCode("char  itsType = theProperty.getType();\n\n");
    String theCode;
    theCode = theFUA.getDefinition().getString(".pyJavaCode").trim();
    if(theCode.length()==0)
    {
      if(theFUA.isEditing())
      {
        theFUA.getDefinition().addMessage("ValueRequired",".pyJavaCode");
      }
      theCode = "throw new IndeterminateConditionalException(\"No validation code supplied in rule\");";
    }
    theFUA.
        addCode(theCode).
        append('\n');
    theFUA.addCode("\n"+"}//close the method\n");

    theFUA.addCode("}//close the inner class\n\n");
  }



  /**
   * Generates the init method
   */
  public void generateInit()
  {
    fua.addCode("\tpublic void fuaInit() {\n\t}\n\n");
  }

  /**
   * Generates the destroy method
   */
  public void generateDestroy()
  {
    fua.addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
  }

}
