/*
 * Holds one CSS declaration as a name and value and writes it back as "name:value;". When output
 * is flipped for RTL, a non-blank replacement string wins; otherwise the work goes to RtlFlipper.
 * Its checks for an important flag, a browser prefix and the "src" name decide how CSSRule keys
 * it.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSProperty {

	private static final String VERSION = ModuleVersion.register("$Id: CSSProperty.java 159332 2015-10-20 08:28:40Z SamLee $");

	private static final String COLON = ":";
	private static final String SEMI_COLON = ";";
	private static final String BLANK = "";
	
	private static final String SRC = "src";
	
	/**
	 * Matches a value that starts with a vendor prefix, such as "-webkit-linear-gradient(...)",
	 * but not "linear-gradient".
	 */
	private static final Pattern browserPrefixPattern = Pattern.compile("^-[a-zA-Z]+-");
	
	
	private String name;
	private String value;
	private boolean ignoreRTLConversion = false;
	private String rtlReplacementString;

	/**
	 * Either flag can turn off RTL output: the property's own flag or the caller's flag. A
	 * property with an empty name or value gives "".
	 */
	public String toString(boolean isRTL, boolean ignoreRTLConversion) {
		if(isEmpty()) return BLANK;
		if(isRTL && !this.ignoreRTLConversion && !ignoreRTLConversion) {
			if(rtlReplacementString != null && rtlReplacementString.trim().length() > 0) {
				return getPropertyString(name, rtlReplacementString);
			}
			return RtlFlipper.flip(name, value);
		}
		return getPropertyString(name, value);
	}
	
	private static String getPropertyString(String name, String value) {
		return new StringBuilder().append(name).append(COLON).append(value).append(SEMI_COLON).toString();
	}

	public boolean isEmpty() {
		return StringUtils.isEmpty(name) || StringUtils.isEmpty(value);
	}

	public boolean containsBrowserPrefixValue() {
		Matcher matcher = browserPrefixPattern.matcher(value);
		return matcher.find();
	}
	
	public boolean isMarkedImportant() {
		// "red !important" and "red!important" both match; "red ! important" does not, since the
		// value must end with the exact text.
		return value.endsWith("!important");
	}

	public boolean nameContainsSrc() {
		return SRC.equals(name);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isIgnoreRTLConversion() {
		return ignoreRTLConversion;
	}

	public void setIgnoreRTLConversion(boolean ignoreRTLConversion) {
		this.ignoreRTLConversion = ignoreRTLConversion;
	}

	public String getRtlReplacementString() {
		return rtlReplacementString;
	}

	public void setRtlReplacementString(String rtlReplacementString) {
		this.rtlReplacementString = rtlReplacementString;
	}

}
