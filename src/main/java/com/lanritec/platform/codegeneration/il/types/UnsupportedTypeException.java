package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;

/**
 * {@link ILRuntimeException} representing the situation where a specific
 * {@link ILType} could not be handled by the processor.
 */
public class UnsupportedTypeException extends ILRuntimeException {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final long serialVersionUID = 1L;
	
	public UnsupportedTypeException(ILType type) {
		super("The type " + type + " is not supported in this context");
	}

	public UnsupportedTypeException(String reason, ILType type) {
		super("The type " + type + " is not supported in this context. " + reason);
	}

}
