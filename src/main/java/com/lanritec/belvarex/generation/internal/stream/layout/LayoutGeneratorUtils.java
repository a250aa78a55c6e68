package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class has utility methods that are used in layout streams.
 */
public class LayoutGeneratorUtils {

	/**
	 * Checks whether the layout four levels above the section page is a flex (Flexbox or SimpleDiv) layout and the
	 * layout is nested, i.e. not of type LAYOUT.
	 * 
	 * @param pg_thisSectionPage
	 *            the section page; the primary page is used when null
	 * @param tools
	 *            the tools reference; taken from the current thread when null
	 * @return true when the parent is a flex layout and the layout is nested
	 */
	public static boolean pzIsParentFlex(ClipboardPage pg_thisSectionPage, PublicAPI tools) {
		boolean isParentFlex = false;
		boolean isNestedDynamicLayout = false;
		if (tools == null) {
			PRThread thrHandle = ThreadContainer.get();
			tools = (IStreamBuilderTools) thrHandle.getPublicAPI();
		}
		if (tools != null) {
			// A null section page falls back to the primary page of the tools. That page must
			// itself be non-null.
			if (pg_thisSectionPage == null) {
				pg_thisSectionPage = tools.getPrimaryPage();
			}
			// Walk up four more levels from the parent of the section page
			ClipboardPage cpCurrentLayoutPg = pg_thisSectionPage.getParentPage();
			// Four levels above the section page's parent, which puts the layout page five levels
			// above the section page. If the chain runs out first the result is false.
			int i = 4;
			while (cpCurrentLayoutPg != null && i > 0) {
				cpCurrentLayoutPg = cpCurrentLayoutPg.getParentPage();
				i--;
			}
			if (cpCurrentLayoutPg != null) {
				ClipboardProperty pyLayoutMode = cpCurrentLayoutPg.getIfPresent("pyLayoutMode");
				ClipboardProperty pyType = cpCurrentLayoutPg.getProperty("pyType");
				isParentFlex = pyLayoutMode != null && (pyLayoutMode.getStringValue().equalsIgnoreCase("Flexbox")
						|| pyLayoutMode.getStringValue().equalsIgnoreCase("SimpleDiv"));
				// A missing pyType counts as nested as well. Only an explicit "LAYOUT" value, in
				// any case, counts as top level.
				isNestedDynamicLayout = (pyType != null && !pyType.getStringValue().equalsIgnoreCase("LAYOUT"))
						|| pyType == null;
			}
		} else {
			// With no tools the method logs and returns false rather than throwing.
			oLog.fatal(" Could not obtain the tools reference");
		}
		return isParentFlex && isNestedDynamicLayout;
	}

	/**
	 * Verify if the specified property has static value or expression
	 * 
	 * @param strInput
	 *            value to be examined
	 * @return true for literal values or constants (including quoted strings and @baseclass references)
	 */
	public static boolean isLiteral(String strInput) {

		// A null input throws here; only the numeric helpers accept null.
		strInput = strInput.trim();
		int len = strInput.length();

		if (len == 0)
			return true; // Empty values are static anyway

		// Quoted strings are literal unless they contain an unescaped inner quote
		if (strInput.charAt(0) == '\"' && strInput.charAt(len - 1) == '\"') {

			// Strips the outer quotes. An inner quote makes the value non-literal unless a
			// backslash comes before it or it is the last character left.
			strInput = strInput.substring(1, len - 1);
			while (strInput.length() > 0) {
				// possible escaped string quote?
				if (strInput.indexOf("\"") < 0) {
					break;
				}

				int idx = strInput.indexOf("\"");

				// success only if looking at an escaped string quote. i.e. failure
				// is when
				// looking at a regular, unescaped quote
				if (idx == 0 || (idx > 0 && strInput.charAt(idx - 1) != '\\' && idx < (strInput
						.length() - 1))) {
					return false;
				}

				// otherwise step past this string escape sequence and keep
				// looking
				strInput = strInput.substring(idx + 1);
			}
			return true;
		}
		// Any "@baseclass" reference counts as literal. The test ignores case and comes before the
		// general '@' rule below.
		if (strInput.toLowerCase().indexOf("@baseclass") > -1)
			return true;
		if (strInput.indexOf("@") > -1)
			return false;
		if (strInput.indexOf("<current>") > -1)
			return false;
		if (strInput.indexOf("<current-value>") > -1)
			return false;

		// Relative forms "+=n", "-=n", "*=n", "/=n" and "%=n" followed by an integer
		// are not literal
		if (strInput.length() >= 2
				&& ((strInput.charAt(0) == '+' && strInput.charAt(1) == '=')
						|| (strInput.charAt(0) == '-' && strInput.charAt(1) == '=')
						|| (strInput.charAt(0) == '*' && strInput.charAt(1) == '=')
						|| (strInput.charAt(0) == '/' && strInput.charAt(1) == '=') || (strInput
						.charAt(0) == '%' && strInput.charAt(1) == '='))) {
			String subStr = strInput.substring(2);
			if (isInteger(subStr))
				return false;
		}

		// Dates of format: 20070701T090000.000 GMT should be considered as literal
		if ((strInput.indexOf(".") != -1) && (strInput.lastIndexOf(" GMT") > -1)
				&& (strInput.lastIndexOf(" GMT") > strInput.indexOf(".")))
			return true;

		// Values with no '.' are literal, so plain words and integers such as "abc" or "42" count
		// as static. Values with a '.' count only if they parse as a double, e.g. "1.5" yes and
		// ".pyLabel" no.
		if (strInput.indexOf(".") == -1) // and not " GMT" case above
			return true;

		if (isDouble(strInput))
			return true;
		return false;
	}

	/**
	 * Checks whether the value parses as an integer
	 * 
	 * @param strInput
	 *            value to be tested
	 * @return true for integer values or constants
	 */
	public static boolean isInteger(String strInput) {

		if (strInput == null)
			return false;

		try {
			(new Integer(strInput)).intValue();
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Checks whether the value parses as a double
	 * 
	 * @param strInput
	 *            value to be tested
	 * @return true for double values or constants
	 */
	public static boolean isDouble(String strInput) {

		if (strInput == null)
			return false;

		try {
			(new Double(strInput)).doubleValue();
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * This method determines the layout type
	 * 
	 * @param pgSectionPage
	 *            this is the section page
	 * 
	 * @return returns the layout type
	 * 
	 */
	public static String pzGetLayoutType(ClipboardPage pgSectionPage) {
		// uses .pyBodyType

		// Next is the good ol' .pySectionBody(1) clipboard page
		ClipboardProperty cp_SectionBody = pgSectionPage.getIfPresent(".pySectionBody(1)");
		String sReturnLayoutType = "";
		if (cp_SectionBody == null) {
			return "";
		}

		ClipboardPage pg_SectionBody = cp_SectionBody.getPageValue();

		// Get the layout type here
		String sBodyType = pg_SectionBody.getStringIfPresent("pyBodyType");

		// Check action on it to see which bodytype has been set
		if ("ACTION".equalsIgnoreCase(sBodyType)) {
			// For an action body, drill down one level to .pySectionBody(2)
			// to get the layout data
			cp_SectionBody = pgSectionPage.getIfPresent(".pySectionBody(2)");
			if (cp_SectionBody == null) {
				return "";
			}

			pg_SectionBody = cp_SectionBody.getPageValue();

			// Get the layout type here
			sBodyType = pg_SectionBody.getStringIfPresent("pyBodyType");
		}

		// Dynamic containers, layout groups and dynamic column containers
		if ("SIMPLELAYOUT".equalsIgnoreCase(sBodyType))
		{
			// First the repeat many dynamic layout container
			if ("DYNAMIC".equalsIgnoreCase(pg_SectionBody.getString("pyRepeatDirection")))
				sReturnLayoutType = "DYNAMICREPEATING";
			else if (!"".equals(pgSectionPage.getString("pyLayoutGroupTemplateType"))
					&& "true".equals(pgSectionPage.getString("pyIsRepeatLayoutGroup"))) {
				sReturnLayoutType = "DYNAMICLAYOUTGROUP";
			} else if (!"".equals(pgSectionPage.getString("pyLayoutGroupTemplateType")))
				sReturnLayoutType = "LAYOUTGROUP";
			else if (!"".equals(pgSectionPage.getString("pyTemplateType"))) {
				sReturnLayoutType = "DYNAMICCOLUMN";
			} else {

				sReturnLayoutType = "DYNAMICLAYOUT";
			}
		}
		// repeating layouts
		else if ("REPEATING".equalsIgnoreCase(sBodyType)) {
			String sRepeatDirection = pg_SectionBody.getString("pyRepeatDirection");
			// An empty repeat direction yields "" rather than "REPEAT".
			if ("".equals(sRepeatDirection)) {
				return "";
			}

			// special handling for grids
			if ("RepeatGrid".equalsIgnoreCase(sRepeatDirection)) {
				// The result is upper-cased either way, e.g. "RepeatGrid" becomes "REPEATGRID" and
				// "Row" becomes "REPEATROW".
				sReturnLayoutType = sRepeatDirection;
			} else {
				sReturnLayoutType = "REPEAT" + sRepeatDirection;
			}

			// Case insensitive, so normalize it
			sReturnLayoutType = sReturnLayoutType.toUpperCase();
		}
		// included sections
		else if ("INCLUDE".equalsIgnoreCase(sBodyType)) {
			sReturnLayoutType = "SECTIONINCLUDE";
		}
		// next comes handling necessary for report layouts
		else if ("".equalsIgnoreCase(sBodyType)) {
			ClipboardProperty cp_pyTable = pg_SectionBody.getIfPresent(".pyTable");
			// Making sure that the table is present
			if (cp_pyTable == null) {
				return "";
			}

			ClipboardPage pg_pyTable = cp_pyTable.getPageValue();
			String sLayoutFormatType = "";
			if (pg_pyTable != null) {
				sLayoutFormatType = pg_pyTable.getString("pyLayoutFormatType");
			}

			sReturnLayoutType = sLayoutFormatType;
		}

		return sReturnLayoutType;
	}

	/**
	 * Appends px to unitless numeric values of length-based CSS properties, strips units from zero values and, for
	 * multi-value properties, replaces commas with spaces.
	 */
	public static String pzCSSAddpx(String cssFileContent) {
		// A ';' is added so the last declaration still ends in a terminator and can match. It is
		// removed again before returning.
		cssFileContent = cssFileContent + ";";
		// properties whose values may hold several space separated parts; commas in them become spaces
		String[] FOUR_VALUE_PROPERTIES = { "background-position", "background", "border", "margin", "column-gap", "padding",
				"border-spacing", "border-radius", "rotation-point" };
		String[] EXCLUDED_PROPERTIES = { "line-height" };
		// properties whose numeric values get 'px' appended
		Object[] cssProperties = { "line-height", "background-position", "border", "border-bottom", "border-bottom-width", "border-left", "border-left-width",
				"border-right", "border-right-width", "border-top", "border-top-width", "border-width", "outline", "outline-width", "border-bottom-left-radius",
				"border-bottom-right-radius", "border-top-left-radius", "border-top-right-radius", "box-shadow", "height", "max-height", "max-width", "min-height",
				"min-width", "width", "font", "font-size", "grid-columns", "grid-rows", "margin", "margin-bottom", "margin-left", "margin-right", "margin-top",
				"-moz-column-gap", "-webkit-column-gap", "column-gap", "-moz-column-rule", "-webkit-column-rule", "column-rule", "-moz-column-rule-width",
				"-webkit-column-rule-width", "column-rule-width", "-moz-column-width", "-webkit-column-width", "column-width", "padding", "padding-bottom",
				"padding-left", "padding-right", "padding-top", "bottom", "left", "right", "top", "border-spacing", "letter-spacing", "text-indent", "word-spacing",
				"text-outline", "text-shadow", "perspective", "-webkit-perspective", "outline-offset", "clip", "background-size", "columns", "-webkit-columns",
				"-moz-columns", "border-image-slice", "border-image-slice", "border-image", "border-radius", "rotation-point", "background", "vertical-align" };

		// sort by length, then alphabetically, before building the alternation
		Arrays.sort(cssProperties, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				String _o1 = (String) o1;
				String _o2 = (String) o2;
				if (_o1.length() != _o2.length()) {
					return _o1.length() - _o2.length();
				} else {
					return _o1.compareTo(_o2);
				}
			}
		});
		// Group 1 takes leading non-word characters, group 2 the property name, group 3
		// whitespace, and group 4 the ':' value up to and including ';' or '}'. Only group 4 is
		// rewritten; the others are put back unchanged.
		StringBuilder sb = new StringBuilder("([\\W_]*)(");
		int index;
		for (index = 0; index < cssProperties.length - 1; index++) {
			sb.append(cssProperties[index]).append("|");
		}
		sb.append(cssProperties[index]);
		sb.append(")(\\s*)(:[^;^}]*[;}])");
		Pattern linePattern = Pattern.compile(sb.toString());
		Matcher lineMatcher = linePattern.matcher(cssFileContent);

		sb = new StringBuilder("(");
		for (index = 0; index < FOUR_VALUE_PROPERTIES.length - 1; index++) {
			sb.append(FOUR_VALUE_PROPERTIES[index]).append("|");
		}
		sb.append(FOUR_VALUE_PROPERTIES[index]);
		sb.append(")");
		String commaRemoverRegExp = sb.toString();

		sb = new StringBuilder("\\s*(");
		for (index = 0; index < EXCLUDED_PROPERTIES.length - 1; index++) {
			sb.append(EXCLUDED_PROPERTIES[index]).append("|");
		}
		sb.append(EXCLUDED_PROPERTIES[index]);
		sb.append(")\\s*");
		String excludedPropertiesRegExp = sb.toString();

		// \\b is for avoiding string started with number like 2ix-resp, 16ix-resp
		Pattern propValuePattern = Pattern.compile("(?<=[^#])\\b(?!0+[\\s+;,)}])(\\d*\\.?\\d+)([\\s+;,)/}])");
		StringBuffer replacer = new StringBuffer();
		while (lineMatcher.find()) {
			String propertyName = lineMatcher.group(2);
			String toReplace = lineMatcher.group(4);
			// The whole name must match, so "line-height" values are passed over and keep their
			// unitless numbers.
			if (propertyName.matches(excludedPropertiesRegExp)) {
				continue;
			}
			Matcher propValueMatcher = propValuePattern.matcher(toReplace);
			// append px, strip units from zero values and drop units left without a number
			String _currentLine = propValueMatcher.replaceAll("$1px$2").replaceAll("(?<![\\d])0(px|cm|%|in|mm|em|ex|pt|pc)", "0")
					.replaceAll("(?<=[:\\s])(px|cm|%|in|mm|em|ex|pt|pc)(?=[;}\\s*])", "");
			// The name must match a multi-value property as a whole. Only then are commas replaced
			// by spaces, e.g. "1,2" becomes "1 2" after px is added.
			String currentLine = propertyName.matches(commaRemoverRegExp) ? _currentLine.replaceAll(",", " ") : _currentLine;
			// concates all group values
			lineMatcher.appendReplacement(replacer, Matcher.quoteReplacement(lineMatcher.group(1) + lineMatcher.group(2) + lineMatcher.group(3) + currentLine));
		}
		lineMatcher.appendTail(replacer);
		// removing the last added ;
		String returnString = replacer.toString();
		// Removes the ';' added at the start. This relies on appendTail keeping that trailing
		// character as it is.
		returnString = returnString.substring(0, returnString.length() - 1);
		return returnString;
	}

	/**
	 * This method handles assists in setting up the activity attached to the Deferred load retrieval on the section
	 * 
	 * @param pg_thisSection
	 *            this is the section page
	 * 
	 * @param assembler
	 *            streambuilder
	 * 
	 * 
	 */
	public static void DeferLoadRetrievalActivity(ClipboardPage pg_thisSection, ClipboardPage pyGenJava, AssemblyStreamSupport assembler) {
		// some special logic to set up a particular deferred load retrieval
		// activity on the page
		String strDeferLoadRetrievalActivity = pg_thisSection.getString("pyDeferLoadRetrievalActivity");
		if (!("".equals(strDeferLoadRetrievalActivity))) {
			// Make a new "parameters page" to pass into the activity
			assembler.emitln("ParameterPage newParamsPage = new ParameterPage();");
			// the configured activity parameters are copied into the
			// parameter page
			ClipboardProperty cp_activityParams = pg_thisSection.getIfPresent("pyDeferLoadRetrievalActivityParams");
			if (cp_activityParams != null && cp_activityParams.isPage()) {
				ClipboardPage pg_activityParams = cp_activityParams.getPageValue();
				Collection propertiesCollection = pg_activityParams.values();
				Iterator propertiesIter = propertiesCollection.iterator();
				assembler.emitln("String strPropertyValue=\"\";");
				assembler.emitln("String[] arReturn;");
				while (propertiesIter.hasNext()) {
					ClipboardProperty cp_thisProperty = (ClipboardProperty) propertiesIter.next();
					String propertyName = cp_thisProperty.getName();
					String propertyValue = cp_thisProperty.getStringValue();
					if (!("".equals(propertyValue))) {
						// The configured text becomes the default value. If the expression fails
						// at runtime the parameter is set to "", not to the literal.
						assembler.emit("strPropertyValue=\"").emitEscaped(propertyValue).emitln("\";");
						assembler.emitln("arReturn = new String[2];");
						// evaluate the value as an expression at runtime
						assembler.emit("if (com.belvarex.generated.pega_rules_decision.EvaluateExpression(null,tools.getPrimaryPage(),\"")
						.emitEscaped(propertyValue)
						.emitln("\",arReturn)){");
						assembler.emitln("strPropertyValue = arReturn[0];");
						assembler.emitln("}else {");
						assembler.emitln("strPropertyValue = \"\";");
						assembler.emitln("}");
						// Property names are emitted without escaping, and so is the activity name
						// below.
						assembler.emitln("newParamsPage.putString(\"" + propertyName + "\", strPropertyValue);");
					} else {
						assembler.emitln("newParamsPage.putString(\"" + propertyName + "\", \"\");");
					}
				}
			}

			// placeholder so the parameter page is never empty
			assembler.emitln("newParamsPage.putString(\"pyTempPlaceHolder\", \"TempPlaceHolder\");");

			assembler.emitln("HashStringMap keys = new HashStringMap();");
			assembler.emitln("keys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");");
			// The activity is resolved against the class of the step page at runtime.
			assembler.emitln("keys.putString(\"pyClassName\",  tools.getStepPage().getString(\"pxObjClass\") );");
			assembler.emitln("keys.putString(\"pyActivityName\", \"" + strDeferLoadRetrievalActivity + "\");");
			assembler.emitln("try{");
			assembler.emitln("tools.doActivity(keys, tools.getStepPage(), newParamsPage);");
			// Failures in the generated code are logged, not rethrown, so rendering carries on
			// without the deferred activity.
			assembler.emitln("}catch(RuleNotFoundException e){");
			assembler.emitln("oLog.error(\"Unable to find Defer load activity\"+e.getMessage());");
			assembler.emitln("}catch(Exception e){");
			assembler.emitln("oLog.error(\"Error calling defer load activity\"+e.getMessage());");
			assembler.emitln("}");

		}
	}

	private static final String VERSION = ModuleVersion.register("$Id: LayoutGeneratorUtils.java 203713 2016-07-15 09:32:11Z devuser $");
	private static final LogHelper oLog = new LogHelper(LayoutGeneratorUtils.class);
}
