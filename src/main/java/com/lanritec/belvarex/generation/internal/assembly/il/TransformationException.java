/*
 * Defines an unchecked exception that carries only a message, so transformation failures need no
 * throws clause.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.belvarex.priv.ModuleVersion;

public class TransformationException extends RuntimeException {
	private static final String VERSION = ModuleVersion.register("$Id:$");	
	
	private static final long serialVersionUID = 1L;

	public TransformationException(String message) {
		super(message);
	}
}
