/*
 * Pairs a value with its PageType tag as an immutable holder. The value is an untyped Object, so a
 * reader must cast it, and type() gives the tag that goes with it.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

public class Value {

	private static final String VERSION = "$Id: Value.java 165291 2015-11-25 08:44:47Z ChrisLee $";
	private final PageType pageType;
	private final Object value;

	public Value(PageType pageType, Object value) {
		this.pageType = pageType;
		this.value = value;
	}

	public PageType type() {
		return pageType;
	}

	public Object value() {
		return value;
	}

}
