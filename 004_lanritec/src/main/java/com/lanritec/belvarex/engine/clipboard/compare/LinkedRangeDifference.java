/*
 * A range difference that also links to the next one in a singly linked chain; the kind passed to
 * the superclass is read back to tell inserts (0) from deletes (1).
 */
package com.lanritec.belvarex.engine.clipboard.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

class LinkedRangeDifference extends RangeDifference {
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

	public static final String VERSION = ModuleVersion
			.register("$Id: LinkedRangeDifference.java,v 1.2 2007/02/28 16:40:01 devuser Exp $");

	static final int INSERT = 0;

	static final int DELETE = 1;

	LinkedRangeDifference fNext;

	LinkedRangeDifference() {
		// Kind 5 matches neither INSERT nor DELETE, so isInsert and isDelete both return false for
		// this node.
		super(5);
		fNext = null;
	}

	LinkedRangeDifference(LinkedRangeDifference next, int operation) {
		super(operation);
		fNext = next;
	}

	LinkedRangeDifference getNext() {
		return fNext;
	}

	boolean isDelete() {
		return kind() == 1;
	}

	boolean isInsert() {
		return kind() == 0;
	}

	void setNext(LinkedRangeDifference next) {
		fNext = next;
	}
}
