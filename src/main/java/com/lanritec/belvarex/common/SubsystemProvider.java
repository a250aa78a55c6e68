package com.lanritec.belvarex.common;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.util.Map;

/** An interface that all of the providers must extend to provide
 * for some commonality between the providers.
 */
public interface SubsystemProvider
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  static final String VERSION =
    ModuleVersion.register
    ("$Id: SubsystemProvider.java 50849 2013-04-04 07:50:00Z KapildevKorlepara $");

  /** Initializes this provider.  This is called after the providers have been
   * created by the PREngineProvider.
   */
  void initialize();

  /**
   * The three ctor methods construct per-thread and per-requestor state objects for the given
   * thread or requestor.
   */
  public PRThreadState ctorPRThreadState(IPRThread thrd);
  PRRequestorState ctorPRRequestorState(IPRRequestor requestor, Map params);
  PRRequestorState ctorSyncPRRequestorState(IPRRequestor requestor, Map params);

  /** Constructs a java object given a class name. */
	public Object construct(String aClassName);

  /** Constructs a java object given a class name. */
	public Object construct(String aClassName, Class[] someClassArgs, Object[] someObjectArgs);
}
