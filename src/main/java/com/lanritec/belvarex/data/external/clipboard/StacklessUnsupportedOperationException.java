package com.lanritec.belvarex.data.external.clipboard;

import com.google.common.annotations.VisibleForTesting;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * StacklessUnsupportedOperationException
 * <p>
 * This class is used to handle exceptions related to an unsupported scenario when using a new generation clipboard.
 * <p>
 * fillInStackTrace is overridden so that the stack trace is only captured if this logging category is at debug.
 * <p>
 * Also note - getMessage is overridden as well to change the message to an appropriate prefix.
 */
public class StacklessUnsupportedOperationException extends UnsupportedOperationException
{
  
  ////////////////
  // Constants
  ////////////////
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /** The logger for this exception; its debug level controls whether stack traces are captured. */
  public static final LogHelper oLog = new LogHelper("NewGenClipboardFullStacktraceLogger");
  
  /** The default message to prefix before the property reference. */
  public static final String PRE_NEW_GEN_PAGES_MESSAGE = "Because lightweight clipboard mode is enabled, execution has failed.\nMessage : ";
  
  /** The message format when a reference is available. */
  public static final String MESSAGE_FORMAT_WITH_REFERENCE = "%s on property reference : %s %s";
  
  /** The message format when a reference is not available. */
  public static final String MESSAGE_FORMAT_WITHOUT_REFERENCE = "%s %s";

  /** The message indicates how to enable the logging. */
  public static final String ENABLE_DEBUG_MESSAGE = "\nThis is a stackless exception. To view the Full stack trace, "
      + "please retry your scenario with debug logging enabled for logger named : \"NewGenClipboardFullStacktraceLogger\"" ;
  
  ////////////////
  // Fields
  ////////////////

  /** The property reference that was causing the exception. May be ""(empty) if it is parent/client exception. */
  private final String mPropReference;
  
  /** The full property reference (includes the property value). May be "" (empty) if it is a parent/client exception. */
  private final String mFullReference;


  ////////////////
  // Constructor
  ////////////////
  
  /**
   * Constructor which assumes the full reference is a parent/client exception (causing it to be unknown if it contains the property value).
   * 
   * @param aMessage message for the exception.
   * @param aPropReference reference to the property that was the cause of the exception
   */
  public StacklessUnsupportedOperationException(String aMessage, String aPropReference)
  {
    this(aMessage, aPropReference, "");
  }
  
  /**
   * Main constructor.
   * 
   * @param aMessage message for the exception.
   * @param aPropReference reference to the property name (doesn't contain the property value) that was the cause of the exception.
   * @param aFullReference reference to the full property reference (contains the property value) that was the cause of the exception.
   */
  public StacklessUnsupportedOperationException(String aMessage, String aPropReference, String aFullReference)
  {
    super(aMessage);
    mPropReference = aPropReference;
    mFullReference = aFullReference;
  }
  
  /**
   * Override the getMessage call to prefix a message noting that new generation pages are in use.
   * <P>
   * Also, if this logging category isn't at debug, indicate how to enable so the stack contents can be viewed.
   * 
   * @return the message of the exception with prefix NG info appended, if the property reference is available this info
   *         is also appended with the exception message.
   */
  @Override
  public String getMessage()
  {
    // A non-blank full reference wins over the plain property reference, so the value-bearing
    // reference is reported when known.
    String refToAppend = StringUtils.isBlank(mFullReference) ? mPropReference : mFullReference;
    boolean shouldFillInStackTrace = shouldFillInStackTrace();
    String finalMessage = "";
    // Blank covers null, empty and whitespace-only, so an exception built with no reference yields
    // the short message form.
    if (StringUtils.isBlank(refToAppend)) 
    { 
      // No reference available
      finalMessage = String.format("Because lightweight clipboard mode is enabled, execution has failed.\nMessage : %s %s", 
                                   super.getMessage(), 
                                   shouldFillInStackTrace ? "" : ENABLE_DEBUG_MESSAGE);
      
    }
    else
    {
      // Reference is available
      finalMessage =  String.format("Because lightweight clipboard mode is enabled, execution has failed.\nMessage : %s on property reference : %s %s", 
                                    super.getMessage(), refToAppend, 
                                    shouldFillInStackTrace ? "" : ENABLE_DEBUG_MESSAGE);
    }
    
    // If the logging category is debug, log the message with the stack trace.
    if(shouldFillInStackTrace) 
    {
      // Builds the trace by hand; printing the throwable itself would call getMessage again and
      // recurse back into this method.
      String fullStackTrace = getStackTraceWithoutInvokingGetMessage();
      oLog.debug(finalMessage+fullStackTrace);
    }    
    return finalMessage;
  }
  
  /**
   * Builds the stack trace text from the stack trace elements.
   * <p>
   * This is to avoid the recursive call of getMessage() into getStackTrace() into fillInStackTrace() into getMessage().
   * 
   * @return StringBuilder (as String) containing the stack trace's toString() 
   */
  @VisibleForTesting
  protected String getStackTraceWithoutInvokingGetMessage() 
  {
    // Initial capacity only; the builder grows if the trace is longer.
    StringBuilder sb = new StringBuilder(1024);
    // When debug was off at construction, fillInStackTrace skipped capture, so this array may be
    // empty even if debug is on now.
    StackTraceElement[] st = this.getStackTrace();
    sb.append("\nStackTrace :");
    for (int i = 0; i < st.length; i++) 
    {
      sb.append("\n\tat " + st[i].toString());
    }
    return sb.toString();
  }

  /**
   * Method overridden to only invoke the fillInStackTrace logic if this logging category is at debug.
   */
  @Override
  public synchronized Throwable fillInStackTrace()
  {
    // Checked when the superclass constructor runs, so the debug level at creation time decides
    // whether a trace is ever recorded.
    if(shouldFillInStackTrace()) 
    {
      return super.fillInStackTrace();
    }
    // Returning this without capture avoids the cost of walking the stack for every thrown
    // instance.
    return this;
  }
  
  /**
   * Method which determines if the stack trace should be populated.
   * @return true if getStackTrace() and getMessage() should be called.
   */
  private boolean shouldFillInStackTrace()
  {
    // Read on each call, so message text and trace capture can differ if the log level changes
    // between creation and getMessage.
    return oLog.isDebugEnabled();
  }

  
  /**
   * Property reference for this exception.
   * @return the property reference. 
   */
  public String getPropertyName()
  {
    // Returns only the property reference, never the full reference that may hold the value.
    return mPropReference;
  }
  
}
