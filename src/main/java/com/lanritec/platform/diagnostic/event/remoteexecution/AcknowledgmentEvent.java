package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Acknowledgement Event
 * 
 *
 */
public class AcknowledgmentEvent extends RemoteExecutionEvent<RemoteExecutionPayload> {
  /**
   * Registered once at class load; not read in this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Previously serialized AcknowledgmentEvent instances deserialize only while this id is
   * unchanged.
   */
  private static final long serialVersionUID = -8395609757594830875L;

  /**
   * Default constructor using the toggle info
   * 
   * @param eventTypes
   */
  public AcknowledgmentEvent(EventType... eventTypes) {
    // oLog is the protected logger inherited from RemoteExecutionEvent, so all remote execution
    // events share one toggle logger.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public AcknowledgmentEvent(ToggleSwitch toggle, EventType... eventType) {
    // The varargs array goes to RemoteExecutionEvent, which wraps it with Arrays.asList.
    super(toggle, eventType);
  }
}
