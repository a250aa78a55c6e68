/*
 * Builds a boolean "when" expression from labelled condition pages and a logic line of labels and
 * operators, then has an Assembler translate it into generated code. The public
 * generateConditionExpressionMap turns the condition pages into a map keyed by upper-cased label,
 * plus a "labelList" entry holding those labels in page order. That map is then passed to
 * generateJavaForWhen and compareLabelsInLogicLine, and both of them accept the null it returns
 * when a condition has no operation. generateJavaForWhen puts each condition's expression, in
 * parentheses, where its label appears in the logic line, and translates the result. It also
 * records declarative references on a page held in a field across calls, and maps translation
 * errors back to labels.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.rules.FUAWhenHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class FUAWhenHelperImpl implements FUAWhenHelper
{

public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

public static final String VERSION = ModuleVersion.register("$Id: FUAWhenHelperImpl.java 0 2019-10-10 14:59:01Z - $");

private static final LogHelper oLog = new LogHelper(WhenAssembler.class);

private static final String SPACE = " ";

private static final String NOSPACE = "";

/**
 * Created lazily by the first generateJavaForWhen call that finds declarative references, then
 * reused, so its "pyWhenChange" list builds up across every call on this instance.
 */
ClipboardPage mDeclarativeReferences = null;

@SuppressWarnings("rawtypes")
public Map generateConditionExpressionMap(ClipboardProperty conditions, Assembler aFUA)
{
	// Values are WhenRuleConditionData keyed by upper-cased label, plus the "labelList" entry
	// added at the end, so readers cast according to the key.
	Hashtable conditionExpressionMap = new Hashtable();
	ArrayList labelList = new ArrayList(11);
	Iterator conditionIterator = conditions.iterator();
	WhenRuleConditionData whenRuleConditionData = null;
	List errorList = new ArrayList();

	while (conditionIterator.hasNext())
	{
		ClipboardProperty nextPage = (ClipboardProperty) conditionIterator.next();
		ClipboardPage thisStepPage = nextPage.getPageValue();

		// Pages of any other class are skipped without a message.
		if (thisStepPage.getClassName().equals("Embed-WhenConditions"))
		{
			String conditionLabel = thisStepPage.getString("pyConditionLabel");
			if (conditionLabel.startsWith("//"))
			{
				// If the label starts with "//", treat this condition as a comment and skip it.
				continue;
			}

			ClipboardProperty conditionFieldName = thisStepPage.getProperty("pyConditionFieldName");
			String conditionOperation = thisStepPage.getString("pyConditionOperation");
			ClipboardProperty conditionValue1 = thisStepPage.getProperty("pyConditionValue1");
			// The first value is handed to FUAWhenUtilImpl.parseWhenExpression only while the
			// assembler is editing.
			if (aFUA.isEditing())
			{
				FUAWhenUtilImpl.parseWhenExpression(aFUA, conditionValue1, false);
			}
			ClipboardProperty labelProperty = thisStepPage.getProperty("pyConditionLabel");

			// The label goes into labelList before the operation is checked, and a duplicated
			// label is listed twice while the map keeps only the data from its last page.
			labelList.add(StringUtils.toUpperCase(null, conditionLabel));
			if (conditionOperation != null && conditionOperation.length() != 0)
			{
				whenRuleConditionData = new WhenRuleConditionData();

				whenRuleConditionData.setConditionFieldName(conditionFieldName);
				whenRuleConditionData.setConditionLabel(StringUtils.toUpperCase(null, conditionLabel));
				whenRuleConditionData.setConditionOperation(conditionOperation);
				whenRuleConditionData.setConditionValue(conditionValue1);
				whenRuleConditionData.setConditionLabelProperty(labelProperty);

				// Each side passes through preprocessExpression and the operation sits between
				// them with no spaces; if both sides come back unchanged, field .Age, operation >,
				// value 18 give ".Age>18".
				String conditionExpression = "" + aFUA.preprocessExpression(conditionFieldName.toString(), null, errorList) + conditionOperation.toString() + aFUA.preprocessExpression(conditionValue1.toString(), null, errorList);
				whenRuleConditionData.setConditionExpression(conditionExpression);
				conditionExpressionMap.put(StringUtils.toUpperCase(null, conditionLabel), whenRuleConditionData);
			}
			else
			{
				// With no operation selected, a message is attached to that property and null is
				// returned, which throws away every condition built so far.
				ClipboardProperty conditionOperationRef = thisStepPage.getProperty("pyConditionOperation");
				conditionOperationRef.addMessage("pzFUAOperationNotSelected");

				return null;// messages will be displayed
			}
		}
	}
	conditionExpressionMap.put("labelList", labelList);
	return conditionExpressionMap;
}

@SuppressWarnings("rawtypes")
private List generateConditionExpressionMap(Map conditionMap, List aLogicLine)
{
	// Collects the condition data in logic-line order, once per occurrence, so a label used twice
	// yields two entries; tokens must equal the upper-cased labels exactly to match.
	ArrayList logicLineList = (ArrayList) aLogicLine;
	ArrayList labelList = (ArrayList) conditionMap.get("labelList");
	List expressionList = new ArrayList(11);
	WhenRuleConditionData whenRuleConditionData = null;
	String token = null;

	for (int i = 0; i < logicLineList.size(); i++)
	{
		token = (String) logicLineList.get(i);

		if (labelList.contains(token))
		{
			whenRuleConditionData = (WhenRuleConditionData) conditionMap.get(token);
			expressionList.add(whenRuleConditionData);
		}
	}
	return expressionList;
}

/*
 * This method will return the expression for when method. It will extract label information from @conditionMap.
 */
@SuppressWarnings("rawtypes")
private String generateExpressionForWhen(Map conditionMap, List logicLine)
{
	// Tokens are joined with no spaces added, after a leading "="; tokens ["A", "&&", "B"] with A
	// mapped to ".Age>18" and B to ".X==1" give "=(.Age>18)&&(.X==1)".
	ArrayList labelList = (ArrayList) conditionMap.get("labelList");
	String token = null;
	ArrayList logicLineList = (ArrayList) logicLine;
	WhenRuleConditionData whenRuleConditionData = null;

	StringBuilder logicalExpression = StringBuilderFactory.acquire(4096);
	logicalExpression.append("=");
	for (int i = 0; i < logicLineList.size(); i++)
	{
		token = (String) logicLineList.get(i);
		if (labelList.contains(token))
		{
			whenRuleConditionData = (WhenRuleConditionData) conditionMap.get(token);
			if (whenRuleConditionData != null)
			{
				logicalExpression.append("(").append(whenRuleConditionData.getConditionExpression()).append(")");
			}
		}
		else
		{
			logicalExpression.append(token);
		}
	}
	// The text is copied out before the pooled builder goes back to StringBuilderFactory.
	String value = logicalExpression.substring(0, logicalExpression.length());
	StringBuilderFactory.release(logicalExpression);
	return value;
}

@SuppressWarnings({ "rawtypes", "unchecked" })
public Map generateJavaForWhen(Map aExpressionMap, List aLogicLine, Assembler aFua, boolean emitCode)
{
	HashMap resultMap = new HashMap();
	CodeGenerator resultGenCode = null;

	// With no map, the result holds only "errorCode": a Java block that calls
	// throwUnresolvedAssemblyError. It has no "generatedcode" entry.
	if (aExpressionMap == null)
	{
		StringBuilder msg = StringBuilderFactory.acquire(256);
		msg.append("{\n/*").append("Operation cannot be Null").append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"When Operation cannot be Null\");\n}");
		resultMap.put("errorCode", new StringBuffer(msg));
		StringBuilderFactory.release(msg);
	}
	else
	{
		String expressionForWhen = this.generateExpressionForWhen(aExpressionMap, aLogicLine);
		
		// emitCode chooses getBooleanForExpressionWithVariable, otherwise the expression is
		// translated into a fresh boolean-typed generator; either way a CodeGenerator results.
		if (emitCode)
		{
			resultGenCode = aFua.getBooleanForExpressionWithVariable(expressionForWhen, null, false);
		}
		else
		{
			CodeGenerator expGenCode = aFua.getBooleanTypeWithVariableInstance();
			resultGenCode = aFua.translateExpression(expressionForWhen, null, expGenCode, false);
		}

		// Process declarative references
		List declRefList = resultGenCode.getDeclarativeReferences();
		if (declRefList != null)
		{
			if (mDeclarativeReferences == null)
			{
				mDeclarativeReferences = ClipboardPageFactory.acquire();
			}
			// A reference is appended only when designationsMatch finds no existing entry, so a
			// designation seen in several calls is stored once.
			ClipboardProperty refPage = mDeclarativeReferences.getProperty("pyWhenChange");
			Iterator declIter = declRefList.iterator();
			while (declIter.hasNext())
			{
				DeclarativeReference declRef = (DeclarativeReference) declIter.next();

				// Now go through the current list to see if an exact match is already there
				boolean match = false;
				Iterator whenChangePageIter = refPage.iterator();
				while (whenChangePageIter.hasNext())
				{
					ClipboardProperty whenChangeProp = (ClipboardProperty) whenChangePageIter.next();
					ClipboardPage whenChangeElement = whenChangeProp.getPageValue();
					if (!DeclarativeReference.designationsMatch(whenChangeElement, declRef))
					{
						continue;
					}
					// Match found
					if (oLog.isDebugEnabled())
					{
						oLog.debug("addWhenChange(): entry already exists.");
					}
					match = true;
					break;
				}
				if (!match)
				{
					// The new entry copies the reference's class path, property, class and
					// unmodified path onto an Embed-ChangeDesignation page.
					ClipboardPage whenChangeEmbed = ClipboardPageFactory.acquire();
					whenChangeEmbed.putString("pxObjClass", "Embed-ChangeDesignation");
					whenChangeEmbed.putString("pyDesignatedClassPath", declRef.getDesignatedClassPath());
					whenChangeEmbed.putString("pyDesignatedProperty", declRef.getDesignatedProperty());
					whenChangeEmbed.putString("pyDesignatedClass", declRef.getDesignatedClass());
					whenChangeEmbed.putString("pyUnmodifiedPath", declRef.getUnmodifiedPath());
					if (oLog.isDebugEnabled())
					{
						oLog.debug("addWillChange:\n" + whenChangeEmbed.getXML());
					}
					refPage.add(whenChangeEmbed);
				}
			}
		}

		resultMap.put("generatedcode", resultGenCode);
		List theMessages = resultGenCode.getErrorMessages();
		// When translation reports errors, the failing labels are found by matching the messages
		// against the conditions in logic-line order. They are stored under "labellist", which is
		// a different key from the map's "labelList".
		if (theMessages != null && theMessages.size() > 0)
		{
			List expressionLogicList = this.generateConditionExpressionMap(aExpressionMap, aLogicLine);
			List labelList = this.processErrorMessage(theMessages, expressionLogicList);
			resultMap.put("labellist", labelList);
		}
	}
	return resultMap;
}

/**
 * Only whole words are replaced, so letters inside other words such as "order" stay. Lowercase and
 * uppercase forms are handled, but mixed case is not.
 */
public String processLogicLine(String aLogicLine)
{
	// We have to take care of substitution of ||,&&,! because this operators work on the boolean values and not on string.
	// And our expression operands are string values. So, before evaluating the expression we have to substitute the and,or,not
	// with &&,||,!
	aLogicLine = aLogicLine.replaceAll("\\band\\b", " && ");
	// "a and not b" becomes "a  &&   !  b"; the extra spaces are harmless because labels and
	// operators are compared as separate tokens.
	aLogicLine = aLogicLine.replaceAll("\\bor\\b", " || ");
	aLogicLine = aLogicLine.replaceAll("\\bnot\\b", " ! ");
	aLogicLine = aLogicLine.replaceAll("\\bAND\\b", " && ");
	aLogicLine = aLogicLine.replaceAll("\\bOR\\b", " || ");
	aLogicLine = aLogicLine.replaceAll("\\bNOT\\b", " ! ");
	return aLogicLine;
}

/**
 * Removes every space, so "A && B" becomes "A&&B".
 */
private String processLogicLineSpaces(String aLogicLine)
{
	aLogicLine = StringUtils.replaceAll(aLogicLine, SPACE, NOSPACE);
	return aLogicLine;
}

/*
 * During compile time if there is any error while executing the logic line, the generated expression is returned in the error message.
 * The purpose of this method is to retrieve the actual label that has caused this error. The last tab-separated part of each error
 * message is stripped of spaces and parentheses and matched against the generated expressions in "conditionList".
 * When a match is found the corresponding label is added to the returned list; if no match is found, an empty list is returned.
 */
public List processErrorMessage(List errorList, List conditionList)
{
	String errorMsg = null;
	StringTokenizer st = null;
	List labelList = new ArrayList(11);

	for (int i = 0; i < errorList.size(); i++)
	{
		errorMsg = (String) errorList.get(i);
		// The loop below keeps only the last token, and a message with no tab is used whole.
		st = new StringTokenizer(errorMsg, "\t", false);
		String tokenStr = null;
		int tokenCount = st.countTokens();
		for (int j = 0; j < tokenCount; j++)
		{
			tokenStr = st.nextToken();
		}
		tokenStr = StringUtils.replaceAll(tokenStr, SPACE, NOSPACE);
		tokenStr = StringUtils.replaceAll(tokenStr, "(", NOSPACE);
		tokenStr = StringUtils.replaceAll(tokenStr, ")", NOSPACE);
		// "==" in the message is reduced to "=" before the case-insensitive comparison, while the
		// stored expressions keep their own operators.
		tokenStr = StringUtils.replaceAll(tokenStr, "==", "=");

		Iterator it = conditionList.listIterator();
		while (it.hasNext())
		{
			WhenRuleConditionData expressionData = (WhenRuleConditionData) it.next();
			String value = expressionData.getConditionExpression();
			value = StringUtils.replaceAll(value, SPACE, NOSPACE);
			value = StringUtils.replaceAll(value, "(", NOSPACE);
			value = StringUtils.replaceAll(value, ")", NOSPACE);
			// A label is added once for each message that matches it, so duplicates are possible.
			if (tokenStr.equalsIgnoreCase(value))
			{
				labelList.add(expressionData.getConditionLabel());
			}
		}
	}
	return labelList;
}

@SuppressWarnings("rawtypes")
public boolean compareLabelsInLogicLine(Map expressionMap, List presentLabels, Assembler aFUA, ClipboardProperty aLogicLineRef)
{
	// A null map means generateConditionExpressionMap already attached its own message, so false
	// is returned without adding more.
	if (expressionMap == null)
	{
		return false;
	}

	boolean isValid = true;
	List conditionLabelList = (List) expressionMap.get("labelList");
	StringBuilder errorMsgForConditionLblMissing = null;
	StringBuilder errorMsgForLogicLineLblMissing = null;
	List errorMsgList = new ArrayList();
	// One GeneratedCode and one message list are reused, each reset to the current single message
	// before every addErrorMessages call.
	GeneratedCode genCodeForErrorMsg = aFUA.createGeneratedCode();

	for (int i = 0; i < conditionLabelList.size(); i++)
	{
		errorMsgForConditionLblMissing = new StringBuilder("Condition label:");
		errorMsgList.clear();
		String conditionLabel = (String) conditionLabelList.get(i);
		// Both loops run to the end so every mismatch is reported; with declared [A, B] and
		// present [A, C], B is flagged on its label property and C on the logic line, and false is
		// returned.
		if (!presentLabels.contains(conditionLabel))
		{
			WhenRuleConditionData ruleData = (WhenRuleConditionData) expressionMap.get(conditionLabel);
			// Append the error message and add it to errorMessageList.
			errorMsgForConditionLblMissing.append(conditionLabel).append(" Missing in Logic line");
			errorMsgList.add(errorMsgForConditionLblMissing.toString());
			genCodeForErrorMsg.setErrorMessages(errorMsgList);
			aFUA.addErrorMessages(ruleData.getConditionLabelProp(), genCodeForErrorMsg);
			isValid = false;
		}
	}
	for (int i = 0; i < presentLabels.size(); i++)
	{
		errorMsgForLogicLineLblMissing = new StringBuilder("Logic line contains a label:");
		errorMsgList.clear();
		String conditionLabel = (String) presentLabels.get(i);
		// The logic-line labels must already be upper-cased to match the declared ones.
		if (!conditionLabelList.contains(conditionLabel))
		{
			errorMsgForLogicLineLblMissing.append(conditionLabel).append(" That is missing declaration.");
			errorMsgList.add(errorMsgForLogicLineLblMissing.toString());
			genCodeForErrorMsg.setErrorMessages(errorMsgList);
			// Add the error message to the Operation (Logic) property.
			aFUA.addErrorMessages(aLogicLineRef, genCodeForErrorMsg);
			isValid = false;
		}
	}
	return isValid;
}

/*
 * This method will return the expression for when method. It will extract label information from @conditionMap.
 */
@SuppressWarnings("rawtypes")
private String generateExpressionForWhen(Map conditionMap, ArrayList logicTokens)
{
	// Tokens that begin with a letter or digit are labels, replaced by their map value as a String
	// in parentheses; ["A", "||", "B"] with A mapped to "x>1" and B to "y<2" gives "(x>1)||(y<2)",
	// with no leading "=".
	StringBuilder expressionForWhen = StringBuilderFactory.acquire(2048);
	expressionForWhen.append(NOSPACE);
	ListIterator logicTokensIterator = logicTokens.listIterator();
	String tokenListElement = NOSPACE;

	while (logicTokensIterator.hasNext())
	{
		tokenListElement = (String) logicTokensIterator.next();

		if (Character.isLetterOrDigit(tokenListElement.charAt(0)))
		{
			expressionForWhen.append("(" + (String) conditionMap.get(tokenListElement) + ")");
		}
		else
		{
			expressionForWhen.append(tokenListElement);
		}
	}
	String value = expressionForWhen.substring(0, expressionForWhen.length());
	StringBuilderFactory.release(expressionForWhen);
	return value;
}

}
