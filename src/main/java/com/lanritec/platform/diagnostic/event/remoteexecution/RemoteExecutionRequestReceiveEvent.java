package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Request receive event
 * 
 *
 * @param <E>
 *            Payload of the event
 */
public class RemoteExecutionRequestReceiveEvent<E extends Payload> extends RemoteExecutionEvent<E> {
  /**
   * Registered once at class load; not read here.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Previously serialized RemoteExecutionRequestReceiveEvent instances rely on this id staying
   * unchanged.
   */
  private static final long serialVersionUID = -7883958394617059395L;

  /**
   * Default Constructor using toggle
   * 
   * @param eventTypes
   */
  public RemoteExecutionRequestReceiveEvent(EventType... eventTypes) {
    // Uses the inherited named logger, so this event is toggled together with every other remote
    // execution event.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionRequestReceiveEvent(ToggleSwitch toggle, EventType... eventType) {
    // The parent converts the array to a list, so a null array fails there.
    super(toggle, eventType);
  }
}
