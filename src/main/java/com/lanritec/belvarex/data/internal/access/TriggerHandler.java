package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.exec.external.declare.infengine.Trigger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.monitor.tracer.EventType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Guards declare-trigger execution against re-entry on a single instance of this class. Commit
 * actions ("cd", "cs") are blocked while any commit trigger is running. Save actions are blocked
 * while a commit trigger is running, or while another save trigger is already running for the same
 * pzInsKey. The state is plain instance fields with no synchronization.
 */
public class TriggerHandler {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(TriggerHandler.class);
  public static final String LOOP_AVOIDED = "LOOP AVOIDED";
  public static final String EXECUTION_IN_PROGRESS_FOR_THE_SAME_PZINSKEY = "Cannot execute further triggers as another Save type trigger execution is in progress for the same pzInsKey";
  public static final String EXECUTION_IN_SCOPE_OF_COMMIT_TYPE_TRIGGER = "Cannot execute further triggers as another Commit type trigger execution is in progress";

  private final DatabaseImpl mDatabase;
  /**
   * True only while performCommitTriggers is inside evaluateNetworks. It is reset in a finally
   * block, so an exception thrown by a trigger does not leave later triggers blocked.
   */
  private boolean isExecutingInCommitScope;
  /**
   * Holds the pzInsKeys whose save triggers are currently on the call stack. A key is added before
   * evaluation and removed in a finally block. This means the set holds only in-progress keys, not
   * every key ever seen.
   */
  private Set<String> mVisitedInsKeys;

  TriggerHandler(DatabaseImpl aDatabase) {
    this.mDatabase = aDatabase;
    this.mVisitedInsKeys = new HashSet<>();
  }

  @VisibleForTesting
  TriggerHandler(DatabaseImpl aDatabase, Set<String> aUniqueInsKeySet, boolean aIsCommitTriggerExecuting) {
    this.mDatabase = aDatabase;
    this.mVisitedInsKeys = aUniqueInsKeySet;
    this.isExecutingInCommitScope = aIsCommitTriggerExecuting;
  }

  /**
   * Only "cd" and "cs" take the commit path. Every other action string, including unknown ones, is
   * handled as a save-type trigger.
   */
  public void performTriggers(String aAction, ClipboardPage aInstance, Trigger aTrigger) {
    if(isCommit(aAction)) {
      performCommitTriggers(aAction, aInstance, aTrigger);
    } else {
      performSaveTriggers(aAction, aInstance, aTrigger);
    }
  }

  private void performCommitTriggers(String aAction, ClipboardPage aInstance, Trigger aTrigger) {
    String aInsKeyOfPrimaryPage = getInsKeyOfPrimaryPage(aInstance);
    logBlankInsKey(aAction, aInsKeyOfPrimaryPage);
    // Nested commit triggers are skipped outright, whatever their pzInsKey. Even a different
    // instance is refused while one commit trigger is running.
    if(isExecutingInCommitScope) {
      logLoopAvoidedInCommitScope(aAction, aInsKeyOfPrimaryPage);
      logTraceEvent(aAction, aInstance, EXECUTION_IN_SCOPE_OF_COMMIT_TYPE_TRIGGER);
      return;
    }

    // The flag is set before evaluateNetworks, so any trigger fired from inside that call sees it
    // and is refused.
    isExecutingInCommitScope = true;
    try {
      aTrigger.evaluateNetworks(aInstance, aAction, this.mDatabase.getThread().getPublicAPI());
    } finally {
      isExecutingInCommitScope = false;
    }
  }

  private void performSaveTriggers(String aAction, ClipboardPage aInstance, Trigger aTrigger) {
    String aInsKeyOfPrimaryPage = getInsKeyOfPrimaryPage(aInstance);
    logBlankInsKey(aAction, aInsKeyOfPrimaryPage);
    PegaAPI lThread = (PegaAPI) this.mDatabase.getThread().getPublicAPI();
    // Checked before the key is added. This way the current call never sees its own key as already
    // visited.
    if(!shouldExecuteThisTrigger(aAction, aInstance)) {
      return;
    }
    // A blank or null pzInsKey is added like any other value. Because of that, two nested saves on
    // blank-key pages block each other.
    mVisitedInsKeys.add(aInsKeyOfPrimaryPage);
    try {
      aTrigger.evaluateNetworks(aInstance, aAction, lThread);
    } finally {
      // Removing the key in finally, rather than only after a successful evaluation, keeps a
      // failed trigger from permanently blocking later saves of the same instance.
      mVisitedInsKeys.remove(aInsKeyOfPrimaryPage);
    }
  }

  private void logBlankInsKey(String aAction, String aInsKeyOfPrimaryPage) {
    if(StringUtils.isBlank(aInsKeyOfPrimaryPage)) {
      oLog.debug(() -> "Blank pzInsKey detected in executing trigger of type: " + getActionDescription(aAction));
    }
  }

  private void logTraceEvent(String aAction, ClipboardPage aInstance, String aDescriptionOfMessage) {
    String declareTrigger = EventType.DECLARE_TRIGGER.toString();
    PegaAPI lThread = (PegaAPI)this.mDatabase.getThread().getPublicAPI();
    // The trace event is built only when tracing is enabled for DECLARE_TRIGGER.
    if (lThread.isTraceEnabled(declareTrigger, (String)null)) {
      StringMap optionalProperties = new HashStringMap();
      optionalProperties.putString("pyTriggerAction", getActionDescription(aAction));
      optionalProperties.putString("pzInsKey", getInsKeyOfPrimaryPage(aInstance));
      optionalProperties.putString("pyDescription", aDescriptionOfMessage);
      // Logged at INFO when the skip is due to commit scope, and at WARN for a repeated save on
      // the same key.
      lThread.logTraceEvent(declareTrigger, declareTrigger, isExecutingInCommitScope ? "INFO" : "WARN", (String)null, aInstance.getClassName(), LOOP_AVOIDED, true, aInstance, (StringMap)null, optionalProperties);
    }
  }

  private boolean shouldExecuteThisTrigger(String aAction, ClipboardPage aInstance) {
    String aInsKeyOfPrimaryPage = getInsKeyOfPrimaryPage(aInstance);

    if(isExecutingInCommitScope) {
      logLoopAvoidedInCommitScope(aAction, aInsKeyOfPrimaryPage);
      logTraceEvent(aAction, aInstance, EXECUTION_IN_SCOPE_OF_COMMIT_TYPE_TRIGGER);
      return false;
    }
    if(isCurrentInstanceVisited(aInsKeyOfPrimaryPage)) {
      logLoopAvoidedForAVisitedInsKey(aAction, aInsKeyOfPrimaryPage);
      logTraceEvent(aAction, aInstance, EXECUTION_IN_PROGRESS_FOR_THE_SAME_PZINSKEY);
      return false;
    }
    return true;
  }

  private void logLoopAvoidedForAVisitedInsKey(String aAction, String aInsKeyOfPrimaryPage) {
    if(oLog.isInfoEnabled()) {
      // The new Throwable is attached only to record the call stack that reached the skipped
      // trigger. It is never thrown.
      oLog.info(String.format("Cannot execute %s type trigger for the instance with pzInsKey: %s as another trigger execution is in progress for the same key",
              getActionDescription(aAction), aInsKeyOfPrimaryPage), new Throwable());
    }
  }

  private void logLoopAvoidedInCommitScope(String aAction, String aInsKeyOfPrimaryPage) {
    if(oLog.isInfoEnabled()) {
      oLog.info(String.format("Cannot execute %s type trigger within the scope of a Commit type trigger for instance with pzInsKey: %s",
              getActionDescription(aAction), aInsKeyOfPrimaryPage), new Throwable());
    }
  }

  private boolean isCurrentInstanceVisited(String aInsKeyOfPrimaryPage) {
    return mVisitedInsKeys.contains(aInsKeyOfPrimaryPage);
  }

  private String getInsKeyOfPrimaryPage(ClipboardPage aInstance) {
    return aInstance.getString("pzInsKey");
  }

  private boolean isCommit(String aAction) {
    // Action codes are compared case-sensitively and aAction must not be null. A null action
    // throws a NullPointerException here.
    return aAction.equals("cd") || aAction.equals("cs");
  }

  /**
   * Maps "s", "d" and "cs" to readable names. Any other code, including "cd" and unrecognised
   * values, is reported as "COMMITTED DELETE".
   */
  private String getActionDescription(String aAction) {
    String actionDescription;
    if(aAction.equals("s")) {
      actionDescription = "SAVE";
    } else if(aAction.equals("d")) {
      actionDescription = "DELETE";
    } else if(aAction.equals("cs")) {
      actionDescription = "COMMITTED SAVE";
    } else {
      actionDescription = "COMMITTED DELETE";
    }
    return actionDescription;
  }
}
