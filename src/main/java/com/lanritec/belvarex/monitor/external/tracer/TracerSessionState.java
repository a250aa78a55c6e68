package com.lanritec.belvarex.monitor.external.tracer;

/**
 * State of a tracer session at one activity level: running, disabled (or disabled waiting for
 * the watched rule to start), suspended at a break point, at a watch change or waiting for the
 * client. The tracer keeps one per activity level on its state stack; an event keeps a copy of
 * the state it was raised in.
 */
public interface TracerSessionState extends Cloneable
{
  /**
   * Prefix for break text: "", "Breakpoint" or " WatchChange".
   */
  public String breakText();

  /**
   * A copy of this state, as it stands now.
   */
  public Object clone();

  public int getActivityNumber();

  public void setActivityNumber(int value);

  /**
   * True if suspended for any reason.
   */
  public boolean isSuspended();

  /**
   * True if disabled, or disabled and waiting for a trigger.
   */
  public boolean isDisabled();

  /**
   * True if disabled and waiting for the watched rule to start.
   */
  public boolean isWaitingForTrigger();

  /**
   * True if the wait at a suspension is over (or no wait is pending).
   */
  public boolean isWaitExpired();

  /**
   * Clears every suspension and sets the state running again.
   */
  public void clearSuspended();
}
