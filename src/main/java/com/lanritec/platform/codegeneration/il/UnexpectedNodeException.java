/*
 * IL runtime exception raised when a visitor meets a node class it does not handle; the message
 * names that node's runtime class.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

public class UnexpectedNodeException extends ILRuntimeException
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	private static final long serialVersionUID = 1L;

	public UnexpectedNodeException( ILNode unexpectedNode )
	{
		// unexpectedNode must not be null, because getClass is called on it to build the message.
		super( "Unexpected node type " + unexpectedNode.getClass() );
	}
}
