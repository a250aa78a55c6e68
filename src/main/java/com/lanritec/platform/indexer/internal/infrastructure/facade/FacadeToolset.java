/*
 * Static guards that throw IllegalArgumentException with the calling operation named in the
 * message.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Checks the facades make before they write or delete an instance for the indexer, so that a
 * page of another class, or one that may not be changed, never reaches the database.
 */
public final class FacadeToolset {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private FacadeToolset() {
	}

	/**
	 * @param page the instance to save or delete
	 * @param expectedClass the class the facade works on
	 * @param caller the facade operation, named in the error
	 * @throws IllegalArgumentException when the page is missing or of another class
	 */
	public static void checkPageInstance(ClipboardPage page, String expectedClass, String caller) {
		if (page == null) {
			throw new IllegalArgumentException(caller + ": no page given, expected an instance of " + expectedClass);
		}
		// The class name must match exactly, so a page of a subclass is also refused.
		// expectedClass itself must not be null.
		if (!expectedClass.equals(page.getClassName())) {
			throw new IllegalArgumentException(caller + ": expected an instance of " + expectedClass
					+ ", got one of " + page.getClassName());
		}
	}

	/**
	 * @throws IllegalArgumentException when the page is read only
	 */
	public static void checkWriteablePageInstance(ClipboardPage page, String caller) {
		// Has no null check of its own; running checkPageInstance first gives a null page the
		// clearer error.
		if (page.isReadOnly()) {
			throw new IllegalArgumentException(caller + ": the page of " + page.getClassName() + " is read only");
		}
	}
}
