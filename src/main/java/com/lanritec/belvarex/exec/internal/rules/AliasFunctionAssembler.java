package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class AliasFunctionAssembler extends AnnotatedAssemblerSkeleton
{
  public static final String COPYRIGHT = "Copyright (c) 2012  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: AliasFunctionAssembler.java 0 2019-10-10 14:59:01Z - $");

  private static final LogHelper oLog = new LogHelper(AliasFunctionAssembler.class);

  public AliasFunctionAssembler(FirstUseAssembler aFUA)
  {
    super(aFUA);
  }

  public String getInterfaceName()
  {
    return "Activity, FUASupport";
  }

  /** Returns instance property name that holds pages and classes used. */
  public String getPagesAndClassesName()
  {
    return null;
  }

  /**
   * A class can be generated with or without a constructor based on
   * the kinds of code generated in some or all of its method bodies.
   * This string is non-null if and only if the constructor is needed.
   */
  public String getConstructorBody()
  {
    return null;
  }

  // ( Gets a name to associate with local parameters values. This is
  // non-null if and only if local parameters are needed for step
  // elements. If null, the step elements use the parameters passed-in
  // to the run-time method )
  public String getLocalParametersName()
  {
    return null;
  }

  // ( Gets a name to associate with parameters values. This is
  // non-null if and only if parameters are needed for step
  // elements. If null, the step elements use the local parameters )
  public String getParametersName()
  {
    // Non-null, so step elements read the passed-in ".pyParameters" instead of local parameters.
    return ".pyParameters";
  }

  public void methodHeader()
  {
    emitln("public void perform() {");
  }

  public void methodBody(int aCircumstanceCount)
  {
    ClipboardPage funcDefPage = getDefinition();
    // if i'm not a Embed-UserFunction, then just bail
    if (!getDefinedPrimaryPageClass().equals("Embed-UserFunction")) 
      return;
    
    String purpose = funcDefPage.getString(".pyPurpose");

    String label = funcDefPage.getString(".pyLabel");
    String returnType = funcDefPage.getString(".pyReturnType");
    String usage = funcDefPage.getString(".pyUsage");
    String description = funcDefPage.getString(".pyDescription");
    // static function data and parameter list go into the support section
    focusOnSupport();
    // The circumstance count suffixes each generated field name, so several circumstance bodies
    // can share one generated class without duplicate field names.
    String fData = "fData" + aCircumstanceCount;
    String fParams = "fParams" + aCircumstanceCount;
    emitln("private static final StringMap " + fData + " = new HashStringMap();");
    emitln("private static final ArrayList " + fParams + " = new ArrayList();\n");
    
    // The static block runs once per generated class, so the label, usage and parameter maps are
    // built at class load rather than on every perform call.
    emitln("static {");
    increaseIndent();
    emitln(fData + ".putString(\"pyLabel\", \"" + StringUtils.escapeIntoJavaString(label) + "\");");
    // Unlike the label, usage and description, the return type is pasted unescaped, so a quote or
    // backslash in it would break the generated source.
    emitln(fData + ".putString(\"pyReturnType\", \"" + returnType + "\");");
    emitln(fData + ".putString(\"pyUsage\", \"" + StringUtils.escapeIntoJavaString(usage) + "\");");
    emitln(fData + ".putString(\"pyDescription\", \"" + StringUtils.escapeIntoJavaString(description) + "\");");


    String paramData = "paramData" + aCircumstanceCount;
    // One local variable is declared before the loop and reassigned for each parameter; each fresh
    // map is added to the list before the next one replaces it.
    emitln("StringMap " + paramData + " = " + "null;");

    ClipboardProperty parametersProp = funcDefPage.getProperty(".pyParameters");
    // An empty parameter list still emits the declaration and leaves the static list empty.
    for(Iterator i=parametersProp.iterator(); i.hasNext();) 
    {
      ClipboardProperty propValue = (ClipboardProperty) i.next();
      ClipboardPage paramPage = propValue.getPageValue();
      String name = paramPage.getString(".pyParametersParamName");
      String dataType = paramPage.getString(".pyParametersDataType");
      String desc = paramPage.getString(".pyParametersParamDesc");
      boolean isOptional = paramPage.getBoolean(".pyIsOptional");

      emitln(paramData + " = new HashStringMap();");
      emitln(paramData + ".putString(\"pyParametersParamName\", \"" + StringUtils.escapeIntoJavaString(name) + "\");");
      emitln(paramData + ".putString(\"pyParametersDataType\", \"" + dataType + "\");");
      emitln(paramData + ".putString(\"pyParametersParamDesc\", \"" + StringUtils.escapeIntoJavaString(desc) + "\");");
      emitln(paramData + ".putString(\"pyIsOptional\", \"" + (isOptional ? "true" : "false") + "\");");
      emitln(fParams + ".add(" + paramData + ");\n");
    }
    decreaseIndent();
    emitln("}\n");
    // The focus goes back to the method body here, so the put calls below land inside perform
    // rather than in the support section.
    restoreFocus();
    
    increaseIndent();
    emitln("ParameterPage paramPage = tools.getParameterPage();");
    // The keys are "D_" and "P_" plus the purpose, e.g. purpose "Sum" gives "D_Sum" and "P_Sum";
    // the purpose is not escaped, so it has to be valid inside a Java string literal.
    emitln("paramPage.put(\"D_" + purpose 
           + "\", " + fData + ");");
    emitln("paramPage.put(\"P_" + purpose 
           + "\", " + fParams + ");\n");
    decreaseIndent();
  }

  public void methodFinish()
  {
    emitln("}");
    generateInit();
    generateDestroy();
    addImport("com.belvarex.generated.*");
  }

  public String getDefinedPrimaryPageClass()
  {
    String primaryClass = getDefinition().getStringIfPresent("pyClassName");
    return primaryClass == null ? "@baseclass" : primaryClass;
  }

}
