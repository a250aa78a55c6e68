package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.util.StringUtils;

import javax.servlet.jsp.JspException;

/**
 * This tag allows opening an embedded page in order to write text from its properties into the output stream. Inside
 * this tag, any references to clipboard properties will be first looked in the embedded page.
 * 
 * @see <code>&lt;withReference&gt;</code> for functioning of the similar tag to access any property on the clipboard.
 */
public class WithEmbeddedTag extends WithTag
{
  /**
   * Object versioning information.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: WithEmbeddedTag.java 99841 2014-07-31 16:59:29Z pbrown $");

  /**
   * Serializable class.
   */
  private static final long serialVersionUID = -2480820855966667934L;

  private static final LogHelper oLog = new LogHelper(WithEmbeddedTag.class);

  /**
   * Resets the state for possible reuse of the tag instance during the JSP processing.
   */
  public void cleanForReuse()
  {
    super.cleanForReuse();
  }

  /*
   * Sets up an alternative clipboard for interpreting locally unmatched clipboard references.
   * 
   * @exception JspException if a tag exception occurs.
   */
  public int evaluateWithStart() throws JspException
  {
    ClipboardPage pushPage = null;
    ClipboardProperty prop = null;
    
    // A result other than -1 means the name is a $this reference, which is resolved against the
    // active forEach property and needs one to exist.
    byte stringType = getStreamTools().isNestedThis(getName());
    
    if (stringType != -1)
    {
      if (getToolsAPI().getActive() == null)
      {
        throw new JspException(getName() + " is referenced via $this, however this tag is not nested within a forEach tag");
      }
      
      prop = getStreamTools().getNestedProperty(getName(), getToolsAPI(), stringType);
    }
    else
    {
      prop = getStreamTools().getProperty(getName(), getToolsAPI());
    }
 
    // An unknown property is logged with an exception for its stack trace and the body is skipped
    // instead of failing the page.
    if(prop == null)
    {
      String msg = StringUtils.concat(0, "Encountered a withEmbedded tag with unknown property name \"", getName(), "\"; it will be ignored");
      PRRuntimeException ex = new PRRuntimeException(msg);
      
      oLog.warn(msg, ex);
      
      return SKIP_BODY;
    }
    
    // Only mode 'S' properties hold an embedded page; any other mode is logged and skipped.
    if (prop.getMode() != 'S')
    {
      String msg = StringUtils.concat(0, "Encountered a withEmbedded tag with property \"", getName(), "\" of non-page mode ", prop.getModeName(), "; it will be ignored");
      PRRuntimeException ex = new PRRuntimeException(msg);
      
      oLog.warn(msg, ex);
      
      return SKIP_BODY;
    }
    else
    {
      pushPage = prop.getPageValue();
    }

    // Push a stack frame for the embedded page
    setStackFrame(getPegaAPI().pushStackFrame(null, pushPage, false, false, PRStackFrame.Type.DEFAULT, "With embedded"));

    // Have to evaluate the body of this withEmbedded tag
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Pops the stack frame pushed for the embedded page.
   * 
   * @return <code>EVAL_PAGE</code>
   */
  public int evaluateWithEnd() throws JspException
  {
    // The frame is null when the start skipped its body, so there is nothing to pop.
    if (getStackFrame() != null)
    {
      getPegaAPI().popStackFrame(getStackFrame(), false);
    }
    return EVAL_PAGE;
  }
}
