package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;

/**
 *
 * This class contains all stream generation logic to support GetMetadata() for Control (on ClientAction)
 *
 */
public class UIActionsStreamBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id: UIActionsStreamBuilder.java 123267 2015-02-05 12:02:34Z DevUserFive $");

  private static final LogHelper oLog = new LogHelper(UIActionsStreamBuilder.class);


  /**
   *
   * Is the property capable of generating GetMetadata()
   *
   * @param aBehaviorProp is the property being asked for wether it has the GetMetadata
   *
   * @return always false; GetMetadata() code is not generated for properties
   */
  public static boolean IsMetadataPageGeneratable(ClipboardProperty aBehaviorProp)
  {
    // Always false, whatever property is given.
    return false;
  }

  /**
   * Generates a method that streams the UI actions metadata of a control
   *
   * @param aCellPage
   * @param aModePage
   * @param aBLocalize
   * @param pyGenJava
   * @return the name of the generated method
   */
  public static String generateUIActions (ClipboardPage aCellPage, ClipboardPage aModePage, boolean aBLocalize, ClipboardPage pyGenJava)
  {
    // The "pyFUAInstance" entry on pyGenJava must hold an AssemblyStreamSupport, or this cast
    // fails.
    AssemblyStreamSupport assembler = (AssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

    // Order must match the type list passed to invokeRUF below: page, page, boolean, page.
    Object[] args=new Object[4];
    args[0]=aCellPage;
    args[1]=aModePage;
    args[2]=aBLocalize;
    args[3]=pyGenJava;
    // Focus is moved for the generated method and given back by restoreFocus after close, so the
    // emitted lines go into this method.
    assembler.focusOnSupport();
    IGeneratedMethod controlActionMethod = assembler.createMethod("getUIActionsMetaData",true);
    assembler.emitln("public String ");
    controlActionMethod.insertMethodName(controlActionMethod.put(""));
    assembler.emitln("() {");
    assembler.emitln("StringBuilder actionsStringBuilder = tools.pushStreamBody();");
    assembler.increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
    // The library function emits the action metadata code between the pushStreamBody and
    // popStreamBody lines, so its output is captured in actionsStringBuilder.
    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol","pzGenerateControlAction",args, new String[]{"ClipboardPage","ClipboardPage","boolean","ClipboardPage"});
    assembler.emitln("String returnString = actionsStringBuilder.toString();");
    assembler.emitln("tools.popStreamBody();");
    assembler.emitln("return returnString;");
    assembler.decreaseIndent().emitln("}");

    String controlActionMethodName = controlActionMethod.close();

    assembler.restoreFocus();

    return controlActionMethodName;
  }

}
