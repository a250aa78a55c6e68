/*
 * Maps each session change type to a SessionProcessor set up with a target state, a passivation
 * flag, and whether it may create a session. One processor instance is used in two steps: process
 * changes the record and remembers the state it found there. postProcess then reads that
 * remembered state to decide whether a state change event is due. The node id stamped on created
 * or activated sessions comes from the injected session provider.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord.State;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.presence.PresencePreProcessInfo;
import com.lanritec.platform.presence.RecordProcessorFactory;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChange;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.util.Collections;

import javax.inject.Inject;

/**
 * Makes the processor that applies one session change to the stored session record of the
 * database presence grid. PresenceDataGridDatabase reads the record, lets the processor change it,
 * saves it (deletes it for RemoveSession) and, once saved, calls postProcess, which publishes the
 * session's state change and the operator's standard presence event.
 * The other change types (attributes, disconnects, clean-ups, node crashes) the grid applies
 * through its DAO directly; they have no processor.
 */
public class RecordProcessorFactoryDatabase implements RecordProcessorFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(RecordProcessorFactoryDatabase.class);

  private final PRSessionProviderForModules mSessionProvider;

  @Inject
  public RecordProcessorFactoryDatabase(PRSessionProviderForModules aSessionProvider) {
    mSessionProvider = aSessionProvider;
  }

  public RecordProcessorDatabase create(RecordProcessorFactory.Type aType, PresencePreProcessInfo aInfo) {
    // Add always targets ACTIVE. Activate takes its state from the request. Update has creation
    // off and takes passivation from the request. Removal targets OFFLINE, so postProcess reports
    // the session leaving whatever state it had.
    switch (aType) {
    case AddSession:
      return new SessionProcessor(aInfo, State.ACTIVE, false, true);
    case ActivateSession:
      return new SessionProcessor(aInfo, aInfo.getStateTobeUpdated(), false, true);
    case UpdateSession:
      return new SessionProcessor(aInfo, aInfo.getStateTobeUpdated(), aInfo.getIsPassivated(), false);
    case RemoveSession:
      return new SessionProcessor(aInfo, State.OFFLINE, false, false);
    default:
      // Callers must only ask for the four session types above; any other value throws.
      throw new UnsupportedOperationException("No database record processor for " + aType);
    }
  }

  /**
   * Sets the session's state (and passivation). A new session (no stored requestor ID) is filled
   * from the request only where aCreate allows it: add and activate store the session, while an
   * update or removal of a session that is not stored changes nothing.
   */
  private final class SessionProcessor implements RecordProcessorDatabase {

    private final PresencePreProcessInfo mInfo;

    private final State mNewState;

    private final boolean mPassivated;

    private final boolean mCreate;

    /**
     * Set by process and read by postProcess, so postProcess must follow a process call that got
     * past the early return; until then the field is null.
     */
    private State mOldState;

    private SessionProcessor(PresencePreProcessInfo aInfo, State aNewState, boolean aPassivated, boolean aCreate) {
      mInfo = aInfo;
      mNewState = aNewState;
      mPassivated = aPassivated;
      mCreate = aCreate;
    }

    @Override
    public boolean process(SessionRecord aRecord) {
      // A record counts as stored when it already has a requestor id; a fresh record has none.
      boolean stored = aRecord.getRequestorID() != null;
      if (!stored && !mCreate) {
        oLog.debug("No stored session for requestor %s; nothing to change", mInfo.getRequestorId());
        // Returning false means the record was left untouched, which is the outcome of an update
        // or removal of an unknown session.
        return false;
      }
      // A session that is not stored yet counts as coming from OFFLINE, so adding it gives an
      // OFFLINE to ACTIVE change, a delta of 1.
      mOldState = stored ? aRecord.getState() : State.OFFLINE;
      if (!stored) {
        aRecord.setRequestorID(mInfo.getRequestorId());
        aRecord.setOperatorID(mInfo.getOperatorId());
      }
      // Only add and activate stamp this node and the request's user agent, and they do so on
      // stored sessions too, so activating moves a session to the node handling the request.
      // Update and removal keep the stored node and device.
      if (mCreate) {
        aRecord.setNodeId(mSessionProvider.getSystemNodeID());
        aRecord.setDevice(mInfo.getUserAgent());
      }
      aRecord.setState(mNewState);
      // Passivation is always overwritten: add, activate and remove set it to false, and update
      // sets it from the request.
      aRecord.setIsPassivated(mPassivated);
      return true;
    }

    @Override
    public void postProcess() {
      // An unchanged state, such as ACTIVE to ACTIVE on an update, publishes no session state
      // change, while the operator's standard event below is published every time.
      if (mOldState != mNewState) {
        PresenceEventPublishUtility.triggerSessionStateChangeEvent(
            Collections.singletonList(new PresenceSessionStateChange(mInfo.getRequestorId(), mOldState, mNewState)));
      }
      PresenceEventPublishUtility.triggerPublishForStandardEvent(mInfo.getOperatorId(), mInfo.getTenantId());
    }
  }
}
