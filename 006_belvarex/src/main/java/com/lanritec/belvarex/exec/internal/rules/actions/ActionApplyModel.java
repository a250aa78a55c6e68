/*
 * Generates the source code for an apply-data-transform step. It reads the transform reference
 * from the definition page and resolves it during generation where it can. It then writes code
 * into the assembler that builds a lookup key and calls tools.applyModel on the step page. The
 * generated code sits inside a TARGET scoped context switch, which is opened once the name is
 * known to be non-blank and closed in a finally block, so the emitted open and close code stay
 * paired. Parameter-page setup and trace prolog and epilog code are emitted around the call, and
 * no separate action methods are produced.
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
	public static final String VERSION = ModuleVersion.register("$Id: ActionApplyModel.java 0 2019-10-10 14:59:01Z - $");

    /**
     * Constructor.
     *
     * @param aAssembler the assembler used to generate code
     * @param aAPage the definition page for this action
     * @param aActionIndex the index of this action
     * @param aParentAction the parent action
     */
    public ActionApplyModel ( ModelAssembler aAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction)
    {
        super(aAssembler, aAPage, aActionIndex, aParentAction);
    }

    /**
    * Generates the body of code for this action.
    * {@inheritDoc}
    */

	@SuppressWarnings("unchecked")	// Since we are calling FUAHelper with the old types
	public List<ActionMethod> generate ()
	{
    	// Stays null until the name check passes, so the early return for a blank name emits no
    	// close code for a switch that was never opened.
    	MultiStepContextAssembler.ScopedContextSwitcher switcher = null;
    	try
    	{
			ClipboardProperty modelRef = mPage.getProperty("pyPropertiesName");
			String modelName = modelRef.getStringValue();
			String modelClass = null;

			// A blank name is reported in one of two ways. While editing, it becomes a validation
			// message on the property. Otherwise it becomes generated code that throws an
			// unresolved assembly error when the rule runs. Either way, no apply call is
			// generated.
			if ((modelName == null) || (modelName.length() == 0))
			{
				if (mAssembler.isEditing())
				{
					modelRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidModel-MayNotBeBlank");	//@I18N
				}
				else
				{
					String sErrorMessage = "Data Transform name cannot be blank.  Details: Invalid value for Data Transform named passed to the Apply Data Transform action";
					mAssembler.addCode("{\n/*").append(sErrorMessage).append("*/\n")
						.append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(sErrorMessage).append("\");\n}");
				}

				return Collections.emptyList();
			}

			// Use the $ STEP CTXT $ scope
			switcher = mAssembler.createScopedContextSwitcher("TARGET", "apply Data Transform");
			mAssembler.addCode(switcher.open());
			
			// Set only for the param. form, whose name is a runtime expression; it suppresses the
			// deferring-to-runtime note below.
			boolean modelMustBeRuntimeResolved = false;

			// Kept unquoted for the trace label, because modelName is rewritten into a Java
			// expression below.
			String origModelName = modelName;

			// The first dot decides the form. With no dot, a bare name is looked up against the
			// step page and primary page classes. A 'param.x' prefix, in any case, is evaluated at
			// runtime. Anything else is Class.Name split at the first dot, so 'A.B.C' gives class
			// 'A' and name 'B.C'.
			int modelDotIndex = modelName.indexOf('.');
			ClipboardPage targetModel = null;
			
			if (modelDotIndex < 0)
			{
				targetModel = PREngineProvider.getGen().getFUAHelper().checkModelInstance(mAssembler, mAssembler.getStepPage().getClassName(), mAssembler.getPrimaryDescriptor().getClassName(), modelName, modelRef);
				modelName = StringUtils.quote(modelName);
			}
			else
			{
				String prefixString = modelName.substring(0, modelDotIndex).trim();

				if ("param".equalsIgnoreCase(prefixString))
				{
					// This is the param case - we can't resolve our class until runtime.
					CodeGenerator genCode = mAssembler.getStringForExpression(modelName, modelRef, false);
					modelMustBeRuntimeResolved = true;
					// The tertiary part of the generated expression is used unquoted as the model
					// name, so it is emitted as code that yields the name when run.
					modelName = genCode.getTertiary();
				}
				else
				{
					modelClass = prefixString;
					modelName = modelName.substring(modelDotIndex+1).trim();

					// An empty side, as in 'MyClass.' or '.Name', gets an editor message and skips
					// the lookup. modelClass is still set, so the explicit-class path below is
					// taken.
					if ((modelClass.length() == 0) || (modelName.length() == 0))
					{
						modelRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidModel-MustSpecifyClassAndName");	//@I18N
					}
					else
					{
						targetModel = PREngineProvider.getGen().getFUAHelper().checkModelInstance(mAssembler, modelClass, null, modelName, modelRef);
					}

					modelName = StringUtils.quote(modelName);
				}

			}

			if ((targetModel == null) && !modelMustBeRuntimeResolved)
			{
				mAssembler.addCode("/* Could not find validData Transforminstance: ").append(modelName).append("; deferring to runtime */\n");
			}

			String paramPageName = "null";
			ClipboardProperty passCurrentParamPage = mPage.getIfPresent("pyPassCurrentParameterPage");
			// Unless the definition asks to pass the current parameter page, a new page is
			// supplied. When the transform was found, processScalarParameters fills in its
			// parameters and appends the setup code to the assembler's buffer. Otherwise an empty
			// ParameterPage is created inline. When the current page is passed, the literal null
			// reaches applyModel.
			if (passCurrentParamPage == null || !passCurrentParamPage.toBoolean())
			{
				if(targetModel != null)
				{
					paramPageName = mAssembler.getUniqueID("pz_param");
					Map forEachParamMap = null;

					// Inside an embedded repeat, a for-each parameter map tied to
					// py_IterationTarget is passed along; otherwise the map stays null.
					if ("embedded".equals(mAssembler.getCurrentRepeatType()))
					{
						forEachParamMap = AssemblerHelperImpl.createForEachParamsMap("", mAssembler.getCurrentRepeatType(), "py_IterationTarget", false);
					}

					PREngineProvider.getGen().getFUAHelper().processScalarParameters(paramPageName, targetModel, true, mAssembler.addCode(""), mPage.getProperty("pyParameters"), FUAHelper.ParameterPropertyType.PAGE_LIST_OF_METHOD_PARAM, forEachParamMap, mAssembler);
				}
				else
				{
					paramPageName = "new ParameterPage()";
				}
			}

			String traceStepMethod = Action.ActionType.APPLY_MODEL.getActionName() + " " + origModelName;

			AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, null, null);
			// With an explicit class, its quoted name is emitted directly. Otherwise, generated
			// code computes a default class from the defined primary page class into a new
			// variable, and that variable is passed instead.
			if (modelClass != null)
			{
				generateApplyModelCode(modelName, StringUtils.quote(modelClass), paramPageName);
			}
			else
			{
				String classVar = mAssembler.getUniqueID("pz_modelClass");

				mAssembler.addCode(ActivityUtilityMethods.generateDefaultClassName(classVar, mAssembler.getDefinedPrimaryPageClass()).toString());

				generateApplyModelCode(modelName, classVar, paramPageName);
			}
			AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, null, null);
		}
		finally
		{
			if (switcher != null)
			{
				mAssembler.addCode(switcher.close());
			}
		}

		// Always empty, because all code is written straight into the assembler rather than
		// returned as separate methods.
		return Collections.emptyList();
	}

    /**
     * Emits a three-entry key map that names the Rule-Obj-Model by model name and class, followed
     * by the applyModel call on myStepPage. The name and class arguments are Java expressions
     * inserted verbatim, either quoted literals or generated variable names, so callers must quote
     * plain strings first. For example, 'MyClass.Calc' arrives here as the quoted forms of Calc
     * and MyClass.
     */
    private void generateApplyModelCode(String aModelName, String aModelClass, String aParamPageName)
    {
    	String hsmVar = mAssembler.getUniqueID("pz_modelKey");

    	mAssembler.addCode("StringMap ").append(hsmVar).append(" = new HashStringMap(3);\n");
    	mAssembler.addCode(hsmVar).append(".putString(\"").append("pxObjClass").append("\", \"").append("Rule-Obj-Model").append("\");\n");
    	mAssembler.addCode(hsmVar).append(".putString(\"pyModelName\", ").append(aModelName).append(");\n");
    	mAssembler.addCode(hsmVar).append(".putString(\"").append("pyClassName").append("\", ").append(aModelClass).append(");\n");
    	mAssembler.addCode("tools.applyModel(myStepPage, ").append(hsmVar).append(", ").append(aParamPageName).append(");\n");
    }
}
