/*
 * Adapts AbstractLifeCycleListener's startup work to PrivilegedAction, holding the listener and
 * event until run passes the event to _contextInitialized_privact.
 */
package com.lanritec.belvarex.web.servlet;

import java.security.PrivilegedAction;

import javax.servlet.ServletContextEvent;

/**
 * Runs the listener's contextInitialized work as a privileged action, for AbstractLifeCycleListener.contextInitialized when a
 * security manager is installed.
 */
class AbstractLifeCycleListenerClosure2 implements PrivilegedAction<Object>
{
  private final AbstractLifeCycleListener mListener;
  private final ServletContextEvent mEvent;

  AbstractLifeCycleListenerClosure2(AbstractLifeCycleListener aListener, ServletContextEvent aEvent)
  {
    mListener = aListener;
    mEvent = aEvent;
  }

  public Object run()
  {
    mListener._contextInitialized_privact(mEvent);
    // PrivilegedAction must return a value, and the work has none to give.
    return null;
  }
}
