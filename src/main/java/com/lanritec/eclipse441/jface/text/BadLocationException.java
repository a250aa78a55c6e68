package com.lanritec.eclipse441.jface.text;

/**
 * Checked exception for reporting illegal positions and ranges
 */
public class BadLocationException extends Exception {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID= 3257281452776370224L;


	public BadLocationException() {
		// no message
	}

	public BadLocationException(String message) {
		super(message);
	}
}
