/*
 * Generates a parameterless boolean method that evaluates the when-condition text held in a
 * property. methodBody opens a scoped context switch for the configured context type, then drives
 * a WhenConditionalGenerator through begin, generateWhen and end, so the method returns the
 * condition's variable. The switch is closed in a finally.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.exec.internal.rules.WhenConditionalGenerator;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ActionMethodCondition extends AbstractActionMethod implements ActionMethod {

  private static final String VERSION = ModuleVersion.register("$Id: ActionMethodCondition.java 93988 2014-06-17 07:35:04Z SarathVakacharla $");

  private final ClipboardProperty mProperty;
  private final String mContextType;
  private final String mActionType;
  private final String mActionIndex;
  
  public ActionMethodCondition(ModelAssembler aAssembler, ActionType aActionType, ClipboardProperty aCondProperty, String aContextType, String aNamePrefix, Map<String, String> aContextClasses, String aActionIndex) {
    super(aAssembler, aActionType, "boolean", aNamePrefix, Collections.EMPTY_MAP, aContextClasses, false);
    mContextType = aContextType;
    mProperty = aCondProperty;
    mActionType = aActionType.getPrettyName(aAssembler.getThread().getPublicAPI());
    mActionIndex = aActionIndex;
  }

  protected List<ActionMethod> methodBody() {
    MultiStepContextAssembler.ScopedContextSwitcher switcher = mAssembler.createScopedContextSwitcher(mContextType, "context switch for when");
    mAssembler.addCode(switcher.open());
    
    try {
      // The frame name is made unique so that several condition methods in one assembly don't
      // clash. Class and page come from the primary descriptor and the current step page.
      WhenConditionalGenerator gen = new WhenConditionalGenerator(mAssembler.getPrimaryDescriptor().getClassName(), mAssembler.getPrimaryDescriptor(), mAssembler.getStepPage().getClassName(), mAssembler
              .getStepPage(), mAssembler, mAssembler.getUniqueID("pz_modelTargetConditionFrame"), "When", null);
      String targetWhen = mProperty.getStringValue().trim();
      // A blank condition becomes "true", so the method always returns true.
      if (targetWhen.length() == 0) {
        targetWhen = "true";
      }
      // beginGeneration, generateWhen and endGeneration must run in this order. The branch
      // callback emits the return of the evaluated when variable.
      gen.beginGeneration();
      gen.generateWhen(targetWhen, mProperty, new WhenConditionalGenerator.WhenBranchGenerator() {
        public void generateBranch(String aWhenVariableName) {
          mAssembler.addCode("return ").append(aWhenVariableName).append(";\n");
        }
      });
      gen.endGeneration();
    } finally{
    	// The close code is emitted even when generation throws, so the opened switch is always
    	// balanced.
    	mAssembler.addCode(switcher.close());
    }

    // A condition method produces no nested action methods.
    return Collections.EMPTY_LIST;
  }
}
