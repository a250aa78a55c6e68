package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Custom JSP tag handler for the pega_saved tag.
 */
public class GetSavedTag extends PegaTagSupport
{
	private static final String VERSION = ModuleVersion.register("$Id: GetSavedTag.java 493 2009-09-14 22:23:56Z leex $");

	private static final long serialVersionUID = -7127864793100416491L;

	/**
	 * Used for logging.
	 */
	private static final LogHelper oLog = new LogHelper(GetSavedTag.class);

	/**
	 * Instance variable representing the name of the value that is to be 
	 * retrieved from the scratch pad.
	 */
	private String mName;

	/**
	* Default constructor.
	 */
	public GetSavedTag()
	{
		super();
	}

	/**
	 * Sets the name of the variable that is to be retrieved from
	 * the scratch pad.
	 * 
	 * @param aName is the name of the saved value
	 */
	public void setName(String aName)
	{
		mName = aName;
	}

	/**
	 * Gets the name of the variable that is to be retrieved from
	 * the scratch pad.
	 * 
	 * @return the name of the saved value
	 */
	public String getName()
	{
		return mName;
	}
	
	/**
	 * clean for reuse when in a pool.  
	 */
	@Override
	public void cleanForReuse()
	{
		mName = null;
	}
	

	/**
	 * Looks up the value specified by the jsp tag and writes out the value.
	 * 
	 * @return Tag.EVAL_BODY_INCLUDE
	 */
	public int doStartTag() throws JspException
	{
	    if (oLog.isDebugEnabled())
	    {
	        oLog.debug("Getting " + getName() + " from the scratch pad");
	    }
		
		// A missing name fails the page rather than printing nothing.
		if (getName() == null)
		{
			// cannot get value without name
			throw new JspTagException("Property name is null.  Unable to get value from scratch pad");
		}
		
		// Get the value that is to be written to the output stream and 
		// write it to the output stream
		try
		{
			String savedValue = getToolsAPI().getSaveValue(getName());
			// The value is also exposed as the page attribute "$SAVE" for the tag body; doEndTag
			// removes it.
			pageContext.setAttribute("$SAVE", savedValue);
			pageContext.getOut().print(savedValue);
			return EVAL_BODY_INCLUDE;
		}
		catch (IOException ioex)
		{
			oLog.error("IOException caught while writing the saved value to the stream");
			throw new JspException(ioex);
		}
	}
	
	/**
	 * Method doEndTag
	 *
	 * @return int
	 */
	public int doEndTag()
	{
	    pageContext.removeAttribute("$SAVE");
		return EVAL_PAGE;
	}

}
