package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Remote execution send event
 * 
 *
 * @param <E>
 *            Payload of the event
 */
public class RemoteExecutionRequestSendEvent<E extends Payload> extends RemoteExecutionEvent<E> {
  /**
   * Registered once at class load; not read in this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Deserialization of previously serialized send events checks this id.
   */
  private static final long serialVersionUID = 8233413716251272984L;

  /**
   * Default Constructor using toggle
   * 
   * @param eventTypes
   */
  public RemoteExecutionRequestSendEvent(EventType... eventTypes) {
    // Toggled by the info level of the inherited named logger shared by all remote execution
    // events.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionRequestSendEvent(ToggleSwitch toggle, EventType... eventType) {
    // The parent wraps the array; calling with no types gives an empty type list.
    super(toggle, eventType);
  }
}
