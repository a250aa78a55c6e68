/*
 * Adapts AbstractLifeCycleListener's shutdown work to PrivilegedAction, holding the listener and
 * event until run passes the event to _contextDestroyed_privact.
 */
package com.lanritec.belvarex.web.servlet;

import java.security.PrivilegedAction;

import javax.servlet.ServletContextEvent;

/**
 * Runs the listener's contextDestroyed work as a privileged action, for AbstractLifeCycleListener.contextDestroyed when a
 * security manager is installed.
 */
class AbstractLifeCycleListenerClosure implements PrivilegedAction<Object>
{
  private final AbstractLifeCycleListener mListener;
  private final ServletContextEvent mEvent;

  AbstractLifeCycleListenerClosure(AbstractLifeCycleListener aListener, ServletContextEvent aEvent)
  {
    mListener = aListener;
    mEvent = aEvent;
  }

  public Object run()
  {
    mListener._contextDestroyed_privact(mEvent);
    // PrivilegedAction must return a value, and the work has none to give.
    return null;
  }
}
