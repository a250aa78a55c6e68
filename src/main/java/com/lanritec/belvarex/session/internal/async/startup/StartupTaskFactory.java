/*
 * Creates a startup task for an action by loading the class named by the action's getClassName and
 * calling its no-argument constructor reflectively.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.async.IStartupTask;

public class StartupTaskFactory {

  public static final LogHelper oLog = new LogHelper(StartupTaskFactory.class);

  private static final String VERSION =
      ModuleVersion.register("$Id: StartupTaskFactory.java 92766 2014-06-10 10:18:28Z DevUser $");

  public static IStartupTask getStartupTask(IStartupTask.ACTION aAction) {
    IStartupTask retVal = null;
    if (oLog.isDebugEnabled()) {
      oLog.debug("Request for an instance of " + aAction + "StartupTask");
    }
    try {
      // The class needs an accessible no-argument constructor. A missing class or failed
      // instantiation becomes PRRuntimeException, while an exception from the constructor, or a
      // ClassCastException for a non-task class, propagates unchanged.
      retVal = (IStartupTask) Class.forName(aAction.getClassName()).newInstance();
    } catch (ClassNotFoundException e) {
      throw new PRRuntimeException(e);
    } catch (InstantiationException e) {
      throw new PRRuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new PRRuntimeException(e);
    } catch (Throwable e) {
      throw e;
    }
    return retVal;
  }
}
