/*
 * Opens a static content block of the tag's type and publishes it in a page attribute while the
 * body runs. At the end the block is emitted and the attribute gets back the block of any
 * enclosing static tag. doEndTag relies on the block set by doStartTag.
 */
package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IStaticContentRuntime;

import javax.servlet.jsp.JspException;

/**
 * Custom JSP tag handler for the static tag: collects the script or style files and bundles that
 * the file and bundle tags of its body add (through the page attribute "static_tag_fields") and
 * emits them when the tag ends.
 */
public class StaticTag extends PegaTagSupport
{
	private static final String VERSION = ModuleVersion.register("$Id: StaticTag.java $");

	private static final long serialVersionUID = 160507011920002L;

	private static final String STATIC_TAG_FIELDS = "static_tag_fields";

	private String mType;
	private String mApp;

	/** The static content of the body; the one of an enclosing static tag is put back at the end. */
	private IStaticContentRuntime mStatic;
	/**
	 * What the page attribute held when the tag started, null at the outermost level.
	 */
	private Object mPrevStatic;

	public void setType(String aType)
	{
		mType = aType;
	}

	public String getType()
	{
		return mType;
	}

	public void setApp(String aApp)
	{
		mApp = aApp;
	}

	public String getApp()
	{
		return mApp;
	}

	@Override
	public void cleanForReuse()
	{
		mType = null;
		mApp = null;
		mStatic = null;
		mPrevStatic = null;
	}

	/**
	 * Opens the static block of the tag's type and offers it to the body's file and bundle tags.
	 */
	public int doStartTag() throws JspException
	{
		// The app is passed on only when the app attribute was given.
		mStatic = getToolsAPI().getAutoStreamRuntime().getStaticBlock(mType);
		if (mApp != null) {
			mStatic.setApp(mApp);
		}
		// Saving the old value lets static tags nest: the inner body sees its own block, and the
		// outer one comes back in doEndTag.
		mPrevStatic = pageContext.getAttribute(STATIC_TAG_FIELDS);
		pageContext.setAttribute(STATIC_TAG_FIELDS, mStatic);
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Emits the files and bundles the body added, then gives the page back the static block of an
	 * enclosing tag, if any.
	 */
	public int doEndTag() throws JspException
	{
		try {
			mStatic.emitContent();
		} finally {
			// Runs even if emitting fails, so the page never keeps this finished block; with no
			// enclosing tag the attribute is removed instead.
			if (mPrevStatic != null) {
				pageContext.setAttribute(STATIC_TAG_FIELDS, mPrevStatic);
			} else {
				pageContext.removeAttribute(STATIC_TAG_FIELDS);
			}
			// A reused handler then keeps nothing from this use.
			mStatic = null;
			mPrevStatic = null;
		}
		return EVAL_PAGE;
	}
}
