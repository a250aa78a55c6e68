package com.lanritec.belvarex.serviceclient.operation.handler.custom;

/**
 * The kinds of value a {@link Page} holds under a name.
 */
public enum PageType {
	/** a single text value */
	STRING,
	/** a list of text values */
	STRING_LIST,
	/** an embedded page */
	PAGE,
	/** a list of embedded pages */
	PAGE_LIST
}
