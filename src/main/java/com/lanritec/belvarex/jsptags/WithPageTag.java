package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;

import javax.servlet.jsp.JspException;

/**
 * This is a <code>&lt;withPage&gt;</code> tag definition. The purpose of this tag is to allow for the opening of some
 * page considered to be 'virtual'. 'Virtual' in this sense means a page that is not created as a page object resulting
 * from a page list, or a page group.
 */
public class WithPageTag extends WithTag
{
  /**
   * Object versioning information.
   */
  private static final String VERSION = ModuleVersion.register("$Id: WithPageTag.java 99841 2014-07-31 16:59:29Z pbrown $");

  /**
   * Serializable
   */
  private static final long serialVersionUID = 1422115146585141252L;

  private static final LogHelper oLog = new LogHelper(WithPageTag.class);
  
  /**
   * Resets the state for possible reuse of the tag instance during the JSP processing.
   */
  public void cleanForReuse()
  {
    super.cleanForReuse();
  }

  /**
   * Retrieves the page object and sets up the evaluation context to be this page for all subsequent processing in this
   * tag's body.
   * 
   * @exception JspException if a tag-level or a lower-level exception occurs.
   */
  public int evaluateWithStart() throws JspException
  {
    String pageName = null;
    ClipboardPage pushPage = null;

    // check if a string value was passed in
    byte stringType = getStreamTools().isReservedStringRef(getName());
    // A reserved string reference supplies the page name directly; otherwise the name is looked up
    // as a property.
    if (stringType != -1) 
    {
      pageName = getStreamTools().getStringValue(getName(), getToolsAPI(), stringType); 
    }
    else 
    {
      stringType = getStreamTools().isNestedThis(getName());
      ClipboardProperty prop  = null;
      if (stringType != -1)
      {
        if(oLog.isDebugEnabled())
        {
          oLog.debug(getName() + " is assumed to be a $this reference to a page");
        }
        
        if(getToolsAPI().getActive() == null)
        {
          throw new JspException(getName() + " is referenced via $this, however this tag is not nested in a forEach tag");
        }
        
        prop = getStreamTools().getNestedProperty(getName(), getToolsAPI(), stringType);
      }
      else
      {
        prop = getStreamTools().getIfPresent(getName(), getToolsAPI());
      }
        
      // set the page name to the getName value if no property exists
      if (prop != null && !"".equals(prop.getStringValue()))
      {
        pageName = prop.getStringValue();
      }
      else 
      {
        pageName = getName();
      }
    }
    
    if (pageName != null)
    {
      // Find out if there is a clipboard page currently in existence by the pageName 
      pushPage = getPegaAPI().findPage(pageName, false);

      // Only an existing page is opened; findPage is called with false and a missing page leads to
      // skipping the body.
      if (pushPage != null)
      {
        // Push a stack frame for the found page
        setStackFrame(getPegaAPI().pushStackFrame(null, pushPage, false, false, PRStackFrame.Type.DEFAULT, "With page"));

        // Have to evaluate the body of this With Page tag
        return EVAL_BODY_INCLUDE;
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Could not find a clipboard page with the name " + pageName);
      }
    }
    else if (oLog.isDebugEnabled())
    {
      oLog.debug("Unable to to open the " + getName() + " page");
      oLog.debug("Skipping body of withPage tag");
    }
    return SKIP_BODY;
  }

  /**
   * Pops the previous value from the stack.
   * 
   * @exception JspException if a tag-level or a lower-level exception occurs.
   */
  public int evaluateWithEnd() throws JspException
  {
    // A stack frame exists only when the start found a page, so skipped bodies pop nothing.
    if (getStackFrame() != null)
    {
      getPegaAPI().popStackFrame(getStackFrame(), false);
    }
    return EVAL_PAGE;
  }
}
