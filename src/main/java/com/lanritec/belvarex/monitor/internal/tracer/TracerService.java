package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Executes tracer commands.
 */
public interface TracerService
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  String VERSION = ModuleVersion.register("$Id: TracerService.java 206989 2016-08-05 05:20:47Z DevUser $");

  String TAG_SESSION_TYPE = "pySessionType";

  String TAG_WATCHINSKEY = "pyWatchInsKey";

  String TAG_CLIENT_REQUEST = "pzDebugRequest";

  String TAG_CLIENT_COMMAND = "pzSetCmd";

  String TAG_CLIENT_REQID = "pzDebugConnection";

  String TAG_NODEID = "pzNodeID";

  String TAG_BG_CLIENT_REQID = "pzDebugBGConnection";

  String TAG_TRACEEVENT_NODEID = "pzTraceEventNodeID";

  String TAG_ISPAUSE = "pzIsPause";

  String TAG_ISNODELEVELTRACING = "pyIsNodeLevelTracing";

  String TRACEALLRULESETS = "pzTraceAllRulesets";

  String TRACEALLEVENTTYPES = "pzTraceAllEventTypes";

  String DO_NOT_PERSIST_SETTINGS_TO_SESSION = "pzDoNotPersistSettingsToSession";

  String AGENT_SETTINGS_ID = "pzAgentSettingsID";

  /**
   * The two status strings a command result can carry. Code comparing results depends on these
   * exact values.
   */
  String STATUS_SUCCESS = "success";

  String STATUS_ERROR = "error";
  
  String SKIP_SOURCE_REQUESTOR_VALIDATION = "pzSkipSourceRequestorValidation";
  
  /** Max no of events to be fetched in a request to the server. */
  int EVENT_MSG_THRESHOLD = 1000000;

  /** The commands a tracer client sends about its session. */
  enum CLIENT_COMMAND
  {
    CONNECT, SETTINGS, GETEVENTS, GETEVENTSCOUNT, DISCONNECT
  }

  /** The forms of a settings command (pzSetCmd). */
  enum SETTING_COMMAND
  {
    SETOPTIONS
  }

  /** Keys of a command's query data, each standing for its key text. */
  enum TAG
  {
    TAG_MAX_EVENTS("pzMaxEvents"),
    TAG_DESTROY_QUEUE("pzDestroyQueue");

    private final String mKey;

    TAG(String aKey)
    {
      mKey = aKey;
    }

    @Override
    public String toString()
    {
      return mKey;
    }
  }

  /**
   * Execute the tracer command asked for.
   *
   * @param tracerRequest is a structure of parameters for the operation
   * @return the result of the command
   */
  String executeCommand(TracerRequest tracerRequest) throws Exception;
}
