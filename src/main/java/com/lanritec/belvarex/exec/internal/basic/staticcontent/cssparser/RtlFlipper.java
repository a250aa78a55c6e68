/*
 * Rewrites one CSS declaration for a right-to-left layout. flip is the only public entry point: it
 * renames the property through a fixed left/right map and, for a fixed set of properties (after
 * removing any vendor prefix), passes the value to a handler picked by property name, keeping a
 * trailing !important. All shared data are immutable static tables and precompiled patterns, so
 * calls share no mutable state and need no order. Handlers that split on spaces or commas first
 * turn commas inside parentheses into a _C_ marker and restore them afterwards.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public class RtlFlipper {
	private RtlFlipper() {
	}

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: RtlFlipper.java 0 2019-10-10 14:58:59Z - $");

	/**
	 * Also swallows the whitespace before !important, so flipValue can re-add exactly one space.
	 */
	private static final Pattern importantPattern = Pattern
			.compile("\\s*!important");

	/**
	 * Anchored vendor prefix such as "-webkit-", removed so prefixed properties reach the same
	 * value handlers.
	 */
	private static final Pattern browserPrefixPattern = Pattern
			.compile("^-[a-zA-Z]+-");

	private static final Pattern leftPattern = Pattern.compile("\\bleft\\b");

	private static final Pattern rightPattern = Pattern.compile("\\bright\\b");

	private static final Pattern spacePattern = Pattern.compile("\\s+");

	private static final Pattern commaPattern = Pattern.compile("\\s*,\\s*");

	/**
	 * Captures the number in front of a leading %, with optional sign, decimals and exponent.
	 */
	private static final Pattern percentPattern = Pattern
			.compile("^([+-]?\\d*(?:\\.\\d+)?(?:[Ee][+-]?\\d+)?)%");

	private static final Pattern borderRadiusSplitPattern = Pattern
			.compile("\\s*\\/\\s*");

	/**
	 * Matches any parenthesized group; group 1 is set only for an rgba or hsla prefix, and for
	 * "rgb(" the "rgb" lies outside the match and is copied through unchanged.
	 */
	private static final Pattern colorPattern = Pattern
			.compile("((?:rgb|hsl)a)?\\(([^\\)]*)\\)");

	/**
	 * The whole token must be a signed integer plus optional unit letters, so "0.5px" or "#aaa"
	 * fail.
	 */
	private static final Pattern singleValuePattern = Pattern
			.compile("^([-+]?\\d+)(\\w*)$");

	/**
	 * Leading property name of one transition item, including any whitespace before it.
	 */
	private static final Pattern transitionPropPattern = Pattern
			.compile("^\\s*([a-zA-Z\\-]+)");

	/**
	 * Used to drop the ".0" that float-to-string adds, so "75.0%" becomes "75%".
	 */
	private static final Pattern zeroDecimalPercentPattern = Pattern
			.compile("^([+-]?\\d*)(\\.0+)?(%)");

	/**
	 * Keys are lowercase and every pair is listed both ways, so each rename is its own inverse.
	 */
	private static final Map<String, String> propertiesFlipMap;

	static {
		HashMap<String, String> flipMap = new HashMap<String, String>();
		flipMap.put("border-left", "border-right");
		flipMap.put("border-bottom-right-radius", "border-bottom-left-radius");
		flipMap.put("border-bottom-left-radius", "border-bottom-right-radius");
		flipMap.put("border-top-right-radius", "border-top-left-radius");
		flipMap.put("border-top-left-radius", "border-top-right-radius");
		flipMap.put("border-left-color", "border-right-color");
		flipMap.put("border-left-style", "border-right-style");
		flipMap.put("border-left-width", "border-right-width");
		flipMap.put("border-right", "border-left");
		flipMap.put("border-right-color", "border-left-color");
		flipMap.put("border-right-width", "border-left-width");
		flipMap.put("border-right-style", "border-left-style");
		flipMap.put("left", "right");
		flipMap.put("margin-left", "margin-right");
		flipMap.put("margin-right", "margin-left");
		flipMap.put("padding-left", "padding-right");
		flipMap.put("padding-right", "padding-left");
		flipMap.put("right", "left");
		propertiesFlipMap = Collections.unmodifiableMap(flipMap);
	}

	/**
	 * Properties, without vendor prefix, whose values are rewritten; each has a branch in
	 * flipValue.
	 */
	private static final Set<String> propertiesValueFlipSet;

	static {
		Set<String> valueFlipSet = new HashSet<String>();
		valueFlipSet.add("background-position");
		valueFlipSet.add("background-position-x");
		valueFlipSet.add("border-radius");
		valueFlipSet.add("border-color");
		valueFlipSet.add("border-style");
		valueFlipSet.add("border-width");
		valueFlipSet.add("margin");
		valueFlipSet.add("padding");
		valueFlipSet.add("box-shadow");
		valueFlipSet.add("clear");
		valueFlipSet.add("float");
		valueFlipSet.add("text-align");
		valueFlipSet.add("direction");
		valueFlipSet.add("transition");
		valueFlipSet.add("transition-property");
		propertiesValueFlipSet = Collections.unmodifiableSet(valueFlipSet);
	}

	/**
	 * Name and value are flipped independently and joined with no spaces, e.g. ("margin-left",
	 * "10px") gives "margin-right:10px;" and ("float", "left") gives "float:right;".
	 */
	public static String flip(String property, String value) {
		String flippedProperty = flipProperty(property);
		String flippedValue = flipValue(property.toLowerCase(), value);
		return flippedProperty + ":" + flippedValue + ";";
	}

	private static String flipProperty(String property) {
		String flippedProp = propertiesFlipMap.get(property.toLowerCase());
		// Mapped names come back lowercase; unmapped names keep their original spelling and case.
		return flippedProp != null ? flippedProp : property;
	}

	private static String flipValue(String property, String value) {
		String flippedValue = value;
		Matcher matcher = browserPrefixPattern.matcher(property);
		if (matcher.find()) {
			// Splitting on the anchored prefix leaves "" at index 0 and the rest at index 1, e.g.
			// "-moz-box-shadow" becomes "box-shadow".
			property = browserPrefixPattern.split(property)[1]; // Remove
																// browser
																// prefix
		}
		// Properties outside the set return the value untouched, !important included.
		if (propertiesValueFlipSet.contains(property)) {
			boolean important = false;
			matcher = importantPattern.matcher(value);
			if (matcher.find()) {
				// Stripped before the handler so it does not count as an extra token.
				value = matcher.replaceAll("");
				important = true;
			}
			if (property.equals("background-position")
					|| property.equals("background-position-x")) {
				flippedValue = flipBackgroundPosition(value);
			} else if (property.equals("border-radius")) {
				flippedValue = flipBorderRadius(value);
			} else if (property.equals("border-color")
					|| property.equals("border-style")
					|| property.equals("border-width")
					|| property.equals("margin") || property.equals("padding")) {
				flippedValue = flipQuad(value);
			} else if (property.equals("box-shadow")) {
				flippedValue = flipBoxShadow(value);
			} else if (property.equals("clear") || property.equals("float")
					|| property.equals("text-align")) {
				flippedValue = flipLeftRight(value);
			} else if (property.equals("direction")) {
				flippedValue = flipDirection(value);
			} else if (property.equals("transition")
					|| property.equals("transition-property")) {
				flippedValue = flipTransition(value);
			}
			flippedValue = important ? (flippedValue + " !important")
					: flippedValue;
		}
		return flippedValue;
	}

	private static String flipBackgroundPosition(String value) {
		// left -> right
		Matcher matcher = leftPattern.matcher(value);
		// Right becomes left only when no standalone left word was found.
		if (matcher.find()) {
			value = matcher.replaceAll("right");
		} else {
			// right -> left
			matcher = rightPattern.matcher(value);
			if (matcher.find()) {
				value = matcher.replaceAll("left");
			}
		}

		// a leading percentage is mirrored, e.g. background-position: 25% 20px
		String[] parts = spacePattern.split(value);
		// Only one or two tokens get a leading percentage mirrored: "25% 20px" gives 100 - 25 =
		// 75.0, "75.0%", then "75%"; "12.5%" gives "87.5%". With three or more tokens percentages
		// stay as they are.
		if (parts.length == 1) {
			value = flipPercentage(parts[0]);
		} else if (parts.length == 2) {
			value = flipPercentage(parts[0]) + " " + parts[1];
		}
		return value;
	}

	private static String flipPercentage(String value) {
		Matcher matcher = percentPattern.matcher(value);
		if (matcher.find()) {
			String parseString = matcher.group(1);
			// Float subtraction concatenated to a string, so the result carries a ".0" tail for
			// whole numbers.
			String reversedString = 100 - Float.parseFloat(parseString) + "%";
			matcher = zeroDecimalPercentPattern.matcher(reversedString);
			if (matcher.find()) {
				reversedString = matcher.replaceAll("$1$3");
			}
			return reversedString;
		}
		return value;
	}

	private static String flipBorderRadius(String value) {
		String[] borderRadiusPartsArr = borderRadiusSplitPattern.split(value);
		// Horizontal and vertical radii on each side of the slash are flipped separately; more
		// than one slash returns the value unchanged.
		switch (borderRadiusPartsArr.length) {
		case 1:
			return flipCorners(borderRadiusPartsArr[0]);
		case 2:
			return flipCorners(borderRadiusPartsArr[0]) + " / "
					+ flipCorners(borderRadiusPartsArr[1]);
		}
		return value;
	}

	// 1 value: tl-tr-br-bl; 2 values: tl-br tr-bl; 3 values: tl tr-bl br; 4
	// values: tl tr br bl
	private static String flipCorners(String value) {
		String[] borderRadii = spacePattern.split(value);
		switch (borderRadii.length) {
		// "1px 2px" gives "2px 1px".
		case 2:
			// 1 and 3 are flipped, 2 and 4 are flipped
			return borderRadii[1] + " " + borderRadii[0];
		// Three values expand to four because mirroring makes bottom-right and bottom-left differ:
		// "1px 2px 3px" (tl 1, tr 2, br 3, bl 2) gives "2px 1px 2px 3px".
		case 3:
			// 2 and 4 are same so do 1 and 3
			return borderRadii[1] + " " + borderRadii[0] + " " + borderRadii[1]
					+ " " + borderRadii[2];
		case 4:
			// "a b c d" gives "b a d c"; a single value is symmetric and returned as is.
			return borderRadii[1] + " " + borderRadii[0] + " " + borderRadii[3]
					+ " " + borderRadii[2];
		}
		return value;
	}

	// 1 value: all four borders are same; 2 values: top-bottom right-left; 3
	// values: top right-left bottom; 4 values: top right bottom left
	private static String flipQuad(String value) {

		// If the value contains rgba(22,23,24,0.4) , temporarily replace the
		// commas in them to
		// detect spaces for the next step.
		Matcher matcher = colorPattern.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String rgbaContent = matcher.group(2);
			// Spaces around the commas are removed too and never restored, so "rgba(1, 2, 3, .5)"
			// comes back as "rgba(1,2,3,.5)".
			rgbaContent = rgbaContent.replaceAll("\\s*,\\s*", "_C_");
			matcher.appendReplacement(sb, "$1(" + rgbaContent + ")");
		}
		matcher.appendTail(sb);
		value = sb.toString();

		String[] values = spacePattern.split(value);
		StringBuffer finalValue = new StringBuffer();
		// Only the four-value form is asymmetric: "1px 2px 3px 4px" gives "1px 4px 3px 2px".
		if (values.length == 4) {
			finalValue.append(values[0]).append(" ").append(values[3])
					.append(" ").append(values[2]).append(" ")
					.append(values[1]);
		} else {
			finalValue.append(value);
		}
		// Revert the rgba()s to original value.
		return finalValue.toString().replaceAll("_C_", ",");
	}

	private static String flipBoxShadow(String value) {
		// If the value contains rgba(22,23,24,0.4) , temporarily replace the
		// commas in them to
		// detect commas for the next step.
		Matcher matcher = colorPattern.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String rgbaContent = matcher.group(2);
			// Only the commas are replaced; spaces inside the parentheses stay and become separate
			// tokens in flipShadow.
			rgbaContent = rgbaContent.replaceAll(",", "_C_");
			matcher.appendReplacement(sb, "$1(" + rgbaContent + ")");
		}
		matcher.appendTail(sb);
		value = sb.toString();

		// Each comma-separated shadow is flipped alone; results are rejoined with "," and no
		// space.
		String[] boxShadowParts = commaPattern.split(value);
		StringBuilder retString = new StringBuilder();
		for (String s : boxShadowParts) {
			retString.append(flipShadow(s).replaceAll("_C_", ",")).append(",");
		}
		// Drops the separator the loop appended after the last shadow.
		if (retString.lastIndexOf(",") == retString.length() - 1) {
			retString.deleteCharAt(retString.length() - 1);
		}
		return retString.toString();
	}

	private static String flipShadow(String value) {
		StringBuilder finalVal = new StringBuilder();
		String[] values = spacePattern.split(value);
		// A shadow may start with inset, e.g. inset 0 3px 5px -5px #aaa
		if ("inset".equals(values[0])) {
			finalVal.append("inset ");
			String[] newValues = new String[values.length - 1];
			for (int i = 1; i < values.length; i++) {
				newValues[i - 1] = values[i];
			}
			values = newValues;
		}
		// Only the horizontal offset is negated: "5px 3px #aaa" gives "-5px 3px #aaa" and "-2em 0"
		// gives "2em 0"; a non-integer first token returns the shadow as given.
		Matcher property = singleValuePattern.matcher(values[0]);
		if (!property.find()) {
			// If the regex does not match the pattern we are looking for ,
			// return value as is.
			return value;
		}
		finalVal.append(-1 * Integer.parseInt(property.group(1)))
				.append(property.group(2));
		for (int i = 1; i < values.length; i++) {
			finalVal.append(" ").append(values[i]);
		}
		return finalVal.toString();
	}

	private static String flipLeftRight(String value) {
		value = value.trim();
		// Case-insensitive match with lowercase output; any other value, e.g. "center", is
		// returned trimmed.
		return value.equalsIgnoreCase("left") ? "right" : value
				.equalsIgnoreCase("right") ? "left" : value;
	}

	private static String flipDirection(String value) {
		value = value.trim();
		// Swaps ltr and rtl case-insensitively; other values are returned trimmed.
		return value.equalsIgnoreCase("ltr") ? "rtl" : value
				.equalsIgnoreCase("rtl") ? "ltr" : value;
	}

	private static String flipTransition(String value) {
		// Each comma-separated item has its leading property renamed, e.g. "margin-left 0.3s,
		// opacity 1s" gives "margin-right 0.3s, opacity 1s".
		String[] valueList = commaPattern.split(value);
		StringBuffer finalValue = new StringBuffer();
		for (String prop : valueList) {
			Matcher matcher = transitionPropPattern.matcher(prop);
			if (matcher.find()) {
				String property = matcher.group(1);
				property = flipProperty(property);
				// The pattern is anchored, so only the leading name is replaced, along with any
				// whitespace before it.
				prop = matcher.replaceAll(property);
			}
			finalValue.append(prop).append(", ");
		}
		// Removes the last ", "; items are always rejoined with ", ".
		return finalValue.substring(0, finalValue.length() - 2);
	}
}
