package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.utils.CompareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIComponentUtils implements IUIComponentUtils {

	public static final String TOP = "top";
	public static final String TOP_DOT = TOP + ".";
	public static final String PARENT = "parent";
	public static final String PARENT_DOT = PARENT + ".";
	public static final String $PARENT$_REGEX = "\\$PARENT(\\d)*\\$";
	public static final String $WHEN$_REGEX = "\\$WHEN\\$*(.)*?\\$WHENEND\\$";
	public static final String EMPTY_STR = "";

	public static final String PARENT_REGEX = PARENT + "(\\.|$).*";
	public static final String $ACTIONWHENPROP$ = "$ACTIONWHENPROP$";
	public static final String $ACTNWHENEXPR$ = "$ACTNWHENEXPR$";
	public static final String PARAM_DOT = "param" + ".";
	public static final String PRIMARY_DOT = "primary" + ".";
	public static final String PRIMARY = "primary";
	public static final String $PRIMARY$ = "$PRIMARY$";
	public static final String $TOP$ = "$TOP$";
	public static final String $CTX$ = "$CTX$";
	public static final String EXP_START = ",[\"|\"";
	public static final String EXP_END = "\"" + $ACTNWHENEXPR$ + "\"" + "]]]";

	public static final String WHEN_START_TOKEN = "$WHEN$";
	public static final String WHEN_END_TOKEN = "$WHENEND$";

	public static final String DOT = ".";

	private static final Pattern $PARENT$_REGEX_PATTERN = Pattern.compile($PARENT$_REGEX);
	private static final Pattern $WHEN$_REGEX_PATTERN = Pattern.compile($WHEN$_REGEX);
	private static final String VERSION = ModuleVersion
			.register("$Id: UIComponentUtils.java 203872 2016-07-18 09:00:15Z DevUser $");
	private static final LogHelper oLog = new LogHelper(UIComponentUtils.class);

	/**
	 * A boolean flag notifying Autostreams Engine that the template is being rendered
	 */
	private boolean templateRendering = false;

	private boolean isWhenExecuted = false;

	private List<String> nonTemplateScripts = new ArrayList<String>();

	public void removeComponentPage(String componentPath) {

	}

	/**
	 * The when rule runs at most once per instance. A failure is cached as false, and
	 * enableTemplateRendering before the first call skips evaluation altogether.
	 */
	public boolean isTemplateRendering() {
		// the pyIsUITemplatized when rule is evaluated only once, unless templating was already enabled
		if (!isWhenExecuted && !templateRendering) {
			isWhenExecuted = true;
			HashStringMap isTemplatingEnabled = new HashStringMap();
			// Falls back to @baseclass when there is no primary page.
			String className = "@baseclass";
			ClipboardPage primaryPage = getTools().getPrimaryPage();
			if (primaryPage != null) {
				className = primaryPage.getClassName();
			}
			isTemplatingEnabled.putString("pyClassName", className);
			isTemplatingEnabled.putString("pyBlockName", "pyIsUITemplatized");
			try {
				// Any evaluation error is treated as templating off.
				templateRendering = getTools().evaluateWhen(isTemplatingEnabled);
			} catch (Exception e) {
				templateRendering = false;
			}
		}
		return templateRendering;
	}

	private static PublicAPI getTools() {
		return ThreadContainer.get().getPublicAPI();
	}

	/**
	 * Enable the templating mode Rendering
	 */
	public void enableTemplateRendering() {
		templateRendering = true;
	}

	/**
	 * Disable the templating mode Rendering
	 */
	public void disableTemplateRendering() {
		templateRendering = false;
	}

	public void addNonTemplateScript(String ntScript) {
		nonTemplateScripts.add(ntScript);
	}

	public List<String> getNonTemplateScripts() {
		return nonTemplateScripts;
	}

	public void clearNonTemplateScripts() {
		nonTemplateScripts.clear();
	}

	/**
	 * Resolves a property name prefixed with one or more "parent" references into a reference based on the
	 * corresponding ancestor of the current step page.
	 * 
	 * @param propertyName
	 *            property name, optionally prefixed with "parent." segments
	 * @return String having the resolved parent reference
	 */
	public String generateParentsKeyReference(String propertyName) {
		String tempProperty = propertyName;
		String lTempProperty = tempProperty.toLowerCase();
		ClipboardPage currentPage = getTools().getStepPage();

		// The prefix is matched case-insensitively, but substring(6) assumes exactly "parent". A
		// name like "parentX" stops the loop through the else branch. Example:
		// "parent.parent.Prop" climbs two levels and yields <grandparent ref>.Prop.
		while (UIComponentUtils.PARENT.equals(lTempProperty) || lTempProperty.startsWith(UIComponentUtils.PARENT_DOT)) {
			tempProperty = tempProperty.substring(6);
			if ("".equals(tempProperty)) {
				if (currentPage.getParentPage() == null) {

					oLog.infoForced(String.format("Error in method generateParentsKeyReference: %s"
							+ " does not have any further parent pages for the property %s", currentPage.getReference(),
							propertyName));

				} else {
					currentPage = currentPage.getParentPage();
				}
				// A bare trailing "parent" climbs one level and ends the walk.
				break;
			} else if (tempProperty.startsWith(DOT)) {
				tempProperty = tempProperty.substring(1);
				// At the top of the hierarchy extra "parent." segments are silently ignored; only
				// a bare "parent" logs a message.
				if (currentPage.getParentPage() != null) {
					currentPage = currentPage.getParentPage();
				}
			} else {
				break;
			}

			lTempProperty = tempProperty.toLowerCase();
		}

		if (!StringUtils.isBlank(tempProperty)) {
			tempProperty = tempProperty.startsWith(DOT) ? tempProperty : concat(DOT, tempProperty);
		}
		// A blank remainder yields only the page reference, because concat trims.
		return concat(currentPage.getReference(), tempProperty);
	}

	/**
	 * This method is used to convert parent references to $PARENTn$ token references, where n is the number of
	 * parent levels
	 * 
	 * @param propertyName
	 * @return String having the parent key token
	 */
	public String generateParentsKeyToken(String propertyName) {
		int count = 0;

		String tempProperty = propertyName;
		String lTempProperty = tempProperty.toLowerCase();
		while (UIComponentUtils.PARENT.equals(lTempProperty) || lTempProperty.startsWith(UIComponentUtils.PARENT_DOT)) {
			tempProperty = tempProperty.substring(6);

			if ("".equals(tempProperty)) {
				count++;
				break;
			} else if (tempProperty.startsWith(DOT)) {
				tempProperty = tempProperty.substring(1);
				count++;
			} else {
				break;
			}
			lTempProperty = tempProperty.toLowerCase();
		}

		if (!StringUtils.isBlank(tempProperty)) {
			tempProperty = tempProperty.startsWith(DOT) ? tempProperty : concat(DOT, tempProperty);
		}
		// Example: "parent.parent.Prop" yields "$PARENT2$.Prop", and "parent" yields "$PARENT1$".
		// Names without the prefix are returned unchanged.
		return count == 0 ? propertyName : concat("$PARENT", concat(count + ""), "$", tempProperty);
	}

	/**
	 * This method is used to substitute $PARENT$ tokens with reference locators which are generated using clipboard
	 * access,
	 * 
	 * @param parentTokenStr
	 * @return String over-riding the parent tokens with key handles
	 */
	public String replaceParentsKeyToken(String parentTokenStr) {
		String tempActionString = parentTokenStr;
		Matcher matcher = $PARENT$_REGEX_PATTERN.matcher(parentTokenStr);

		String tokenReceived;
		while (matcher.find()) {
			tokenReceived = matcher.group();

			ClipboardPage currentPage = getTools().getStepPage();
			if (matcher.group(1) != null) {
				// The regex group keeps only the last digit of a repeated group. "$PARENT12$"
				// gives 2, so counts above 9 are not supported.
				int count = Integer.parseInt((matcher.group(1)).trim());
				for (int i = 0; i < count; i++) {
					if (currentPage.getParentPage() == null) {

						oLog.infoForced(String.format("Error in method replaceParentsKeyToken: %s"
								+ " does not have any further parent pages for the property %s",
								currentPage.getReference(), parentTokenStr));

						break;

					} else {
						currentPage = currentPage.getParentPage();
					}
				}
			}

			// String.replace swaps every occurrence of this exact token, so a repeated token is
			// resolved in one pass. Later finds of the same text are replaced again with the same
			// value.
			tempActionString = tempActionString.replace(tokenReceived, currentPage.getReference());
		}

		return tempActionString;
	}

	/**
	 * This method is used to get the property value of an entry handle
	 * 
	 * @param entryHandle
	 * @return resolved property value
	 */
	private String getPropValueWithEntryHandle(String entryHandle) {
		if (entryHandle == null) {
			return null;
		}
		PublicAPI tools = getTools();
		String propRef = tools.entryHandle2Reference(entryHandle);
		return tools.getProperty(propRef).getStringValue();
	}

	private String compareValues(String leftOperand, String operator, String rightOperand) {
		if (leftOperand == null || operator == null || rightOperand == null) {
			return "";
		} else {
			return CompareUtils.compareValues(leftOperand, operator, rightOperand).toString();
		}
	}

	/**
	 * A method used to evaluate the expressions in the tokens and re construct the string with $ACTNWHENEXPR$ tokens
	 * replaced with evaluated results (true/false). The left operand is an entry handle, the right operand is either
	 * "h:<entryhandle>" or a quoted value.
	 * 
	 * @param tokendString
	 * @return resolved string
	 */
	private String evaluateActionWhenExpression(String tokendString) {

		// Split drops trailing empty strings. A string ending in the marker yields one fewer part,
		// so the last real expression segment is treated as the tail and gets no result.
		String[] actionWhenExprTokenisers = tokendString.split("\\$ACTNWHENEXPR\\$");
		String resolvedString = "";

		// left part after splitting tokens doesnot have token marker so evaluate all, skip last token
		for (int i = 0; i < actionWhenExprTokenisers.length - 1; i++) {

			String actionWhenExprTokeniser = actionWhenExprTokenisers[i];

			// extract the statement string to be evaluated hence lastIndexOf("[");
			String actionStatement = actionWhenExprTokeniser.substring(actionWhenExprTokeniser.lastIndexOf('[') + 1);
			// split with comma
			String[] expressionMetadata = actionStatement.split(",");
			String leftOperand = null;
			String operator = null;
			String rightOperand = null;

			// left|operator|right
			if (expressionMetadata.length == 4) {
				// substring(1, length-1) strips the surrounding quotes before the handle is looked
				// up.
				leftOperand = getPropValueWithEntryHandle(
						expressionMetadata[0].substring(1, expressionMetadata[0].length() - 1));
				operator = expressionMetadata[1].substring(1, expressionMetadata[1].length() - 1);
				rightOperand = expressionMetadata[2];
				if (rightOperand.startsWith("\"h:"))
				// h: content case strip inverted commas around it and get substring after h: with end -1 excluding
				// ending inverted commas
				{
					// Takes the text after "h:" up to the closing quote. For "\"h:E2\"" this gives
					// E2.
					rightOperand = getPropValueWithEntryHandle(
							rightOperand.substring(rightOperand.indexOf("h:") + 2, rightOperand.length() - 1));
				} else {
					rightOperand = rightOperand.substring(1, rightOperand.length() - 1);
				}
			}

			// compareValues returns "" when any operand is null, so an unresolvable expression
			// leaves an empty slot, not "true" or "false".
			String result = compareValues(leftOperand, operator, rightOperand);

			// append result to expression tokens
			actionWhenExprTokeniser = actionWhenExprTokeniser + result;
			resolvedString = resolvedString + actionWhenExprTokeniser;

		}
		// append remaining parts of token string after last token replacement
		resolvedString = resolvedString + actionWhenExprTokenisers[actionWhenExprTokenisers.length - 1];

		return resolvedString;
	}

	/**
	 * A method used to evaluate the $WHEN$ token strings and replace them with blank('') values depending on the
	 * evaluated results
	 * 
	 * @param whenTokenStr
	 * @return String
	 */
	private String replaceWhenKeyToken(String whenTokenStr) {

		String tempActionString = whenTokenStr;
		Matcher matcher = $WHEN$_REGEX_PATTERN.matcher(whenTokenStr);
		String tokenReceived;
		int currentTokenStartIndex;
		int currentTokenEndIndex;
		int opStartIndex;
		int opEndIndex;
		int ruleStartIndex;
		int ruleEndIndex;
		String opCondition = "";
		String whenRuleStr = "";

		boolean containsExpressions;
		String expString = null;
		while (matcher.find()) {

			tokenReceived = matcher.group();

			containsExpressions = tokenReceived.contains($ACTNWHENEXPR$);
			// indices of current parsing tokens as per the record of temp resolved string
			currentTokenStartIndex = tempActionString.indexOf(tokenReceived);
			currentTokenEndIndex = currentTokenStartIndex + tokenReceived.length();

			// indices of current parsing tokens as per the record of this token
			opStartIndex = (WHEN_START_TOKEN).length();
			// Token layout is $WHEN$<op>$<rules>$...$WHENEND$. For $WHEN$Or$r1,!r2$$WHENEND$, op
			// is "Or" (index 6 to 8) and rules is "r1,!r2" (index 9 to 15).
			opEndIndex = tokenReceived.indexOf('$', opStartIndex);
			ruleStartIndex = opEndIndex + 1;
			// $WHEN$Or$rule1,!rule2$$WHENEND$
			ruleEndIndex = tokenReceived.indexOf('$', ruleStartIndex);

			opCondition = tokenReceived.substring(opStartIndex, opEndIndex);
			whenRuleStr = tokenReceived.substring(ruleStartIndex, ruleEndIndex);
			expString = "";
			String[] whenRuleArr = whenRuleStr.split(",");

			boolean result = true;

			// An empty rule list counts as passing, whatever the operator. Any operator other than
			// And/Or with non-empty rules also keeps result true.
			if (whenRuleStr.length() == 0) {
				result = true;
			} else if ("And".equalsIgnoreCase(opCondition)) {
				result = true;
				// And short-circuits on the first rule that fails. A "!" prefix negates that rule.
				for (int index = 0; index < whenRuleArr.length; index++) {
					whenRuleStr = whenRuleArr[index];

					if (whenRuleStr.startsWith("!")) {
						whenRuleStr = whenRuleStr.substring(1);
						if (evaluateWhen(whenRuleStr)) {
							result = false;
							break;
						}
					} else {
						if (!evaluateWhen(whenRuleStr)) {
							result = false;
							break;
						}
					}
				}
			} else if ("Or".equalsIgnoreCase(opCondition)) {

				result = false;
				// Or short-circuits on the first rule that passes. The "!" prefix is handled the
				// same way as for And.
				for (int index = 0; index < whenRuleArr.length; index++) {
					whenRuleStr = whenRuleArr[index];

					if (whenRuleStr.startsWith("!")) {
						whenRuleStr = whenRuleStr.substring(1);
						if (!evaluateWhen(whenRuleStr)) {
							result = true;
							break;
						}
					} else {
						if (evaluateWhen(whenRuleStr)) {
							result = true;
							break;
						}
					}
				}

				// check if the action contains expression and then retrieve the expression to be evaluated.
				if (containsExpressions && result) {
					int expStartIndex = 0;
					int expEndIndex = 0;

					// The expression block is searched from after the token's rule section up to
					// the first EXP_END that follows it, so later expressions stay in place.
					expStartIndex = tempActionString.indexOf(EXP_START, currentTokenStartIndex + ruleEndIndex);
					expEndIndex = tempActionString.indexOf(EXP_END, expStartIndex);
					expString = tempActionString.substring(expStartIndex, expEndIndex + EXP_END.length());

				}

				// when expression contains rule failing and when rule passes case then set result to true so flag is set
				// to true to proceed to when end and expression is removed. Since expression will be evaluated for its
				// result before the token processing.
				if (containsExpressions && !result) {
					// On failure a token carrying expressions is still treated as passed so only
					// its markers are stripped. expString stays "" in that case, so the expression
					// remains and is evaluated later by evaluateActionWhenExpression.
					result = true;

				}

			}

			// replace the when token markers (or the whole token) with blank string('')
			if (result) {

				// When passed, only the markers are removed and the content between them is kept.
				// The $WHENEND$ suffix goes first, because removing the prefix first would shift
				// the indices taken from the token.
				whenRuleStr = tempActionString.substring(currentTokenEndIndex - WHEN_END_TOKEN.length(),
						currentTokenEndIndex);

				tempActionString = tempActionString.replaceFirst(Pattern.quote(whenRuleStr), EMPTY_STR);
				// The removed prefix length is ruleEndIndex - 6 + 6 + 1, which covers
				// "$WHEN$op$rules$". For the example above that is 16 characters.
				tempActionString = tempActionString
						.replaceFirst(
								Pattern.quote(tempActionString.substring(currentTokenStartIndex,
										currentTokenStartIndex + (ruleEndIndex - opStartIndex
												+ (WHEN_START_TOKEN).length() + 1))),
								EMPTY_STR);

				if (containsExpressions && expString.length() > 0) {
					tempActionString = tempActionString.replaceFirst(Pattern.quote(expString), EMPTY_STR);

				}

			} else {

				// A failing condition removes the whole token, content included.
				tempActionString = tempActionString.replaceFirst(Pattern.quote(tokenReceived), EMPTY_STR);

			}

		}

		// removing additional comma
		if (tempActionString.charAt(tempActionString.indexOf('[') + 1) == ',') {
			tempActionString = tempActionString.substring(0, tempActionString.indexOf('[') + 1)
					+ tempActionString.substring(tempActionString.indexOf('[') + 2);
		}

		return tempActionString;

	}

	/**
	 * Computes the reference of a property name prefixed with "top" by substituting the prefix with the reference of
	 * the top level page of the current step page
	 * 
	 * @param propertyName
	 *            property name prefixed with "top"
	 * @return String having the top level reference
	 */
	public String generateTopKeyReference(String propertyName) {
		// substring(3) relies on the caller having checked the "top" prefix. "top.X" leaves ".X"
		// appended to the top-level reference.
		return concat(getTools().getStepPage().getTopLevelPage().getReference(),
				propertyName.substring(3)); // top
	}

	/**
	 * Computes the reference of a property name prefixed with "primary" by substituting the prefix with the reference
	 * of the primary page
	 * 
	 * @param propertyName
	 *            property name prefixed with "primary"
	 * @return String having the primary page reference
	 */
	public String generatePrimaryKeyReference(String propertyName) {
		// substring(7) removes "primary", the same way as "top" above.
		return concat(getTools().getPrimaryPage().getReference(), propertyName.substring(7)); // primary
	}

	/**
	 * compute the $TOP$ token by substituting the "top" prefix
	 * 
	 * @param propertyName
	 *            property name prefixed with "top"
	 * @return String having the $TOP$ key token
	 */
	public String generateTopKeyToken(String propertyName) {
		return concat("$TOP$", propertyName.substring(3)); // top
	}

	/**
	 * compute the $PRIMARY$ token by substituting the "primary" prefix
	 * 
	 * @param propertyName
	 *            property name prefixed with "primary"
	 * @return String having the $PRIMARY$ key token
	 */
	public String generatePrimaryKeyToken(String propertyName) {
		return concat("$PRIMARY$", propertyName.substring(7)); // primary
	}

	/**
	 * @param tokendString
	 * @return String replacing Action property Tokens
	 */
	private String resolveActionConditionsTokens(String tokendString) {
		String tempTokenString = tokendString;
		try {
			PublicAPI tools = getTools();

			if (tokendString.contains($ACTIONWHENPROP$)) {
				// With no step page entry, the token is replaced by "", which then resolves to a
				// null operand in expressions.
				String entryHandle = tools.getIfPresent(tools.getStepPage().getReference()) != null
						? tools.getIfPresent(tools.getStepPage().getReference()).getEntryHandle() : "";
				// replace the token with the step page entry handle
				tokendString = org.apache.commons.lang.StringUtils.replace(tokendString, $ACTIONWHENPROP$,
						entryHandle);
			}

			// When tokens must be resolved before expressions are evaluated. Failed When blocks
			// are removed entirely, so their expressions are never evaluated.
			tokendString = replaceWhenKeyToken(tokendString);
			// Action expression evaluation token processing
			tokendString = evaluateActionWhenExpression(tokendString);
		} catch (Exception e) {
			// return the original string
			oLog.error("Resoving action string causes error" + e.getCause());
			return tempTokenString;
		}
		return tokendString;
	}

	/**
	 * Resolve the token String by replacing the tokens in the string to Clipboard reference
	 * 
	 * @param tokendString
	 * @return String replacing all Tokens
	 */
	public String resolveTokensInString(String tokendString) {
		PublicAPI tools = getTools();

		// replacing tokens with page references
		tokendString = org.apache.commons.lang.StringUtils.replace(tokendString, $CTX$,
				tools.getStepPage().getReference());
		ClipboardPage primaryPage = tools.getPrimaryPage();
		if (primaryPage != null) {
			tokendString = org.apache.commons.lang.StringUtils.replace(tokendString, $PRIMARY$,
					primaryPage.getReference());
		}
		tokendString = org.apache.commons.lang.StringUtils.replace(tokendString, $TOP$,
				tools.getStepPage().getTopLevelPage().getReference());

		tokendString = replaceParentsKeyToken(tokendString);

		tokendString = resolveActionConditionsTokens(tokendString);

		return tokendString;
	}

	/**
	 * Resolves a page name prefixed with "primary", "parent" or "top" into a clipboard reference; other names are
	 * returned unchanged
	 * 
	 * @param usingPage
	 *            page name to resolve
	 * @return resolved reference
	 */
	public String getResolvedRefernce(String usingPage) {
		String tempPage = usingPage.toLowerCase();
		// smartly detect and substitute the prefix
		if (tempPage.equals(PRIMARY) || tempPage.startsWith(PRIMARY_DOT)) { // primary
			usingPage = generatePrimaryKeyReference(usingPage);
		} else if (tempPage.equals(PARENT) || tempPage.startsWith(PARENT_DOT)) {// parent
			usingPage = generateParentsKeyReference(usingPage);
		} else if (tempPage.equals(TOP) || tempPage.startsWith(TOP_DOT)) {// top
			usingPage = generateTopKeyReference(usingPage);
		}

		return usingPage;
	}

	/**
	 * Replaces a leading ".", "primary", "parent" or "top" prefix with the matching token; other names are returned
	 * unchanged
	 * 
	 * @param usingPage
	 *            page name to tokenize
	 * @return tokenized page name
	 */
	public String generateTokensForString(String usingPage) {
		String tempPage = usingPage.toLowerCase();
		// smartly detect and substitute the prefix
		if (tempPage.startsWith(DOT)) {// context
			usingPage = concat($CTX$, usingPage);
		} else if (tempPage.equals(PRIMARY) || tempPage.startsWith(PRIMARY_DOT)) { // primary
			usingPage = generatePrimaryKeyToken(usingPage);
		} else if (tempPage.equals(PARENT) || tempPage.startsWith(PARENT_DOT)) {// parent
			usingPage = generateParentsKeyToken(usingPage);
		} else if (tempPage.equals(TOP) || tempPage.startsWith(TOP_DOT)) {// top
			usingPage = generateTopKeyToken(usingPage);
		}

		return usingPage;
	}

	/**
	 * The result is trimmed, so leading or trailing spaces in any part are dropped. A null part
	 * appends "null".
	 */
	private String concat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		// Trimming is also what makes a blank remainder vanish in the generate methods.
		return sb.toString().trim();
	}

	private IAutoStreamRuntime getAutoStreamRuntime() {
		PegaAPI context = (PegaAPI) getTools();
		PegaStreamAPI pega = (PegaStreamAPI) context;
		return pega.getAutoStreamRuntime();
	}

	/**
	 * Evaluates a when rule by name, or an expression when the name is prefixed with "#~exp~#"
	 * 
	 * @param whenRuleStr
	 * @return result of the evaluation
	 */
	@SuppressWarnings("boxing")
	private Boolean evaluateWhen(String whenRuleStr) {

		StringMap whenRuleMap = new HashStringMap();
		// pyBlockName is also set for expressions, but the map is used only for named rules.
		whenRuleMap.putIfAbsent("pyBlockName", whenRuleStr);

		// expressions are passed with a "#~exp~#" prefix
		if (whenRuleStr.startsWith("#~exp~#")) {
			// Strips the 7-character "#~exp~#" prefix.
			String exp = whenRuleStr.substring(7);
			return getAutoStreamRuntime().evaluateWhen(exp, null, false);
		} else {
			return getTools().evaluateWhen(whenRuleMap);
		}
	}

}
