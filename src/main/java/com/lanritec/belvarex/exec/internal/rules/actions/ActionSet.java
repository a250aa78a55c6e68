/*
 * Turns one Set step of a model rule into generated Java appended to the assembler, choosing among
 * three shapes. When either the target (pyPropertiesName) or the source (pyPropertiesValue)
 * resolves to a top-level page, a validated page copy is emitted. When the target ends in
 * .pxObjClass, the code merges a newly created temporary page into the target's parent page and
 * then validates it. Otherwise the engine's model helper supplies property-set code. Each shape
 * declares locals holding the SOURCE and TARGET scoped step pages and hands their names to the
 * prolog and epilog that bracket the body; the method always returns an empty list.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.List;

/**
 * A class representing a Set Action
 */
public class ActionSet extends AbstractAction implements Action
{
  static final LogHelper oLog = new LogHelper(ActionSet.class);


  public ActionSet(ModelAssembler aAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
  {
    super(aAssembler, aAPage, aActionIndex, aParentAction);
  }


  private static final String VERSION = ModuleVersion.register("$Id: ActionSet.java 131114 2015-04-08 15:47:25Z DevAuthor $");


  @Override
  public List<ActionMethod> generate()
  {
    // TARGET is target of set
    ClipboardPropertyAPI newTargetProp = (ClipboardPropertyAPI) mPage.getProperty("pyPropertiesName");
    // SOURCE provides the value for the set
    ClipboardPropertyAPI newSourceProp = (ClipboardPropertyAPI) mPage.getProperty("pyPropertiesValue");

    String newTargetPropValue = newTargetProp.getStringValue().trim();

    // if no target AND an action name is given, stop (with an error while editing)
    if (newTargetPropValue.equals(""))
    {
      // Reached only for a blank target: generation stops when pyActionName is non-empty, flagging
      // the target while editing; with no action name the method goes on with an empty target.
      String sActionName = mPage.getString("pyActionName");
      if (!sActionName.isEmpty())
      {
        if (mAssembler.isEditing())
        {
          newTargetProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
        }
        return Collections.emptyList();
      }
    }
    final String traceStepMethod = ActionType.SET.getActionName() + " " + newTargetPropValue;

    // is the target a top-level page (as opposed to an embedded page)?
    boolean isTargetTopLevelPage = AssemblerHelperImpl.isReferenceATopLevelPage(newTargetProp, mAssembler);
    // is the source a top-level page (as opposed to an embedded page)?
    boolean isSourceTopLevelPage = AssemblerHelperImpl.isReferenceATopLevelPage(newSourceProp, mAssembler);
    String newSourcePropValue = newSourceProp.getStringValue().trim();

    // Names for the generated locals that hold the SOURCE and TARGET pages; the same names are
    // passed to prolog and epilog so the emitted trace code can refer to them.
    final String traceSourceContext = mAssembler.getUniqueID("source");
    final String traceTargetContext = mAssembler.getUniqueID("target");

    if (isTargetTopLevelPage || isSourceTopLevelPage)
    {
      // When validation fails nothing is emitted for the step, not even prolog or epilog.
      if (AssemblerHelperImpl.validatePageCopyParameters(newSourceProp, newTargetProp, ActionType.SET.getPrettyName(mAssembler
          .getThread().getPublicAPI()), mAssembler))
      {
        mAssembler.addCode("// Start Page-Copy from Set action\n");
        mAssembler.addCode("{\n");


        // switch scope to the side that is not a top-level page, if only one side is
        final String sContext;
        // Example: a top-level target with an embedded source opens a SOURCE switch, so the
        // embedded side is the one scoped; with both sides top-level no switch is opened.
        if (isTargetTopLevelPage && isSourceTopLevelPage)
        {
          sContext = null;
        }
        else if (isTargetTopLevelPage)
        {
          sContext = "SOURCE";
        }
        else
        {
          sContext = "TARGET";
        }

        MultiStepContextAssembler.ScopedContextSwitcher switchToPage = null;
        if (sContext != null)
        {
          switchToPage = mAssembler.createScopedContextSwitcher(sContext, "context switch for page copy");
          mAssembler.addCode(switchToPage.open());
        }

        // Under an append parent its relation picks the source initialisation: NEW_PAGE gives
        // null, CURRENT_SOURCE_PAGE calls getScopedStepContext, and any other relation the
        // IfPresent variant, which is also used without an append parent.
        if (mParentAction instanceof AbstractAppendAction)
	      {
	        if (AbstractAppendAction.Relation.NEW_PAGE.equals(((AbstractAppendAction)mParentAction).getRelation()))
	        {
	          mAssembler.addCode("ClipboardPage " + traceSourceContext + " =null;\n");
	        }
		    else if (AbstractAppendAction.Relation.CURRENT_SOURCE_PAGE.equals(((AbstractAppendAction)mParentAction).getRelation()))
		    {
	          mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContext(\"SOURCE\");");
		    }            
	        else
	        {
	          mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContextIfPresent(\"SOURCE\");");
	        } 
        }
        else
        {
	      mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContextIfPresent(\"SOURCE\");");
        }

        // In the page-copy shape the target page is read with getScopedStepContext, while the
        // property shape below uses the IfPresent variant.
        mAssembler.addCode("ClipboardPage " + traceTargetContext + " =pega.getScopedStepContext(\"TARGET\");");

        AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, traceSourceContext, traceTargetContext);

        try
        {
          AssemblerHelperImpl.generateJavaForPageCopy(newSourceProp,
              newTargetProp,
              ActionType.SET.getPrettyName(mAssembler.getThread().getPublicAPI()),
              mAssembler);
          AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, traceSourceContext, traceTargetContext);
        }
        finally
        {
          // The switch, if opened, is closed in the finally after the epilog and before the
          // block's closing brace; it is closed even when page-copy generation throws.
          if (switchToPage != null)
          {
            mAssembler.addCode(switchToPage.close());
          }
        }

        mAssembler.addCode("}// End Page-Copy from Set action\n");
      }
    }
    else
    {
      // Same source-initialisation choice as in the page-copy shape, emitted here without any
      // context switch.
      if (mParentAction instanceof AbstractAppendAction)
      {
        if (AbstractAppendAction.Relation.NEW_PAGE.equals(((AbstractAppendAction)mParentAction).getRelation()))
        {
          mAssembler.addCode("ClipboardPage " + traceSourceContext + " =null;\n");
        }
        else if (AbstractAppendAction.Relation.CURRENT_SOURCE_PAGE.equals(((AbstractAppendAction)mParentAction).getRelation()))
        {
          mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContext(\"SOURCE\");");
        }
        else
        {
          mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContextIfPresent(\"SOURCE\");");
        }
      }
      else
      {
        mAssembler.addCode("ClipboardPage " + traceSourceContext + " =pega.getScopedStepContextIfPresent(\"SOURCE\");");
      }

      mAssembler.addCode("ClipboardPage " + traceTargetContext + " =pega.getScopedStepContextIfPresent(\"TARGET\");\n");

      AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, traceSourceContext, traceTargetContext);

      // A target ending in .pxObjClass is handled as a change of page class instead of a plain
      // property set.
      if (newTargetPropValue.endsWith(".pxObjClass"))
      {
        if (mAssembler.isEditing())
        {
          // The guardrail warning is raised while editing unless the parent page's
          // pyPropertiesValue is exactly DataSource or DataPage; a missing parent page or property
          // keeps the warning.
          boolean addWarning = true;
          ClipboardPage topStepPage = mPage.getParentPage();
          if (topStepPage != null)
          {
            ClipboardProperty sourceProp = topStepPage.getProperty("pyPropertiesValue");
            if (sourceProp != null && ("DataSource".equals(sourceProp.getStringValue()) || 
                                       "DataPage".equals(sourceProp.getStringValue())))
            {
              addWarning = false;
            }
          }
          if (addWarning)
          {
            AssemblerHelperImpl.addGuardrailMessage(null, "pxChangeOfPageClass", null, null, mAssembler.getDefinition());
          }
        }
        mAssembler.addCode("// Change obj class\n");

        // Asks the translator to produce the target as a clipboard-property expression, not the
        // if-present form.
        GeneratedCode pxObjClassPropType = mAssembler.createGeneratedCode();
        pxObjClassPropType.setJavaType(mAssembler.getJavaTypeCodeClipboardProperty());
        pxObjClassPropType.setUseIfPresent(false);
        pxObjClassPropType.setGeneratedType(1);

        // pushScopeAsStep reports whether it pushed a step page; popping only in that case, in the
        // finally, keeps the step-page stack balanced even when translation throws.
        boolean doPop = mAssembler.pushScopeAsStep("TARGET", true);
        GeneratedCode targetCode = null;
        try
        {
          // TARGET page is pushed for the purpose of generating expressions
          targetCode = (GeneratedCode) mAssembler.translateExpression(newTargetPropValue, newTargetProp, pxObjClassPropType, false);
        }
        finally
        {
          if (doPop)
          {
            mAssembler.popStepPage();
          }
        }

        if (mAssembler.isEditing())
        {
          // A source that is empty or the two-character literal of two double quotes is flagged,
          // but generation continues with it.
          if (newSourcePropValue.length() == 0 || newSourcePropValue.equals("\"\""))
          {
            newSourceProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");
          }
        }

        doPop = mAssembler.pushScopeAsStep("SOURCE", true);
        GeneratedCode sourceCode = null;
        try
        {
          // SOURCE page is pushed for the purpose of generating expressions
          sourceCode = (GeneratedCode) mAssembler.translateExpression(newSourcePropValue, newSourceProp, mAssembler.getStringWithVariableCodeGenerator(), false);
        }
        finally
        {
          if (doPop)
          {
            mAssembler.popStepPage();
          }
        }


        // tempPage = createPage(sourceCode, "");
        String tempPage = mAssembler.getUniqueID("tempPage");
        // Emits the source expression's setup code, then a temporary page created by
        // tools.createPage with the expression's tertiary value as first argument.
        mAssembler.addCode(sourceCode.getPrimary());
        mAssembler.addCode("ClipboardPage ").append(tempPage).append(" = tools.createPage(").append(sourceCode.getTertiary()).append(", \"\");\n");

        // targetPage = getPage(targetCode);
        String targetPage = mAssembler.getUniqueID("targetPage");
        // The target translates to the pxObjClass property, so its parent page is the page the
        // temporary page is merged into and which is then validated.
        mAssembler.addCode(targetCode.getPrimary());
        mAssembler.addCode("ClipboardPage ").append(targetPage).append(" = ").append(targetCode.getTertiary()).append(".getParentPage();\n");

        // targetPage.putAll(tempPage, ClipboardPage.PUTALL_KEEPNEW);
        mAssembler.addCode(targetPage).append(".putAll(").append(tempPage).append(", ClipboardPage.PUTALL_KEEPNEW);\n");

        // tools.getDictionary().validate(targetPage, false);
        mAssembler.addCode("tools.getDictionary().validate(").append(targetPage).append(", false);\n");
      }
      else
      {
        // Property-set code comes from the engine's model helper, given TARGET and SOURCE as
        // contexts; a null or empty result appends nothing, though prolog and epilog are still
        // emitted.
        String javaCode = PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(newTargetProp, newSourceProp, mAssembler, false,
            null,
            "TARGET", // context for target
            "SOURCE"); // context for source
        if (javaCode != null && !javaCode.equals(""))
        {
          mAssembler.addCode(javaCode).append("\n\n");
        }
      }
      AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, traceSourceContext, traceTargetContext);
    }
    return Collections.emptyList();
  }


  /**
   * Returns the mActionIndex inherited from AbstractAction.
   */
  public String getActionIndex()
  {
    return mActionIndex;
  }

}
