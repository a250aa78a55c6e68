/*
 * Checked exception for failures while generating IL, built from a message alone or from a message
 * plus the exception that caused it.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ILGenerationException extends Exception
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	private static final long serialVersionUID = 1L;

	public ILGenerationException( String message )
	{
		super( message );
	}

	public ILGenerationException( String message, Exception cause )
	{
		super( message, cause );
	}

}
