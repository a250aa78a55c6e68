package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;

import javax.servlet.jsp.JspException;

/**
 * This tag source is an abstract class for the various With object processing tags.
 */
public abstract class WithTag extends PegaTagSupport
{

  /**
   * Object versioning information.
   */
  private static final String VERSION = ModuleVersion.register("$Id: WithTag.java 31 2009-06-24 13:38:04Z tgreen $");

  /**
   * Serializable class.
   */
  private static final long serialVersionUID = 6245779185470584785L;

  /**
   * Set by subclasses that push a stack frame; it stays null when the body was skipped, which is
   * what their end methods test.
   */
  private PRStackFrame mStackFrame;
  /**
   * Holds the active property from before a nested reference was opened, so it can be put back
   * afterwards.
   */
  private ClipboardProperty mPreviousReference;
  private String mName;

  /**
   * Sets the Stack Frame for this With option setup.
   */
  protected void setStackFrame(PRStackFrame aStackFrame)
  {
    mStackFrame = aStackFrame;
  }

  /**
   * Returns the Stack Frame for this With option setup.
   */
  protected PRStackFrame getStackFrame()
  {
    return mStackFrame;
  }

  /**
   * Sets the previous reference in the same scope.
   * 
   * @param aPreviousReference The previous reference to save.
   */
  protected void setPreviousReference(ClipboardProperty aPreviousReference)
  {
    mPreviousReference = aPreviousReference;
  }

  /**
   * Returns the previous reference in the same scope.
   * 
   * @return The previous reference from the same scope.
   */
  protected ClipboardProperty getPreviousReference()
  {
    return mPreviousReference;
  }

  /**
   * Sets the <code>Name</code> attribute of the <code>With</code> tag.
   */
  public void setName(String aName)
  {
    mName = aName;
  }

  /**
   * Returns the <code>Name</code> attribute of the <code>With</code> tag.
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Sets up the alternative clipboard. This method is implemented by extensions of this class.
   */
  public abstract int evaluateWithStart() throws JspException;

  /**
   * Removes the alternative clipboard. This method is implemented by extensions of this class.
   */
  public abstract int evaluateWithEnd() throws JspException;

  /**
   * Sets up the alternative clipboard for the duration of this tag's body.
   */
  public int doStartTag() throws JspException
  {
    // The subclass returns EVAL_BODY_INCLUDE or SKIP_BODY, and that value controls whether the
    // body runs.
    return evaluateWithStart();
  }

  /**
   * Removes the alternative clipboard.
   */
  public int doEndTag() throws JspException
  {
    return evaluateWithEnd();
  }

  /**
   * Resets the state of this tag.
   */
  public void cleanForReuse()
  {
    // Clearing the stack frame and saved reference keeps a reused instance from popping or
    // restoring state left from an earlier use.
    mName = null;
    mStackFrame = null;
    mPreviousReference = null;
  }
}
