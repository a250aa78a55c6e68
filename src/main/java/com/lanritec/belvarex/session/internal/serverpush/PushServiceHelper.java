/*
 * Static tracer hooks for push subscribe and publish, with no state of their own. Each public
 * method first asks getTracingTools for the current thread's API and returns at once when tracing
 * is off. Otherwise it builds a details map and hands it to logEvent, which sets the status and
 * message from whether an exception was passed. The tracing check comes first so that nothing is
 * built when no event will be written.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionSettings;

/**
 * Writes the tracer events of the push service: one for each subscribe and each publish, on the
 * thread that made the call, when that thread traces push notifications. A failed call is
 * traced with FAIL and its exception message.
 */
final class PushServiceHelper
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final String TRACE_EVENT_TYPE = "Push Notification";

  private PushServiceHelper()
  {
  }

  static void logSubscribeTracerEvent(String aClassName, SubscriptionSettings aSettings, SubscriptionData aSubscription, Exception aException)
  {
    PegaAPI tools = getTracingTools();
    if (tools == null)
    {
      return;
    }
    StringMap details = new HashStringMap();
    details.putString("Class Name", aClassName);
    if (aSettings != null)
    {
      details.putString("Condition", aSettings.toString());
    }
    if (aSubscription != null)
    {
      details.putString("Subscription Id", aSubscription.getSubscriptionId());
    }
    // The class name serves both as the traced event key and, on success, as part of the message,
    // for example "Subscribe MyClass".
    logEvent(tools, "Subscribe", aClassName, null, details, aException);
  }

  static void logPublishTracerEvent(ClipboardPage aPage, Exception aException)
  {
    PegaAPI tools = getTracingTools();
    if (tools == null)
    {
      return;
    }
    // A null page still produces a traced event with a null class name, so a publish of a null
    // page is recorded rather than skipped.
    String className = (aPage != null) ? aPage.getString("pxObjClass") : null;
    StringMap details = new HashStringMap();
    details.putString("Class Name", className);
    logEvent(tools, "Publish", className, aPage, details, aException);
  }

  /**
   * The public API of the current thread when it traces push notifications, otherwise null.
   */
  private static PegaAPI getTracingTools()
  {
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      return null;
    }
    PegaAPI tools = (PegaAPI)thread.getPublicAPI();
    // Tracing is checked for the "Push Notification" event type. When it is off, or the thread has
    // no public API, null tells the caller to write nothing.
    if (tools == null || !tools.isTraceEnabled(TRACE_EVENT_TYPE, (String)null))
    {
      return null;
    }
    return tools;
  }

  private static void logEvent(PegaAPI aTools, String aEventName, String aClassName, ClipboardPage aPage, StringMap aDetails, Exception aException)
  {
    String status = (aException == null) ? "GOOD" : "FAIL";
    // On success the message is the event name and class, for example "Publish MyClass". On
    // failure it is the exception's own message, which may be null.
    String message = (aException == null) ? aEventName + " " + aClassName : aException.getMessage();
    aTools.logTraceEvent(TRACE_EVENT_TYPE, aEventName, status, (RuleTraceInfo)null, aClassName, message, false, aPage, aDetails, null);
  }
}
