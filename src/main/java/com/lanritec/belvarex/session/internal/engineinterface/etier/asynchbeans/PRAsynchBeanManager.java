/*
 * Looks up and holds a WorkManager for a node during construction, so an instance exists only when
 * the lookup succeeded. The constructor reads the JNDI name from the settings, resolves it, checks
 * the result's type by name through the result's own class loader, and logs the choice. Every
 * failure surfaces as PRWorkManagerNotSupportedException.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.asynchbeans;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import javax.naming.NamingException;

/**
 * Holds the application server's asynchronous beans WorkManager through which the node runs its
 * asynchronous work in the enterprise tier, in place of the resource adapter. The WorkManager is
 * looked up in JNDI under the name of setting /Compatibility/AsynchBeansWorkManager (wm/default,
 * the server's default work manager, when unset); a name that does not resolve to a WorkManager
 * fails the construction, and the node then goes back to the resource adapter.
 */
public class PRAsynchBeanManager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(PRAsynchBeanManager.class);

  public static final String WORK_MANAGER_SETTING = "/Compatibility/AsynchBeansWorkManager";

  /**
   * Kept as a name rather than a class literal, so this class compiles and loads without the
   * asynch beans API on its class path.
   */
  private static final String WORK_MANAGER_CLASS = "com.ibm.websphere.asynchbeans.WorkManager";

  private final PRNodeImpl mNode;

  private final Object mWorkManager;

  public PRAsynchBeanManager(PRNodeImpl aNode) throws PRWorkManagerNotSupportedException
  {
    mNode = aNode;
    String jndiName = PREngineProvider.getExec().getSettings().getSetting(WORK_MANAGER_SETTING, "wm/default");
    Object workManager;
    try
    {
      // A NamingException, for example one for an unbound name, is rethrown as
      // PRWorkManagerNotSupportedException carrying the JNDI name and the original cause.
      workManager = JNDIUtil.lookupUsingRealContextClassLoader(jndiName);
    }
    catch (NamingException e)
    {
      throw new PRWorkManagerNotSupportedException(jndiName, e);
    }
    // A null lookup result and an object of another type are refused alike. The message names the
    // expected interface, and there is no cause.
    if (workManager == null || !isWorkManager(workManager))
    {
      throw new PRWorkManagerNotSupportedException(jndiName + " is not a " + WORK_MANAGER_CLASS, null);
    }
    mWorkManager = workManager;
    oLog.info("Node " + mNode.getNodeUniqueID() + " uses the WorkManager " + jndiName);
  }

  private static boolean isWorkManager(Object aCandidate)
  {
    try
    {
      // The interface is loaded through the candidate's class loader, without initializing it, so
      // the check can succeed even when this class's loader cannot see the server's classes. If
      // that loader cannot find the interface, the candidate is rejected.
      Class<?> workManagerClass = Class.forName(WORK_MANAGER_CLASS, false, aCandidate.getClass().getClassLoader());
      return workManagerClass.isInstance(aCandidate);
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }
}
