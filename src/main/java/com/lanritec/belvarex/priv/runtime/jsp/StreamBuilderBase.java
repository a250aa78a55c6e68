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

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 Base class for JSP-generated stream builders.
 */

public abstract class StreamBuilderBase extends AbstractStreamBuilderSupport implements StreamBuilder {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id: StreamBuilderBase.java 0 2019-10-10 14:59:49Z - $");

  // cached property definitions taken from the parent page
  // note: these properties could be changed concurrently 
  protected Map mParentPropertyDefinitions;
  // note: concurrently 
  protected boolean mParentShowProperty;

  protected HttpServlet mHttpServlet;

  protected HttpServletRequest request;

  /*
   * This response wrapper retains the state of the response headers.
   */
  protected JSPResponse mStreamResponse;

  protected PageContext pageContext;

  protected javax.servlet.ServletContext application = null;

  protected javax.servlet.http.HttpSession session = null;

  protected javax.servlet.jsp.JspWriter out;

  protected Tag mParentTag = null;

  /* ---------------------------------------------------------
   * Methods used by all streams
   * --------------------------------------------------------- */

  /**
   No method here: Can be overridden in a stream that retains state
   */
  public void _jspInit() {
  }

  public void _jspDestroy() {
  }

  protected String getPropertyVal(PublicAPI aTools, String aReference) {

    ClipboardProperty prop = aTools.getProperty(aReference);
    // A missing property yields null rather than an exception.
    return prop == null ? null : prop.getStringValue();
  }

  /**
   *
   * @return true if the property values are identical. e.g. GetPropertyVal(
   * aTools, "Var1" ), GetPropertyVal( aTools, "Var1" ) return true or, e.g.
   * GetPropertyVal( aTools, "Var1" ), GetPropertyVal( aTools, "Var2" ) return
   * false (if their values don't match).
   */
  protected boolean areValsEqual(String aVal1, String aVal2) {
    // Two nulls are equal; null and non-null are not; otherwise String.equals decides.
    if (aVal1 == null) {
      if (aVal2 == null) {
        return true;
      }
      return false;
    }
    // aVal1 not-null
    if (aVal2 == null) {
      return false;
    }
    return aVal1.equals(aVal2);
  }

  /**
   *
   * @return return the servlet's ServletConfig object
   */
  protected javax.servlet.ServletConfig getServletConfig() {
    return mHttpServlet.getServletConfig();
  }

  /**
   Empty method in place for consistency.
   */
  @Override
  public void fuaInit() {
  }

  /**
   Empty method in place for consistency.
   */
  @Override
  public void fuaDestroy() {
  }

  /**
   Clears the output buffer and passes the exception to the page context;
   I/O and servlet failures are wrapped in a {@code PRRuntimeException}.

   @param aException the exception to process
   */
  protected void handleError(Throwable aException) {
    try {
      // Buffered, unflushed output is discarded first so the error page does not follow partial
      // content; unbuffered writers report size 0 and are skipped.
      if (out != null && out.getBufferSize() != 0) {
        out.clearBuffer();
      }
      if (pageContext != null) {
        // With no page context the exception is silently dropped.
        pageContext.handlePageException(aException);
      }
    } catch (IOException ex) {
      throw new PRRuntimeException(ex);
    } catch (javax.servlet.ServletException ex) {
      throw new PRRuntimeException(ex);
    }
  }

  /**
     Resolves a $this-definition reference against the active property;
     fails when no active property is available.
   */
  protected String lookupThisDefinition(final StreamBuilderToolKit aTools, final String aReference)
      throws javax.servlet.jsp.JspTagException {
    // $this-definition only resolves against the active property; without one a JspTagException
    // names the reference.
    if (aTools.getActive() != null) {
      return aTools.getDictionary().fromDefinition(aTools.getActive(), aReference);
    } else {
      throw new javax.servlet.jsp.JspTagException("Unable to get definition for $this-definition(" + aReference + ")  No active property is available");
    }

  }

  /**
   * Helper method for directly executing a 'when' tag whose result is
   * already known
   * @param aPega -- PegaAPI instance for calling the activity step profiler
   * @param aInlinedWhen -- the 'when' tag that has been inlined
   * @param aWhenResult -- the result of the inlined 'when'
   */
  protected boolean invokeWhenRuleInlined(PegaAPI aPega, RuleTraceInfo aInlinedWhen, boolean aWhenResult) {
    // Prolog and epilog are still called so tracing and profiling record the inlined when as if it
    // were evaluated.
    aPega.activityStepWhenProlog(aInlinedWhen);
    aPega.activityStepWhenEpilog(aInlinedWhen, aWhenResult, true);
    return aWhenResult;
  }

  /**
   * Helper method for executing a when tag
   * @param aTools PublicAPI instance
   * @param aWhenName the name of the when rule to evaluate
   * @return the result of evaluating the when
   */
  protected boolean invokeWhenRule(PublicAPI aTools, String aWhenName) {
    StringMapFactory smFactory = ThreadLocalStringMapFactoryImpl.getFactory();
    // The map borrowed from the thread-local factory is handed back after evaluation; if
    // evaluateWhen throws, the release is skipped.
    StringMap hsmKeys = smFactory.acquire();
    hsmKeys.putString("pyBlockName", aWhenName);
    boolean rc = aTools.evaluateWhen(hsmKeys);
    smFactory.release(hsmKeys);
    return rc;
  }

  /**
   {@inheritDoc}

   Since this is a page (non-directive) stream, this method always
   returns false
   */
  @Override
  public boolean isDirectiveStream() {
    return false;
  }

}
