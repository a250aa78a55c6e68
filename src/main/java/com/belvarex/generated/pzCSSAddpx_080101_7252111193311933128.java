/*
 * Rewrites CSS text so that plain numbers in length-style declarations gain a "px" unit, zero
 * lengths lose their unit, and for a few shorthand properties commas become spaces.
 * pzCSSAddpx08_01_01 turns the property list into one alternation regex and finds each "name:
 * value;" declaration. It sends each value through pzAddpxOutsideColours and a chain of replaceAll
 * calls, then rebuilds the text with appendReplacement and appendTail. A semicolon is appended
 * before scanning and cut off at the end, so a last declaration with no terminator still matches.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pzCSSAddpx_080101_7252111193311933128 extends pega_uiengine_pzcssengine implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcssengine.class);

  /**
   * @see com.lanritec.belvarex.pub.runtime.Function#invoke(java.lang.Object[])
   */
  public Object invoke(Object[] aArgs) throws Exception {
    String pzReturnValue = pzCSSAddpx08_01_01((String)(aArgs[0]));
    return pzReturnValue;
  }

  /**
   * Worked case: in "width: 10;", group 2 is "width" and group 4 is ": 10;". The value pattern
   * turns "10;" into "10px;", so the output is "width: 10px;". Unlisted declarations and text
   * between declarations are copied unchanged.
   */
  public static final String pzCSSAddpx08_01_01(String cssFileContent) {
		// Append (;) to the end of the content.
	    cssFileContent = new StringBuilder().append(cssFileContent).append(";").toString();
		String[] FOUR_VALUE_PROPERTIES = {"background-position", "background", "border", "margin",
				"column-gap", "padding", "border-spacing", "border-radius","rotation-point"};

		String[] EXCLUDED_PROPERTIES = {"line-height"};

		Object[] cssProperties = {"line-height", "background-position", "border", "border-bottom", "border-bottom-width","border-left", "border-left-width", "border-right", "border-right-width",
				"border-top", "border-top-width", "border-width", "outline", "outline-width",
				"border-bottom-left-radius", "border-bottom-right-radius",
				"border-top-left-radius", "border-top-right-radius", "box-shadow", "height", "max-height", 
				"max-width", "min-height", "min-width", "width", "font", "font-size", 
				"grid-columns","grid-rows", 
				"margin", "margin-bottom", "margin-left", "margin-right", "margin-top",
				"-moz-column-gap", "-webkit-column-gap", "column-gap",
				"-moz-column-rule", "-webkit-column-rule", "column-rule",
				"-moz-column-rule-width", "-webkit-column-rule-width","column-rule-width",
				"-moz-column-width", "-webkit-column-width", "column-width", 
				"padding","padding-bottom", "padding-left", "padding-right", "padding-top",
				"bottom", "left", "right", "top",
				"border-spacing", "letter-spacing", "text-indent", "word-spacing",
				"text-outline", "text-shadow", "perspective", "-webkit-perspective","outline-offset",
				"clip", "background-size", "columns", "-webkit-columns", "-moz-columns", 
				"border-image-slice", "border-image-slice", "border-image", 
				"border-radius","rotation-point" ,"background", "vertical-align"};

		// Sort property names by length, then alphabetically.
		Arrays.sort(cssProperties, new Comparator() {
			// Shorter names sort first. A shorter alternative such as "border" fails on
			// "border-bottom:" because ":" must follow the name, so the regex backtracks and the
			// longer name still matches.
			public int compare(Object o1, Object o2) {
				String _o1 = (String) o1;
				String _o2 = (String) o2;

				if (_o1.length() != _o2.length())
					return _o1.length() - _o2.length();

				return _o1.compareTo(_o2);
			}
		});

		// Regular expressions to look for line and four value properties.
		StringBuilder sb = new StringBuilder("([\\W_]*)(");
		// Group 1 takes any run of non-word characters or underscores before the name and writes
		// it back unchanged. The loop joins all names but the last with "|", so the array must not
		// be empty.
		int index = 0;
		while (index < cssProperties.length - 1) {
			sb.append(cssProperties[index++]).append("|");
		}
		sb.append(cssProperties[index]);
		// Group 4 runs from the colon through the first ";" or "}", including that terminator, so
		// the value patterns see it after the last number.
		sb.append(")(\\s*)(:[^;^}]*[;}])");

		Pattern linePattern = Pattern.compile(sb.toString());

		Matcher lineMatcher = linePattern.matcher(cssFileContent);

		sb = new StringBuilder("(");
		index = 0;

		while (index < FOUR_VALUE_PROPERTIES.length - 1) {
			sb.append(FOUR_VALUE_PROPERTIES[index++]).append("|");
		}
		sb.append(FOUR_VALUE_PROPERTIES[index]);
		sb.append(")");

		// Used with String.matches, which must match the whole name: "border" qualifies,
		// "border-top" does not.
		String commaRemoverRegExp = sb.toString();

		sb = new StringBuilder("\\s*(");
		index = 0;

		while (index < EXCLUDED_PROPERTIES.length - 1) {
			sb.append(EXCLUDED_PROPERTIES[index++]).append("|");
		}
		sb.append(EXCLUDED_PROPERTIES[index]);
		sb.append(")\\s*");

		String excludedPropertiesRegExp = sb.toString();

		// Start Processing the line statements.
		Pattern propValuePattern = Pattern
        		.compile("(?<=[^#])\\b(?!0+[\\s+;,)}])(\\d*\\.?\\d+)([\\s+;,)/}])");

		StringBuffer replacer = new StringBuffer();

		String currentLine;
		while (lineMatcher.find()) {
			String propertyName = lineMatcher.group(2);

			String toReplace = lineMatcher.group(4);

			// Skipped declarations get no appendReplacement, so their text is copied out by the
			// next appendReplacement or by appendTail.
			if (propertyName.matches(excludedPropertiesRegExp))
				continue;

			// A number is rewritten only if it follows a character other than "#", starts at a
			// word boundary, is not all zeros before a separator, and is followed by whitespace,
			// "+", ";", ",", ")", "/" or "}". So "10em" and "#123" stay as they are, and "0;" gets
			// no unit.
			Matcher propValueMatcher = propValuePattern.matcher(toReplace);

			// First appends "px" to bare numbers outside colour functions ("margin: 5 10;" becomes "margin: 5px 10px;").
			// Then it strips any unit from a lone zero ("0em" becomes "0"). Then it removes a unit
			// left without a number after ":" or whitespace.
			String _currentLine = pzAddpxOutsideColours(propValueMatcher, toReplace)
					.replaceAll("(?<![\\d.])0(px|cm|%|in|mm|em|ex|pt|pc)", "0")
					.replaceAll(
							"(?<=[:\\s])(px|cm|%|in|mm|em|ex|pt|pc)(?=[;}\\s*])",
							"");

			// For multi-value properties, commas outside parentheses become spaces, so "margin: 1,2" ends up as
			// "margin: 1px 2px".
			currentLine = propertyName.matches(commaRemoverRegExp) ? _currentLine
					.replaceAll(",(?![^()]*\\))", " ") : _currentLine;
			lineMatcher.appendReplacement(replacer, Matcher.quoteReplacement(
 					new StringBuilder(lineMatcher.group(1))
			        .append(lineMatcher.group(2))
			        .append(lineMatcher.group(3))
			        .append(currentLine).toString()));
		}
		lineMatcher.appendTail(replacer);
		
		String returnString = replacer.toString();
        // Drops the final character, which is the ";" appended at the start.
        returnString = returnString.substring(0,(returnString.length() - 1));
		
		return returnString;
	}

  /**
   * Splits the value around rgb, rgba, hsl and hsla calls, ignoring case, and applies "$1px$2"
   * only to the pieces between them. For example, "1 solid rgb(10,20,30);" becomes "1px solid
   * rgb(10,20,30);". reset reuses the caller's pattern on each piece.
   */
  private static String pzAddpxOutsideColours(Matcher valueMatcher, String value) {
		Matcher colourMatcher = Pattern.compile("(?i)\\b(?:rgb|hsl)a?\\([^)]*\\)").matcher(value);
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (colourMatcher.find()) {
			out.append(valueMatcher.reset(value.substring(last, colourMatcher.start())).replaceAll("$1px$2"));
			out.append(colourMatcher.group());
			last = colourMatcher.end();
		}
		out.append(valueMatcher.reset(value.substring(last)).replaceAll("$1px$2"));
		return out.toString();
	}


  /**
   * getRuleSetForUnqualifiedVersion returns entries 4 and 2, in that order; pzGetMetaData returns
   * this same array, not a copy.
   */
  private static final String[] pzMetadataString = {"pzCSSAddpx",
      "RULE-UTILITY-FUNCTION PZCSSENGINE PZCSSADDPX #20180713T133346.650 GMT",
      "08-01-01",
      "20180713T133346.650 GMT",
      "Pega-UIEngine",
      "Final"
      };

public final String[] pzGetMetaData() { return pzMetadataString; }

public static String[] getRuleSetForUnqualifiedVersion(){
   String[] pzReturn = {pzMetadataString[4],pzMetadataString[2]};
   return pzReturn;
}

}
