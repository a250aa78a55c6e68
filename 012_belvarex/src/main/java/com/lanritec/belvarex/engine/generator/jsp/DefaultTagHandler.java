package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

/**
 * This class serves as the default handler for when the user specifies a tag which cannot be resolved.  It
 * accepts every tag without doing anything and gathers no statistics.
 */
public class DefaultTagHandler implements ITagHandler
{
	/* ====================================================================
	   Copyright and Version Stamp
	   ==================================================================== */

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION   = ModuleVersion.register("$Id: DefaultTagHandler.java,v 1.2 2006/04/26 21:10:41 devone Exp $");

	/* ====================================================================
	  Public Methods
	  ==================================================================== */

	/**
	 * This method retrieves the name of the tag that this handler supports.
	 */
	public String getName()
	{
		// The returned name is only a marker; it matches no real tag, so seeing it in output means
		// an unresolved tag reached this fallback.
		return "[ Default : NEVER SHOULD BE SEEN ]";
	}
	
	public String getShortName()
	{
		// No short name is offered, so this handler is never found by an abbreviated tag.
		return null;
	}

	/**
	 * This method handles the <tag> case.  Nothing is done; the tag is accepted.
	 */
	public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException
	{
		// Returning true accepts the tag and lets processing go on as if nothing were special
		// about it.
		return true;
	}

	/**
	 * This method handles the </tag> case.  Nothing is done; the tag is accepted.
	 */
	public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException
	{
		return true;
	}

	/**
	 * This method handles the <tag \> case.  Nothing is done; the tag is accepted.
	 */
	public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException
	{
		return true;
	}

	/**
	 * Resets statistics gathered for a particular tag.
	 */
	public void reset()
	{
	}
	
	/**
	 * Nothing is gathered, so there is nothing to write.
	 */
	public void writeStatsToLog()
	{
		return;	
	}
}
