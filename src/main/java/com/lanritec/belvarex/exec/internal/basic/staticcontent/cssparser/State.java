/*
 * Holds one parser state: its kind from States, the token text, and the CSSRule list it collects,
 * with isLeaf starting true.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class State {

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: State.java 0 2019-10-10 14:58:59Z - $");

	enum States {
		EMPTY, BLOCK_START, BLOCK_END, PROPERTY, SELECTOR, VALUE, AT_MEDIA, COMMENT_START, COMMENT_END, RTL_CONVERSION_IGNORE, RTL_CONVERSION_REPLACE_START, RTL_CONVERSION_REPLACE_END, AT_REPLACE, ANNOTATION, COLON, SEMICOLON
	};

	/**
	 * Package-private fields with no accessors; same-package code reads and sets them directly.
	 */
	States state;

	String token;

	List<CSSRule> rules = new ArrayList<CSSRule>();

	boolean isLeaf = true;
}
