package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
A tag that records its name in the set of options stored in the "options" page attribute.
*/
public class OptionTag extends PegaTagSupport
{
  private static final String VERSION = ModuleVersion.register("$Id: OptionTag.java 493 2009-09-14 22:23:56Z devuser3 $");

	private static final long serialVersionUID = -2055206899829784735L;

  private String mName = null;

  /**
  @param aName the identifier for a choice in a set of options.
  */
  public void setName(String aName)
  {
    mName = aName;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * Only the name is tracked, so clearing it is enough for reuse.
   */
  public void cleanForReuse()
  {
    mName = null;
  }

  /**
   * Adds the name to the page-scoped "options" set, creating the set on first use, so later tags
   * can test the collected names; a repeated name is stored once.
   */
  public int doStartTag() throws JspException
  {
    HashSet options = (HashSet) pageContext.getAttribute("options");
    if(options == null)
    {
      options = new HashSet();
    }

    options.add(getName());

    pageContext.setAttribute("options", options);
    return Tag.SKIP_BODY;
  }

  public int doEndTag()
  {
    return Tag.EVAL_PAGE;
  }

}
