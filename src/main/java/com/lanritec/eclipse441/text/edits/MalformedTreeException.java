/*
 * Unchecked exception that carries the parent and child TextEdit involved in a rejected tree
 * operation, plus a message; code in the same package can later replace the parent.
 */
package com.lanritec.eclipse441.text.edits;

import org.eclipse.text.edits.TextEdit;

public class MalformedTreeException extends RuntimeException {
	
	private static final long serialVersionUID= 1L;

	private TextEdit fParent;
	private TextEdit fChild;

	public MalformedTreeException(TextEdit parent, TextEdit child, String message) {
		super(message);
		fParent= parent;
		fChild=  child;
	}
	
	public TextEdit getParent() {
		return fParent;
	}
	
	public TextEdit getChild() {
		return fChild;
	}
	
	void setParent(TextEdit parent) {
		fParent= parent;
	}
}
