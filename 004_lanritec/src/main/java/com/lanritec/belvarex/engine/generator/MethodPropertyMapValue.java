/*
 * Emits Java source for a step that looks up a value in a map rule and assigns it to a target.
 * Unlike the decision-table and decision-tree steps, PropertyName is always classified, as a
 * parameter, a local variable or a translated property expression. The map name and RowInput are
 * translated into Java text, and while editing a literal map name is recorded as a referenced
 * rule. The generated code always ensures a page variable exists, creating one from the step's
 * class or with an empty class. It then emits an ObtainValue call built in a pooled buffer,
 * assigned to the target.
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

public class MethodPropertyMapValue implements ExecuteStepMethod
{

   /**
    * Standard copyright property.
    */
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

   /**
    * Standard version property.
    */
   public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyMapValue.java,v 1.21 2006/12/14 23:47:14 devuser Exp $");

   /**
    * Constructor.
    */
   public MethodPropertyMapValue()
   {
      super();
   }

   /**
    * method actually generates the Java code required for the 
    * Property Map Value activity step method.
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
			// Prefix matching ignores case: Param.Rate keeps Rate as a parameter name, and
			// local.rate keeps rate as a bare Java variable name.
			if (thisProp.regionMatches(true,0,"param.",0,6)) {
				isparam = true;
				thisPropVar = thisProp.substring(6);
			} else if (thisProp.regionMatches(true,0,"local.",0,6)) {
				islocal = true;
				thisPropVar = thisProp.substring(6);
			} else {
				// An empty PropertyName reaches this branch too and is translated like any other
				// expression.
				GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
				thisPropVar = generatedCodePropertyName.getTertiary();
			}

			ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MapName");
			String thisMap = thisMapRef.getStringValue();

			GeneratedCode thisMapCode = FUAJavaGenerateHelper.getStringForExpression(thisMap, thisMapRef, aFUA, false);
			thisMap = thisMapCode.getTertiary();
			if (aContext.mFUA.isEditing ())
			{
				// Only a quoted literal other than "" is recorded as a referenced map; for
				// "TaxBands" the key value is TaxBands.
				if (   (thisMap.length() > 0)
													   && (!(thisMap.equals("\"\"")))
													   && (thisMap.startsWith("\""))
													   && (thisMap.endsWith("\"")))
				{
					String thisMapName = StringUtils.unquote(thisMap);
					StringMap instancekeys = new HashStringMap();
					instancekeys.putString ("pxObjClass","Rule-Obj-MapValue");
					instancekeys.putString ("pyMapName",thisMapName);
					ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, thisMapRef, thisMapName );
				}
			}
					
			ClipboardProperty thisRowInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RowInput");
			String thisRowInput = thisRowInputRef.getStringValue();

			// RowInput becomes Java string text passed as the fourth ObtainValue argument.
			GeneratedCode thisRowInputCode = FUAJavaGenerateHelper.getStringForExpression(thisRowInput, thisRowInputRef, aFUA, true);
			thisRowInput = thisRowInputCode.getTertiary();

			ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
			String allowMissingPropValue = (allowMissingPropertyRef.getStringValue()).trim();

			// every instance of a map method can occur twice - better set up a unique ID
			String pageName = aFUA.getUniqueID("map");

			// keep a different page for all maps - just make the one for this map valid
			aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");
			// and make sure it has the right class name
			if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
			{
				// With a page class, the page is recreated when it is null or has an empty class
				// name.
				aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n");
				aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n");
				aFUA.addCode("}\n\n");
			}
			else
			{
				// Without a page class, only a null page is replaced, with a page whose class is
				// empty, so the lookup always has a page variable to use.
				aFUA.addCode("if (").append(pageName).append(" == null) {\n");
				aFUA.addCode(pageName).append(" = tools.getThread().createPage(\"\", \"\");\n");
				aFUA.addCode("}\n\n");
			}

			// The pooled buffer only assembles the lookup expression and has to be released before
			// the method ends.
			StringBuffer mapExprBuffer = StringBufferFactory.acquire(2048);

			mapExprBuffer.append("com.belvarex.generated.pega_rules_map.ObtainValue(tools, ").append(pageName).append(", ").append(thisMap).append(", ").append(thisRowInput).append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")");

			// An assignment is emitted only when the target text exists and is not the empty
			// literal ""; otherwise this step emits no lookup statement.
			if (thisPropVar != null && !thisPropVar.equals("\"\"")) {
				if (isparam) {
					// Example: param.Rate emits tools.putParamValue("Rate", ObtainValue(tools,
					// page, map, row, flag));.
					aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ").append(mapExprBuffer.toString()).append(");\n");
				} else if (islocal) {
					aFUA.addCode(thisPropVar).append(" = ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");
				} else {
					aFUA.addCode(thisPropVar).append(".setValue(").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
				}
			}

			// Released after every branch has copied the expression out of the buffer.
			StringBufferFactory.release(mapExprBuffer);
		}
   }

}
