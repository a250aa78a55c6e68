package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * CSS - parser and formatter.
 * 
 */
public interface ICSSParser {
	public static final String RTL = "rtl";
	
	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: ICSSParser.java 0 2019-10-10 14:59:49Z - $");

	// reset the formatting mode mCurrentMode - should be called for each stream
	// formatting.
	void setMode(String aMode);
	
	void disableAnnotationParsing();
	void enableAnnotationParsing();

	// append the content to mContent
	public void appendContent(String aContent);

	// reset content to mContent with the given one.
	public void setContent(String aStyle);

	// mIES9_CSS will be set the the given value
	public void setForIE9(boolean aForIE9);

	// set the selectors
	public void setSelectors(Set aSelectors);

	// called to parse the content of mContent.
	public String parse();
}
