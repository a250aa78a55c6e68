/*
 * Runtime exception for a reference that cannot be used; every constructor uses the message name
 * InvalidReference.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Thrown when a reference is invalid.
 */
public class InvalidReferenceException extends PRRuntimeException
{
	private static final String VERSION = ModuleVersion.register("$Id: InvalidReferenceException.java 14515 2011-09-23 15:35:56Z devuser8 $"); //$NON-NLS-1$
	static final long serialVersionUID = 1605070119251920000L;
	
	public InvalidReferenceException()
	{
		super ( "InvalidReference" );
	}
	
	/**
	 * Reference and reason are joined by a tab into the parameter string; e.g. ".A.B" and
	 * "missing" give ".A.B\tmissing".
	 */
	public InvalidReferenceException( String aReference, String aReason )
	{
		super ( "InvalidReference", aReference + "\t" + aReason );
	}
	
	
	public InvalidReferenceException( String aReference, String aReason, Throwable aCause )
	{
		super ( "InvalidReference", aReference + "\t" + aReason, aCause );
	}
}
