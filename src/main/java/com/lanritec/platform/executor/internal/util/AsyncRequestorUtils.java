/*
 * Runs a callback inside a locked requestor of the async-processor type on the default shared
 * tenant, and returns what that callback returns. The callback marks the requestor authenticated
 * and gets or creates its standard thread. When auto-discovery is on, it prepends rulesets found
 * by AutoDiscoveryContext to that thread's ruleset list. It then applies the system runtime
 * context before testing the caller's condition. The rule-resolution checks reuse this path with a
 * condition that always passes, and cast the result to Boolean.
 */
package com.lanritec.platform.executor.internal.util;

import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.executor.internal.IExecuteInAsyncRequestorType;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * It is a util class for asyncrequestor operation.
 * <p>
 */
public class AsyncRequestorUtils {

  private static final String VERSION = ModuleVersion.register("$Id$");

  private PRSessionProviderForModules sessionProvider;

  private SystemRuntimeContextManager systemRuntimeContextManager;

  private static final LogHelper oLog = new LogHelper("QueueProcessorRegistrar");

  /**
   * Boxed and volatile, so a reset made on one thread is seen by callbacks running on another; it
   * is read each time a callback runs, not when the lambda is created.
   */
  private volatile Boolean autoDiscoveryContextEnable;

  /**
   * Shared process-wide instance; the same object serves both getAsyncRSL and the discovery step
   * in executeInAsyncRequestor.
   */
  private AutoDiscoveryContext autoDiscoveryContext;

  /**
   * Lets the auto-discovery flag be passed in directly, instead of being read from the node
   * singleton as the injected constructor does.
   */
  public AsyncRequestorUtils(PRSessionProviderForModules sessionProvider,
                             SystemRuntimeContextManager systemRuntimeContextManager, boolean isContextAutoDiscovered) {
    this.sessionProvider = sessionProvider;
    this.systemRuntimeContextManager = systemRuntimeContextManager;
    this.autoDiscoveryContextEnable = isContextAutoDiscovered;
    autoDiscoveryContext = AutoDiscoveryContext.getInstance();
  }

  /**
   * Injection entry point; it reads the flag from the node singleton once, so a later change there
   * takes effect only after resetRequestorTypeState.
   */
  @Inject
  public AsyncRequestorUtils(PRSessionProviderForModules sessionProvider,
                             SystemRuntimeContextManagerImpl systemRuntimeContextManager) {
    this(sessionProvider, systemRuntimeContextManager,
         sessionProvider.getNodeSingleton().isContextAutoDiscoveredForAsyncRequestor());
  }

  /**
   * Re-reads the flag from the node singleton; any callback that runs afterwards uses the new
   * value.
   */
  public void resetRequestorTypeState() {
    this.autoDiscoveryContextEnable = sessionProvider.getNodeSingleton().isContextAutoDiscoveredForAsyncRequestor();
  }

  /**
   * Returns whatever executeInAsyncReqType returns, or an empty string when the condition rejects
   * the thread; the private rule check passes a condition that always holds, so its Boolean cast
   * never receives that string.
   */
  public Object executeInAsyncRequestor(IExecuteInAsyncRequestorType executeInAsyncReqType, Predicate<PRThread> condition) {
    return sessionProvider.doWithRequestorLocked(new RequestDescriptor(PRRequestor.RequestorType.ASYNCPROCESSOR), 0, -1L, null, null, null, null,
                                                 (requestor, base, base2, inputs, info) -> {
                                                   requestor.getAuthentication().setUserAuthenticated(true);
                                                   PRThread thread = getThread(requestor);
                                                   // Discovery queries the database through the thread
                                                   // on every call, so it runs only when the flag is
                                                   // set.
                                                   if (autoDiscoveryContextEnable) {
                                                     List<String> listOfRulesetsToPrepend = autoDiscoveryContext.getDiscoveredRulesets(thread);
                                                     replaceToRSL(thread, listOfRulesetsToPrepend);
                                                   }
                                                   // The ruleset change above is made before the system
                                                   // runtime context is applied, and both happen before
                                                   // the condition is tested, so the condition and the
                                                   // executed work see the adjusted thread.
                                                   systemRuntimeContextManager.setContextInThread(thread, true);
                                                   if (condition.test(thread)) {
                                                     // The access group is looked up only for the debug
                                                     // log; a missing authorization, or one that is not
                                                     // an IAuthorization, logs as an empty string.
                                                     String currentAG = Optional.ofNullable(thread.getAuthorization())
                                                       .filter(IAuthorization.class::isInstance).map(IAuthorization.class::cast).map(IAuthorization::getCurrentAccessGroup).orElse("");
                                                     oLog.debug("executeInAsyncRequestor(): Using access group : %s", currentAG);
                                                     return executeInAsyncReqType.execute(thread);
                                                   } else {
                                                     // An empty string, not null or false, signals that
                                                     // the condition rejected the thread.
                                                     return "";
                                                   }
                                                 }, false, false, TenantIdentifier.oDefaultShared);
  }

  /**
   * Runs discovery directly on the given thread, with no requestor locking, whatever the
   * auto-discovery flag says.
   */
  public List<String> getAsyncRSL(PRThread oldThread) {
    return autoDiscoveryContext.getDiscoveredRulesets(oldThread);
  }

  /**
   * Wraps the class name, rule ID and key in a RuleResolutionChecker and runs it in the async
   * requestor.
   */
  public boolean isRuleResolvableInSysRuntimeContext(String className, String ruleID, String ruleKey) {
    return isRuleResolvableInSysRuntimeContext(new RuleResolutionChecker(className, ruleID, ruleKey));
  }

  /**
   * Same as the three-string overload, but the checker is built from a key map.
   */
  public boolean isRuleResolvableInSysRuntimeContext(String className, StringMap keys) {
    return isRuleResolvableInSysRuntimeContext(new RuleResolutionChecker(className, keys));
  }

  /**
   * The condition always passes, so the result always comes from the checker's execute and is cast
   * to Boolean.
   */
  private boolean isRuleResolvableInSysRuntimeContext(IExecuteInAsyncRequestorType exec) {
    return (Boolean) executeInAsyncRequestor(exec, prThread -> true);
  }

  /**
   * An empty discovery list leaves the thread's ruleset list untouched; otherwise the thread's
   * authorization is cast to IAuthorization and altered with the discovered entries.
   */
  private void replaceToRSL(PRThread thread, List<String> listOfRulesetsToPrepend) {
    if (!listOfRulesetsToPrepend.isEmpty()) {
      ((IAuthorization) thread.getAuthorization()).alterRuleSetList(4, listOfRulesetsToPrepend, false);
    }
  }

  /**
   * Fetches the requestor's thread named STANDARD, creating it if needed; the two flags are fixed
   * for every call.
   */
  private PRThread getThread(IPRRequestor requestor) {
    return requestor.getOrCreateThread("STANDARD", false, true);
  }
}
