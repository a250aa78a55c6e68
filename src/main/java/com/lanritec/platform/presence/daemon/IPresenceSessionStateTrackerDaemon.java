package com.lanritec.platform.presence.daemon;

/**
 * A Daemon to identify idle sessions from the heart beat signal that comes from the browser
 * and update them to DisconnectedByServer
 */
public interface IPresenceSessionStateTrackerDaemon extends Runnable
{
  /**
   * Starts the daemon only when push is started on the session, and does nothing more if it is
   * already initialized.
   */
  public void initialize();

  /**
   * The method which updates the Session state to Disconnected By Server for idle sessions,
   * unless the node is in Quiesce Complete state
   * @param isNodeInQuiesceState
   */
  public void identifyDisconnectedSessions( boolean isNodeInQuiesceState );

  /**
   * Marks the daemon stopped; a call made before initialize only logs a warning.
   */
  public void shutdown();
  
}
