package com.lanritec.belvarex.priv.markupgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Emits markup for section HTML.
 *
 */
public interface PRMarkupEmitter
{
	/**
	 * Interface fields are implicitly static and final, so registration runs once when the
	 * interface is initialised.
	 */
	static final String VERSION=ModuleVersion.register("$Id: PRMarkupEmitter.java 159188 2015-10-19 09:09:47Z asmith $");

	/** Generates the section html with markups.
	 * @param strSectionMarkup the section HTML
	 * @return the generated markup
	 */
	String emitMarkup(String strSectionMarkup);



}
