/*
 * Generates an assign(ClipboardProperty, String) method that runs the rule's Java code on an
 * incoming value and then stores the result in the property. methodHeader opens the method and
 * declares itsType. methodBody either pastes .pyJavaCode inline or, when the manager applies Java
 * restrictions, delegates to an inner $_Assign class. methodFinish sets the property, closes the
 * method, emits that inner class when needed and appends init, destroy and an import. Calls to the
 * rule are built by methodCall; the version, init and close hooks throw
 * UnsupportedOperationException.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

public
class EditInputAssembler
    implements JavaGenerator
{
  public static final String VERSION = ModuleVersion.register("$Id: EditInputAssembler.java 0 2019-10-10 14:59:01Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /**
   * The code sink for every method here; all generated text is appended through it in call order.
   */
  final FirstUseAssembler fua;
  private static final String innerClassName="$_Assign";

  public EditInputAssembler(FirstUseAssembler aFUA)
  {
    super();
    fua=aFUA;
  }

  public String getInterfaceName()
  {
    return "EditInput, FUASupport";
  }

  /*
   * No step local pages or classes.
   */
  public String getPagesAndClassesName()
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
   * A null name produces tools.editInput(theProperty, theValue, name), writing null for the name
   * when the key map has no pyEditInputName; any other name produces a two-argument call to that
   * method and ignores pyEditInputName.
   */
  public void methodCall(String aMethodName,ExpressionMap aKeys)
  {
    // With a null name we generate a call to editInput().
    if(aMethodName == null)
    {
      fua.
          addCode("tools.editInput(");
      aKeys.
          getExpression("theProperty").
          addExpression(true,false);
      fua.
          addCode(", ");
      aKeys.
          getExpression("theValue").
          addExpression(true,false);
      fua.
          addCode(", ");

      if(aKeys.containsKey("pyEditInputName")){
        aKeys.getExpression("pyEditInputName").addExpression(true,false );
      }else {
        fua.addCode("null");
      }
      fua.addCode(");\n");
    }
    else {
      // Otherwise, call the named method.
      fua.
          addCode(aMethodName).
          append('(');
      aKeys.
          getExpression("theProperty").
          addExpression(true,false);
      fua.
          addCode(", ");
      aKeys.
          getExpression("theValue").
          addExpression(true,false);
      fua.
          addCode(");\n");
    }
    return;
  }

  public void methodHeader()
  {
    fua.
        addCode("public void assign(ClipboardProperty theProperty, String theValue) {\n").
        append("\tchar  itsType = theProperty.getType();\n");
    return;
  }

  /**
   * Access is generated the same way as a default call and always reports 0.
   */
  public byte methodAccess(ExpressionMap aKeys)
  {
    methodCall(null,aKeys);
    return 0;
  }

  public void methodAbsent(final String aMsgDescr)
  {
    fua.
        addCode("// Just ignore: ").
        append(aMsgDescr).
        append('\n');
    return;
  }

  public void methodBody(final int aCircumstanceCount)
  {
    // This restriction check and the one in methodFinish must give the same answer; otherwise the
    // body refers to a $_Assign class that is never emitted, or the class is emitted without being
    // used.
    if (((Assembler) fua).getManager().applyJavaRestrictions(fua.getDefinition()))
    {
      fua.
          addCode(innerClassName).
          append(" rsEvaluate = new ").
          append(innerClassName).
          append("(pega);\n theValue = rsEvaluate.assign(theProperty, theValue);");
    }
    else {

      // Unrestricted rules get .pyJavaCode untrimmed and inline, so it sees theProperty, theValue
      // and itsType directly.
      fua.
          addCode(fua.getDefinition().getString(".pyJavaCode")).
          append('\n');
      return;
    }
  }

  public void methodFinish()
  {
    // Runs after the body, so the stored value is whatever the rule code or the inner class left
    // in theValue.
    fua.
        addCode("\ttheProperty.setValue(theValue);\n").
        append("}\n");
    if(((Assembler) fua).getManager().applyJavaRestrictions(fua.getDefinition()))
      createInnerClass(fua,this, innerClassName);

    generateInit();
    generateDestroy();
    fua.
        addImport("com.belvarex.generated.*");
    return;
  }

  public String getLocalParametersName()
  {
    // step parameters are ignored
    return null;
  }

  public String getParametersName()
  {
    return null;
  }

  public void methodCallVersion(String aVersion)
  {
    throw new UnsupportedOperationException();
  }

  /*
   * Versions are not supported.
   */
  public String methodVersionHeader(int aVersion)
  {
    throw new UnsupportedOperationException();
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

  public String getDefinedPrimaryPageClass()
  {
    return "@baseclass";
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


  /**
   * The inner class keeps its own tools and context fields taken from the constructor argument,
   * runs the trimmed .pyJavaCode in assign, and returns theValue so the outer method can reassign
   * it.
   */
  private static void createInnerClass(final FirstUseAssembler theFUA, EditInputAssembler aContext, final String aClassName)
  {
   theFUA.addCode("protected class ").append(aClassName);
    theFUA.addCode(" {\n");
    theFUA.addCode("private PublicAPI tools = null;\n");
    theFUA.addCode("private PegaAPI pega = null;\n");
    theFUA.addCode("public ").append(aClassName).append("(PegaAPI aContext) {\n");
    theFUA.addCode("tools = aContext;\n").append("pega = aContext;\n");
    theFUA.addCode("}\n");

    theFUA.addCode("public String assign(ClipboardProperty theProperty , String theValue) {\n\n");
    theFUA.addCode("char  itsType = theProperty.getType();\n\n");
    String theCode;
    theCode = theFUA.getDefinition().getString(".pyJavaCode").trim();
    theFUA.
        addCode(theCode).
        append('\n');
    theFUA.addCode("return theValue;\n");
    theFUA.addCode("\n"+"}//close the method\n");
    theFUA.addCode("}//close the inner class\n\n");
  }

}
