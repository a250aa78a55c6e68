package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Event for remote execution response receive
 * 
 *
 * @param <E>
 *            Payload for the event
 */
public class RemoteExecutionResponseReceiveEvent<E extends Payload> extends RemoteExecutionEvent<E> {
  /**
   * Registered once at class load; not read here.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Keep this id fixed to read previously serialized response receive events.
   */
  private static final long serialVersionUID = 6865308102356552634L;

  /**
   * Default constructor using toggle
   * 
   * @param eventTypes
   */
  public RemoteExecutionResponseReceiveEvent(EventType... eventTypes) {
    // Uses the same inherited logger and info toggle as every other remote execution event.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionResponseReceiveEvent(ToggleSwitch toggle, EventType... eventType) {
    // The parent wraps the varargs array; a null array fails there.
    super(toggle, eventType);
  }
}
