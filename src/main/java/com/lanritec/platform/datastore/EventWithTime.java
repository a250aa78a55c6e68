package com.lanritec.platform.datastore;

import java.util.Date;

/**
 * An {@link Event} that carries its start and end time.
 */
public interface EventWithTime extends Event
{
  /**
   * Adds the start and end time of the event.
   */
  static final String VERSION = "$Id:$";

  public Date getStartTime();

  public Date getEndTime();
}
