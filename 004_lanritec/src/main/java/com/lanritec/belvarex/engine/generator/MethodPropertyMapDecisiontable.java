/*
 * Emits Java source for a step that evaluates a decision table against a clipboard page and can
 * store the outcome. The optional PropertyName target is first classified as a parameter, a local
 * variable or a property expression. The table name is then translated, and while editing a
 * literal table name is recorded as a referenced rule. The generated code declares a uniquely
 * named page variable from the step page and, when a step page class is set, creates a page of
 * that class if the page is missing or classless. One ObtainValue call is built in a pooled buffer
 * and emitted either alone or as the value of the chosen assignment, after which the buffer is
 * returned to the pool.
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

public class MethodPropertyMapDecisiontable implements ExecuteStepMethod
{

	/**
	 * Standard copyright property.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

	/**
	 * Standard version property.
	 */
	public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyMapDecisiontable.java,v 1.14 2007/03/22 19:36:23 devuser Exp $");

	/**
	 * Constructor.
	 */
	public MethodPropertyMapDecisiontable()
	{
		super();
	}

	/**
	 * method actually generates the Java code required for the
	 * Property Map Decisiontable activity step method.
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

			// note that "PropertyName" is optional
			// If all we're after is the return status, don't try to assign a property
			boolean assignToProperty = (thisProp.length() > 0);

			if (assignToProperty)
			{
				// Prefix matching ignores case: Param.Total sets isparam and keeps Total.
				// Local.count keeps count, which is used later as a bare Java variable name.
				if (thisProp.regionMatches(true,0,"param.",0,6)) {
					isparam = true;
					thisPropVar = thisProp.substring(6);
				} else if (thisProp.regionMatches(true,0,"local.",0,6)) {
					islocal = true;
					thisPropVar = thisProp.substring(6);
				} else {
					// Any other target becomes a translated Java expression whose setValue later
					// receives the result.
					GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
					thisPropVar = generatedCodePropertyName.getTertiary();
				}
			}

			ClipboardProperty thisTableRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTableName");
			String thisTable = thisTableRef.getStringValue();

			GeneratedCode thisTableCode = FUAJavaGenerateHelper.getStringForExpression(thisTable, thisTableRef, aFUA, true);
			thisTable = thisTableCode.getTertiary();

			if (aContext.mFUA.isEditing ())
			{
				// Only a non-empty quoted literal names a table that can be recorded; for "Rates"
				// the key uses Rates, and computed names are skipped.
				if (   (thisTable.length() > 0)
									   && (!(thisTable.equals("\"\"")))
									   && (thisTable.startsWith("\""))
									   && (thisTable.endsWith("\"")))
				{
					String thisTableName = StringUtils.unquote(thisTable);
					StringMap instancekeys = new HashStringMap();
					instancekeys.putString ("pxObjClass","Rule-Declare-DecisionTable");
					instancekeys.putString ("pyPurpose",thisTableName);
					ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, thisTableRef, thisTableName );
				}
			}

			ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
			String allowMissingPropValue = (allowMissingPropertyRef.getStringValue()).trim();
			// same method call may occur twice - better set up a unique ID
			String pageName = aFUA.getUniqueID("map");

			// keep a different page for all maps - just make the one for this map valid
			aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");
			// and make sure it has the right class name
			if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
			{
				// The step page is replaced only when it is null or has an empty class name, so an
				// existing classed page is used as is.
				aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n");
				aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n");
				aFUA.addCode("}\n\n");
			}

			// The pooled buffer only assembles the lookup expression, which every branch below
			// copies out; it has to be released before the method ends.
			StringBuffer mapExprBuffer = StringBufferFactory.acquire(256);

			// The AllowMissingProperties text is passed through interpretBoolean and appended as
			// the final argument.
			mapExprBuffer.append("com.belvarex.generated.pega_rules_decisiontable.ObtainValue(tools, ").append(pageName).append(", ").append(thisTable).append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")");

			if (assignToProperty == false)
			{
				// substring(0, length) copies the entire buffer contents into the emitted
				// statement.
				aFUA.addCode(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");
			}
			else
			{
				if (isparam) {
					// Example: target param.Total emits tools.putParamValue("Total",
					// ObtainValue(tools, page, table, flag));.
					aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
				} else if (islocal) {
					aFUA.addCode(thisPropVar).append(" = ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");
				} else {
					aFUA.addCode(thisPropVar).append(".setValue(").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
				}
			}

			// Released only after every branch has copied its text out of the buffer.
			StringBufferFactory.release(mapExprBuffer);
		}
	}

}
