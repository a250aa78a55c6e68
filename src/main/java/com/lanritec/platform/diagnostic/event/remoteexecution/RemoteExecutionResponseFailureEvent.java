package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Error Event for remote execution response failure
 * 
 *
 * @param <E>
 *            Payload of the event
 */
public class RemoteExecutionResponseFailureEvent<E extends Payload> extends RemoteExecutionEvent<E> {
  /**
   * Registered once when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Previously serialized failure events deserialize only while this id stays unchanged.
   */
  private static final long serialVersionUID = 1792773220695306190L;

  /**
   * Default constructor using toggle
   * 
   * @param eventTypes
   */
  public RemoteExecutionResponseFailureEvent(EventType... eventTypes) {
    // Despite being a failure event, it uses the info switch, so it is silenced whenever the
    // shared logger's info level is off.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionResponseFailureEvent(ToggleSwitch toggle, EventType... eventType) {
    // The array goes to RemoteExecutionEvent, which wraps it with Arrays.asList.
    super(toggle, eventType);
  }
}
