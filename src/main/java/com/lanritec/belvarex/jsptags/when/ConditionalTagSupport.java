/*
 * Base for JSP tags that include their body only when a subclass's test holds: doStartTag asks
 * condition() once and tells the container to include the body or skip it.
 */
package com.lanritec.belvarex.jsptags.when;

import com.lanritec.belvarex.jsptags.PegaTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

/**
 * A tag whose body is processed only when its condition holds; the subclass says what the
 * condition is.
 */
public abstract class ConditionalTagSupport extends PegaTagSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * @return whether the body of the tag is to be processed
   */
  protected abstract boolean condition() throws JspTagException;

  @Override
  public int doStartTag() throws JspException
  {
    return condition() ? Tag.EVAL_BODY_INCLUDE : Tag.SKIP_BODY;
  }
}
