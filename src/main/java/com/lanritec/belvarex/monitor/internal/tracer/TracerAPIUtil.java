/*
 * Turns tracer client commands, which arrive as raw query-data maps, into calls on the single
 * TracerSessionRackImpl. It writes each outcome into a result map as a status, sometimes a
 * message, and the target requestor id. Requestor ids always pass through requestorId, which
 * strips the background prefix before the rack or the node is asked, so prefixed and plain ids
 * reach the same session. Settings cross in both directions through SETTING_TAGS:
 * getDefaultSettings reads a fresh TracerSettingsImpl's defaults into a builder, and
 * populateSettings writes a settings object back as query data. The settings, events and count
 * commands, and disconnect unless told to skip validation, go through ownedSession, which refuses
 * a caller that is not the session's recorded source requestor.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.monitor.tracer.EventType;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerEvent;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettings;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettingsBuilder;
import com.lanritec.belvarex.priv.monitor.tracer.Setting;
import com.lanritec.belvarex.priv.monitor.tracer.TracerSessionStatus;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the tracer API's commands on this node against the tracer session rack: connect (start or
 * resume a trace of a requestor), settings, fetching events and their count, and disconnect
 * (pause, keeping the queue, or end with it). The commands take the query data the tracer client
 * sends (TracerService's keys); a background requestor is named with the pzDebugBGConnection
 * prefix.
 */
public class TracerAPIUtil
{
  /**
   * Registers the version string with ModuleVersion at class load.
   */
  private static final String VERSION = ModuleVersion.register("$Id: TracerAPIUtil.java $");
  private static final LogHelper oLog = new LogHelper(TracerAPIUtil.class);

  /**
   * The class has no instance fields, so this one shared instance serves every caller.
   */
  private static final TracerAPIUtil INSTANCE = new TracerAPIUtil();

  // a command's result map: its status (TracerService.STATUS_SUCCESS or STATUS_ERROR) and message
  static final String RESULT_STATUS = "status";
  static final String RESULT_MESSAGE = "message";

  // the query data key of each option of ITracerSettings
  private static final Map<Setting, TracerSettings.SETTING_TYPES> SETTING_TAGS = new EnumMap<>(Setting.class);
  /**
   * An EnumMap iterates in Setting's declaration order, so both conversions visit the options in a
   * fixed order. A Setting with no entry here is never read from or written to query data.
   */
  static
  {
    SETTING_TAGS.put(Setting.ACTIVITY_BEGIN, TracerSettings.SETTING_TYPES.TAG_TRACEACTIVITYBEGIN);
    SETTING_TAGS.put(Setting.ACTIVITY_END, TracerSettings.SETTING_TYPES.TAG_TRACEACTIVITYEND);
    SETTING_TAGS.put(Setting.STEP_BEGIN, TracerSettings.SETTING_TYPES.TAG_TRACESTEPBEGIN);
    SETTING_TAGS.put(Setting.STEP_END, TracerSettings.SETTING_TYPES.TAG_TRACESTEPEND);
    SETTING_TAGS.put(Setting.WHEN_BEGIN, TracerSettings.SETTING_TYPES.TAG_TRACEWHENBEGIN);
    SETTING_TAGS.put(Setting.WHEN_END, TracerSettings.SETTING_TYPES.TAG_TRACEWHENEND);
    SETTING_TAGS.put(Setting.MODEL_BEGIN, TracerSettings.SETTING_TYPES.TAG_TRACEMODELBEGIN);
    SETTING_TAGS.put(Setting.MODEL_END, TracerSettings.SETTING_TYPES.TAG_TRACEMODELEND);
    SETTING_TAGS.put(Setting.ACTION_BEGIN, TracerSettings.SETTING_TYPES.TAG_TRACEACTIONBEGIN);
    SETTING_TAGS.put(Setting.ACTION_END, TracerSettings.SETTING_TYPES.TAG_TRACEACTIONEND);
    SETTING_TAGS.put(Setting.EXCEPTION, TracerSettings.SETTING_TYPES.TAG_TRACEEXCEPTION);
    SETTING_TAGS.put(Setting.ACCESS_DENIED, TracerSettings.SETTING_TYPES.TAG_TRACEACCESSDENIED);
    SETTING_TAGS.put(Setting.EXPAND_JAVA_PAGES, TracerSettings.SETTING_TYPES.TAG_EXPANDJAVAPAGE);
    SETTING_TAGS.put(Setting.ABBREVIATE_EVENTS, TracerSettings.SETTING_TYPES.TAG_ABBREVIATEEVENTS);
    SETTING_TAGS.put(Setting.LOCAL_VARIABLES, TracerSettings.SETTING_TYPES.TAG_LOCALVARS);
    SETTING_TAGS.put(Setting.BREAK_ON_EXCEPTION, TracerSettings.SETTING_TYPES.TAG_EXCEPTIONBREAK);
    SETTING_TAGS.put(Setting.BREAK_ON_STATUS_WARN, TracerSettings.SETTING_TYPES.TAG_STATUSWARNBREAK);
    SETTING_TAGS.put(Setting.BREAK_ON_STATUS_FAIL, TracerSettings.SETTING_TYPES.TAG_STATUSFAILBREAK);
  }

  public static TracerAPIUtil getInstance()
  {
    return INSTANCE;
  }

  public String getCurrentNodeId()
  {
    return PREngineProvider.getSession().static_PRNodeImpl().getNodeUniqueID();
  }

  /**
   * @return the id of the requestor of the calling thread.
   */
  public String getCurrentRequestorId()
  {
    // ThreadContainer.get() gives the PRThread bound to the calling thread.
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      // The method throws rather than returning null when the calling thread has no PRThread.
      throw new PRRuntimeException("No thread in thread container.");
    }
    return thread.getRequestor().getId();
  }

  /**
   * @return the operator (pxUserIdentifier) of the requestor on this node, null when there is no
   *         such requestor.
   */
  public String getOperatorIdOfRequestor(String aRequestorId)
  {
    IPRRequestor requestor = findRequestor(aRequestorId);
    // The result is also null for a null id, because findRequestor returns null before asking the
    // node.
    return requestor == null ? null : requestor.getRequestorPage().getString("pxUserIdentifier");
  }

  public boolean isBackgroundRequestor(String aRequestorId)
  {
    // An id with the background prefix counts as background without any lookup, even if no such
    // requestor exists.
    if (aRequestorId != null && aRequestorId.startsWith(TracerService.TAG_BG_CLIENT_REQID))
    {
      return true;
    }
    // Without the prefix, the requestor must exist on this node and report batch type; a null id
    // therefore gives false.
    IPRRequestor requestor = findRequestor(aRequestorId);
    return requestor != null && requestor.isBatchType();
  }

  public boolean doesTracerSessionExist(String aSessionId)
  {
    // The prefix is stripped, so an id with or without it finds the same session.
    return rack().getSession(requestorId(aSessionId)) != null;
  }

  /**
   * A session whose client is connected is tracing; one left after a disconnect that kept its
   * queue is paused.
   */
  public TracerSessionStatus getTracerSessionStatus(String aSessionId)
  {
    TracerSession session = rack().getSession(requestorId(aSessionId));
    if (session == null)
    {
      return TracerSessionStatus.SESSION_DOES_NOT_EXIST;
    }
    // Any existing session whose client is not connected reports PAUSED, not only one left by a
    // disconnect.
    return session.isClientConnected() ? TracerSessionStatus.TRACING : TracerSessionStatus.PAUSED;
  }

  /**
   * @return the settings of a tracer session that was given none.
   */
  public ITracerSettings getDefaultSettings(TracerAPI aTracerAPI)
  {
    // The defaults come as a map keyed by each SETTING_TYPES' toString(), the same keys
    // populateSettings writes.
    Map defaults = new TracerSettingsImpl().toMap();
    ITracerSettingsBuilder builder = aTracerAPI.getTracerSettingsBuilder();
    for (Map.Entry<Setting, TracerSettings.SETTING_TYPES> entry : SETTING_TAGS.entrySet())
    {
      // An option is enabled only when its default is exactly "Y"; any other value, including a
      // missing key, leaves it off.
      if ("Y".equals(defaults.get(entry.getValue().toString())))
      {
        builder.enableSetting(entry.getKey());
      }
    }
    // String.valueOf turns a missing flag into the text "null", which parseBoolean reads as false.
    builder.setTraceAllEventTypes(Boolean.parseBoolean(String.valueOf(defaults.get(TracerService.TRACEALLEVENTTYPES))));
    builder.setTraceAllRulesets(Boolean.parseBoolean(String.valueOf(defaults.get(TracerService.TRACEALLRULESETS))));
    return builder.build();
  }

  /**
   * Puts the settings into the query data in the form the tracer settings read them: "Y"/"N" per
   * option, "true"/"false" for the two "all" flags, eventTypeN and ruleSetN per entry, the pages
   * joined by ";".
   */
  @SuppressWarnings("unchecked")
  public void populateSettings(ITracerSettings aSettings, Map aQueryData)
  {
    // Every mapped option is written as "Y" or "N", so an older value for that key in aQueryData
    // is replaced.
    for (Map.Entry<Setting, TracerSettings.SETTING_TYPES> entry : SETTING_TAGS.entrySet())
    {
      aQueryData.put(entry.getValue().toString(), aSettings.getSettings().contains(entry.getKey()) ? "Y" : "N");
    }
    aQueryData.put(TracerService.TRACEALLEVENTTYPES, String.valueOf(aSettings.isTraceAllEventTypes()));
    aQueryData.put(TracerService.TRACEALLRULESETS, String.valueOf(aSettings.isTraceAllRulesets()));
    // Built-in event types take the first indexes, and custom ones continue the same counter; for
    // example, two built-in types and one custom type give eventType0, eventType1 and eventType2.
    int index = 0;
    for (EventType eventType : aSettings.getEventTypes())
    {
      aQueryData.put("eventType" + (index++), eventType.toString());
    }
    for (String eventType : aSettings.getCustomEventTypes())
    {
      aQueryData.put("eventType" + (index++), eventType);
    }
    // Rulesets restart at 0 under their own key prefix.
    index = 0;
    for (String ruleSet : aSettings.getRuleSets())
    {
      aQueryData.put("ruleSet" + (index++), ruleSet);
    }
    // With no pages the key is not written at all, so any value already in aQueryData for it is
    // left as it was.
    if (!aSettings.getPagesToTrace().isEmpty())
    {
      aQueryData.put(TracerSettings.SETTING_TYPES.TAG_SETPAGENAMES.toString(), String.join(";", aSettings.getPagesToTrace()));
    }
  }

  /**
   * The requestor to trace must be one of this node's.
   */
  @SuppressWarnings("unchecked")
  public void validateRequestor(String aRequestorToTrace, Map aQueryData, Map aResultMap, String aSourceRequestorId)
  {
    // The lookup strips the background prefix. On failure the result map is filled before the
    // throw, so the caller can still report the error from it.
    if (findRequestor(aRequestorToTrace) == null)
    {
      aResultMap.put(TracerService.TAG_CLIENT_REQID, aRequestorToTrace);
      aResultMap.put(RESULT_STATUS, TracerService.STATUS_ERROR);
      // The message shows the id without the prefix, while TAG_CLIENT_REQID keeps the id as it was
      // given.
      aResultMap.put(RESULT_MESSAGE, String.format("requestor %s does not exist", requestorId(aRequestorToTrace)));
      throw new PRRuntimeException(String.format("requestor %s does not exist", requestorId(aRequestorToTrace)));
    }
  }

  /**
   * Starts the trace of the query data's requestor (pzDebugConnection) for the source requestor,
   * or connects the source again to the session it has.
   */
  @SuppressWarnings("unchecked")
  public void executeConnectCommand(Map aQueryData, Map aResultMap, boolean aIsTracingBackgroundRequestor, String aSourceRequestorId,
    String aSourceOperatorId)
  {
    // The rack receives the unprefixed target, and the target's operator is null when the
    // requestor is not found on this node.
    String target = requestorId((String) aQueryData.get(TracerService.TAG_CLIENT_REQID));
    TracerSession session = rack().establishSession(aSourceRequestorId, target, aSourceOperatorId, getOperatorIdOfRequestor(target), aQueryData);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Tracer connected to " + target + (aIsTracingBackgroundRequestor ? " (background)" : "") + " from " + aSourceRequestorId);
    }
    // Reports the target id the session holds, not the one in the query data.
    aResultMap.put(TracerService.TAG_CLIENT_REQID, session.getTargetRequestorId());
    aResultMap.put(RESULT_STATUS, TracerService.STATUS_SUCCESS);
  }

  @SuppressWarnings("unchecked")
  public void executeSettingsCommand(Map aQueryData, Map aResultMap, String aSourceRequestorId) throws PRException
  {
    // The ownership check comes first, so a missing or foreign session throws PRException before
    // any settings change.
    TracerSession session = ownedSession(aQueryData, aSourceRequestorId);
    session.updateSettings(aQueryData);
    aResultMap.put(TracerService.TAG_CLIENT_REQID, session.getTargetRequestorId());
    aResultMap.put(RESULT_STATUS, TracerService.STATUS_SUCCESS);
  }

  /**
   * @return the events waiting in the session's queue, at most TAG_MAX_EVENTS of them (and never
   *         more than TracerService.EVENT_MSG_THRESHOLD).
   */
  public List<ITracerEvent> executeGetTracerEventsCommand(Map aQueryData, String aSourceRequestorId) throws PRException
  {
    TracerSession session = ownedSession(aQueryData, aSourceRequestorId);
    // A request above EVENT_MSG_THRESHOLD is cut down to it, and a smaller request is used as
    // given. Zero or a negative number returns an empty list, and a non-numeric value makes
    // parseInt throw NumberFormatException.
    int maxEvents = TracerService.EVENT_MSG_THRESHOLD;
    Object requested = aQueryData.get(TracerService.TAG.TAG_MAX_EVENTS.toString());
    if (requested != null)
    {
      maxEvents = Math.min(maxEvents, Integer.parseInt(requested.toString()));
    }
    List<ITracerEvent> events = new ArrayList<>();
    // The loop ends at the limit, when the queue reports empty, or when getEvent returns null even
    // though the queue was not reported empty.
    while (events.size() < maxEvents && !session.isEventQueueEmpty())
    {
      ITracerEvent event = session.getEvent();
      if (event == null)
      {
        break;
      }
      events.add(event);
    }
    return events;
  }

  public int executeGetEventsCountCommand(Map aQueryData, String aSourceRequestorId) throws PRException
  {
    // Only reports the queue depth after the ownership check; no events are taken.
    return ownedSession(aQueryData, aSourceRequestorId).getEventQueueDepth();
  }

  /**
   * Ends the session with its queue when the query data says TAG_DESTROY_QUEUE "true"; otherwise
   * the client is only disconnected and the session, paused, keeps its queue.
   */
  @SuppressWarnings("unchecked")
  public void executeDisonnectCommand(Map aQueryData, Map aResultMap, String aSourceRequestorId) throws PRException
  {
    String target = requestorId((String) aQueryData.get(TracerService.TAG_CLIENT_REQID));
    // A missing flag becomes "null" and reads as false, so the default is to pause and keep the
    // queue.
    boolean destroyQueue = Boolean.parseBoolean(String.valueOf(aQueryData.get(TracerService.TAG.TAG_DESTROY_QUEUE.toString())));
    boolean skipValidation = Boolean.parseBoolean(String.valueOf(aQueryData.get(TracerService.SKIP_SOURCE_REQUESTOR_VALIDATION)));
    if (destroyQueue)
    {
      // Ownership is not checked here; the source requestor and the skip flag are passed to the
      // rack, which reports whether it removed the session.
      boolean removed = rack().deleteSession(target, aSourceRequestorId, true, skipValidation);
      aResultMap.put(RESULT_STATUS, removed ? TracerService.STATUS_SUCCESS : TracerService.STATUS_ERROR);
    }
    else
    {
      // With skipValidation the session is looked up directly, without the source check. Otherwise
      // ownedSession throws for a missing or foreign session, so the null case below can only
      // arise on the skip path.
      TracerSession session = skipValidation ? rack().getSession(target) : ownedSession(aQueryData, aSourceRequestorId);
      if (session != null)
      {
        session.setClientConnected(false);
      }
      aResultMap.put(RESULT_STATUS, session != null ? TracerService.STATUS_SUCCESS : TracerService.STATUS_ERROR);
    }
    // Always reports the unprefixed target, whereas connect reports the id held by the session.
    aResultMap.put(TracerService.TAG_CLIENT_REQID, target);
  }

  /**
   * @return the session of the query data's requestor, which the source requestor must have
   *         started.
   */
  private TracerSession ownedSession(Map aQueryData, String aSourceRequestorId) throws PRException
  {
    String target = requestorId((String) aQueryData.get(TracerService.TAG_CLIENT_REQID));
    TracerSession session = rack().getSession(target);
    if (session == null)
    {
      throw new PRException(String.format("session %s does not exist", target));
    }
    // A null id on either side skips the check, so a session with no recorded source can be used
    // by any requestor.
    if (aSourceRequestorId != null && session.getSourceRequestorId() != null && !session.getSourceRequestorId().equals(aSourceRequestorId))
    {
      throw new PRException(String.format("session %s was not started by requestor %s", target, aSourceRequestorId));
    }
    return session;
  }

  private static IPRRequestor findRequestor(String aRequestorId)
  {
    if (aRequestorId == null)
    {
      return null;
    }
    // Asks the current node's PRNodeImpl, with the prefix stripped.
    return PREngineProvider.getSession().static_PRNodeImpl().retrieveRequestor(requestorId(aRequestorId));
  }

  /**
   * @return the requestor id without the background prefix.
   */
  private static String requestorId(String aId)
  {
    // replace removes every occurrence of the prefix, not only a leading one; for example,
    // "pzDebugBGConnectionABC" becomes "ABC".
    return aId == null ? null : aId.replace(TracerService.TAG_BG_CLIENT_REQID, "");
  }

  private static TracerSessionRackImpl rack()
  {
    // The cast requires the rack instance to be a TracerSessionRackImpl; otherwise it throws
    // ClassCastException.
    return (TracerSessionRackImpl) TracerSessionRackImpl.getInstance();
  }
}
