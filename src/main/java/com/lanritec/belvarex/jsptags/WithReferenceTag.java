package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import javax.servlet.jsp.JspException;

/**
 * This tag allows opening a clipboard reference in order to write text from one of its sub-properties into the output
 * stream.
 * 
 * @see <code>&lt;withEmbedded&gt;</code> for functioning of the tag that always resolves objects from an embedded page
 *      as the highest priority
 */
public class WithReferenceTag extends WithTag
{
  /**
   * Object versioning information.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: WithReferenceTag.java 99841 2014-07-31 16:59:29Z pbrown $");

  /**
   * Serializable class.
   */
  private static final long serialVersionUID = 3824167576078930157L;

  private static final LogHelper oLog = new LogHelper(WithReferenceTag.class);

  /**
   * Resets the state for possible reuse of the tag instance during the JSP processing.
   */
  public void cleanForReuse()
  {
    super.cleanForReuse();
  }

  /**
   *  Opens the nested reference and makes it available for processing for the duration of this tag's body.
   */
  public int evaluateWithStart() throws JspException
  {
    // save the previous reference, in case this is a nested <withReference>
    setPreviousReference(getToolsAPI().getActive());

    ClipboardProperty newReference = null;

    byte stringType = getStreamTools().isNestedThis(getName());
    
    if (stringType != -1)
    {
      if (getToolsAPI().getActive() == null)
      {
        throw new JspException(getName() + " is referenced using $this, however this tag is not embedded within a forEach tag");
      }
      
      newReference = getStreamTools().getNestedProperty(getName(), getToolsAPI(), stringType);
    }
    else
    {
      newReference = getStreamTools().getProperty(getName(), getToolsAPI());
    }

    // make sure that the reference is valid, otherwise skip the body
    if (newReference != null)
    {
      // The new reference stays active for the whole body and is replaced at the end of the tag.
      getToolsAPI().putActive(newReference);
      
      return EVAL_BODY_INCLUDE;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug(getName() + " is not recognized as a valid property, skipping with body");
    }
    
    return SKIP_BODY;
  }

  /**
   *  Once the body of this tag has been evaluated, restore the previous reference to its original state. 
   */
  public int evaluateWithEnd() throws JspException
  {
    // Restore the stored reference as the active property for subsequent processing
    getToolsAPI().putActive(getPreviousReference());
    
    return EVAL_PAGE;
  }
}
