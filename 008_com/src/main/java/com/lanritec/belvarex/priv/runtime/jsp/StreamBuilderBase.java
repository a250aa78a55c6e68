package com.lanritec.belvarex.priv.runtime.jsp;

import com.lanritec.belvarex.priv.AbstractStreamBuilderSupport;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 *  Serve as a base for StreamBuilder.
 *  Provides commonly needed methods.
 */
public abstract class StreamBuilderBase extends AbstractStreamBuilderSupport implements StreamBuilder 
{
  private static final String VERSION = ModuleVersion.register("$Id: StreamBuilderBase.java 99841 2014-07-31 16:59:29Z LeeCarter $");

  protected Map mParentPropertyDefinitions;
  protected boolean mParentShowProperty;
  /** enclosing servlet */
  protected HttpServlet mHttpServlet;
  protected HttpServletRequest  request;
  protected JSPResponse mStreamResponse;
  protected PageContext pageContext;
  protected ServletContext application = null;
  protected HttpSession    session = null;
  protected JspWriter      out     = null;
  protected Tag mParentTag = null;

  public StreamBuilderBase()
  {
  }

  /**
   *  Hooks called when the page is initialized and destroyed.
   *
   */
  public void _jspInit()
  {

  }

  public void _jspDestroy()
  {

  }

  /**
   * Get a property value from the javabean
   */
  protected String getPropertyVal(PublicAPI aTools, String aReference)
  {
        ClipboardProperty prop = aTools.getProperty(aReference);
        // A missing property gives null rather than an empty string.
        return prop == null ? null : prop.getStringValue();
  }

  /**
   *  Indicate if two Strings are equal.
   *  We consider 2 nulls to be equal also.
   */
  protected boolean areValsEqual(String aVal1, String aVal2)
  {
    // Two nulls compare equal; one null with one non-null compares unequal; otherwise
    // String.equals decides.
    if (aVal1 == null)
    {
      if (aVal2 == null)
        return true;
      else
        return false;
    }
    if (aVal2 == null)
    {
      return false;
    }
    return aVal1.equals(aVal2);
  }

  /**
   *  Returns the configuration of the enclosing servlet.
   */
  protected ServletConfig getServletConfig()
  {
    // Valid only after mHttpServlet has been set; if it is null this throws NullPointerException.
    return mHttpServlet.getServletConfig();
  }

  /**
   * Processing done before the call to {@link #invoke(StreamBuilderToolKit,JspWriter,Object)}.
   */
  @Override
  public void fuaInit()
  {
  }

  /**
   * Processing done after the call to {@link #invoke(StreamBuilderToolKit,JspWriter,Object)}.
   * Careful in overiding this method.  Subclasses should always call super().
   */
  @Override
  public void fuaDestroy()
  {
  }

  /**
   * Clears the output buffer and passes the exception to the page context.
   */
  protected void handleError(Throwable aException)
  {
    try
    {
      // A buffer size of zero means the writer is unbuffered and has nothing to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null)
        pageContext.handlePageException(aException);
    }
    
    catch (IOException ex)
    {
    	// Checked I/O and servlet failures from error handling are rethrown unchecked, so callers
    	// need no throws clause.
    	throw new PRRuntimeException(ex);
    }
    catch (ServletException ex)
    {
    	throw new PRRuntimeException(ex);
    }
  }

  /**
   * Looks up the definition of the reference relative to the active property.
   *
   * @param aTools         The tool kit holding the active property and dictionary
   * @param aReference     The reference to look up
   * @return               The definition name
   * @throws JspTagException if no active property is available
   */
  protected String lookupThisDefinition(StreamBuilderToolKit aTools, String aReference) throws JspTagException
  {
    // Both the active property and the dictionary come from the same tool kit, and the reference
    // resolves relative to that active property.
    if (aTools.getActive() != null)
    {
      return aTools.getDictionary().fromDefinition(aTools.getActive(), aReference);
    }

    throw new JspTagException("Unable to get definition for $this-definition("+aReference+")  No active property is available");
  }

	/**
	* Invoke an Inline When
	*/
	protected boolean invokeWhenRuleInlined(PegaAPI aPega, RuleTraceInfo aInlinedWhen, boolean aWhenResult)
  {
    // The prolog and epilog are called as a pair so the inlined when is traced; the result already
    // computed is returned unchanged.
    aPega.activityStepWhenProlog(aInlinedWhen);
    aPega.activityStepWhenEpilog(aInlinedWhen, aWhenResult, true);
		return aWhenResult;
	}

  /**
   * Invokes a "When" rule
   */
  protected boolean invokeWhenRule(PublicAPI aTools, String aWhenName)
  {
    boolean rc;
    StringMapFactory smFactory = ThreadLocalStringMapFactoryImpl.getFactory();
    // The map comes from a thread-local factory and goes back after evaluation; if evaluateWhen
    // throws, release is skipped.
    StringMap hsmKeys = smFactory.acquire();
    // The when rule is identified to evaluateWhen by the pyBlockName key alone.
    hsmKeys.putString("pyBlockName", aWhenName);
    rc = aTools.evaluateWhen(hsmKeys);
    smFactory.release(hsmKeys);

    return rc;
  }
  
	@Override
	public boolean isDirectiveStream()
	{
		// Streams built on this base report that they are not directive streams unless a subclass
		// overrides this.
		return false;
	}

}
