/*
 * Generates a step whose perform() method puts the definition's join information on the parameter
 * page. methodHeader opens perform(). methodBody emits a static array of JSON strings into the
 * class-level support section, then the statements that store that array. methodFinish closes
 * perform() and appends the init and destroy methods, so the three must run in that order.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class AssociationAssembler
    extends AnnotatedAssemblerSkeleton
{
  public static final String VERSION =
      ModuleVersion.register("$Id: AssociationAssembler.java 0 2019-10-10 14:59:01Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2012  Example Corp.";

  public AssociationAssembler(FirstUseAssembler aFUA)
  {
    super(aFUA);
  }

  @Override
  public String getInterfaceName()
  {
    return "Activity, FUASupport";
  }

  @Override
  public String getPagesAndClassesName()
  {
    return null;
  }

  @Override
  public String getConstructorBody()
  {
    // No fields to initialize.
    return null;
  }

  @Override
  public String getLocalParametersName()
  {
    // step parameters are ignored
    return null;
  }

  @Override
  public String getParametersName()
  {
    return ".pyParameters";
  }

  @Override
  public void methodHeader()
  {
    emitln("public void perform() {");
  }

  @Override
  public void methodBody(final int circumstanceCount)
  {
    String purpose = getDefinition().getString(".pyPurpose");
    ClipboardProperty joinInfoMultiStep = getDefinition().getProperty(".pyJoinInfoMultiStep");
    // With no multi-step entries, the single .pyJoinInfo page is added to the definition's own
    // .pyJoinInfoMultiStep list, so that case still produces a one-element array.
    if (joinInfoMultiStep.size() == 0)
    {
      ClipboardPage joinInfoPage = getDefinition().getProperty(".pyJoinInfo").getPageValue();
      joinInfoMultiStep.add(joinInfoPage);
    }
    // The array and its static initializer are class members, so they go to the support section
    // rather than inside perform(); the restoreFocus call below must pair with this one.
    focusOnSupport();    
    emitln("private static String[] joinInfoPageArr = new String[" + joinInfoMultiStep.size() + "];"); 
    emitln("static {");
    increaseIndent();
    int index = 0;
    Iterator it = joinInfoMultiStep.iterator();
    while (it.hasNext())
    {
      ClipboardProperty prop = (ClipboardProperty)it.next();
      ClipboardPage joinInfoPage = prop.getPageValue();
      // Each page becomes one escaped JSON string literal; with two pages the array is declared
      // with size 2 and filled at indexes 0 and 1.
      emitln("joinInfoPageArr[" + index++ + "] = \"" + StringUtils.escapeIntoJavaString(joinInfoPage.getJSON(false)) + "\";");
    }
    decreaseIndent();
    emitln("}\n");
    restoreFocus();
    
    increaseIndent();
    emitln("ParameterPage paramPage = tools.getParameterPage();");
    // The key is the purpose with A_ in front, so a purpose of Orders stores the array under
    // A_Orders.
    emitln("paramPage.put(\"A_" + purpose + "\", joinInfoPageArr);");
    decreaseIndent();
    
  }

  @Override
  public void methodFinish()
  {
    emitln("}");
    generateInit();
    generateDestroy();
  }

  @Override
  public String getDefinedPrimaryPageClass()
  {
    String primaryClass = getDefinition().getStringIfPresent("pyClassName");
    // Falls back to @baseclass when the definition has no pyClassName.
    return primaryClass == null ? "@baseclass" : primaryClass;
  }
}
