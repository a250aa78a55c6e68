/*
 * Extends the condition manager with registering and unregistering an app by name and version, a
 * thread setter that takes a useDefault flag, and createDefaultSRCIfNeeded, all returning booleans
 * except the setter.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextConditionManager;

public interface SystemRuntimeContextManager extends SystemRuntimeContextConditionManager {

  boolean registerApp(final String appName, final String appVersion);

  boolean unregisterApp(final String appName, final String appVersion);

  void setContextInThread(PRThread thread, boolean useDefault);

  boolean createDefaultSRCIfNeeded();

}
