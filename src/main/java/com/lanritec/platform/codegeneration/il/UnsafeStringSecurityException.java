/*
 * IL runtime exception for a string rejected as unsafe; its message is the given text after a
 * fixed label.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;

public class UnsafeStringSecurityException extends ILRuntimeException
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	private static final long serialVersionUID = 1L;

	public UnsafeStringSecurityException( String exceptionMessage )
	{
		super( "UnsafeCodeSecurityException: " + exceptionMessage );
	}
}
