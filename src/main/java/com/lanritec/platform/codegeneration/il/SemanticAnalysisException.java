/*
 * Exception type for semantic errors found while building IL. It only adds constructors that pass
 * a message, and optionally a cause, to ILRuntimeException.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;

/**
 * Thrown when a tree cannot be given a meaning in IL: an unresolvable type, a missing
 * conversion or a value that cannot be read as its declared type.
 */
public class SemanticAnalysisException extends ILRuntimeException
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	/**
	 * Throwable is serializable, so a fixed id keeps the serialized form from depending on one the
	 * compiler would compute.
	 */
	private static final long serialVersionUID = 1L;

	public SemanticAnalysisException( String message )
	{
		super( message );
	}

	public SemanticAnalysisException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
