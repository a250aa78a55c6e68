/*
 * Handles the "otherwise" tag name only by recording a message that the tag is valid only inside a
 * choose tag; handleTag writes no code and ignores both the tag and the visitor.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class OtherwiseTagHandler extends DefaultTagHandler
{
	private static final String VERSION = ModuleVersion.register( "$Id: OtherwiseTagHandler.java 596 2009-10-05 15:57:42Z devuser1 $" );
	private static final LogHelper oLog = new LogHelper( OtherwiseTagHandler.class );

	public OtherwiseTagHandler( final StreamBuilderAssembler aAssembler )
	{
		super( aAssembler );
	}

	/**
	 * getTagNames returns this array itself, so every caller sees the same instance.
	 */
	private final String[] oTagNames = new String[] { "otherwise" };

	/** {@inheritDoc} */
	@Override
	public String[] getTagNames()
	{
		return oTagNames;
	}

	@Override
	public void handleTag( final JSPNode.CustomTag aTag,
	                       final JSPGenerator.GenerateVisitor aVisitor )
		throws JSPException
	{
		// The problem is reported as a message rather than thrown, so generation goes on; this
		// method never raises the declared JSPException.
		addMessage( "otherwise tag: The otherwise tag is only valid when it is nested within the choose tag" );
	}

}
