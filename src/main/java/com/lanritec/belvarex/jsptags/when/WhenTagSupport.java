/*
 * Decides whether a when tag's body is rendered. Inside a ChooseTag parent it first asks that
 * parent for permission, then evaluates condition() and reports a true result back, so the parent
 * learns that a branch has run.
 */
package com.lanritec.belvarex.jsptags.when;

import com.lanritec.belvarex.jsptags.ChooseTag;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * <p>Implement HTML Library flow logic.  Evaluates the condition and then processes the body.</p>
 */
public abstract class WhenTagSupport extends ConditionalTagSupport
{
  private static final String VERSION = ModuleVersion.register("$Id: WhenTagSupport.java 31 2009-06-24 13:38:04Z userB $");

  private static final long serialVersionUID = 6245779185470584785L;

  @Override
  public int doStartTag() throws JspException
  {
    Tag parent;
    boolean insideParent = false;

    if ((parent = getParent()) instanceof ChooseTag)
    {
      insideParent = true;

      // A refused permission skips the body before condition() is evaluated at all.
      if (!((ChooseTag)parent).gainPermission())
      {
        return Tag.SKIP_BODY;
      }
    }

    if (condition())
    {
      // Only a tag nested in a ChooseTag reports success; a standalone tag just includes its body.
      if (insideParent)
      {
        ((ChooseTag)parent).subtagSucceeded();
      }
      
      return Tag.EVAL_BODY_INCLUDE;
    }

    return Tag.SKIP_BODY;
  }
}
