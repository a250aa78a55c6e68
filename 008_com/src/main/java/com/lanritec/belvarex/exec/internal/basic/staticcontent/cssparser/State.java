/*
 * Holds one parser state: the token read, which of the listed states it is, and the CSS rules
 * gathered under it.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class State {
	
	private static final String VERSION = ModuleVersion.register("$Id: State.java 161815 2015-11-05 08:39:56Z SamLee $");
	/**
	 * The COMMENT, RTL_CONVERSION_REPLACE and AT_ states come in start and end pairs or as
	 * markers, beside the plain CSS token kinds.
	 */
	enum States {EMPTY, BLOCK_START, BLOCK_END, PROPERTY, SELECTOR, VALUE, AT_MEDIA, 
		COMMENT_START, COMMENT_END, RTL_CONVERSION_IGNORE, RTL_CONVERSION_REPLACE_START, RTL_CONVERSION_REPLACE_END, AT_REPLACE, ANNOTATION, COLON, SEMICOLON }
	boolean isLeaf = true;
	String token;
	States state;
	List<CSSRule> rules = new ArrayList<CSSRule>();
}
