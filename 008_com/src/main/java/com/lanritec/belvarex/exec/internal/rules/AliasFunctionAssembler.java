/*
 * Generates the Java source for the perform() method of a function alias. methodBody reads the
 * label, return type, usage, description and parameter pages from the definition and emits them
 * into the support section as static StringMap and ArrayList fields. It then emits perform()
 * statements that put those fields on the parameter page under keys built from the purpose.
 * methodHeader opens the brace that methodFinish closes, so the three must emit in that order.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
*
* A class designed to generate the perform() method for a
* function alias.
*/
public class AliasFunctionAssembler extends AnnotatedAssemblerSkeleton
{
  private static final String VERSION = ModuleVersion.register("$Id: AliasFunctionAssembler.java 43616 2013-01-14 16:49:12Z jdeveloper $");
  private static final LogHelper oLog = new LogHelper( AliasFunctionAssembler.class );
  
  public AliasFunctionAssembler(FirstUseAssembler aFUA)
  {
    super((Assembler) aFUA);
  }

  public String getInterfaceName(){
    return "Activity, FUASupport";
  }

  public String getPagesAndClassesName(){
    return null;
  }

  public String getConstructorBody(){
    return null;
  }

  public String getLocalParametersName(){
    return null;
  }

  public String getParametersName(){
    return ".pyParameters";
  }

  public void methodHeader(){
    emitln("public void perform() {");
  }

  /**
   * The circumstance count suffixes every generated name, so a count of 2 yields fData2, fParams2
   * and paramData2, and code emitted for different counts uses distinct names.
   */
  public void methodBody(int aCircumstanceCount){
    // If the primary page class is anything other than Embed-UserFunction, including the
    // @baseclass fallback, the method returns before emitting anything, so perform() gets no body.
    ClipboardPage funcDefPage = getDefinition();

    // get func definition data

    if (! getDefinedPrimaryPageClass().equals("Embed-UserFunction")) return;
    String purpose = funcDefPage.getString(".pyPurpose");
    String label = funcDefPage.getString(".pyLabel");
    String returnType = funcDefPage.getString(".pyReturnType");
    String usage = funcDefPage.getString(".pyUsage");
    String description = funcDefPage.getString(".pyDescription");

    // static function data and parameter list go into the support section

    focusOnSupport();

    String fData = "fData" + aCircumstanceCount;
    String fParams = "fParams" + aCircumstanceCount;

    emitln("private static final StringMap " + fData + " = new HashStringMap();");
    emitln("private static final ArrayList " + fParams + " = new ArrayList();\n");

    emitln("static {");
    increaseIndent();

    emitln(fData + ".putString(\"pyLabel\", \"" + StringUtils.escapeIntoJavaString(label) + "\");");
    emitln(fData + ".putString(\"pyReturnType\", \"" + returnType + "\");");
    emitln(fData + ".putString(\"pyUsage\", \"" + StringUtils.escapeIntoJavaString(usage) + "\");");
    emitln(fData + ".putString(\"pyDescription\", \"" + StringUtils.escapeIntoJavaString(description) + "\");");

    String paramData = "paramData" + aCircumstanceCount;
    // The single local is reassigned to a new map for each parameter page before that map is added
    // to fParams. With no parameters, fParams stays an empty list.
    emitln("StringMap " + paramData + " = null;");

    ClipboardProperty parametersProp = funcDefPage.getProperty(".pyParameters");

    for (Iterator it = parametersProp.iterator(); it.hasNext();){
      ClipboardPage parameterPage = ((ClipboardProperty) it.next()).getPageValue();
      String name = parameterPage.getString(".pyParametersParamName");
      String dataType = parameterPage.getString(".pyParametersDataType");
      String desc = parameterPage.getString(".pyParametersParamDesc");
      boolean isOptional = parameterPage.getBoolean(".pyIsOptional");

      emitln(paramData + " = new HashStringMap();");
      emitln(paramData + ".putString(\"pyParametersParamName\", \"" + StringUtils.escapeIntoJavaString(name) + "\");");
      emitln(paramData + ".putString(\"pyParametersDataType\", \"" + dataType + "\");");
      emitln(paramData + ".putString(\"pyParametersParamDesc\", \"" + StringUtils.escapeIntoJavaString(desc) + "\");");
      emitln(paramData + ".putString(\"pyIsOptional\", \"" + (isOptional ? "true" : "false") + "\");");
      emitln(fParams + ".add(" + paramData + ");\n");

    }

    decreaseIndent();
    emitln("}\n");

    // Focus must return to the perform() body only after the static block's closing brace is
    // emitted into the support section.
    restoreFocus();

    increaseIndent();

    emitln("ParameterPage paramPage = tools.getParameterPage();");
    // With a purpose of Calc, this stores fData under "D_Calc" and the parameter list under
    // "P_Calc".
    emitln("paramPage.put(\"D_" + purpose + "\", " + fData + ");");
    emitln("paramPage.put(\"P_" + purpose + "\", " + fParams + ");\n");

    decreaseIndent();

  }

  public void methodFinish(){
    emitln("}");
    // This closing brace ends the perform() method opened in methodHeader, so init and destroy are
    // emitted after it as separate members.
    generateInit();
    generateDestroy();
    addImport("com.belvarex.generated.*");
  }

  public String getDefinedPrimaryPageClass(){
    String primaryClass = getDefinition().getStringIfPresent("pyClassName");
    // A definition without pyClassName falls back to "@baseclass".
    return ((primaryClass == null) ? "@baseclass" : primaryClass);
  }
}
