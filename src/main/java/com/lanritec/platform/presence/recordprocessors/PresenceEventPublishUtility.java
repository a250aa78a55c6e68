/*
 * Wraps presence changes into event objects and publishes them on the EventBus, so the processors
 * and grids listening there learn of session state changes and attribute publications. The session
 * change path sends one event per batch of changes. The publish path builds a PresencePublishEvent
 * of type PUBLISH through its builder, and the standard-attribute shortcut fixes the category and
 * change flags for it. The class holds no state apart from its logger.
 */
package com.lanritec.platform.presence.recordprocessors;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;
import com.lanritec.platform.presence.listener.PresencePublishEvent;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;

import java.util.List;

/**
 * Publishes presence events on the shared event bus for the presence processors and data grids.
 */
public final class PresenceEventPublishUtility {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(PresenceEventPublishUtility.class);

  private PresenceEventPublishUtility() {
  }

  /**
   * Publishes one session state change event carrying all given changes; a null or empty list
   * publishes nothing.
   */
  public static void triggerSessionStateChangeEvent(List<IPresenceSessionStateChange> aStateChanges) {
    // An empty batch is only logged at debug level, so listeners never get an event without
    // changes.
    if (aStateChanges != null && !aStateChanges.isEmpty()) {
      EventBus.publish(new PresenceSessionStateChangeEvent(aStateChanges));
      return;
    }
    oLog.debug("Not triggering statechange event as there are no state changes");
  }

  /**
   * Publishes a presence publish event for the operator's changed attributes: the custom category
   * (null for standard attributes) and which kinds of attributes changed.
   */
  public static void triggerPresencePublishEvent(String aOperatorId, String aTenantHash, String aCustomCategoryName,
      boolean aStandardAttributeChangeStatus, boolean aCustomAttributeChangeStatus) {
    // Every event built here has the PUBLISH type, whatever the flags say.
    EventBus.publish(new PresencePublishEvent.Builder().setCategory(aCustomCategoryName)
        .setOperatorId(aOperatorId).setTenantHash(aTenantHash)
        .setStandardStatus(aStandardAttributeChangeStatus)
        .setCustomStatus(aCustomAttributeChangeStatus)
        .setPresenceEventType(PresencePublishEventListener.PublishPresenceEvent.PUBLISH).build());
  }

  /**
   * Publishes a presence publish event for a change of the operator's standard attributes (such
   * as a session's state).
   */
  public static void triggerPublishForStandardEvent(String aOperatorId, String aTenantHash) {
    // Maps to category null, standard flag true and custom flag false.
    triggerPresencePublishEvent(aOperatorId, aTenantHash, null, true, false);
  }
}
