package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Error Event for remote execution request rejected
 * 
 *
 * @param <E>
 *            Payload of the event
 */
public class RemoteExecutionRequestRejectEvent<E extends Payload> extends RemoteExecutionEvent<E> {
  /**
   * Registered once when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Keep this id fixed so previously serialized reject events can still be read.
   */
  private static final long serialVersionUID = -5212544123373723068L;

  /**
   * Default construtor using toggle
   * 
   * @param eventTypes
   */
  public RemoteExecutionRequestRejectEvent(EventType... eventTypes) {
    // Though described as an error event, it defaults to the info switch on the shared remote
    // execution logger.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionRequestRejectEvent(ToggleSwitch toggle, EventType... eventType) {
    // The array is passed up to RemoteExecutionEvent, which wraps it with Arrays.asList.
    super(toggle, eventType);
  }
}
