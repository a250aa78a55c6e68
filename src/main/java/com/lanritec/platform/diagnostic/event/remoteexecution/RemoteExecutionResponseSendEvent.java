package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Remote execution response send event
 * 
 *
 * @param <E>
 */
public class RemoteExecutionResponseSendEvent<E extends Payload> extends RemoteExecutionEvent<E> {
  /**
   * Registered once when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Previously serialized response send events deserialize only while this id is unchanged.
   */
  private static final long serialVersionUID = -7540508206506601745L;

  /**
   * Default constructor using the toggle info
   * 
   * @param eventTypes
   */
  public RemoteExecutionResponseSendEvent(EventType... eventTypes) {
    // Shares the inherited named logger, so its info level enables this event along with the rest.
    this(new ToggleLoggerInfoSwitch(oLog), eventTypes);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionResponseSendEvent(ToggleSwitch toggle, EventType... eventType) {
    // Passed to RemoteExecutionEvent, which turns the array into a fixed-size list.
    super(toggle, eventType);
  }
}
