package com.lanritec.belvarex.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Holds when and otherwise tags of which at most one is processed: each asks for permission
 * before testing its condition, and the first whose condition holds closes the choice for the
 * rest.
 */
public class ChooseTag extends PegaTagSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * Set by the first successful subtag and reset at each start and on reuse; both accessors are
   * synchronized on the tag.
   */
  private boolean mSubtagGateClosed;

  /**
   * @return whether a subtag may still test its condition: no earlier one has succeeded
   */
  public synchronized boolean gainPermission()
  {
    return !mSubtagGateClosed;
  }

  /**
   * A subtag's condition held and its body is processed: the other subtags are skipped.
   */
  public synchronized void subtagSucceeded()
  {
    if (mSubtagGateClosed)
    {
      // A second success in one choice is rejected rather than letting two bodies run.
      throw new IllegalStateException("a choose tag lets only one of its subtags succeed");
    }
    mSubtagGateClosed = true;
  }

  @Override
  public int doStartTag() throws JspException
  {
    // Reset at every start, so a pooled handler that is used again begins with the gate open;
    // EVAL_BODY_INCLUDE then lets the subtags run.
    mSubtagGateClosed = false;
    return Tag.EVAL_BODY_INCLUDE;
  }

  @Override
  public void cleanForReuse()
  {
    mSubtagGateClosed = false;
  }
}
