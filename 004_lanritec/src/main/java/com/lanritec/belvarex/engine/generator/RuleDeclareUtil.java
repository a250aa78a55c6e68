package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.engine.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Contains internal utilities used in the assembly of all class of declare rules.
 */
public class RuleDeclareUtil 
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Rules Inc.";
	public static final String VERSION   = ModuleVersion.register("$Id: RuleDeclareUtil.java,v 1.110.2.1 2007/05/11 18:54:52 jdoe Exp $");

	private static final LogHelper oLog = new LogHelper(RuleDeclareUtil.class);

	/** Used to determine whether we should generate the Min & Max using the pre-5.2 if blocks.
	 *  The default is false; generate the new expressions
	 */	
	private static final boolean gMinMaxBadIfBlock = Settings.getAsBoolean("/Compatibility/MinMaxBadIfBlock", false);
	
	static
	{
		// A warning is always logged when the compatibility setting enables the old min and max
		// generation.
		if (gMinMaxBadIfBlock)
		{
			oLog.warnForced("Compatability: Expressions With Min/Max/IndexOfMin/IndexOfMax Using Pre-5.2 Java Generation; this may result in incorrect behavior!");			
		}
	}
	
	/**
	 * Possibly corrects the "Format" field of an expression in a declare rule,
	 * based on the actual return type of the generated code for the expression.
	 *
	 * @param aFUA The First-Use-Assembler currently used to generate Java. This is used
	 *             primarily for its "deferred" error mechanism and method for storing generated Java.
	 * @param aRulePage The rule page whose expressions are checked. Its class must be
	 *                  "Rule-Declare-Expressions".
	 * 
	 * TODO:  Function isn't resolving FormData for expressions properly.
	 * A page does not contain propertyInfo, so can't determine types of fields on the page.  
	 * Probably best to remove the functionality if its not fixable.
	 */
	static void checkForMatchingFormData(FirstUseAssembler aFUA, ClipboardPage aRulePage)
	{
		// Any class other than Rule-Declare-Expressions is rejected with an
		// InvalidParameterException.
		if (!aRulePage.getClassName().equals("Rule-Declare-Expressions"))
		{
			// this method should only be used for expressions
			// Maybe an InvalidParameterException is unnecessary here.
			throw new InvalidParameterException("aRulePage cannot be null", 
			                                    "FirstUseAssembler",
			                                    "RuleDeclareUtil", 
			                                    "");
		}
		
		ClipboardProperty conditionsList = aRulePage.getProperty(".pyConditionList");
		Iterator i = conditionsList.iterator();
		while (i.hasNext())
		{
			ClipboardProperty listVal = (ClipboardProperty) i.next();
			ClipboardPage p = listVal.getPageValue();
			// only compare formats for an "Equals"
			String type = p.getString("pyExpressionType");
			// Only "Equals" rows are compared. The first mismatch stops the loop, so later rows
			// keep their stored format until the next pass.
			if (!type.equalsIgnoreCase("equals"))
		    {
				continue;
			}
			// as this is now an equals expression, compare the property value and the format
			ClipboardProperty purpProp = p.getProperty("pyExpressionPurpose");
			String freeForm = p.getString("pyExpressionPurpose").toUpperCase();
			if (freeForm.startsWith("1FREEFORMEXPRESSION"))
			{
				if (!compareFields( aFUA, purpProp, freeForm ))
				{
					break;
				};
			}
		}//end while
		
		//because this expression list doesn't include the default expression, 
		//need to add code for that here (similiar to whats done earlier)
		//Only update default if the expression type is 'Equals'
		String type = aRulePage.getString(".pyDefaultExpression.pyExpressionType"); 
		// The default expression is held outside the condition list and is checked separately,
		// under the same Equals rule.
		if (type.equalsIgnoreCase("equals"))
		{
			ClipboardProperty defaultProp = aRulePage.getProperty(".pyDefaultExpression.pyExpressionPurpose");
			String freeForm = defaultProp.toString().toUpperCase();
			if (freeForm.startsWith("1FREEFORMEXPRESSION"))
			{
			    compareFields( aFUA, defaultProp, freeForm );
			}
		}
		
	}

	/**
	 * @param aFUA
	 * @param purpProp
	 * @param freeForm
	 * @return false if mismatch
	 */
	private static boolean compareFields(FirstUseAssembler aFUA, ClipboardProperty purpProp, String freeForm) 
	{
		// length of "1FREEFORMEXPRESSION" is 19.  If the free form is indeed what 
		// we're looking for, then it must be longer than 19 characters.
		if ((freeForm == null) || (freeForm.length() < 20))
		{
			return false;
		}
		// the data type follows the "1FREEFORMEXPRESSION" prefix
		String formdatatype = freeForm.substring(19).trim();
		
		FUAInstance theFUA = (FUAInstance)aFUA;
		GeneratedCode target = theFUA.getDeclarativeTarget();
		
		// if the return type is not the same as the format....
		String expectedPurposeType = getPurposeType(target.getPegaType());										
		// The comparison ignores case. For example, "1FREEFORMEXPRESSIONdouble" matches the Pega
		// type 'R'.
		if (formdatatype.toUpperCase().equals(expectedPurposeType.toUpperCase()))
		{
			return true;
		}
		else
		{
			//fix it
			purpProp.setValue("1FreeFormExpression" + expectedPurposeType);
			return false;
		}
	}
	
	/**
	 * @param aPegaType
	 * @return pega type - need to have a bijective mapping between pega type and 
	 * its representation in the purpose field.  Its not bijective!  For example, if pega type is R
	 * or E, then type is Double
	 */
	private static String getPurposeType(char aPegaType)
	{
		String ans;
		
		// Many type codes share the same name, so the mapping is not reversible. Any code not
		// listed falls back to "String".
		switch(aPegaType)
		{		
			case 'U': case 's': case 't': case 'i': case 'u':
			case 'L': case 'F': case 'T': case 'I': case 'Y': 			
			case 'P': case 'G': case 'W': case 'O': 
			case 'A': case 'V': case 'a': case 'l':	
			case 'Q': case 'X': case 'x': case 'Z':	
			case 'H': case 'z': case 'y':
			case 'K': case 'g': case 'q':
			case 'J': case 'w': case 'f': case 'v': case 'j':	
			case '!': case '@': case '^': case '[': 
			default:
				ans = "String";
				break;
				
			case 'N':
				ans= "Integer";
				break;
			
			case 'R': case 'E':
				ans = "Double";
				break;
				
			case 'C':
				ans = "TimeOfDay";
				break;				
																							
			case 'M':
				ans = "DateTime";
				break;		
				
			case 'D':
				ans = "Date";							
				break;
																							
			case 'S': case 'B':
				ans = "Boolean";
				break;
		}
		
		return ans; 
	}
	
	private static boolean handleDecisionStart(String ppName, String sfName, FirstUseAssembler aFUA, boolean aIsMap)
	{
		// save parameter page and reset for this rule only
		aFUA.addCode("ParameterPage ").append(ppName).append(" = new ParameterPage();\n");
		// copy in incoming parameters, if any
		aFUA.addCode("if (tools.getParameterPage() != null) {\n").
		     append(ppName).append(".putAll(tools.getParameterPage());\n").
			 append(ppName).append(".remove(\"DecisionResult\");\n").
			 append(ppName).append(".remove(\"DecisionTableStatus\");\n").
			 append(ppName).append(".remove(\"DecisionTreeStatus\");\n").
			 append(ppName).append(".remove(\"DecisionMapStatus\");\n").
			 append(ppName).append(".remove(\"DecisionTableInvalidProperty\");\n").
			 append(ppName).append(".remove(\"DecisionTreeInvalidProperty\");\n").
			 append(ppName).append(".remove(\"DecisionMapInvalidProperty\");\n").
			 append("}\n");
		// The frame pushed here is popped by the finally that generateExpressionCode emits when
		// closeDecisionCall is true. The try opened just below is left open for that purpose.
		aFUA.addCode("PRStackFrame ").append(sfName).append(" = pega.pushStackFrame(\"mapvalue\", ").append(ppName).append(", true, false);\n");
		// Start a new try block to guarantee restoration of the previous step page
		aFUA.addCode("try {\n");
		// Unless already set, missing properties are allowed when not backward chaining
		String varName = aFUA.getUniqueID("allow");
		// AllowMissingProperties is set only when a parameter page exists and the value is empty.
		// It is then true exactly when not backward chaining.
		aFUA.addCode("if (tools.getParameterPage() != null) {\n");
		aFUA.addCode("  String ").append(varName).append(" = tools.getParamValue(\"AllowMissingProperties\");\n");
		aFUA.addCode("  if ((").append(varName).append(" == null) || (").append(varName).append(".length() == 0))\n");
		aFUA.addCode("    tools.putParamValue(\"AllowMissingProperties\", !pega.isBackwardChaining());\n");
		aFUA.addCode("}\n");

		return true;
	}

	static String evaluateExpression(ClipboardPage exprPage, ClipboardPage contextPage, FirstUseAssembler aFUA, GeneratedCode aGenCodeLeft)
	{
		//get our context attributes
		String className = "";
		String localClassName = "";
		String codeString = "";	// to return the code for the expression

		// setup and check appropriateness

		localClassName = contextPage.getString("pyPageContextClass");
		className = contextPage.getString("pyPageClass");
		// An empty context class falls back to the page class.
		if (localClassName.length() ==0 ) localClassName = className; 

		codeString = generateExpressionCode(contextPage, exprPage, aFUA, aGenCodeLeft);

		return codeString;
	}

	/**
	 * Generate code to evaluate a when condition.
	 *
	 * @param exprPage Clipboard page containing the when
	 * @param contextPage Context page
	 * @param aFUA FirstUsr Assembler to use to generate code
	 * @return The Java variable as a String that holds the evaluation of the when or "varTrue"
	 */
	static String evaluateCondition(ClipboardPage exprPage, ClipboardPage contextPage, FirstUseAssembler aFUA)
	{
		//get our context attributes
		String className = "";
		String localClassName = "";
		String varName = "conditionVar";
		String exprCondition = "";

		// setup and check appropriateness

		localClassName = contextPage.getString("pyPageContextClass");
		className = contextPage.getString("pyPageClass");
		if (localClassName.length() ==0 ) localClassName = className;

		// get a condition and generate code for it

		ClipboardProperty exprConditionProp = exprPage.getProperty("pyWhen");
		exprCondition = exprConditionProp.getStringValue().trim();

		// an empty condition is false for expressions and true for constraints
		if ( exprCondition.length() == 0 || exprCondition.equals("()") || exprCondition.equals("\"\"") )
		{
			if ( aFUA.getDefinition().getClassName().equals("Rule-Declare-Expressions") )
			{
				return "false";
			}
			else if ( aFUA.getDefinition().getClassName().equals("Rule-Declare-Constraints") )
			{
				return "true";
			}
		}

		//got a new field for display, we have to clear it and the data needed for search
		mungeHTML(aFUA, exprPage, "pyWhenHTML", exprCondition);

		varName = generateWhenConditionCode(exprConditionProp, contextPage, aFUA);
		return varName;
	}

	/**
	 * Generate code to evaluate a when condition.
	 *
	 * @param exprPage Clipboard page containing the when
	 * @param contextPage Context page
	 * @param aWhenProperty Property that holds the when condition.  Provides expression text and context.
	 * @param aFUA FirstUsr Assembler to use to generate code
	 * @return The Java variable as a String that holds the evaluation of the value
	 */
	static String evaluateWhenCondition(ClipboardPage exprPage, ClipboardPage contextPage, ClipboardProperty aWhenProperty, FirstUseAssembler aFUA)
	{
		//get our context attributes
		String varName = "conditionVar";

		varName = generateWhenConditionCode(aWhenProperty, contextPage, aFUA);
		return varName;
	}

	/**
	 * Generate code to validate a particular field in the currently-executing Page.
	 * This Java code must handle the following cases:
	 * - The constraint has a pyObjClass which is not the same as the
	 * context class name.
	 * - The constraint has multiple constraints
	 * - The constraint has a pyContextClass (at some future point, when
	 * multiple context classes are supported)
	 * - The constraint has a NOT in appropriate places
	 * - The source page is not in New mode.
	 * - The constraint cannot be applied because the source page has
	 *   some field which has not been set.
	 * - The constraint is applied in ForPage mode and the clipboard
	 *   page is one of a list of ones being processed.
	 *
	 *
	 * @param aFUA : utility used to write Java code
	 * @param aSuccessVar the name of the boolean variable which is used to track the success of validations leading up to this one.
	 */
	static String generateConstraintCode(ClipboardPage exprPage, ClipboardPage contextPage, FirstUseAssembler aFUA, String aCodeForMessage, String aSuccessVar)
	{
		// Each code generation call should have its own string buffer
		StringBuffer codeBuffer = StringBufferFactory.acquire(20 * 1024);
		String expressionType = exprPage.getString("pyConstraintType");
		String expression = exprPage.getString("pyExpression");
		String targetProperty = exprPage.getString("pyTargetProperty");
		String className = exprPage.getTopLevelPage().getClassName();

		aFUA.addCode(logTraceEvent(aFUA, eventType(contextPage.getString("pyPageClass")), expression, null, aFUA.getDefinition().getString(".pyRuleSet")));

		if (className.equals("Rule-Declare-Constraints"))
		{
			if (expression.length() > 0)
			{
				String expressionForAnalysis = expression.trim();
				switch (expressionForAnalysis.charAt(0))
				{
					case '=':
					case '!':
						// A constraint already written as "!(...)" is left unchanged. Any other
						// leading '!' or '=' is taken as the old operator-first form and gets the
						// target property prepended. For example, target ".Age" with "> 18"
						// becomes ".Age> 18".
						if (expressionForAnalysis.startsWith("!(") && expressionForAnalysis.endsWith(")"))
						{
							break;
						}

						// '=' is illegal syntactically, so we can't redisplay the user's expression, so we correct their input
						// and write back hidden message telling user that he/she is consuming the sins of the father.
						// this is the old style of writing expressions for constraints, so we must do this...
						expression = StringUtils.concat(0, targetProperty, expression);

						break;
					case '>':
					case '<':
						expression = StringUtils.concat(0, targetProperty, expression);
						break;
				}
			}

			// ISNOT wraps the whole expression in a negation, and the constraint type is removed
			// from the page so a later pass does not negate it again.
			if (expressionType.equalsIgnoreCase("ISNOT"))
			{
				exprPage.remove("pyConstraintType");
				expression = StringUtils.concat(0, "!(", expression, ")"); 
			}

			// The rewritten expression is written back only while editing and only when it differs
			// from the original. The HTML is refreshed to match, and a message flags the corrected
			// syntax.
			if (aFUA.isEditing() && !expression.equals(exprPage.getString("pyExpression")))
			{
				exprPage.putString("pyExpression", expression);
				mungeHTML(aFUA, exprPage, "pyExpressionHTML", expression);

				exprPage.getProperty("pyExpression").addMessage("ConstraintCorrected\tSyntax no longer supported.");

			}
		}
		else
		{
			expression = StringUtils.concat(0, targetProperty, expression);
		}

		GeneratedCode genCodeRight = FUAJavaGenerateHelper.getBooleanForExpression(expression, exprPage.getProperty("pyExpression"), aFUA, false);
		String tertiaryRight = genCodeRight.getTertiary();

		addWhenChange(genCodeRight, exprPage.getProperty("pyExpression"), contextPage, aFUA);

		// For constraints the generated test fires when the expression is false. For other rule
		// classes it fires when the expression is false for "is" and true otherwise.
		if (className.equals("Rule-Declare-Constraints"))
		{
		  
			codeBuffer.append("if (!(").append(tertiaryRight).append(")) {\n");
		}
		else
		{
			if (expressionType.equalsIgnoreCase("is"))
			{
				codeBuffer.append("if (!(").append(tertiaryRight).append(")) {\n");
			}
			else
			{
				codeBuffer.append("if (").append(tertiaryRight).append(") {\n");
			}
		}

		// aCodeForMessage must supply the remaining arguments, the closing parenthesis, the
		// semicolon and the newline, because nothing else closes this call. The success variable
		// is then appended directly after it.
		codeBuffer.append("tools.getInfEngUtils().addConstraintMessage(").append(aCodeForMessage);

		// If there are previous doConstraint() calls, ensure that they will be skipped if this one fails.
		codeBuffer.append(aSuccessVar).append(" = false;\n");

		codeBuffer.append("}\n");

		return StringBufferFactory.exchangeForString(codeBuffer);
	}// end generateConstraintCode()

	/**
	 * Generate either the HTML for a free form expression or for a free form when condition in
	 * a calculate, constraint or message rule.
	 *
	 * @param aFUA the local instance of FirstUseAssembler
	 * @param aRulePage
	 * @param aPropertyName
	 * @param aNewExpression
	 */
	private static void mungeHTML(FirstUseAssembler aFUA, ClipboardPage aRulePage, String aPropertyName, String aNewExpression)
	{
		String expressionHTML = "";

		try
		{
			expressionHTML = aRulePage.getString(aPropertyName);
			// Under 8 characters the field is treated as missing and the whole input HTML is
			// rebuilt around the new expression.
			if (expressionHTML.length() < 8)
			{
				expressionHTML =
				"<INPUT id=pyClassName type=hidden value="
				+ aRulePage.getTopLevelPage().getString("pyClassName")
				+ " name=pyClassName> "
				+ "<TABLE> <TBODY> <TR> <TD><INPUT class=InputIntellisenseStyle id=expression "
				+ "onfocus=zUtil_SmartPromptFocusHandler() size=70 value='";
				expressionHTML += aNewExpression;
				expressionHTML +=
				"' name=expression ISNS_POPUPTYPE=\"DIV\" ISNS_CLASS=\"Rule-Obj-Property\"" +
				" ISNS_FIELDTYPE=\"PROPERTY\" ISNS_BASECLASS=\"pyClassName\"" +
				" AUTOCOMPLETE=\"off\"> </TD> <TD><IMG class=$AI-SearchStyle style=\"CURSOR: hand\" " +
				"onclick='zUtil_runSearchActivity(\"expression\", " +
				"\"&amp;pyActivity=@baseclass.BuildExpression" +
				"&amp;pyClassName=[pyClassName]&amp;pyExpression=[expression]" +
				"&amp;expectedType=\", \"300px\", \"600px\");' height=20 alt=Search src=";
				
				expressionHTML += "\"";
				expressionHTML +=
				aFUA.getThread().getRequestor().getRequestorPage().getString("pxReqHomeURI");
				expressionHTML +=
				"/images/zglassysearchbutton.gif\" width=20 border=0> </TD></TR></TBODY></TABLE>";
				aRulePage.putString(aPropertyName, expressionHTML);

				// The purpose is pegged at 1FreeFormExpressionBoolean, which
				// checkForMatchingFormData leaves alone, so the 'Format' field
				// is not remapped when the rule is opened.
				
				if (aPropertyName.equals("pyExpressionHTML"))
				{
					aRulePage.putString("pyExpressionFunction", "{expression}");
					aRulePage.putString("pyExpressionPurpose",  "1FreeFormExpressionBoolean");
				}
				else if (aPropertyName.equals("pyWhenHTML"))
				{
					aRulePage.putString("pyWhenFunction", "{expression}");
					aRulePage.putString("pyWhenPurpose",  "1FreeFormExpressionBoolean");
				}
			}
		else
		{
			/*found existing expressionHTML field, we have to find the expression
			  and replace it*/

			/*nothing to do if the expression is already present*/
			if (expressionHTML.indexOf(aNewExpression) >=0) 
				return; 
			int beforeIdx = expressionHTML.indexOf("value='");
			if (beforeIdx < 0) beforeIdx = expressionHTML.indexOf("value=\""); 
			if (beforeIdx < 0) return;
			// 7 is the length of both "value='" and "value=\"", so beforeIdx ends up at the first
			// character of the value.
			beforeIdx += 7;
			int afterIdx = expressionHTML.indexOf("' name=expression", beforeIdx);
			if (afterIdx < 0) afterIdx = expressionHTML.indexOf("\" name=expression", beforeIdx); 

			// If the closing marker is not found, the HTML is left unchanged.
			if (afterIdx >=0) 
			{	 
				String expressionHTMLNew = expressionHTML.substring(0, beforeIdx);
				expressionHTMLNew += aNewExpression;
				expressionHTMLNew += expressionHTML.substring(afterIdx);
				aRulePage.putString(aPropertyName, expressionHTMLNew);
			}
		}
	}
	catch (Throwable t)
	{
		oLog.warn("mungeHTML: Error while parsing HTML = " + expressionHTML, t);
	}
}

	/**
	 * Generate the code that sets the expression's target from the expression.
	 *
	 * @param contextPage is the context page
	 * @param exprPage is the expression page
	 * @param aFUA is the assembler in use
	 * @param aGenCodeLeft is the generated code for the target
	 * @return the generated code
	 */
	private static String generateExpressionCode(ClipboardPage contextPage, ClipboardPage exprPage, FirstUseAssembler aFUA, GeneratedCode aGenCodeLeft)
	{
		// The declarative flag is set before any code is generated.
		aFUA.setDeclarativeRule(true);
		// Each expression must have its own string buffer
		StringBuffer codeBuffer = StringBufferFactory.acquire(60 * 1024);
		String tertiaryLeft = aGenCodeLeft.getTertiary();
		String tertiaryRight = "";
		String expressionType = exprPage.getString("pyExpressionType");
		ClipboardProperty expressionValueProperty = exprPage.getProperty("pyExpression");
		String expressionValue = expressionValueProperty.getStringValue();		
		aFUA.addCode(logTraceEvent(aFUA, eventType(contextPage.getString("pyPageClass")), expressionValue, null, aFUA.getDefinition().getString(".pyRuleSet")));
		// For reuse in multiple code segments
		String ppName = aFUA.getUniqueID("pp");
		String sfName = aFUA.getUniqueID("sf");
		// Used by the code below to store either the
		// expression to be used directly or the expression component
		// for a sub property of a aggregate
		GeneratedCode genCodeRight = null;
		// Has the generated code been used if so be sure to flip the flag off and don't reuse it
		boolean useGenCode = true;
		// Going thru the expression in the expression type switch there are blocks that may turn this true
		boolean closeDecisionCall = false;
		
		// We don't need the tertiary just a set step
		aGenCodeLeft.setMustHaveVariable(true);
				
		if (expressionType.equalsIgnoreCase("equals"))
		{

			// Free-form calls that start with "@evaluateDecision" get the same parameter-page and
			// stack-frame setup as the decision expression types.
			if (expressionValue.startsWith("@evaluateDecision"))
			{
				closeDecisionCall = 
					 handleDecisionStart(ppName, sfName, aFUA, 
					                           expressionValue.startsWith("@evaluateDecisionMap"));  
			}			
			genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(expressionValue, expressionValueProperty, aGenCodeLeft, aFUA, true);
		}
		else
		{ // Switch expression as the expression is handled by "generic" code

			// The non-equals types need a value. Without one, the returned code throws an
			// unresolved-assembly error at run time, and the property is marked ValueRequired.
			if (expressionValue.length() == 0 || expressionValue.equals("\"\""))
			{
				expressionValueProperty.addMessage("ValueRequired");
				codeBuffer.append("{\n/*\n").append("Expression must have a value").append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append("Expression must have a value").append("\");\n}\n");
				// The buffer is returned with toString here and is not released, unlike the normal
				// path at the end of the method.
				return codeBuffer.toString();
			}
			
			// use this string for further processing
			String functionExpression = null;

			if (expressionType.equalsIgnoreCase("decisiontree"))
			{

				closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, false);
				functionExpression = StringUtils.concat(0, "@evaluateDecisionTree(", StringUtils.quote(expressionValue), ", \"\")");
				genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, aFUA, false);
			}
			else if (expressionType.equalsIgnoreCase("decisiontable"))
			{
				closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, false);
				functionExpression = StringUtils.concat(0,"@evaluateDecisionTable(", StringUtils.quote(expressionValue), ")");
				genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, aFUA, false);
			}
			else if (expressionType.equalsIgnoreCase("mapvalue"))
			{

				closeDecisionCall = handleDecisionStart(ppName, sfName, aFUA, true);
				functionExpression = StringUtils.concat(0, "@evaluateDecisionMap(", StringUtils.quote(expressionValue), ", \"\")");
			    genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, aFUA, false);
			}
			else if ( !expressionType.equalsIgnoreCase("sum") && 
					 !expressionType.equalsIgnoreCase("minimum") &&
					 !expressionType.equalsIgnoreCase("maximum") && 
					 !expressionType.equalsIgnoreCase("indexminimum") && 
					 !expressionType.equalsIgnoreCase("indexmaximum") &&
					 !expressionType.equalsIgnoreCase("average") &&
					 !expressionType.equalsIgnoreCase("any") &&
					 !expressionType.equalsIgnoreCase("all") &&
					 !expressionType.equalsIgnoreCase("none") && 
					 !expressionType.equalsIgnoreCase("count"))
			{

				StringBuffer temp = StringBufferFactory.acquire();
				temp.append('@');
				temp.append(StringUtils.toLowerCase(null, expressionType));
				temp.append('(');
				temp.append(expressionValue);
				temp.append(')');
				functionExpression = StringBufferFactory.exchangeForString(temp);

				genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(functionExpression, expressionValueProperty, aGenCodeLeft, aFUA, false);
			}
			else
			{			
				// Do all the  real "OTHER" functions
				//   sum, minimum, maximum, average, any, all, none, and count
				// Begin to generate the new "if" block
				
				// any = true if at least one element matches the WHEN condition.
				// all = true if every element matches the WHEN condition.
				// none = true if no element matches the WHEN condition.
				// count = Number of elements which match the WHEN condition
				
				boolean usesActualAggregate = expressionType.equalsIgnoreCase("any") ||
			                            expressionType.equalsIgnoreCase("all") ||
			                            expressionType.equalsIgnoreCase("none") || 
			                            expressionType.equalsIgnoreCase("count");

				// For all the following expressions there is a logical collection of numbers
				//   that will be used or processed to get the final value for the expression
		
				// to split the generation will need the tertinary for the collection
				// attempt to get the collection as the other is processing
				// as we want a list of numbers => a Clipboard Property Collection
				
				// Check for the When expression
				ClipboardProperty qualifierProp = exprPage.getIfPresent(".pyExpressionListWhen");
				String qualifier = exprPage.getStringIfPresent(".pyExpressionListWhen");
				boolean hasQualifier = (qualifier != null) && (qualifier.length() > 0);
						
				String qualifierCode = "true";
				// Hold the generate code for qualifier; will be used to set the code change
				GeneratedCode genCodeQualifier = null;

				// Hold the generated code to create the input for sort, if necessary
				GeneratedCode genCodeCollection = null;
				
				GeneratedCode expectedTypeCollection = new GeneratedCode();
				expectedTypeCollection.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY_COLLECTION);
				expectedTypeCollection.setPegaType(TypeCodesPega.CLIPBOARD_PROPERTY_COLLECTION);  
				
				// Count, any, all and none request a different generated type for the collection
				// than the numeric aggregates. The mode checks below differ in the same way.
				if (usesActualAggregate)
				{
					expectedTypeCollection.setGeneratedType(1);
				}
				else
				{
					expectedTypeCollection.setGeneratedType(4);
				}								
			
				genCodeCollection = 
					FUAJavaGenerateHelper.getJavaForExpression(expressionValue, expressionValueProperty, expectedTypeCollection, aFUA, false);

				
				if (genCodeCollection.getHasUnresolvedAssemblyError())
				{
					codeBuffer.append("{\n/*\n").append(genCodeCollection.getErrorMessagesAsString(true, false)).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(genCodeCollection.getErrorMessagesAsString(false, true)).append("\");\n}\n");
					return codeBuffer.toString();					
				}

				// Logically this should be a list or group, otherwise error
				if (usesActualAggregate)
				{
				    // With a when condition, these aggregate types need a page list, page group or
				    // 'S' mode collection. Count without a qualifier also accepts the lower-case
				    // value-list modes.
				    if ( (hasQualifier) && 
				    		 (((genCodeCollection.getMode() != 'G') &&
					            (genCodeCollection.getMode() != 'L') &&
				                (genCodeCollection.getMode() != 'S'))))
				  {
				  	expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoImpl.getModeName(genCodeCollection.getMode()) + "\t" + "validation\t" + "Page Group or Page List\t" + "none");
				  	return "";
				  }				
				  else 
				  {
				    if (expressionType.equalsIgnoreCase("count"))
					{
						if ((genCodeCollection.getMode() != 'G') &&
								(genCodeCollection.getMode() != 'S') &&
								(genCodeCollection.getMode() != 'L') &&
								(genCodeCollection.getMode() != 'o') &&
								(genCodeCollection.getMode() != 'y') &&
								(genCodeCollection.getMode() != 'g') &&
								(genCodeCollection.getMode() != 'l'))
						{
					  	expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoImpl.getModeName(genCodeCollection.getMode()) + "\t" + "validation\t" + "Group or List\t" + "none");
						  	return "";
						}								
				    }
					else
				    { 	
						if ((genCodeCollection.getMode() != 'G') &&
								(genCodeCollection.getMode() != 'S') &&
								(genCodeCollection.getMode() != 'L'))
						{
				  			expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoImpl.getModeName(genCodeCollection.getMode()) + "\t" + "validation\t" + "Page Group or Page List\t" + "none");
							  	return "";
				        }
				    }
				  }
				}
				else if (!usesActualAggregate)
				{
			
					// The numeric aggregates need one of the lower-case value modes. Any other
					// mode adds a WrongMode message and generates nothing.
					if ((genCodeCollection.getMode() != 's') &&
						  (genCodeCollection.getMode() != 'r') &&
							(genCodeCollection.getMode() != 'g') &&
							(genCodeCollection.getMode() != 'l'))
				  {
				  	expressionValueProperty.addMessage("WrongMode\t" + expressionValue + "\t" + PropertyInfoImpl.getModeName(genCodeCollection.getMode()) + "\t" + "validation\t" + "String\t" + "none");
				  		return "";
				  }									
				}				
				
				// get the when processing correct
				if (hasQualifier)
				{	
		
					// as we need the code for the context of the when, 
					// need to calculate a modified String value for supplied expressionValue
					// it will need to be sub-referenced for just the context of the collection
					
					// the complication will occur later when generate code for the
	        // the qualifier.  The junction will be early as doing error handling
					// may occur.
					
					String subReference = null;

					try
					{
						PropertyReference pr = PropertyReferencePool.get(expressionValue, true);
						// if count (or one of any, all, none) then keep subscript, otherwise assume subscript is not necessary
						// any/all/none are different than count since value needs to be the result of the expression
						if (usesActualAggregate)
						{
							subReference = pr.toString();
						}
						else
						{
							// For the numeric aggregates the last node is the value property
							// inside each element, so it is dropped to reach the collection
							// itself. For example, ".Items().Price" becomes ".Items()". Count,
							// any, all and none keep the full reference because they iterate the
							// collection directly.
							subReference = pr.subReference(0, pr.size() - 1).toString();
						}
					}
					catch (InvalidReferenceException ire)
					{					
						String message = ire.getMessage();
						
						expressionValueProperty.addMessage(message);
						codeBuffer.append("{\n/*\n").append(message).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(message).append("\");\n}\n");

						return codeBuffer.toString();
					}
					
					// An empty sub-reference happens when the reference has a single node, so
					// there is no collection to evaluate the when condition against.
					if (subReference.length() == 0)
					{
						String message = "WrongMode\t" + expressionValue + "\t" + PropertyInfoImpl.getModeName(genCodeCollection.getMode()) + "\t" + "validation\t" + "reference to have a Page Group or Page List\t" + "none";
						
						expressionValueProperty.addMessage(message);
						codeBuffer.append("{\n/*\n").append(message).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(message).append("\");\n}\n");

						return codeBuffer.toString();
					}
				
					// save the current declarative page context and set it to ""
					// this is critical as a temporary context will be pushed, 
					// then set the temporary Page Context so genCodeCollection
					// will be for the context of the collection including this
					// will be the case no matter what error handling we are doing.
					
					String originalPageContext = ((FUAInstance) aFUA).getDeclarativePageContext();							
					((FUAInstance) aFUA).setDeclarativePageContext("");
					
					GeneratedCode getCodeNewPageContext = null;
					
					// need to change the step page context
					aFUA.pushStepPage("", aFUA.getDefinition().getString("pyClassName"), true, false);		        					

					try
					{	
										
						// A leading "Top" is stripped to its remaining path, because within the
						// when context "Top" would otherwise be glued to the property name.
						if (subReference.toLowerCase().startsWith("top" )) 
						{
							// parts of the calculated string may be wrong for when context
							// ex subReference "Top.Foo, with Top occurring on a page list; qualifier true
							//    will try "TopFoo" we want "Foo"
							
							subReference = subReference.substring(3);
						}
						else if (subReference.toLowerCase().startsWith("parent" )) 
					  {		
						  	// parts of the calculated string may be wrong for when context
							  // ex subReference "Parent.Foo, with parent, or element inside parent, being a list; qualifier true
							  //    for always "true" case will try "ParentFoo" we want "PageContext(.)PageContext.Foo"
						  	
							if (originalPageContext.length() > 0)
							{
								PropertyReference pr = PropertyReferencePool.get(originalPageContext, true);
								String newPc = pr.subReference(0, pr.size() - 1).toString();
								if (newPc.length() > 0)
								{
									// "Parent" is replaced by the original page context minus its
									// last node. For example, a context ".A.B" plus "Parent.C"
									// gives ".A.C". If that prefix is empty, the reference becomes
									// local instead.
									subReference = newPc + subReference.substring(6);								
								}
								else
								{
									subReference = subReference.substring(6);
								}									
							}
							else
							{
								// original page context and subreference are implicitly local
								subReference = subReference.substring(6);
							}								
						}
						else
						{
							// Any other reference is made relative to the original declarative
							// page context by plain concatenation.
							subReference = originalPageContext + subReference;
						}
																		
						getCodeNewPageContext = FUAJavaGenerateHelper.getJavaForExpression(subReference, expressionValueProperty, expectedTypeCollection, aFUA, false);
					}
					finally
					{
					  // restore the step page to be the current step page
						aFUA.popStepPage();
					}
					
					// now have generated code instance for the current expression
					// as if it were in the page context of the Used Property
					// so we try to get the embedded page type and we now push 
					// a context of the correct type and process any sub-sub-references
					// in the when statement
					((FUAInstance) aFUA).setDeclarativePageContext(subReference);

					try
					{
						ImmutablePropertyInfo ipi = getCodeNewPageContext.getPropInfo();
						
						if (ipi == null)
						{
							// Have an unknown property - error
							expressionValueProperty.addMessage("UnknownProperty\t" + subReference);
							return "";
						}
						
						// get the page class name of the context we have to process
						String embedPageClass = ipi.getEmbeddedPageClass();
						// The step page and pyPageContextClass are switched to the embedded class
						// of the collection elements, so property names in the when condition
						// resolve against an element's class. Both are undone in the inner finally
						// in reverse.
						aFUA.pushStepPage("", embedPageClass, true, false);
						
						String oldPageContextClass = aFUA.getDefinition().getString("pyPageContextClass");
						aFUA.getDefinition().putString("pyPageContextClass", embedPageClass);
						
						try
						{							
							// A plain when rule name is evaluated through evaluateWhen
							if ( (!qualifier.equalsIgnoreCase("true")) && (!qualifier.equalsIgnoreCase("false"))
									&& ( StringUtils.quote(qualifier).equals(aFUA.preprocessExpression(qualifier)) ))
							{
									qualifier = 
										StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(",
										                      StringUtils.quote(qualifier), ")"); 
							}
							
							// Used by collection of permutative inputs and foreach
						  genCodeQualifier = FUAJavaGenerateHelper.getJavaForExpression(qualifier, exprPage.getProperty(".pyExpressionListWhen"), GeneratedCode.getBooleanTypeInstance(), aFUA, false);

							ImmutablePropertyInfo ipiQualifier = genCodeQualifier.getPropInfo();
							
							// The qualifier must resolve to a boolean type or to an unresolved one
							// ('?'). Any other known type is a type mismatch and produces code
							// that throws at run time.
							if (ipiQualifier != null && ipiQualifier.getType() != '?' && ipiQualifier.getType() != 'S')
							{
								String message = "TypeMismatch\t" + qualifier + "\t" + "boolean";
								
								expressionValueProperty.addMessage(message);
								codeBuffer.append("{\n/*\n").append(message).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(message).append("\");\n}\n");

								return codeBuffer.toString();
							}
							
							qualifierCode = genCodeQualifier.getTertiary();
						}
						finally
						{						
						  aFUA.popStepPage();
						  aFUA.getDefinition().putString("pyPageContextClass", oldPageContextClass);
						}
					}
					finally
					{
					  // put back page context when code generation is done
					  //   if not set correctly may cause problems
					  ((FUAInstance) aFUA).setDeclarativePageContext(originalPageContext);						
					}
				}
				// Minimum
				if (expressionType.equalsIgnoreCase("minimum"))
				{
					// Define the Java code to generate the minimum of a number of child properties.
					handleMinimum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
					// Log a dependency on the collection whose minimum we calculate
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }
		
					useGenCode = false;
				}
		    // Index of Minimum
				else if (expressionType.equalsIgnoreCase("indexminimum"))
				{

					checkForMultiList(expressionValueProperty);
					handleIndexOfMinimum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
					useGenCode = false;	
					
					// Log a dependency on the collection whose minimum we calculate
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }												
				} 
        // Index of the Maximum child property value 
				else if (expressionType.equalsIgnoreCase("indexmaximum"))
				{

					checkForMultiList(expressionValueProperty);
					handleIndexOfMaximum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
					useGenCode = false;
		
					// Log a dependency on the collection whose maximum we calculate
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }												
				} 
				// Sum 
				else if (expressionType.equalsIgnoreCase("sum"))
				{

					// Define the Java code to generate the sum of a number of child properties
					handleSum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
					useGenCode = false;
					// Log a dependency on the collection whose sum we calculate
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
					}
				} 
		    // Maximum value
				else if (expressionType.equalsIgnoreCase("maximum"))
				{
					// Define the Java code to generate the maximum of the children of the given property.
					handleMaximum(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
					useGenCode = false;

					// Log a dependency on the collection whose maximum we calculate
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }												
				} 
				// Average of all of the children of the given numeric property value
				else if(expressionType.equalsIgnoreCase("average"))
				{
					// Define the Java code to generate the average of a set of children.
					handleAverage(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode);
					useGenCode = false;

					// Log a dependency on the collection whose average we calculate
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }												
				}
				else if (expressionType.equalsIgnoreCase("count"))
				{
					// Count the number of children that match the
					//  given when condition
					handleBoolean(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode, expressionType);
					useGenCode = false;

					// Log a dependency on the collection whose elements we count
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }												
				}
				else if (expressionType.equalsIgnoreCase("any")   ||
						     expressionType.equalsIgnoreCase("all")   ||
						     expressionType.equalsIgnoreCase("none") )
				{
					// an empty when is not allowed
					if ((qualifierProp != null) && (qualifier.length() == 0))
					{
						qualifierProp.addMessage("ValueRequired");
						codeBuffer
						.append("{\n/*\n")
						.append("ValueRequired")
						.append("\n*/\n")
						.append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"")
						.append("ValueRequired")
						.append("\");\n}\n");

						return codeBuffer.toString();
					}
					
					handleBoolean(codeBuffer, genCodeCollection, tertiaryLeft, qualifierCode, expressionType);
					useGenCode = false;

					// Log a dependency on the collection whose elements we test
					addWhenChange(genCodeCollection, expressionValueProperty, contextPage, aFUA);

          if (qualifier != null && qualifier.length() > 0)
          {
						addWhenChange(genCodeQualifier, qualifierProp, contextPage, aFUA);
          }												
				}
			} // Do all the  real "OTHER" functions 			
		} // else of not an equals	
		
		// The target needs a variable only while the right side is being generated, so the flag is
		// reset once generation is done.
		aGenCodeLeft.setMustHaveVariable(false);
		
		// For all normal expression cases do these steps
		if (useGenCode)
		{			
			tertiaryRight = genCodeRight.getTertiary();
			// Decision tree and table results are assigned only if the status parameter is not
			// "NotFound", so the target keeps its previous value when no row matched. For a
			// free-form call, the status name is chosen by searching the upper-cased text for
			// "TREE" and then "TABLE".
			if (expressionType.equalsIgnoreCase("decisiontree") || expressionType.equalsIgnoreCase("decisiontable") || 
					expressionValue.startsWith("@evaluateDecisionT"))
			{
				String paramType = "";
				if (expressionType.equalsIgnoreCase("decisiontree"))
				{
					paramType = "DecisionTreeStatus";
				}
				else if (expressionType.equalsIgnoreCase("decisiontable"))
				{
					paramType = "DecisionTableStatus";
				}
				else
				{
					if (StringUtils.toUpperCase(null, expressionValue).indexOf("TREE") >= 0)
					{
						paramType = "DecisionTreeStatus";
					}
					else if (StringUtils.toUpperCase(null, expressionValue).indexOf("TABLE") >= 0)
					{
						paramType = "DecisionTableStatus";
					}
				} 
				// basic processing but look at the return status, then have the data
	      codeBuffer.append("String decisionStatus = tools.getParamValue(\"").append(paramType).append("\");\n");
	      codeBuffer.append("if (!\"NotFound\".equalsIgnoreCase(decisionStatus)) {\n");
	      codeBuffer.append(tertiaryLeft).append(".setValue(").append(tertiaryRight).append(");\n");
	      codeBuffer.append("}\n");
			}
			else
			{
		  	// This is where the generated code is set
				codeBuffer.append(tertiaryLeft).append(".setValue(").append(tertiaryRight).append(");\n");
			}
			
			// Current block only for decisions, if more logic is added move inside of it
			if (closeDecisionCall)
			{
				codeBuffer.append("} finally {\n");
				codeBuffer.append("  pega.popStackFrame(").append(sfName).append(", false);\n");
				codeBuffer.append("}\n");
			}
			
			addWhenChange(genCodeRight, expressionValueProperty, contextPage, aFUA);
		}// useGenCodeRight
		
		//=================================================

		String code = codeBuffer.substring(0, codeBuffer.length());
		StringBufferFactory.release(codeBuffer);
		return code;
	}// end generateExpressionCode()

	/**
	 * Count the elements of the collection that match the when condition and
	 * set the target for count, any, all or none.
	 * @param aCodeBuffer : The StringBuffer to which the generated code is added
	 * @param aGenCodeCollection : The generated code for the collection
	 * @param aTertiaryLeft : the variable name to which the expression's value is assigned
	 * @param aQualifierCode : the code for the when condition
	 * @param aExpressionType : count, any, all or none
	 */
	private static void handleBoolean(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode, String aExpressionType)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();
		
		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || ((").append(genCodeVar).append(").size() == 0)) {\n");
		
		if (aExpressionType.equalsIgnoreCase("count"))
		{
			aCodeBuffer.append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(0.0));\n");
		}
		else
		{
		  aCodeBuffer.append(aTertiaryLeft).append(".setValue(false);\n");
		}
			
		aCodeBuffer.append("} else {\n");
		
		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("int argCount = 0;\n");
		aCodeBuffer.append("\n");		
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");
		// Each element page becomes myStepPage inside its own stack frame, so the qualifier code
		// evaluates against that element.
		aCodeBuffer.append("  myStepPage = ((ClipboardProperty)numericArgsIterator.next()).getPageValue();\n");

		aCodeBuffer.append(generateNewMyStepPageStart());
		// use the "when" condition to determine if the element should be counted
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");		
		aCodeBuffer.append("      argCount++;\n");
		aCodeBuffer.append("  }\n");
		aCodeBuffer.append(generateNewMyStepPageEnd());
		aCodeBuffer.append("}\n");
		
		// finally construct the value, this is only thing handle depends on
		if (aExpressionType.equalsIgnoreCase("count"))
		{
			aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount);\n");
		}
		else if (aExpressionType.equalsIgnoreCase("any"))
		{
			// true if at least one element qualifies
			aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount > 0);\n");
		}
		else if (aExpressionType.equalsIgnoreCase("all"))
		{
			// true if every element qualifies
			aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount == (").append(genCodeVar).append(").size());\n");
		}
		else if (aExpressionType.equalsIgnoreCase("none"))
		{				
			// true if no element qualifies
			aCodeBuffer.append(aTertiaryLeft).append(".setValue(argCount == 0);\n");
		}
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");	
	}
	
	/**
	 * Provide an average of the currently selected property values
	 * @param aCodeBuffer
	 * @param aGenCodeCollection
	 * @param aTertiaryLeft
	 * @param aQualifierCode
	 */
	private static void handleAverage(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();
		
		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || (").append(genCodeVar).append(".size() == 0)) {\n");
	
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(0.0));\n");
			
		aCodeBuffer.append("} else {\n");
		
		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("double sumOfVals = 0;\n");
		aCodeBuffer.append("int argCount = 0;\n");
		aCodeBuffer.append("\n");		
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");
		aCodeBuffer.append("  ClipboardProperty doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
		aCodeBuffer.append("  myStepPage = doubleProp.getParentPage();\n");
		aCodeBuffer.append(generateNewMyStepPageStart());

		// use the "when" condition to determine if the call should be applied to the parent
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");
		aCodeBuffer.append("      double argVal = doubleProp.toDouble();\n");
		aCodeBuffer.append("      sumOfVals += argVal;\n");
		aCodeBuffer.append("      argCount++;\n");
		aCodeBuffer.append("  }\n");
		aCodeBuffer.append(generateNewMyStepPageEnd());
		aCodeBuffer.append("}\n");
				
		// If no element qualifies, the target is left unchanged. For example, qualifying values 2
		// and 4 give 3.
		aCodeBuffer.append("if (argCount > 0) ").append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(sumOfVals / argCount));\n");
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");	
	}
	
	/**
	 * Find the maximum of the children of the given property
	 *
	 * @param aCodeBuffer : The StringBuffer to which the generated code is added
	 * @param aGenCodeCollection : The generated code for the collection
	 * @param aTertiaryLeft : the variable name to which the expression's value is assigned
	 * @param aQualifierCode : the code for the when condition
	 */
	private static void handleMaximum(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();
		
		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || (").append(genCodeVar).append(".size() == 0)) {\n");
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(0.0));\n");
			
		aCodeBuffer.append("} else {\n");
		
		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("ClipboardProperty doubleProp = null;\n");		
		aCodeBuffer.append("boolean haveMaximum = false;\n");
		aCodeBuffer.append("double argVal = 0;\n");
		aCodeBuffer.append("double currentMax = Double.MAX_VALUE;\n");
					
		// The compatibility setting also emits a separate pass over the first element before the
		// loop. The loop then continues from the second element.
		if (gMinMaxBadIfBlock)
		{
			aCodeBuffer.append("doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
			aCodeBuffer.append("myStepPage = doubleProp.getParentPage();\n");
			aCodeBuffer.append(generateNewMyStepPageStart());
			aCodeBuffer.append("if (").append(aQualifierCode).append(") {\n");
			aCodeBuffer.append("currentMax = doubleProp.toDouble();\n");
			aCodeBuffer.append("haveMaximum = true;\n");
			aCodeBuffer.append("}\n");
			aCodeBuffer.append(generateNewMyStepPageEnd());
			aCodeBuffer.append("\n");
		}
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");
		aCodeBuffer.append("  doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
		aCodeBuffer.append("  myStepPage = doubleProp.getParentPage();\n");

		aCodeBuffer.append(generateNewMyStepPageStart());
		
		// use the "when" condition to determine if the call should be applied to the parent
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");		
		aCodeBuffer.append("    argVal = doubleProp.toDouble();\n");
		aCodeBuffer.append("    if (haveMaximum) {\n");
		aCodeBuffer.append("      if (argVal > currentMax) currentMax = argVal;\n");
		aCodeBuffer.append("    } else {");
		aCodeBuffer.append("      currentMax = argVal;\n");
		aCodeBuffer.append("      haveMaximum = true;\n");
		aCodeBuffer.append("    }\n");
		aCodeBuffer.append("  }\n");
		aCodeBuffer.append(generateNewMyStepPageEnd());

		aCodeBuffer.append("}\n");
	
		// If no element qualifies, the target is left unchanged. haveMaximum makes the first
		// qualifying value the starting maximum, whatever the initial value of currentMax.
		aCodeBuffer.append("if (haveMaximum) ").append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(currentMax));\n");
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");
	}
	
	/**
	 * Check for multi-referenced lists as they are not supported inIndexMin or Max
	 */
	private static 	void checkForMultiList(ClipboardProperty aCollectionField)
	{ 
	  String prop = aCollectionField.toString();
	  
	  int indexOf = prop.indexOf("()");
	  
	  // if we have a list at an inner level that , multiple lists are not supported
	  if (indexOf >= 0 && indexOf < prop.length() - 1)
	  {
	  	// Searching from indexOf + 1 finds a second "()". For example, ".A().B()" has "()" at 2
	  	// and 6 and is reported, while ".A().B" is not.
	  	if (prop.indexOf("()", indexOf + 1) > 0)
			{
				aCollectionField.addMessage("InvalidReference\t" + prop + "\tCan only contain one embedded list reference when using this expression type.");
			}
		}
	}
	
	/**
	 * Find the position of the maximum value of the children of the given property
	 *
	 * @param aCodeBuffer : The StringBuffer to which the generated code is added
	 * @param aGenCodeCollection : The generated code for the collection
	 * @param aTertiaryLeft : the variable name to which the expression's value is assigned
	 * @param aQualifierCode : the code for the when condition
	 */
	private static void handleIndexOfMaximum(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();
		
		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || (").append(genCodeVar).append(".size() == 0)) {\n");
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(0);\n");
			
		aCodeBuffer.append("} else {\n");
		
		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("ClipboardProperty doubleProp = null;\n");		
		aCodeBuffer.append("boolean haveMaximum = false;\n");
		aCodeBuffer.append("double argVal = 0;\n");
		aCodeBuffer.append("double currentMax = Double.MIN_VALUE;\n");
		aCodeBuffer.append("int currentIndex = 0;\n");
		
		if (gMinMaxBadIfBlock)
		{
			aCodeBuffer.append("doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
			aCodeBuffer.append("myStepPage = doubleProp.getParentPage();\n");
			aCodeBuffer.append(generateNewMyStepPageStart());
			aCodeBuffer.append("if (").append(aQualifierCode).append(") {\n");
			aCodeBuffer.append("currentMax = doubleProp.toDouble();\n");
			aCodeBuffer.append("haveMaximum = true;\n");
			aCodeBuffer.append("currentIndex = 1;\n");
			aCodeBuffer.append("}\n");
			aCodeBuffer.append(generateNewMyStepPageEnd());
			aCodeBuffer.append("\n");
		}
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");
		aCodeBuffer.append("  doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
		aCodeBuffer.append("  myStepPage = doubleProp.getParentPage();\n");

		aCodeBuffer.append(generateNewMyStepPageStart());
		
		// use the "when" condition to determine if the call should be applied to the parent
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");		
		aCodeBuffer.append("  argVal = doubleProp.toDouble();\n");
		aCodeBuffer.append("    if (haveMaximum) {\n");
		aCodeBuffer.append("      if (argVal > currentMax) {\n");
		aCodeBuffer.append("        currentMax = argVal;\n");
		
		aCodeBuffer.append(generateCalculateIndex());
		
		aCodeBuffer.append("      }\n");
		
		aCodeBuffer.append("    } else {");
		aCodeBuffer.append("      currentMax = argVal;\n");
		aCodeBuffer.append("      haveMaximum = true;\n");
		
		aCodeBuffer.append(generateCalculateIndex());
		
		aCodeBuffer.append("    }\n");
		aCodeBuffer.append("  }\n");
		aCodeBuffer.append(generateNewMyStepPageEnd());

		aCodeBuffer.append("}\n");
	
		// currentIndex stays 0 when nothing qualifies. It is set through generateCalculateIndex
		// from the element's list position.
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(currentIndex);\n");
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");
	}
	  
	/**
	 * Sum all of the children of a property and return that value
	 *
	 * @param aCodeBuffer : The StringBuffer to which the generated code is added
	 * @param aGenCodeCollection : The generated code for the collection
	 * @param aTertiaryLeft : the variable name to which the expression's value is assigned
	 * @param aQualifierCode : the code for the when condition
	 */
	private static void handleSum(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();
		
		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || (").append(genCodeVar).append(".size() == 0)) {\n");
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(0.0));\n");
			
		aCodeBuffer.append("} else {\n");
		
		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("double sumOfVals = 0;\n");
		aCodeBuffer.append("\n");		
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");
		aCodeBuffer.append("  ClipboardProperty doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
		aCodeBuffer.append("  double argVal = 0;\n");
		aCodeBuffer.append("  myStepPage = doubleProp.getParentPage();\n");
		aCodeBuffer.append(generateNewMyStepPageStart());
		// use the "when" condition to determine if the call should be applied to the parent
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");
		// Elements that do not qualify add nothing. An all-failing collection therefore sets the
		// target to 0.
		aCodeBuffer.append("      sumOfVals += doubleProp.toDouble();\n");		
		aCodeBuffer.append("  }\n");
		aCodeBuffer.append(generateNewMyStepPageEnd());

		aCodeBuffer.append("}\n");
			
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(sumOfVals));\n");
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");
	}  
	
	/**
	 * Set the current page to a new page for the purposes of evaluating the child property
	 * and accessing other properties within the child property
	 *
	 */
	private static String generateNewMyStepPageStart()
	{
		StringBuffer code = StringBufferFactory.acquire(256);
		code.append("{\n");
		// The frame pushed here is popped by the finally that generateNewMyStepPageEnd emits. The
		// two must always be used as a pair around a block.
		code.append("PRStackFrame sf = pega.pushStackFrame(\"parentpage\", null, myStepPage, false, false);\n");
		code.append("try {\n");
		return StringBufferFactory.exchangeForString(code);
	}
	
	/**
	 * 	Finish the processing for a new child property value
	 *
	 */
	private static String generateNewMyStepPageEnd()
	{
		StringBuffer code = StringBufferFactory.acquire(256);
		// This closes both the try and the extra block that the start opened, so sf is scoped to a
		// single element.
		code.append("} finally {\n").
		     append("  pega.popStackFrame(sf, false);\n").
		     append("}\n").
				 append("}\n");
		return StringBufferFactory.exchangeForString(code);
	}
	
	/**
	 * Define the Java code to generate the minimum of a number of child properties
	 */
	private static void handleMinimum(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();

		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || (").append(genCodeVar).append(".size() == 0)) {\n");
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(0.0));\n");
			
		aCodeBuffer.append("} else {\n");
		
		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("ClipboardProperty doubleProp = null;\n");
		aCodeBuffer.append("boolean haveMinimum = false;\n");		
		aCodeBuffer.append("double argVal = 0;\n");
		aCodeBuffer.append("double currentMin = 0;\n");
	
		if (gMinMaxBadIfBlock)
		{
			aCodeBuffer.append("doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
			aCodeBuffer.append(generateNewMyStepPageStart());
			aCodeBuffer.append("if (").append(aQualifierCode).append(") {\n");
			aCodeBuffer.append("currentMin = doubleProp.toDouble();\n");
			aCodeBuffer.append("haveMinimum = true;\n");
			aCodeBuffer.append("}\n");
			aCodeBuffer.append(generateNewMyStepPageEnd());
			aCodeBuffer.append("\n");
		}
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");	
		aCodeBuffer.append("  doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
		aCodeBuffer.append("  myStepPage = doubleProp.getParentPage();\n");
		aCodeBuffer.append(generateNewMyStepPageStart());
		// use the "when" condition to determine if the call should be applied to the parent
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");
		aCodeBuffer.append("    argVal = doubleProp.toDouble();\n");
		aCodeBuffer.append("    if (haveMinimum) {\n");
		aCodeBuffer.append("      if (argVal < currentMin) currentMin = argVal;\n");
		aCodeBuffer.append("    } else {");
		aCodeBuffer.append("      currentMin = argVal;\n");
		aCodeBuffer.append("      haveMinimum = true;\n");
		aCodeBuffer.append("    }\n");
		aCodeBuffer.append("  }\n");
		aCodeBuffer.append(generateNewMyStepPageEnd());
		aCodeBuffer.append("}\n");
					
		// We have a valid result, so return it
		aCodeBuffer.append("if (haveMinimum) ").append(aTertiaryLeft).append(".setValue(BigDecimal.valueOf(currentMin));\n");
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");	
	} // end handleMinimum()
	
	/**
	 * Define the Java code to generate the position of the minimum of a number of child properties
	 */
	private static void handleIndexOfMinimum(StringBuffer aCodeBuffer, GeneratedCode aGenCodeCollection, String aTertiaryLeft, String aQualifierCode)
	{
		String genCodeVar = aGenCodeCollection.getTertiary();
	
		int indexOf = genCodeVar.indexOf("()");
	
		// if we have a list at an inner level that , multiple lists are not supported
		if (indexOf >= 0 && indexOf < genCodeVar.length() - 1)
		{
			// Same single-embedded-list rule as checkForMultiList, but applied to the generated
			// tertiary text and reported on the generated code rather than on the property.
			if (genCodeVar.indexOf("()", indexOf + 1) > 0)
			{
				aGenCodeCollection.addErrorMessage("InvalidReference\t" + genCodeVar + "\tCan only contain one embedded list reference when using this expression type.");					
			}
		}
					
		// If the collection is null just set the result to 0
		aCodeBuffer.append("if ((").append(genCodeVar).append(" == null) || (").append(genCodeVar).append(".size() == 0)) {\n");
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(0);\n");
			
		aCodeBuffer.append("} else {\n");

		// start actually doing the real work
		aCodeBuffer.append("java.util.Iterator numericArgsIterator = ").append(genCodeVar).append(".iterator();\n");
		aCodeBuffer.append("\n");
		aCodeBuffer.append("ClipboardProperty doubleProp = null;\n");
		aCodeBuffer.append("boolean haveMinimum = false;\n");		
		aCodeBuffer.append("double argVal = 0;\n");
		aCodeBuffer.append("double currentMin = 0;\n");
		aCodeBuffer.append("int currentIndex = 0;\n");
	
		if (gMinMaxBadIfBlock)
		{		
			aCodeBuffer.append("doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
			aCodeBuffer.append("myStepPage = doubleProp.getParentPage();\n");
			aCodeBuffer.append(generateNewMyStepPageStart());
			aCodeBuffer.append("if (").append(aQualifierCode).append(") {\n");
			aCodeBuffer.append("currentMin = doubleProp.toDouble();\n");
			aCodeBuffer.append("haveMinimum = true;\n");
			aCodeBuffer.append("currentIndex = 1;\n");		
			aCodeBuffer.append("}\n");
			aCodeBuffer.append(generateNewMyStepPageEnd());
			aCodeBuffer.append("\n");
		}
		aCodeBuffer.append("while (numericArgsIterator.hasNext()) {\n");	
		aCodeBuffer.append("  doubleProp = (ClipboardProperty)numericArgsIterator.next();\n");
		aCodeBuffer.append("  myStepPage = doubleProp.getParentPage();\n");
		aCodeBuffer.append(generateNewMyStepPageStart());
		// use the "when" condition to determine if the call should be applied to the parent
		aCodeBuffer.append("  if (").append(aQualifierCode).append(") {\n");		
		aCodeBuffer.append("  argVal = doubleProp.toDouble();\n");
		aCodeBuffer.append("    if (haveMinimum) {\n");
		aCodeBuffer.append("      if (argVal < currentMin) {");
		aCodeBuffer.append("        currentMin = argVal;\n");		
			
		aCodeBuffer.append(generateCalculateIndex());
		aCodeBuffer.append("      }");
		
		aCodeBuffer.append("    } else {");
		aCodeBuffer.append("      currentMin = argVal;\n");
		aCodeBuffer.append("      haveMinimum = true;\n");
		
		aCodeBuffer.append(generateCalculateIndex());
		
		aCodeBuffer.append("    }\n");

		aCodeBuffer.append("  }\n");		
		aCodeBuffer.append(generateNewMyStepPageEnd());
		aCodeBuffer.append("}\n");
					
		// We have a valid result, so return it
		aCodeBuffer.append(aTertiaryLeft).append(".setValue(currentIndex);\n");
		// We just set the final result and there is nothing else that needs to be done
		aCodeBuffer.append("}\n");	
	} // end handleIndexOfMinimum()
	
	/**
	 * Code that sets currentIndex to the list index of doubleProp or of its
	 * nearest list element ancestor.
	 */
	private static String generateCalculateIndex()
	{
		StringBuffer code = StringBufferFactory.acquire(256);
		// The index is taken from doubleProp itself when it is a list element. Otherwise it comes
		// from the nearest ancestor property that is a list element, and if there is none the
		// previous value is kept.
		code.append("        if (doubleProp.isListElement()) {\n");		
    code.append("          currentIndex = doubleProp.indexOf();\n");		
    code.append("        } else {\n");
    code.append("          for (ClipboardProperty parentProp = doubleProp.getParentProperty(); parentProp != null; parentProp = parentProp.getParentProperty()) {\n");
    code.append("            if (parentProp.isListElement()) {\n");
    code.append("              currentIndex = parentProp.indexOf();\n");
    code.append("              break;\n");
    code.append("            }\n");
    code.append("          }\n");
    code.append("        }\n");		

		return StringBufferFactory.exchangeForString(code);
	}
	
	static void addWillChange(GeneratedCode aCode, ClipboardPage aContextPage, FirstUseAssembler aFUA)
	{
		// Dependency bookkeeping happens only while editing. It does nothing when there are no
		// references.
		if (!aFUA.isEditing())
		{
			return;
		}

		List declRefList = aCode.getDeclarativeReferences();
		if (declRefList == null)
		{
			return;
		}

		// walk through the List of DeclarativeReference Objects and construct Clipboard Pages that
		// we add to the Clipboard Property in order, skipping entries already present.
		ClipboardProperty willChange = aContextPage.getProperty("pyWillChange");		

		Iterator declIter = declRefList.iterator();
		while (declIter.hasNext())
		{
			DeclarativeReference declRef = (DeclarativeReference)(declIter.next());
			// A page is created for every reference, but it is added only when the reference is
			// new and allowed.
			ClipboardPage willChangeEmbed = aFUA.getThread().createPage("Embed-ChangeDesignation", "");
			
			// check if the Clipboard Property already contains this DeclarativeReference
			boolean exists = false;
			Iterator willChangeIter = willChange.iterator();
			while (willChangeIter.hasNext())
			{
				ClipboardProperty willChangeEntry = (ClipboardProperty)willChangeIter.next();
				ClipboardPage willChangeElement = (ClipboardPage)willChangeEntry.getPageValue();
				if (DeclarativeReference.designationsMatch(willChangeElement, declRef))
				{
					if (oLog.isDebugEnabled()) oLog.debug("addWillChange(): entry already exists.");
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				boolean add = true;
				ClassInfo ci = aFUA.getDictionary().getClassInfo(declRef.mDesignatedClass);
				if (ci != null)
				{
					ImmutablePropertyInfo pi = ((ClassInfoImpl)ci).getImmutablePropertyInfo(declRef.mDesignatedProperty, true);
					if (pi != null)
					{
						// Only the modes 'r' and 's' are recorded as will-change targets. Unknown
						// classes or properties default to being added.
						switch(pi.getMode())
						{
							case 'r':
							case 's':
								add = true;
								break;
							default:
								add = false;
						}
					}
				}
				if (add)
				{
					willChangeEmbed.putString("pyDesignatedClassPath", declRef.mDesignatedClassPath);
					willChangeEmbed.putString("pyDesignatedProperty", declRef.mDesignatedProperty);
					willChangeEmbed.putString("pyDesignatedClass", declRef.mDesignatedClass);
					willChangeEmbed.putString("pyFullDesignatedClassPath", declRef.mFullDesignatedClassPath);
					willChangeEmbed.putString("pyUnmodifiedPath", declRef.mUnmodifiedPath);
					
					if (oLog.isDebugEnabled())
					{
						oLog.debug("addWillChange:\n" + willChangeEmbed.getXML());
					}

					willChange.add(willChangeEmbed);
				}
			}
		}
	}
	
	/**
	 * Add the appropriate dependency changes to the calling page.
	 * This function walks down a list of changes
	 * associated with the generated code and adds them as
	 * pages to the given when property.  It is the
	 * responsibility of the calling function to clear out
	 * any previous entries from the property before calling
	 * this function.
	 *
	 * @param aCode : The generated code (GeneratedCode instance) whose
	 * dependencies will be added.
	 * @param aProperty : The property to which they will be added.
	 * @param aContextPage : The page on which the property appears.
	 * @param aFUA : The FirstUseAssembler which has the current thread.
	 */
	static void addWhenChange(GeneratedCode aCode, ClipboardProperty aProperty, ClipboardPage aContextPage, FirstUseAssembler aFUA)
	{
		// As with addWillChange, nothing is recorded outside editing or when the list is null.
		if (!aFUA.isEditing())
		{
			return;
		}

		List declRefList = aCode.getDeclarativeReferences();
		if (declRefList == null)
		{
			return;
		}

		// Set the "When Input Count" value to the number of items in the list
		aContextPage.getProperty("inputCount").setValue(declRefList.size());

		// Walk through the List of DeclarativeReference Objects and add each one
		// to the dependency list.
		Iterator declIter = declRefList.iterator();
		while (declIter.hasNext())
		{
			DeclarativeReference declRef = (DeclarativeReference)(declIter.next());
			handleOneDeclarativeReference(declRef, aProperty, aContextPage, aFUA);
		}
	}

	/**
	 * Add the manually generated change entries.  Used in the equals and
	 * constraint handlers.
	 * @param aContextPage : The context page for the generation
	 * @param aFUA : The FirstUseAssembler in use
	 */
	static void addManualChanges(ClipboardPage aContextPage, FirstUseAssembler aFUA)
	{
		// Process the additional dependency information that the user has manually added
		if (aFUA.getDefinition().getIfPresent("pyAdditionalDependencies") == null)
		{
			return;
		}
		
		// Walk through the list of values in the Additional Dependencies Section
		Iterator changeIter = aFUA.getDefinition().getProperty("pyAdditionalDependencies").iterator();
		while (changeIter.hasNext())
		{
			ClipboardProperty oneChange = (ClipboardProperty)changeIter.next();
			String oneChangeValue = oneChange.getStringValue();
			
			// Process the value only if it isn't empty
			if (oneChangeValue.length() > 0)
			{				
				// check to make sure that the additional dependency is valid
				boolean wildcards = false;
				
				try
				{
					PropertyReference pr = PropertyReferencePool.get(oneChangeValue, true);
					// check to see if there are any wildcards being used so we can determine
					// if we will be expecting a clipboard property or a clipboard property collection
					if (pr.containsWildcards())
					{
						wildcards = true;
					}
				} 
				catch (InvalidReferenceException ire)
				{
					// Invalid additional dependencies are reported only while editing. They are
					// skipped in every case.
					if (aFUA.isEditing())
					{
						oneChange.addMessage(ire.getMessage());
					}
					continue;
				}
				
				GeneratedCode expectedType = new GeneratedCode();
				
				// A wildcard reference expects a property collection, and a plain reference
				// expects a single property.
				if (wildcards)
				{
					expectedType.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY_COLLECTION);
				}
				else
				{
					expectedType.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
				}

				GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(oneChangeValue, oneChange, expectedType, aFUA, false);
				// If we have a valid change (no unresolved assembly errors) then add to the declarative generated code
				if (!genCode.getHasUnresolvedAssemblyError())
				{
					addWhenChange(genCode, oneChange, aContextPage, aFUA);
				}
			}
		}
	}

	/**
	 * Pre-check for symbolic page names on When field in edit rule form and Expression field in
	 * calculate rule. If we find one we will add a detailed message to the When and Expression 
	 * field explaining to developers how to rewrite their In's field to avoid possible duplication.
	 * 
	 * @param aTestExpression The expression to test
	 * @param aCheckExpressionFor The expression to be found
	 * @param aProperty ClipboardProperty the expression came from
	 */     
	private static void processForSymbolicNames(String aTestExpression, String aCheckExpressionFor, ClipboardProperty aProperty)
    {
        String expression = aTestExpression;
		
        String sExpressionLC = aTestExpression.toLowerCase();
        String sCheckForLC = aCheckExpressionFor.toLowerCase();
        // Do the search
        boolean isSymbolicName = false;
        char charBeforeSymbolicName = ' ';
        
        // Both searches run on lower-cased copies, so "Primary." and "PRIMARY." match the same
        // way. The character checks below use positions in the original text, which has the same
        // length.
        int lastIndexOfOcccurrence = sExpressionLC.lastIndexOf(sCheckForLC);
        
        int firstIndexOfOcccurrence = sExpressionLC.indexOf(sCheckForLC);
        
        // A match at position 0 means the expression begins with the symbolic name, so there is no
        // preceding character to test and the message is added directly.
        if (lastIndexOfOcccurrence == 0) 
        {
            aProperty.addMessage("SymbolicPageNameNotAllowed\t" + expression);
        }
        
        // We have a match so lets check if it is a a symbolic name
        if (lastIndexOfOcccurrence > 0)
        {
            charBeforeSymbolicName = aTestExpression.charAt(lastIndexOfOcccurrence - 1);
            // there is only one match, we have look at the character before to make sure it is a symbolic name or a separator
            if ( (lastIndexOfOcccurrence == firstIndexOfOcccurrence) && (!Character.isLetter(charBeforeSymbolicName)) )
            {
                aProperty.addMessage("SymbolicPageNameNotAllowed\t" + expression);
            }

            if (lastIndexOfOcccurrence != firstIndexOfOcccurrence)
            {
                // Walks the occurrences from right to left, trimming the text just before each
                // match and searching again. The loop stops at the first match whose preceding
                // character is not a letter, or when no match remains, or when a match sits at
                // position 0.
                while ((lastIndexOfOcccurrence != -1) && (!isSymbolicName) && (lastIndexOfOcccurrence != 0))
                {
                    charBeforeSymbolicName = aTestExpression.charAt(lastIndexOfOcccurrence-1);
                    if (!Character.isLetter(charBeforeSymbolicName))
                    {
                        isSymbolicName = true;
                    }
                    aTestExpression = aTestExpression.substring(0, lastIndexOfOcccurrence);
                    lastIndexOfOcccurrence = aTestExpression.toLowerCase().lastIndexOf(sCheckForLC);
                }
                // Reports once if any occurrence stands alone (not preceded by a letter) or if the
                // leftmost occurrence starts the text. For example, "stepPage.A + primary.B"
                // reports a match for "primary.", and "xprimary.A + yprimary.B" reports nothing.
                if ((isSymbolicName) || (lastIndexOfOcccurrence == 0) )
                {
                    aProperty.addMessage("SymbolicPageNameNotAllowed\t" + expression);
                }
            }
        }
    }

	/**
	 * Add a single entry to the dependency list for this expression/when condition.
	 * @param aDeclRef : The declarative reference
	 * @param aProperty : The property on which messages are reported
	 * @param aContextPage : The context page holding the dependency list
	 * @param aFUA : The FirstUseAssembler in use
	 */
	private static void handleOneDeclarativeReference(DeclarativeReference aDeclRef, ClipboardProperty aProperty, ClipboardPage aContextPage, FirstUseAssembler aFUA)
	{
		boolean isExpression = aFUA.getDefinition().getClassName().equals("Rule-Declare-Expressions");
		ClipboardProperty whenChange = aContextPage.getProperty("pyWhenChange");
		String expressionVal = "";
		
		if (aProperty != null)
		{
			expressionVal = aProperty.getStringValue().toLowerCase();	
		}
		
		// Messages about symbolic page names are added only when there is a property to attach
		// them to.
		if (aProperty != null)
		{
			processForSymbolicNames(expressionVal, "primary.", aProperty);
			processForSymbolicNames(expressionVal, "steppage.", aProperty);
		}
		
		// The check for circular reference is done only for expressions.
		// Skip this check for free form when conditions since page-list and page-group properties are allowed as separators
		
		if (isExpression)
		{
			// Check to make sure that the reference for one of the entries in the pyWillChange list matches this
			// dependency (pyWhenChange)
			Iterator willChangeIter = aContextPage.getProperty("pyWillChange").iterator();
			while (willChangeIter.hasNext())
			{
				ClipboardProperty willChangeEntry = (ClipboardProperty)willChangeIter.next();
				ClipboardPage willChange = (ClipboardPage)willChangeEntry.getPageValue();
				// Check for a circular reference between the expression target and the when condition
				if (DeclarativeReference.designationsMatch(willChange, aDeclRef))
				{
					boolean isCircular = false;
					String propName = aDeclRef.mDesignatedProperty;
					String className = aDeclRef.mDesignatedClass;	
					
					ClassInfo ci = aFUA.getDictionary().getClassInfo(className);
					
					if (ci != null)
					{
						ImmutablePropertyInfo pi = ((ClassInfoImpl)ci).getImmutablePropertyInfo(propName, true);
						
						if (pi != null)
						{		
							// page, page group and page list references are not circular
							if (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())							
							{
								isCircular = false;
							}
							else
							{
								isCircular = true;
							}
						}
					}

					if (isCircular)
					{
						
						// Hack, as Decision boolean export in collections use equals, which are resolved to the
						// type identified in signature and the form as change to it self in code
						// To simplify the code, just allow a change to ourself for this testing
						if (StringUtils.toUpperCase(null, aFUA.getDefinition().getString(".pyMode")).equals("RULECOLLECTION"))
						{
							return;						
						}					
						
						if (oLog.isDebugEnabled())
						{
							oLog.debug("addWhenChange: circular reference found");
						}
		
						aProperty.addMessage("ATNParser-CircularReference\t" + aDeclRef.mDesignatedClassPath);
						return;
					}
				}
			}
		}
		
		// check if the Clipboard Property already contains this DeclarativeReference
		boolean exists = false;
		Iterator whenChangeIter = whenChange.iterator();
		while (whenChangeIter.hasNext())
		{
			ClipboardProperty whenChangeEntry = (ClipboardProperty)whenChangeIter.next();
			ClipboardPage whenChangeElement = (ClipboardPage)whenChangeEntry.getPageValue();
			if (DeclarativeReference.designationsMatch(whenChangeElement, aDeclRef))
			{
				if (oLog.isDebugEnabled()) oLog.debug("addWhenChange(): entry already exists.");
				exists = true;
				break;
			}
		}

		if (!exists)
		{
			// containsSpecificSubscript always returns false, so this return is never taken as the
			// code stands.
			if (containsSpecificSubscript(aFUA, aProperty, aDeclRef.mDesignatedProperty))
			{
				return;
			}
			
			// Add the declarative reference to the When dependency list
			ClipboardPage whenChangeEmbed = aFUA.getThread().createPage("Embed-ChangeDesignation", "");
			// store the page instance to which the change designation applies
			whenChangeEmbed.putString("pyDesignatedClassPath", aDeclRef.mDesignatedClassPath);
			whenChangeEmbed.putString("pyDesignatedProperty", aDeclRef.mDesignatedProperty);
			whenChangeEmbed.putString("pyDesignatedClass", aDeclRef.mDesignatedClass);
			whenChangeEmbed.getProperty("pyAddPageContext").setValue(aDeclRef.mUsesContext);
			whenChangeEmbed.putString("pyFullDesignatedClassPath", aDeclRef.mFullDesignatedClassPath);				
			whenChangeEmbed.putString("pyUnmodifiedPath", aDeclRef.mUnmodifiedPath);				
			
			
			if (oLog.isDebugEnabled())
			{
				oLog.debug("addWhenChange:\n" + whenChangeEmbed.getXML());
			}

			whenChange.add(whenChangeEmbed);		
		}
	}

	/**
	 * Set the declarative page context that may be used while parsing all elements except
	 * the pyWhenChange field.  No error messages are generated if the generation fails during editing.
	 * Will set this page context when generation succeeds.
	 * @param className : The class name for the generation
	 * @param aFUA : The FirstUseAssembler in use
	 */
	static void generatePageContextCode(String className, FirstUseAssembler aFUA)
	{
		ClipboardProperty pageContext = aFUA.getDefinition().getProperty("pyPageContext");
		String pageContextString = pageContext.getStringValue();

		// The page context is recorded only when it has no attribute error. No message is added
		// here.
		if(containsSpecificSubscript(aFUA, pageContext, pageContext.toString()))
			return;
		
		if (!pageContext.hasAttrError())
		{		
			((FUAInstance)aFUA).setDeclarativePageContext(pageContextString);
		}
	}

	/**
	 * Generate a variable that evaluates a when block
	 *
	 * @param exprConditionProp : ClipboardProperty that holds the when block
	 * @param aContextPage : Context page use for the code generation
	 * @param aFUA : FirstUseAssembler that will be used to hold the generated code
	 * @return "varTrue" or "varFalse" if the when block was ()/(true)/(false) or the variable name that 
	 * will get the value of the when expression.  All of these variables have the correct tertiary set.
	 */
	static String generateWhenConditionCode(ClipboardProperty exprConditionProp, ClipboardPage aContextPage, FirstUseAssembler aFUA)
	{		
		String exprCondition = exprConditionProp.toString().trim();
		aFUA.addCode(logTraceEvent(aFUA, eventType(aContextPage.getString("pyPageClass")), "When "+exprConditionProp.toString().trim(), null, aFUA.getDefinition().getString(".pyRuleSet")));
		
		// if the When expression is null (), then return true
		if (exprCondition.length() == 0 || exprCondition.equals("()"))
		{
			// An empty condition or "()" is treated as always true here. evaluateCondition has
			// already turned an empty condition into false for expressions before this point.
			exprCondition = "true";
		}
		// a paren surrounded boolean requires stripping off parens
		else if (exprCondition.equals("(true)") || exprCondition.equals("(false)"))
		{
			// "(true)" becomes "true" and "(false)" becomes "false", so the constant branches
			// below catch them.
			exprCondition= exprCondition.substring(1, exprCondition.length() -1);
		}
		// a plain when rule name is evaluated through evaluateWhen
    else
		{
			// Same rule as in the aggregate qualifier: if preprocessing yields exactly the quoted
			// text, the condition is a plain when rule name and is routed through evaluateWhen.
			if (StringUtils.quote(exprCondition).equals(aFUA.preprocessExpression(exprCondition)))
			{
				exprCondition = 
					StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(",
						                        StringUtils.quote(exprCondition), ")");				
			}				
		}


		String varName = "";
		boolean evaluateWhen = true;

		// do as much processing as possible now
		if (exprCondition.equalsIgnoreCase("true") || exprCondition.equalsIgnoreCase("(true)"))
		{
			varName = "varTrue";
			aFUA.addCode(varName).append(" = true;\n");
			evaluateWhen = false;
		}
		else if (exprCondition.equalsIgnoreCase("false") || exprCondition.equalsIgnoreCase("(false)"))
		{
			varName = "varFalse";
			aFUA.addCode(varName).append("= false;\n");
			evaluateWhen = false;
		}
		else
		{
			// get generated code
			GeneratedCode code = FUAJavaGenerateHelper.getBooleanForExpression(exprCondition, exprConditionProp, aFUA, false);
			// add dependencies for the expression
			addWhenChange(code, exprConditionProp, aContextPage, aFUA);
			String exprString = code.getTertiary();
			varName = exprString;
			exprCondition = exprString;
			evaluateWhen = false;
		}

		// Every branch above sets evaluateWhen to false, so this block does not run as the code
		// stands.
		if (evaluateWhen)
		{
			// Use the class of myStepPage if present,
			// else use the pyPageClass which is the class of the original page
			aFUA.addCode("if (myStepPage != null) {\n");
			aFUA.addCode("useClass = myStepPage.getClassName();\n");
			aFUA.addCode("}\n");
			aFUA.addCode("if ((useClass == null) || (useClass.length() == 0)) { \n");
			aFUA.addCode("useClass = ").append(StringUtils.quote(aContextPage.getString("pyPageClass"))).append(";\n").append("}\n");

			String whenVarName = "whenParam";
			varName = "varWhenName";
			// generate the When logic
			whenVarName = aFUA.getUniqueID(whenVarName);
			aFUA.addCode("ParameterPage ").append(whenVarName).append(" = new ParameterPage();\n").
				 append(whenVarName).append(".putString(\"pxObjClass\", null);\n").
				 append(whenVarName).append(".putString(\"pyClassName\", useClass);\n").
				 append(whenVarName).append(".putString(\"pyBlockName\", ").append(StringUtils.quote(exprCondition)).append(");\n\n").
				 append(varName).append(" = tools.evaluateWhen(").append(whenVarName).append(");\n");
		}
		
		return varName;
	}	
	
	/**
	 * Determine the pyPageContextClass for the given step page within
	 * the context of the current strategy-class combination.  Also set the
	 * pyPageContextClass of the current context page.  In addition to determining
	 * the pyPageContextClass the method also checks each property in the
	 * pyPageContext path and reports errors.
	 * @param aStepPage : the step page from which the pyPageContext field is examined
	 * @param aContextPage : the context page where the pyPageContextClass will also be set
	 * as a side effect.
	 */
	static String determinePageContextClass(FirstUseAssembler aFUA, ClipboardPage aStepPage, ClipboardPage aContextPage)
	{
		String pageContextPath = aStepPage.getString(".pyPageContext");
	
		// record the page context for the dependency handling
		aContextPage.putString("pyPageContext", pageContextPath);
		
		// Default class name
		String localClassName = aStepPage.getString(".pyClassName");
		
		// if the pyPageContext field is not empty then the context class will change
		// from the one determined by the pxObjectClass mechanism.
		if (pageContextPath.length() > 0)
		{			
			String pageContextClass = aStepPage.getString(".pyPageContextClass");		
			PropertyReference pr = PropertyReferencePool.get(pageContextPath, true);
			Dictionary d = aFUA.getDictionary();
			ClassInfo classInfo = d.getClassInfo(localClassName);
			// Each node of the page context path is resolved in the class of the previous node.
			// The method stops at the first bad node, generating code that throws and returning
			// null.
			for (int i = 0;i<pr.size();i++)
			{
				String  propertyName = pr.getNodeName(i);
				if (propertyName.length()!=0)
				{
					ImmutablePropertyInfo pi = null;

					pi = ((ClassInfoImpl)classInfo).getImmutablePropertyInfo(propertyName, true);

					Object subscriptObject = pr.getSubscript(i);
					String subscript = "";
					if (subscriptObject != null)
					{
						if (subscriptObject instanceof String)
						{
							subscript = (String)subscriptObject;
						}
						else if (subscriptObject instanceof Integer)
						{
							subscript = ((Integer)subscriptObject).toString();
						}
					}

					if (pi != null)
					{
						// if the path contains a property that is in a list or group but
						// that property contains no subscript generate an error
						// Ex .Foo(1).Foo(2), .Foo(1).Bar Foo are list, group error
						// Ex just .Bar error
						if (subscript.length() == 0 && (pi.isModeList() || pi.isModeGroup()))
						{
							StringBuffer message = StringBufferFactory.acquire(256);
							
							message.append("Property-NeedsSubscript\t" + ".").append(propertyName);
							String msgString = StringBufferFactory.exchangeForString(message);
								
							if (aFUA.isEditing())
							{
								aStepPage.getProperty(".pyPageContext").addMessage(msgString);
							}
								
							aFUA.addCode("{\n/*\n").append(msgString).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(msgString).append("\");\n}\n");

							return null;							
						}
						
						if (subscript.length() > 0 && !(pi.isModeList() || pi.isModeGroup()))
						{
							StringBuffer message = StringBufferFactory.acquire(256);

							message.append("Property-RemoveSubscript\t" + ".").append(propertyName);
							String msgString = StringBufferFactory.exchangeForString(message);							
							
							if (aFUA.isEditing())
							{
								aStepPage.getProperty(".pyPageContext").addMessage(msgString);
							}
							
							aFUA.addCode("{\n/*\n").append(msgString).append("\n*/\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").append(msgString).append("\");\n}\n");

							return null;							
						}
					}

					// unknown property: report it
					if (pi == null)
					{
						String propertyDescription = classInfo.getClassName() + "." + propertyName;
						if (aFUA.isEditing())
						{
							aStepPage.getProperty(".pyPageContext").addMessage("UnknownProperty\t" + propertyDescription);
						}
						aFUA.addCode("{\n/*\n").append("Unknown property passed to parser: ").append(propertyDescription).append("\n*/\n").
						     append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").
								 append("Unknown property passed to parser: ").append(propertyDescription).
								 append("\");\n}\n");

						return null;
					}

					// Each step moves classInfo to the embedded class of the current node. An
					// undefined class ends resolution with an error.
					classInfo = d.getClassInfo(pi.getEmbeddedPageClass());
					
					if (classInfo == null || classInfo.isUndefined())
					{
						if (aFUA.isEditing())
						{
							aStepPage.getProperty(".pyPageContext").addMessage("UnknownClass\t" + pi.getEmbeddedPageClass());
						}
						aFUA.addCode("{\n/*\n").append("Unknown class passed to parser: " + pi.getEmbeddedPageClass()).append("\n*/\n").
						     append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"").
								 append("Unknown class passed to parser: " + pi.getEmbeddedPageClass()).
								 append("\");\n}\n");

						return null;						
					}

					// only set a new page class at the end of the loop
					// Ex A Page Group that contains Page List B
					//    Page List B contains C as a Page
					//    No final element specified
					// 1) "A" as a class is the initial context
					// 2) Page B's class is pageContextClass set temporarily
					// 3) class B was found and loop not exited so we look at C 
					// 4) C was found so pageContextClass is now C and the actual pageContextClass
					pageContextClass = classInfo.getClassName();
				}
			}

			// if we have a context class, set the page class value of the step and
			// context pages accordingly.
			if (pageContextClass.length() > 0)
			{
				localClassName = pageContextClass;
				aContextPage.putString("pyPageContextClass", pageContextClass);
				if (aFUA.isEditing())
				{
					aStepPage.putString("pyPageContextClass", pageContextClass);
				}
			}
		}

		return localClassName;
	}

	/**
	 * Generate all of the standard information for the perform() method
	 * of the current generation.
	 */
	static void standardMethodStart(FirstUseAssembler aFUA)
	{
		aFUA.addCode("\tpublic ClipboardPage myStepPage = null;");
		aFUA.addCode("public void perform() {\n");

		// Missing properties are allowed by default. They are disallowed only when the parameter
		// is present, non-empty and read as false.
		aFUA.addCode("String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue(\"").append("bAllowMissingProperties").append("\") : null;\n");
		aFUA.addCode("boolean pzAllowMissingProperties = true;\n");
		aFUA.addCode("if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);\n" );

		aFUA.addCode("myStepPage = tools.getPrimaryPage();\n");
		aFUA.addCode("ClipboardProperty pageRef;\n");
		aFUA.addCode("ClipboardPage level0Page = null;\n");
		aFUA.addCode("java.util.Iterator myPageList;\n");
		aFUA.addCode("ClipboardPage thisStepPage;\n");
		aFUA.addCode("ClipboardProperty currentProperty = null;\n");
		aFUA.addCode("String thisPageClass = \"\";\n");
		aFUA.addCode("boolean evaluationResult = false;\n");		
		
		aFUA.addCode("// Prepare to catch type conversion issues\n").append("try {\n\n");
	}

	/**
	 * End the perform() codes, this is the counterpart of standardMethodStart.
	 *
	 * @param aFUA : The assembler which will have part of the perform() method added
	 * @param aContextPage : The context Page for the generation.
	 */
	static void standardMethodEnd(FirstUseAssembler aFUA, ClipboardPage aContextPage)
	{
		aFUA.addCode("} catch (InvalidValueException ive) {\n").
				append("// Discard this exception\n");

		aFUA.addCode("} catch (ChainingException ce) {\n").
		     append("// This exception must float\n").
		     append("throw ce;\n");

		// A conditional failure caused by an invalid value is logged and attached to the primary
		// page instead of being rethrown. Any other cause is rethrown.
		aFUA.addCode("} catch (IndeterminateConditionalException ice) {\n").
		     append("Throwable thrCause = ice.getCause();\n").
		     append("if ((thrCause == null) || (!(thrCause instanceof InvalidValueException))) {\n").
			   append("\tthrow ice;\n").
				 append("} else {\n").
				 append("\tClipboardPage cpPrimary = tools.getPrimaryPage();\n").
				 append("\tif (cpPrimary != null) {\n").
				 append("\t\tcpPrimary.addMessage(\"Declarative-NotExecuted\\t" + aFUA.getDefinition().getString("pzInsKey") + "\\t\" + thrCause.getMessage());\n").
				 append("\t\tif (oLog.isWarnEnabled()) {").append("\t\t\toLog.warn(\"Declarative-NotExecuted\\t" + aFUA.getDefinition().getString("pzInsKey") + "\\t\" + thrCause.getMessage(), ice);").append("\t\t}").
				 append("\t} else {\n").
				 append("\t\toLog.error(\"Declarative-NotExecuted\\t" + aFUA.getDefinition().getString("pzInsKey") + "\\t\" + thrCause.getMessage(), ice);").append("\t}\n").
				 append("}\n").
		     append("} catch (RuntimeException re) {\n").
		     append("if (currentProperty != null && pega.isInputProcessing()) {\n").
		     append("String message = \"ChainingException\t" + aFUA.getIdentification() + "\t\" + re.toString();\n").
		     append("tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);\n").
		     append("oLog.error(message, re);\n").
		     append("} else { throw re;\n}\n");

		aFUA.addCode("} catch (PRSecurityException se) {\n").
		     append("if (currentProperty != null && pega.isInputProcessing()) {\n").
		     append("String message = \"ChainingException\t" + aFUA.getIdentification() + "\t\" + se.toString();\n").
		     append("tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);\n").
		     append("oLog.error(message, se);\n").
		     append("} else { throw se;\n}\n");
		
		aFUA.addCode("} finally {\n").
		     append("if (currentProperty != null && oLog.isDebugEnabled()) {\n").
		     append("oLog.debug(\"Result = \" + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));\n").
		     append("} // end if\n").
		     append("} // end try\n");

		aFUA.addCode("} // end perform() method\n");	
	}

	private static final String filterStatus(String aStatus)
	{
		if (aStatus == null)
		{
			return null;
		}
		else
		{
			// The status variable is wrapped in String.valueOf, so the generated code logs text
			// even for primitive values.
			return StringUtils.concat(0, "String.valueOf(", aStatus, ")");
		}
	}

	/**
	 * Produce code that logs a message and returns a string of the code.
	 * @param aType : String for the type of event
	 * @param aStepText : message for the debug message
	 * @param aStatus : name of a variable that returns the status of an operation
	 * @param aRuleSet : the ruleset in which this operation occurs
	 */
	static final String logTraceEvent(FirstUseAssembler aFUA, String aType, String aStepText, String aStatus, String aRuleSet)
	{
		StringBuffer buffer = StringBufferFactory.acquire(2048);
		String justRuleType = aType;

		// "Declare " is 8 characters, so "Declare Expression" gives "Expression".
		if (aType.startsWith("Declare "))
		{
			justRuleType = aType.substring(8);
		}

		// Detect error conditions and dump the code at this point.
		try
		{
			buffer.append("if (pega.isTraceEnabled(").append(StringUtils.quote(aType)).append(", ").append(StringUtils.quote(aRuleSet)).append(")) {\n").
				append("pega.logTraceEvent(").append(StringUtils.quote(aType)).append(", ").
				                              append(StringUtils.quote(justRuleType)).append(", ").
																			append(aStatus != null ? filterStatus(aStatus) : "null").append(", ").
																			append(StringUtils.quote(aRuleSet)).append(", ").
																			append(StringUtils.quote(aFUA.getThread().getDatabase().getHandle(aFUA.getDefinition()))).append(", ").
				                              append(StringUtils.quoteAndEscape(aStepText)).append(", ").
																			append("false, myStepPage, null, null);\n").
				                    append("}\n");
			
			// The step text is escaped so it can sit inside a Java string literal in the generated
			// code.
			buffer.append("if (oLog.isDebugEnabled()) oLog.debug(\"").append(StringUtils.escapeIntoJavaString(aStepText)).append("\"");

			if (aStatus != null)
			{
				buffer.append(" + \".  Result: \" + ").append(filterStatus(aStatus));
			}

			buffer.append(");\n");
		}
		catch (DatabaseException de)
		{
			try
			{
				aFUA.getThread().getDatabase().getHandle(aFUA.getDefinition());
			}
			catch(DatabaseException ex)
			{

			}
			StringBufferFactory.release(buffer);

			throw new PRRuntimeException("Unable to log trace event", de);
		}

		String value = buffer.substring(0, buffer.length());
		StringBufferFactory.release(buffer);
		return value;
		
	} //end logTraceEvent

  public final static String eventType(String aClassName)
  {
    if (aClassName.equals("Rule-Declare-Expressions")) 
    {
    	return "Declare Expression"; 
    }
    else if (aClassName.equals("Rule-Declare-Constraints"))
    {
    	return "Declare Constraint"; 
    }
    else if (aClassName.startsWith("Rule-Declare-OnChange"))
    {
    	return "Declare OnChange"; 
    }
    else if (aClassName.startsWith("Rule-Declare-Index"))
    {
    	return "Declare Index"; 
    }
    else if (aClassName.startsWith("Rule-Declare-Trigger"))
    {
    	return "Declare Trigger"; 
    }

    // Class names outside the five declare families are rejected, so callers must pass one of
    // them.
    throw new InvalidParameterException("aClassName = " + aClassName, "RuleDeclareUtil", "eventType", "unknown");
  }

	/**
	 * Look up the rule's class and page context class in the edit dictionary.
	 */
	static final void recordRuleReferences(FirstUseAssembler aFUA)
	{
		if (aFUA.isEditing())
		{
			// The dictionary lookups here have no effect on the definition or on the generated
			// code.
			ClipboardPage defPage = aFUA.getDefinition();

			Dictionary d = aFUA.getEditContext().getDictionary();
			ClassInfo rootClass = d.getClassInfo(defPage.getString("pyClassName"));
			ClassInfo contextClass = d.getClassInfo(defPage.getString("pyPageContextClass"));
		}
	}

	/**
		* This function is needed because of an instrumentation problem that caused
		* the rename of a field.<br><br>
		*
		*Description: 	This method only exists to help the multiple out of date apps.
		* It checks to see if both the old and new fields are present.  If the old one is there
		* and the new one isn't then the old one is copied into the new one.  If both are there
		* the old one is removed.
		*
		* @param aDefinition ClipboardPage definition that could have old field names
		* @param aPAndCName name of the old field to be found in the definition
		*/
	static final void checkAndCopyPagesAndClasses(ClipboardPage aDefinition, String aPAndCName)
	{
		// A null definition or field name leaves the page untouched.
		if ((aDefinition == null) || (aPAndCName == null))
		{
			return ;
		}
			
		// retrieve the definition fields 
		ClipboardProperty pagesAndIndexesRef = aDefinition.getIfPresent(aPAndCName); 
		ClipboardProperty testPagesAndClassesRef = aDefinition.getIfPresent("pyPagesAndClasses");
				
		// determine branch path 
		if (pagesAndIndexesRef != null) 
		{ 
			if (testPagesAndClassesRef == null) 
			{  
				// the new field doesn't exist, create it...
				ClipboardProperty pagesAndClassesRef = aDefinition.getProperty("pyPagesAndClasses");

				// copy the old value to the new field
				pagesAndClassesRef.setValue(pagesAndIndexesRef);
				// remove the old one
				pagesAndIndexesRef.removeFromClipboard();
			}
			else 
			{  
			  // both fields were saved, clean up by removing the old one
			  pagesAndIndexesRef.removeFromClipboard();
			}
		}
	} //end of checkAndCopyPagesAndClasses()

	/**
	 * Check to see if there is a pattern reference that contains a specific subscript
	 * where the there is an implied subscript.  Currently always returns false.
	 * @param aMessageProperty : Property on which to add message if error
	 * @param aReference : String of the reference
	 */
	private static boolean containsSpecificSubscript(
	  FirstUseAssembler aFUA, 
	  ClipboardProperty aMessageProperty, 
	  String aReference)
	{
		// Always false, so callers never skip work because of it.
		return false;

	}
	
	/**
	 * Add a message for the given feedback field on the current eval page.  The Thread must be a UI thread.
	 */
	public static void addFormWarning(PRThread aThread, ClipboardPage aPage, String aWarningName, String aWarningMessage, String aWarningDetails, String aWarningType, int aSeverity)
	{
		ClipboardPage pgTheWarning = aThread.createPage("Embed-Warning", "");
		ClipboardProperty cpWarnings = aPage.getProperty("pxWarningsToDisplay");
	
		// TODO: the warning is added even if it has already been added.
		
		// Add the warning to the clipboard
		pgTheWarning.putString("pxWarningName", aWarningName);
		pgTheWarning.putString("pxWarningMessage", aWarningMessage);
		pgTheWarning.putString("pxWarningDetails", aWarningDetails);
		pgTheWarning.putString("pxWarningType", aWarningType);
		pgTheWarning.getProperty("pxWarningSeverity").setValue(aSeverity);
		// The index is size + 1, which places the warning at the end of the list. The same warning
		// can be added more than once.
		cpWarnings.add(cpWarnings.size() + 1, pgTheWarning);
		
	}

}
