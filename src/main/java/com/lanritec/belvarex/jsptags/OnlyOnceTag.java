/*
 * Hooks into the When-tag logic through WhenTagSupport, yet setting or reading its name, resetting
 * it for reuse and evaluating its condition each throw IllegalStateException, so a page using it
 * fails as soon as any of these is called.
 */
package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.jsptags.when.WhenTagSupport;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.jsp.JspTagException;

/**
* Unsupported tag: every method throws IllegalStateException.
*/

public class OnlyOnceTag extends WhenTagSupport
{
  private static final String VERSION = ModuleVersion.register("$Id: OnlyOnceTag.java 31 2009-06-24 13:38:04Z devuser2 $");

private static final long serialVersionUID = -2195527848269905908L;

  public void setName(String aName)
  {
     throw new IllegalStateException();
  }

  public String getName()
  {
     throw new IllegalStateException();
  }

  public void cleanForReuse()
  {
    throw new IllegalStateException();
  }

  protected boolean condition() throws JspTagException
  {
     throw new IllegalStateException();
  }
}
