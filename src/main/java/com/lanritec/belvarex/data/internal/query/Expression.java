package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Root class that represents a general filtering expression
 */
public abstract class Expression {

	private static final String VERSION = ModuleVersion.register("$Id$");

	
	/**
	 * Shared child list for subclasses; each instance gets its own empty list.
	 */
	protected  List<Expression> children = new ArrayList<Expression>();
}
