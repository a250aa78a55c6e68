/*
 * Turns one Remove step of a model rule into generated Java code appended to the assembler. The
 * name in pyPropertiesName is trimmed and rejected, with a message on that property, when it is a
 * parameter reference or one of the keywords Top, Parent or Primary. Otherwise all emitted code
 * sits between the open and close of a TARGET scoped context switch. Inside it goes a page-removal
 * block when the name is a top-level page, a property-removal block when it is empty or dotted,
 * and only a message otherwise.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collections;
import java.util.List;

public class ActionRemove extends AbstractAction implements Action
{

  private static final String VERSION = ModuleVersion.register("$Id: ActionRemove.java 93988 2014-06-17 07:35:04Z DevAuthor $");


  public ActionRemove(ModelAssembler aAAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
  {
    super(aAAssembler, aAPage, aActionIndex, aParentAction);
  }


  @Override
  public List<ActionMethod> generate()
  {
    // The cast to ClipboardPropertyAPI is what allows messages to be attached below; the value is
    // trimmed, so a name padded with spaces is still caught by the keyword check.
    final ClipboardPropertyAPI      cpPropOrPageToRemove = (ClipboardPropertyAPI) mPage.getProperty("pyPropertiesName");
    final String                    sPropOrPagetoRemove  = cpPropOrPageToRemove.getStringValue().trim();

    //if 'param.' or if name existing in parameter is used then throw error messages.
    if (sPropOrPagetoRemove.toLowerCase().startsWith("param.") || AssemblerHelperImpl.isInParametersList(sPropOrPagetoRemove, mAssembler))
    {
      cpPropOrPageToRemove.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidRemove-Parameters");
      // Rejected names return before the context switch is opened, so no code at all is emitted
      // for the step.
      return Collections.emptyList();
    }
    else if (sPropOrPagetoRemove.equalsIgnoreCase("Top") ||
             sPropOrPagetoRemove.equalsIgnoreCase("Parent") ||
             sPropOrPagetoRemove.equalsIgnoreCase("Primary")) 
    {
      cpPropOrPageToRemove.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidRemove-Keyword\t"+sPropOrPagetoRemove.toUpperCase());
      return Collections.emptyList();
    }
    final MultiStepContextAssembler.ScopedContextSwitcher switchToTarget =
      mAssembler.createScopedContextSwitcher("TARGET", "context switch for remove");
    // The open code is emitted before the try and the close code in the finally, so the generated
    // scope stays balanced even when a helper throws midway.
    mAssembler.addCode(switchToTarget.open());
    try
    {
      // is the thing being removed a top-level page?
      final boolean isTopLevelPage = sPropOrPagetoRemove.length()>0 &&
                        (AssemblerHelperImpl.isJustDeclarativePageReference(sPropOrPagetoRemove) ||
                         AssemblerHelperImpl.isReferenceATopLevelPage(cpPropOrPageToRemove, mAssembler));

      final String traceStepMethod = ActionType.REMOVE.getActionName()+" "+sPropOrPagetoRemove;
      // An empty name makes isTopLevelPage false without calling the helpers, so it reaches the
      // property-removal branch below.
      if (isTopLevelPage)
      {
        mAssembler.addCode("// Start Page-Remove from Remove action\n");
        
        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, null, null);
 
        mAssembler.addCode("{\n");
        AssemblerHelperImpl.generateJavaForPageRemove(cpPropOrPageToRemove, false, mAssembler, false);
        mAssembler.addCode("}\n");

        // Reassigns myStepPage from tools.getStepPage() in the generated code once the removal
        // block has run, before the epilog.
        mAssembler.addCode("myStepPage = tools.getStepPage();\n");
        
        mAssembler.addCode("// End Page-Remove from Remove action\n");

        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, null, null);
      }
      // a non-empty name without a dot that is not a top-level page is an error
      else if (sPropOrPagetoRemove.length() == 0 || sPropOrPagetoRemove.contains("."))
      {
        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, null, null);

        mAssembler.addCode("// Start Property-Remove from Remove action\n");
        mAssembler.addCode("{\n");
        AssemblerHelperImpl.generateJavaForPropertyRemove(cpPropOrPageToRemove, mAssembler, -1);
        mAssembler.addCode("}// End Property-Remove from Remove action\n");

        AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, null, null);
      }
      else
      {
        // Only the message is added; the finally still emits the close code, so the step
        // contributes just the switch open and close.
        cpPropOrPageToRemove.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidRemove-PageNotDefined");
      }
    }
    finally
    {
      mAssembler.addCode(switchToTarget.close());    
    }
    // Each path returns an empty list; the step's result is the code appended to the assembler,
    // not separate methods.
    return Collections.emptyList();
  }

}
