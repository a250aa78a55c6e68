/*
 * Generates Java source for an action that applies a named data transform to the step page.
 * generate reads the name from pyPropertiesName, opens a TARGET context switcher, resolves the
 * model by plain name, by class prefix or at runtime from a param expression, builds a parameter
 * page, and then wraps the apply call in prolog and epilog trace code. The switcher is closed in a
 * finally block, so it is closed even when generation throws. generateApplyModelCode writes the
 * lookup key and the tools.applyModel call.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ActionApplyModel extends AbstractAction implements Action
{
  /** Version. */
  private static final String VERSION = ModuleVersion.register("$Id: ActionApplyModel.java 93988 2014-06-17 07:35:04Z builduser $");


  public ActionApplyModel(ModelAssembler aAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
  {
    super(aAssembler, aAPage, aActionIndex, aParentAction);
  }


  /**
   * {@inheritDoc}
   */
  public List<ActionMethod> generate()
  {
    MultiStepContextAssembler.ScopedContextSwitcher switcher = null;
    
    try
    {
      ClipboardProperty modelRef = mPage.getProperty("pyPropertiesName");
      String modelName = modelRef.getStringValue();

      // For a blank name, editing mode attaches a message to the property, while other modes emit
      // code that throws at runtime. Either way the method returns before the switcher exists, so
      // the finally block has nothing to close.
      if (modelName == null || modelName.length() == 0)
      {
        if (mAssembler.isEditing())
        {
          modelRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidModel-MayNotBeBlank");
        }
        else
        {
          String sErrorMessage = "Data Transform name cannot be blank.  Details: Invalid value for Data Transform named passed to the Apply Data Transform action";
          mAssembler.addCode("{\n/*").append(sErrorMessage).append("*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(sErrorMessage).append("\",this);\n}");
        }

        // don't blow up
        return Collections.emptyList();
      }

      // The switcher is opened before any model code is emitted, so the generated apply call runs
      // inside the TARGET context.
      switcher = mAssembler.createScopedContextSwitcher("TARGET", "apply Data Transform");

      mAssembler.addCode(switcher.open());

      boolean modelMustBeRuntimeResolved = false;
      String origModelName = modelName;
      // Now find the model object
      int modelDotIndex = modelName.indexOf('.');
      ClipboardPage targetModel = null;
      String modelClass = null;

      // With no dot, the name is checked against the step page class and the primary descriptor
      // class. It is then quoted for insertion into the generated putString call.
      if (modelDotIndex < 0)
      {
        targetModel = PREngineProvider.getGen().getFUAHelper().checkModelInstance(mAssembler, mAssembler.getStepPage().getClassName(), mAssembler.getPrimaryDescriptor().getClassName(), modelName, modelRef);
        modelName = StringUtils.quote(modelName);
      }
      else
      {
        String prefixString = modelName.substring(0, modelDotIndex).trim();

        // A "param." prefix means the name is only known at runtime. The tertiary part of the
        // generated expression becomes the name, and modelClass stays null, so the class is
        // defaulted later.
        if ("param".equalsIgnoreCase(prefixString))
        {
          // If the argument is based on a param value, then do a getString on it and defer as much as we can
          // We'll get the class from the model name
          CodeGenerator genCode = mAssembler.getStringForExpression(modelName, modelRef, false);

          modelMustBeRuntimeResolved = true;
          modelName = genCode.getTertiary();
        }
        else
        {
          // Otherwise the text before the first dot is the class and the rest is the name. For
          // example, "Data-Item.Init" gives class "Data-Item" and name "Init". If either part is
          // blank, a message is added, no lookup is done and targetModel stays null.
          modelClass = prefixString;
          modelName = modelName.substring(modelDotIndex + 1).trim();

          if (modelClass.length() == 0 || modelName.length() == 0)
          {
            modelRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidModel-MustSpecifyClassAndName");
          }
          else
          {
            targetModel = PREngineProvider.getGen().getFUAHelper().checkModelInstance(mAssembler, modelClass, null, modelName, modelRef);
          }

          modelName = StringUtils.quote(modelName);
        }
      }

      // If the model wasn't found, leave it deferred to runtime
      if (targetModel == null && !modelMustBeRuntimeResolved)
      {
        // Runtime-resolved names skip this note because no lookup was attempted. For the others,
        // only a comment is emitted and the apply call is still generated.
        mAssembler.addCode("/* Could not find validData Transforminstance: ").append(modelName).append("; deferring to runtime */\n");
      }

      // Now calculate our parameterpage
      String paramPageName = "null";
      ClipboardProperty passCurrentParamPage = mPage.getIfPresent("pyPassCurrentParameterPage");

      // If pyPassCurrentParameterPage is absent or false, a separate page is built. When the model
      // was found, it is filled from pyParameters against the model's parameters; otherwise an
      // empty ParameterPage is created. When the flag is true, the generated call receives the
      // literal null.
      if (passCurrentParamPage == null || !passCurrentParamPage.toBoolean())
      {
        if (targetModel != null)
        {
          paramPageName = mAssembler.getUniqueID("pz_param");

          // If we have a foreach, then we need that value
          Map forEachParamMap = null;

          // Only in an embedded repeat is a for-each map built, keyed on py_IterationTarget, and
          // handed to parameter processing.
          if ("embedded".equals(mAssembler.getCurrentRepeatType()))
          {
            forEachParamMap = AssemblerHelperImpl.createForEachParamsMap("", mAssembler.getCurrentRepeatType(), "py_IterationTarget", false);
          }

          // Now run our params
          PREngineProvider.getGen().getFUAHelper().processScalarParameters(paramPageName, targetModel, true, mAssembler.addCode(""), mPage.getProperty("pyParameters"), FUAHelper.ParameterPropertyType.PAGE_LIST_OF_METHOD_PARAM, forEachParamMap, mAssembler);
        }
        else
        {
          paramPageName = "new ParameterPage()";
        }
      }

      // origModelName is used because modelName has been quoted or replaced by a runtime
      // expression by this point.
      String traceStepMethod = ActionType.APPLY_MODEL.getActionName() + " " + origModelName;
	  AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, null, null);
      
      if (modelClass != null)
      {
        // When we know the class, we can use it and we don't need to mess with analyzing the modelName
        generateApplyModelCode(modelName, StringUtils.quote(modelClass), paramPageName);
      }
      else
      {
        // With no class known at generation time, code is emitted that derives a default class
        // from the defined primary page class into classVar. That variable name is then passed
        // instead of a quoted literal.
        String classVar = mAssembler.getUniqueID("pz_modelClass");

        mAssembler.addCode(ActivityUtilityMethods.generateDefaultClassName(classVar, mAssembler.getDefinedPrimaryPageClass()).toString());

        generateApplyModelCode(modelName, classVar, paramPageName);
      }

      AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, null, null);
      // we are done
    }
    finally
    {
      if (switcher != null)
      {
        mAssembler.addCode(switcher.close());
      }
    }

    return Collections.emptyList();
  }


  /**
   * Generates the component of the assembled code that actually applies
   * the model.
   *
   * @param aModelName the name of the model
   * @param aModelClass the class of the model
   * @param aParamPageName the parameter page containing the parameters (if any)
   */
  private void generateApplyModelCode(String aModelName, String aModelClass, String aParamPageName)
  {
    // The key identifies a Rule-Obj-Model instance by pxObjClass, pyModelName and pyClassName.
    // aModelName and aModelClass are appended verbatim, so callers must pass quoted literals or
    // generated variable names. The unique ID keeps the variable from clashing when several of
    // these actions appear in one method.
    String hsmVar = mAssembler.getUniqueID("pz_modelKey");

    mAssembler.addCode("StringMap ").append(hsmVar).append(" = new HashStringMap(3);\n");
    mAssembler.addCode(hsmVar).append(".putString(\"").append("pxObjClass").append("\", \"").append("Rule-Obj-Model").append("\");\n");
    mAssembler.addCode(hsmVar).append(".putString(\"pyModelName\", ").append(aModelName).append(");\n");
    mAssembler.addCode(hsmVar).append(".putString(\"").append("pyClassName").append("\", ").append(aModelClass).append(");\n");
    mAssembler.addCode("tools.applyModel(myStepPage, ").append(hsmVar).append(", ").append(aParamPageName).append(");\n");
  }
}
