/*
 * JSP body tag that repeats its body once for each clipboard property yielded by an IteratedObject
 * built from the tag's name, making each property the active one while its body runs. doStartTag
 * saves the current active property, builds the iterator and activates the first item; doAfterBody
 * flushes each pass's output and advances; doEndTag drops the iterator and puts the saved property
 * back. Iteration state lives on the tag instance between these container callbacks, so they rely
 * on the standard JSP lifecycle order.
 */
package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.jsptags.foreach.IteratedObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ComplexParameterPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Custom JSP tag handler for the ForEach tag.
 */
public class ForEachTag extends PegaBodyTagSupport
{
	private static final String VERSION = ModuleVersion.register("$Id: ForEachTag.java 18707 2011-12-27 13:49:09Z PatJordan $");

	static final long serialVersionUID = 1605070119251920000L;

	private String mName;

	private ClipboardProperty mPreviousActive;

	private IteratedObject mIteratedObject;

	/**
	 * Constructor: ForEachTag
	 */
	public ForEachTag()
	{
		super();
	}

	/**
	 * Method getName
	 * @return Name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Method setName
	 * @param pName
	 */
	public void setName(String pName)
	{
		// The name is resolved when the attribute is set, so later callbacks see the resolved
		// value rather than the raw reference.
		mName = resolveAttribute(pName);
	}

	/*
	 * Method setPreviousActive
	 * @param pPreviousActive
	 */
	private void setPreviousActive(ClipboardProperty pPreviousActive)
	{
		mPreviousActive = pPreviousActive;
	}

	/**
	 * Method getPreviousActive
	 * @return previousActive
	 */
	public ClipboardProperty getPreviousActive()
	{
		return mPreviousActive;
	}

	/**
	 * Method setIteratedObject
	 * @param pIteratedObject
	 */
	private void setIteratedObject(IteratedObject pIteratedObject)
	{
		mIteratedObject = pIteratedObject;
	}

	/**
	 * Method getIteratedObject
	 * @return Iterator
	 */
	private IteratedObject getIteratedObject()
	{
		return mIteratedObject;
	}

	/**
	 * Method initializeTag
	 * @throws JspTagException
	 */
	private void initializeTag() throws JspTagException
	{
		// The iterator is built only when none is held; doEndTag clears it so the next use of the
		// tag starts a fresh iteration.
		if (getIteratedObject() == null)
		{
			ClipboardProperty previousProperty = getToolsAPI().getActive();
			setIteratedObject(IteratedObject.getInstance(getName(), getPegaAPI(), previousProperty,
					getPropertyDefinitions()));
		}
	}

	/**
	 * Method doStartTag
	 * @return
	 * @throws JspException
	 */
	public int doStartTag() throws JspException
	{
		try
		{
			// Saved before any putActive call, so doEndTag can restore what was active before the
			// loop.
			setPreviousActive(getToolsAPI().getActive());
			initializeTag();
			if (getIteratedObject() == null)
			{
				return SKIP_BODY;
			}
			else
			{
				// An empty iteration skips the body; doEndTag still restores the saved active
				// property.
				if (getIteratedObject().hasNext() == false)
				{
					return SKIP_BODY;
				}
				ClipboardProperty prop = getIteratedObject().next();
				getToolsAPI().putActive(prop);
				// Evaluate the body
				return EVAL_BODY_BUFFERED;
			}
		}
		catch (JspTagException ex)
		{
			throw ex;
		}
	}

	/**
	 * Method doEndTag
	 * @return
	 * @throws JspException
	 */
	public int doEndTag() throws JspException
	{
		setIteratedObject(null);
		getToolsAPI().putActive(getPreviousActive());
		return EVAL_PAGE;
	}

	/**
	 * Method doAfterBody
	 * @return
	 * @throws JspException
	 */
	public int doAfterBody() throws JspException
	{
		BodyContent body = getBodyContent();
		try
		{
			// Buffered output of each pass goes to the enclosing writer and is then cleared, so
			// passes do not pile up in the buffer.
			body.writeOut(getPreviousOut());
		}
		catch (IOException e)
		{
			throw new JspTagException("ForEachTag: " + e.getMessage());
		}

		body.clearBody();

		// With three items, doStartTag activates the first, two doAfterBody calls activate the
		// second and third, and the third call returns SKIP_BODY.
		if (getIteratedObject().hasNext())
		{
			ClipboardProperty prop = getIteratedObject().next();
			getToolsAPI().putActive(prop);
			return EVAL_BODY_BUFFERED;
		}
		else
		{
			return SKIP_BODY;
		}
	}


	private String resolveAttribute(String aValue)
	{
		if (aValue == null) return null;

		byte stringType = getStreamTools().isReservedStringRef(aValue);
		// parameter reference
		if (stringType == 14)
		{
	    	// A parameter reference is replaced by its parameter value, except when the parameter
	    	// page is a ComplexParameterPage, where the reference is returned unchanged.
	    	Object obj = getToolsAPI().getParameterPage();
	    	if (!(obj instanceof ComplexParameterPage))
	    	{
	    		return getStreamTools().getParameter(aValue, getToolsAPI());
	    	}
		}

		return aValue;

	}

}
