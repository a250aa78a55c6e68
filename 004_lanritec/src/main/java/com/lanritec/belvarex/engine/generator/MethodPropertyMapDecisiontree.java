/*
 * Emits Java source for a step that evaluates a decision tree against a clipboard page and can
 * store the outcome. The method classifies the optional PropertyName target as a parameter, a
 * local variable or a property expression. It translates the tree name and the Input expression,
 * and while editing records a literal tree name as a referenced rule. The generated code declares
 * a uniquely named page variable from the step page, creating a page of the step's class when one
 * is configured and the page is missing or classless. It then emits one ObtainValue call built in
 * a pooled buffer. A property target set through setValue is followed by a dictionary validation
 * of that property.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodPropertyMapDecisiontree implements ExecuteStepMethod
{

	/**
	 * Standard copyright property.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

	/**
	 * Standard version property.
	 */
	public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyMapDecisiontree.java,v 1.23 2007/03/22 19:36:22 devuser Exp $");

	/**
	 * Constructor.
	 */
	public MethodPropertyMapDecisiontree()
	{
		super();
	}

	/**
	 * method actually generates the Java code required for the
	 * Property Map Decisiontree activity step method.
	 * @param aContext object that contains all activity information.
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;

		// Short-circuit guard: outside editing the step is always generated, while during editing
		// the required-parameter check must pass first.
		if (aContext.mFUA.isEditing () != true || ActivityUtilityMethods.validateRequiredMethodParameters (aContext, aContext.mCurrentStepContext.mStepMethodName)==true)
		{
			boolean isparam = false;
			boolean islocal = false;
			ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
			String thisProp = thisPropRef.getStringValue();
			String thisPropVar = null;

			ClipboardProperty thisTreeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTreeName");
			String thisTree = thisTreeRef.getStringValue();

			// note that "PropertyName" is optional
			// If all we're after is the return status, don't try to assign a property
			boolean assignToProperty = (thisProp.length() > 0);

			if (assignToProperty) {
				// Prefix matching ignores case: PARAM.Score sets isparam and keeps Score. local.x
				// keeps x as a bare Java variable name.
				if (thisProp.regionMatches(true,0,"param.",0,6)) {
					isparam = true;
					thisPropVar = thisProp.substring(6);
				} else if (thisProp.regionMatches(true,0,"local.",0,6)) {
					islocal = true;
					thisPropVar = thisProp.substring(6);
				} else {
					// Any other target is translated into a Java expression that receives the
					// result through setValue.
					GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
					thisPropVar = generatedCodePropertyName.getTertiary();
				}
			}

			// The tree name becomes Java string text that is spliced directly into the ObtainValue
			// call below.
			GeneratedCode thisTreeCode = FUAJavaGenerateHelper.getStringForExpression(thisTree, thisTreeRef, aFUA, true);
			thisTree = thisTreeCode.getTertiary();

			if ( aContext.mFUA.isEditing () )
			{
				// Only a quoted literal other than "" is recorded as a referenced tree; for
				// "Routing" the key value is Routing.
				if ( (thisTree.length() > 0) && (!(thisTree.equals("\"\"")))
						                        && (thisTree.startsWith("\"")) && (thisTree.endsWith("\"")) )
				{
					String thisTreeName = StringUtils.unquote( thisTree );
					StringMap instancekeys = new HashStringMap();
					instancekeys.putString ("pxObjClass","Rule-Declare-DecisionTree");
					instancekeys.putString ("pyDecisionTreeName",thisTreeName);
					ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, thisTreeRef, thisTreeName );
				}
			}
					
			ClipboardProperty thisInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Input");
			String thisInput = thisInputRef.getStringValue();
			// The Input parameter is translated the same way and becomes the fourth argument of
			// ObtainValue.
			GeneratedCode thisInputCode = FUAJavaGenerateHelper.getStringForExpression(thisInput, thisInputRef, aFUA, true);
			thisInput = thisInputCode.getTertiary();

			ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
			String allowMissingPropValue = (allowMissingPropertyRef.getStringValue()).trim();

			// every instance of a map method can occur twice - better set up a unique ID
			String pageName = aFUA.getUniqueID("map");

			// keep a different page for all maps - just make the one for this map valid
			aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");
			// and make sure it has the right class name
			if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
			{
				// The step page is replaced only when it is null or classless, and only when the
				// step defines a page class.
				aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n");
				aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n");
				aFUA.addCode("}\n\n");
			}

			// The buffer comes from a pool and holds only the lookup expression; it has to be
			// released once every branch has copied it out.
			StringBuffer mapExprBuffer = StringBufferFactory.acquire(2048);

			// Argument order is tools, page variable, tree text, input text, then the
			// interpretBoolean form of AllowMissingProperties.
			mapExprBuffer.append("com.belvarex.generated.pega_rules_decisiontree.ObtainValue(tools, ").append(pageName).append(", ").append(thisTree).append(", ").append(thisInput).append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")");

			if (assignToProperty == false)
			{
				aFUA.addCode(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");
			}
			else
			{
				if (isparam) {
					// Example: param.Score emits tools.putParamValue("Score", ObtainValue(...));
					// toString gives the same text as the substring copies used elsewhere.
					aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ").append(mapExprBuffer.toString()).append(");\n");
				} else if (islocal) {
					aFUA.addCode(thisPropVar).append(" = ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");
				} else {
					// Only property targets get the dictionary validate call; parameter and local
					// targets are assigned without it.
					aFUA.addCode(thisPropVar).append(".setValue(").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
					// okay, the property value has just changed - but is this a legal value?
					aFUA.addCode("tools.getDictionary().validate(").append(thisPropVar).append(",false);\n");
				}
			}

			// Released after the last read of the buffer, so no generated text depends on it
			// afterwards.
			StringBufferFactory.release(mapExprBuffer);
		}
	}

}
