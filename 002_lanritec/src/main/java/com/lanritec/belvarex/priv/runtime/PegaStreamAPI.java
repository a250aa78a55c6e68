package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspTagException;

/**
 * Stream API used by generated rule pages and JSP processing.
 */
public interface PegaStreamAPI extends PegaAPI, StreamBuilderToolKit
{
  public static final String      VERSION                          = ModuleVersion.register(
    "$Id: PegaStreamAPI.java 0 2019-10-10 14:59:49Z - $");
  public static final String      COPYRIGHT                        = "Copyright (c) 2006 Pegasystems Inc.";

  // show-me flag bits
  static public final int         SHOW_ME_INSERT                   = 1;
  /**
   * The show-me flags are distinct bits, 1, 16, 256 and 4096, so they can be ORed together. For
   * example, insert plus property is 17, the value disableShowMe may return and enableShowMe takes
   * back.
   */
  static public final int         SHOW_ME_PROPERTY                 = 16;
  static public final int         SHOW_ME_DECLARATIVE              = 256;

  static public final int         SHOW_ME_FIELD_VALUE              = 4096;


  /**
   * Provides a hook for streaming out a prolog to all rule style pages. This
   * should act as the standard prolog for a page.
   * 
   * @see #streamEpilog
   */
  public boolean streamProlog(RuleTraceInfo theHeader);

  /**
   * Provides a hook for streaming out an epilog to all rule style pages. This
   * should act as the standard epilog for a page.
   * 
   * @param isExceptionPresent
   *            whether an exception occured during page execution.
   */
  public void streamEpilog(RuleTraceInfo theHeader, boolean isExceptionPresent);

  /**
   * Get a JSPFactory instance.<br>
   * 
   * @return the JSPFactory implementation used for JSP processing.
   */
  JspFactory getJSPFactory();

  /**
   * Returns the HttpServletRequest location associated with the executing page.
   * <p>
   * 
   * @param servletRequester
   *            the HTTP servlet request.
   */
  void returnHTTPServletRequest(Object servletRequester);

  /**
   * Appends stream output built from the string map, results page and parameters to the writer,
   * escaping when bEscape is set.
   */
  void appendStream(StringMap stringMap, ClipboardPage returnResults,
    boolean bEscape, ParameterPage params, Writer writer);

  /**
   * @param properties
   *            The properties to set.
   */
  public void setStreamProperties(Map properties);

  /**
   * @return Returns the properties.
   */
  public Map getStreamProperties();

  /**
   * @return Returns the showMeInsertEnabled.
   */
  public boolean isShowMeInsertEnabled();

  /**
   * @return Returns the showMePropertyEnabled.
   */
  public boolean isShowMePropertyEnabled();

  /**
   * @return Returns the showMeDeclarativeEnabled.
   */
  public boolean isShowMeDeclarativeEnabled();

  /**
   * @return Returns the showMeFieldValueEnabled.
   */
  public boolean isShowMeFieldValueEnabled();

  /**
   * @param doEnable
   *            The showMeInsertEnabled to set.
   */
  public boolean enableShowMeInsert(boolean doEnable);

  /**
   * @param doEnable
   *            The showMePropertyEnabled to set.
   */
  public boolean enableShowMeProperty(boolean doEnable);

  /**
   * @param doEnable
   *            The showMeDeclarativeEnabled to set.
   */
  public boolean enableShowMeDeclarative(boolean doEnable);

  /**
   * @param doEnable
   *            The showMeFieldValueEnabled to set.
   */
  public boolean enableShowMeFieldValue(boolean doEnable);

  /**
   * Disable all show me flags and return current value of flags.
   * 
   * @return the previous show me flags
   */
  public int disableShowMe();

  /**
   * Enable all show me flags as input parameter.
   * 
   * @param flags
   */
  public void enableShowMe(int flags);

  /**
   * The mode flags report the current rendering mode.
   */
  public boolean isPreviewMode();

  public boolean isResearchMode();

  public boolean isLiveDesignViewMode();

  public boolean researchPropertyReference(String property, String title);

  public Map getPropertyDefinitions();

  public void setModeInput(boolean isInputMode);

  /**
   * Checks the only-once name, which getNewOnlyOnceNames then lists for the request.
   */
  public boolean checkOnlyOnce(String onlyOnceName);

  /**
   * 
   * @return Set<String> of new only once set in this request
   */
  public Set getNewOnlyOnceNames();

  /**
   * Reports whether alerts should always be shown.
   */
  public boolean alwaysShowAlerts();

  /*
   * Value Parser routines for the StreamTool API, which is used by the autostreamer code to access a streamtool instance
   * built from the streamtool implementation bound to the current rendering/platform type.
   */
  public Object getValueFromBeanInfoPropertyEditor(Class targetType,
    String value, String format, Class formatter);

  /**
   * The PropertyEditorManager path, with no formatter class.
   */
  public Object getValueFromPropertyEditorManager(Class targetType,
    String value, String format);

  /*
   * The following set of methods wrap methods in the introspection class.
   */

  public void introspect(Object me, ServletRequest request);

  /**
   * Sets bean properties from the request; sOutputContainterName is spelled that way in the real
   * signature.
   */
  public void introspectHelper(Object me, String hidden, String del, ServletRequest request, String sOutputContainterName, boolean bValidateItems);

  /**
   * Call in the introspector to set a property value on the given object.
   */

  public void handleSetProperty(Object me, String name, Object value);

  /**
   * There is one overload per primitive type, so primitives are not boxed on the way in.
   */
  public void handleSetProperty(Object me, String name, int value);

  public void handleSetProperty(Object me, String name, short value);

  public void handleSetProperty(Object me, String name, long value);

  public void handleSetProperty(Object me, String name, double value);

  public void handleSetProperty(Object me, String name, float value);

  public void handleSetProperty(Object me, String name, char value);

  public void handleSetProperty(Object me, String name, byte value);

  public void handleSetProperty(Object me, String name, boolean value);

  /**
   * The toString overloads turn each primitive or object into its stream text.
   */
  public String toString(Object what);

  public String toString(byte what);

  public String toString(boolean what);

  public String toString(short what);

  public String toString(int what);

  public String toString(long what);

  public String toString(float what);

  public String toString(double what);

  public String toString(char what);

  /**
   * Counterpart of handleSetProperty, returning the named property of the object.
   */
  public Object handleGetProperty(Object me, String name);

  /**
   * Looks up a property value on a given session/request/context/servlet
   * instance. If not present, we will fallback to the parameter page and the
   * runtime clipboard.
   * 
   * @param propertyName
   *            the name of the property we are interested in.
   * @return the value of the parameter, <code>null</code> if not found.
   * @throws JspTagException
   *             if an invalid scope type was supplied.
   */
  public String getValue(String propertyName) throws JspTagException;

  /**
   * Sets the indicator if to give warnings when we encounter a property
   * reference we can not find.
   * 
   * @param multiRef
   *            the multi section ref we need to ignore if encountered.
   */
  public void setTrackMissingProperties(String multiRef);

  /**
   * Checks whether the active property is missing.
   */
  public void checkIfActivePropertyMissing();

  /**
   * Will note that current property is an active input, main purpose here is to gather visibility when we emit a message about
   * missing array references.
   */
  public void noteActiveInputProperty();

  /**
   * @param target
   *            the target to set
   */
  public void setExpressionTarget(String target);

  /**
   * @param target
   *            the target to test
   * @return true if target is present
   */
  public boolean isExpressionTarget(String target);

  /**
   * @return the expressionTargets
   */
  public HashSet getExpressionTargets();

  /**
   * @return Returns the AutoStreamRuntime.
   */
  public IAutoStreamRuntime getAutoStreamRuntime();

  /**
   * @return Returns true if streaming., else false.
   */
  public boolean enableDirectStreaming();

  /**
   * @return Returns true if streaming., else false.
   */
  public boolean forceDirectStreaming();

  /**
   * Ends direct streaming; the enable and force methods report whether streaming is on.
   */
  public void disableDirectStreaming();

  /**
   * @return Returns true if streaming., else false.
   */
  public boolean isDirectStreamingEnabled();

  /**
   * @return Returns true if streaming., else false.
   */
  public boolean isDirectStreaming();
  
  /*
   * Flush streamed content
   */
  public boolean flush();

  /*
   * Flush streamed content to Browser
   */
  public boolean flushToBrowser();
  
  /*
   * invokes a when
   */
  public boolean invokeWhen(String whenName, String evalJavascript, String identifier, boolean initialValue);
 }
