package com.lanritec.belvarex.engine.generator.jsp;

import java.util.HashMap;

/**
 * Contract for a tag handler: each handle method accepts the tag's attribute map, which may be
 * null, and returns a boolean the caller reads to decide what it does next.
 */
public interface ITagHandler {

    /* ====================================================================
    				    Copyright & version stamp
    	==================================================================== */

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION   = "$Id: ITagHandler.java,v 1.3 2006/04/28 19:31:40 devone Exp $";

    /* ==============================================================================
       P U B L I C     I N T E R F A C E
       ============================================================================== */

	/**
	 * This method retrieves the name of the tag that this handler supports.
	 */
	public String getName();
	
	/**
	 * This method retrieves the short name of the tag, if any.
	 */
	public String getShortName();

	/**
	 * This method handles the <tag> case.
	 */
	public boolean handleStartTag(HashMap hAttributes) throws MalformedStreamException;

	/**
	 * This method handles the </tag> case.
	 */
	public boolean handleEndTag(HashMap hAttributes) throws MalformedStreamException;

	/**
	 * This method handles the <tag /> case.
	 */
	public boolean handleEmptyElementTag(HashMap hAttributes) throws MalformedStreamException;

	/**
	 * Resets statistics gathered for a particular tag.
	 */
	public void reset();
    /**
     * Writes whatever statistics were gathered since the last reset; implementations that gather
     * none may do nothing.
     */
    public void writeStatsToLog();
	
}
