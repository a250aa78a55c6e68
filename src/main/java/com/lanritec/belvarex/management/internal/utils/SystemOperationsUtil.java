package com.lanritec.belvarex.management.internal.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Utility methods for system operations administration.
 */
public final class SystemOperationsUtil {

  private static final String VERSION = ModuleVersion.register("$Id: SystemOperationsUtil.java 198184 2016-06-16 06:06:58Z devuser $");

  private static final LogHelper O_LOG = new LogHelper(SystemOperationsUtil.class);

  private static final String O_LASTSYSTEMPULSE = "pyLastSystemPulse";

  /**
   * The default constructor - private.
   */
  private SystemOperationsUtil() {

  }

  /**
   * Get the current node state cast into IPRNode.
   *
   * @return The current node.
   */
  private static IPRNode getNode() {
    return (IPRNode) PREngineProvider.getSession().getNodeContainer();
  }

  /**
   * Get the 'pxProcess' page from the current node.
   *
   * @return The node page.
   */
  private static ClipboardPage getProcessPage() {
    return getNode().getPage("pxProcess");
  }

  /**
   * Falls back to the process start wall time when no system pulse has been recorded, so a value
   * is returned even before the first pulse.
   */
  public static String getLastPulseTime() {
    ClipboardPage pxAdminSystem = getProcessPage().getPage("pxAdminSystem");
    String lastPulse;
    
    if (pxAdminSystem.isEmpty(O_LASTSYSTEMPULSE)) {
      lastPulse = getProcessPage().getString("pxProcessStartedWall");
    } else {
      lastPulse = pxAdminSystem.getString(O_LASTSYSTEMPULSE);
    }
    
    return lastPulse;
  }

  /**
   * Gets the JVM argument's as configured at startup.
   */
  public static String getVMArguments() {
	  StringBuilder args = StringBuilderFactory.acquire();
	  MBeanServer mMBS = ManagementFactory.getPlatformMBeanServer();
	  String[] vmArgs = null;
	  try {
		  ObjectName oname = new ObjectName("java.lang:type=Runtime");
		  // InputArguments on the runtime MBean holds the JVM startup arguments, not the program
		  // arguments.
		  vmArgs = (String[]) mMBS.getAttribute(oname,"InputArguments");
		  if (vmArgs == null) {
			  return null;
		  } else {
			  // Each argument is followed by a newline, so two arguments give "a\nb\n" with a
			  // trailing newline.
			  for (String vmarg : vmArgs) {
				  args.append(vmarg);
				  args.append("\n");
			  }    
			  return StringBuilderFactory.exchangeForString(args);  
		  }  
	  } catch(Exception e) {
		  O_LOG.info("Exception in retrieving runtime mbean information", e);
		  return null;
	  }
  }

  /**
   * Get the number of requestors for the current node.
   */
  public static int getNumberOfRequestors() {
	IPRNode node = getNode();
	// one requestor name is excluded from the count
    return node.getRequestorNames().length - 1;
  }
}
