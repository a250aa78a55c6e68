package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IStaticContentRuntime;

import javax.servlet.jsp.JspException;

/**
 * Custom JSP tag handler for the pega_file tag.
 */
public class FileTag extends PegaTagSupport
{
	private static final String VERSION = ModuleVersion.register("$Id: FileTag.java 182149 2016-03-16 17:06:05Z ChrisTaylor $");

	private static final long serialVersionUID = 160507011920001L;

	/**
	 * Used for logging.
	 */
	private static final LogHelper oLog = new LogHelper(FileTag.class);

	/**
	 * Instance variable representing the name of the file defined in the jsp
	 * tag.
	 */
	private String mName;

	/**
	 * Default constructor.
	 */
	public FileTag()
	{
		super();
	}

	/**
	 * Sets the string that identifies the file that is refered to by the
	 * jsp tag.
	 *
	 * @param aName is the string that identifies the file
	 */
	public void setName(String aName)
	{
		mName = aName;
	}

	/**
	 * Gets the string that identifies the file that is refered to by the
	 * jsp tag.
	 *
	 * @return the string that identifies the file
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
		// Clearing the name keeps a pooled tag from registering a previous page's file.
		mName = null;
	}

	/**
	 * Adds the named file to the static content of the page.
	 *
	 * @return BodyTag.SKIP name because the pega_file tag does not have a body
	 */
	public int doStartTag() throws JspException
	{
		// Skip when static_tag_fields is not available
		IStaticContentRuntime pzStatic = (IStaticContentRuntime) pageContext.getAttribute("static_tag_fields");
		
		// Without the static content runtime attribute on the page, the file is silently skipped
		// rather than treated as an error.
		if (pzStatic == null) {
			return SKIP_BODY;
		}
		// The name is passed on even when it is null; no check is made here.
		pzStatic.addFile(mName);
		
		return SKIP_BODY;
	}

	/**
	 * Method doEndTag
	 *
	 * @return int
	 * @exception JspException
	 */
	public int doEndTag() throws JspException
	{
		return EVAL_PAGE;
	}

}
