package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

import java.util.Arrays;

/**
 * Intermediate class for remote execution events
 * 
 *
 * @param <E>
 *            Payload for the event
 */
public class RemoteExecutionEvent<E extends Payload> extends Event<E> {
  /**
   * Registered once when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Named by string rather than class, so every subclass in this package logs and toggles through
   * this one logger.
   */
  protected static final LogHelper oLog = new LogHelper("RemoteExecutionDiagnosticLogger");
  /**
   * Previously serialized RemoteExecutionEvent instances deserialize only while this id stays the
   * same.
   */
  private static final long serialVersionUID = -4710369366529613988L;

  /**
   * Default constructor using the toggle info
   * 
   * @param eventType
   */
  public RemoteExecutionEvent(EventType... eventType) {
    // Default instances are enabled by the info level of the shared named logger.
    this(new ToggleLoggerInfoSwitch(oLog), eventType);
  }

  /**
   * Constructor with a custom toggle switch
   * 
   * @param toggle
   * @param eventType
   */
  public RemoteExecutionEvent(ToggleSwitch toggle, EventType... eventType) {
    // A fixed-size list view over the varargs array; zero types gives an empty list, a null array
    // throws.
    super(toggle, Arrays.asList(eventType));
  }
}
