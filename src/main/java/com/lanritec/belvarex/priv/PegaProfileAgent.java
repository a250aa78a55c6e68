/*
 * Holds the result codes, setting names, tracepoint names and operation names used with a profile
 * agent, plus two static helpers that interpret them. translateStatusCode turns a result code into
 * a readable message, treating positive codes as success or warning and others as failure.
 * validTracePoint maps a caller-supplied tracepoint name to its canonical constant, or to null if
 * it matches none.
 */
package com.lanritec.belvarex.priv;

/**
 * This class has the constants for the Pega Profile Agent interface.
 */
public abstract class PegaProfileAgent {
  public static final String COPYRIGHT =
        "Copyright (c) 2004  Acme Software Inc.";

  public static final String VERSION =
     ModuleVersion.register( "$Id: PegaProfileAgent.java,v 1.6 2006/04/26 21:06:03 devone Exp $" );

  /** positive result code */
  public static final int SUCCESS = 1;
  /**
   * These positive codes mean the operation was skipped rather than failed, so translateStatusCode
   * gives them a "Warn" message.
   */
  public static final int IGNORED_WRONG_USER = 2;
  public static final int IGNORED_TRACEPOINT = 3;
  /** negative result codes <0 */
  public static final int NO_NATIVE_SUPPORT = -1;
  public static final int TRACE_IN_USE = -2;
  public static final int TRACE_NOT_ENABLED = -3;
  public static final int INVALID_VALUE = -4;
  public static final int TRACE_NOT_ACTIVE = -5;
  public static final int INCONSISTENT_PARAMETERS = -6;
  public static final int INVALID_OP = -7;

  /** allowed values for profileAgent settings */
  public static final String SET_ENABLE       = "enable";
  public static final String SET_DISABLE      = "disable";
  public static final String SET_TRACEFILE    = "tracefile";
  public static final String SET_TRACEDEPTH   = "tracedepth";
  public static final String SET_ALLTHREADS   = "allthreads";
  public static final String SET_MODE_SUMMARY = "modesummary";
  public static final String SET_MODE_DETAILS = "modedetails";
  public static final String SET_USERNAME     = "username";
  public static final String SET_TRACEPOINT   = "tracepoint";

  /* allowed values for profileAgent TRACE TRACEPOINT */
  /**
   * Default, no tracepoint.
   */
  public static final String TRACEPOINT_NONE = "";
  /**
   * validTracePoint accepts these names in any letter case and returns the spelling defined here.
   */
  public static final String TRACEPOINT_HTTP_WRAPPER   = "httpWrapper";
  public static final String TRACEPOINT_RUN_ACTIVITIES = "runActivities";
  public static final String TRACEPOINT_STATIC_CONTENT = "StaticContent";

  /** allowed profileAgent operations */
  public static final String OP_AGENT_AVAILABLE = "agentAvailable";
  public static final String OP_INITIALIZE_PROFILE_AGENT = "initializeProfileAgent";
  public static final String OP_START_PROFILING = "startProfiling";
  public static final String OP_STOP_PROFILING = "stopProfiling";
  public static final String OP_STOP_PROFILING_ALL = "stopProfilingAll";

  /**
   * Known codes get fixed messages, and unknown codes fall to the default branch.
   */
  public static String translateStatusCode( int aCode )
  {
    switch (aCode)
    {
      case NO_NATIVE_SUPPORT			: return "Fail, ProfileAgent native library not available";
      case TRACE_NOT_ENABLED			: return "Fail, Trace not enabled";
      case TRACE_IN_USE						: return "Fail, Trace in use by another thread";
      case TRACE_NOT_ACTIVE				: return "Fail, trace not active";
      case SUCCESS							: return "Success";
      case IGNORED_WRONG_USER   : return "Warn, operation ignored due to wrong user name";
      case IGNORED_TRACEPOINT   : return "Warn, operation ignored due to unenabled tracepoint";
      case INVALID_VALUE			  : return "Fail, invalid value specified";
      case INVALID_OP					  : return "Fail, invalid operation specified";
      case INCONSISTENT_PARAMETERS : return "Warn, not completed due to inconsistent or conflicting parameters";
      default : {
        // The sign decides the message for unknown codes: 5 gives "Success, unknown modifier 5",
        // while -9 and also 0 give "Fail, unknown reason ...".
        if ( aCode > 0 ) {
          return "Success, unknown modifier " + aCode;
        } else {
          return "Fail, unknown reason " + aCode;
        }
      }
    }
  }

  /**
   * Input is matched case-insensitively, so "RUNACTIVITIES" returns "runActivities".
   */
  public static String validTracePoint( String aTest )
  {
    String result = null;

    if ( TRACEPOINT_HTTP_WRAPPER.equalsIgnoreCase( aTest ) )
      result = TRACEPOINT_HTTP_WRAPPER;
    else if ( TRACEPOINT_RUN_ACTIVITIES.equalsIgnoreCase( aTest ) )
      result = TRACEPOINT_RUN_ACTIVITIES;
    else if ( TRACEPOINT_NONE.equalsIgnoreCase( aTest ) )
      result = TRACEPOINT_NONE;
    else if ( TRACEPOINT_STATIC_CONTENT.equalsIgnoreCase( aTest ) )
      result = TRACEPOINT_STATIC_CONTENT;

    // Null here means the name matched nothing. It is kept apart from the TRACEPOINT_NONE result,
    // and a null aTest also yields null because equalsIgnoreCase returns false for null.
    return result;
  }

}
