/*
 * Runs an action rule chosen by a key map against a step page. getConstructor resolves the
 * implementation class and finds its constructor, caching it per executor by keys and across
 * executors by class. Classes that are not Rule are built with a PegaAPI and performed directly,
 * wrapped so they can see any known pages. Rule classes are sent through the rule dispatcher with
 * those pages aliased, and the result is stored in the DecisionResult parameter. Each call either
 * reuses the current stack frame or pushes its own, and restores or pops it in a finally block.
 */
package com.lanritec.decision.dsm.strategy;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPIInternal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class CachedExternalRuleExecutor implements ExternalRuleExecutor {

  /** The Constant COPYRIGHT. */
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Ltd.";

  /** The Constant VERSION. */
  public static final String VERSION =
      ModuleVersion.register("$Id: CachedExternalRuleExecutor.java 0 2019-10-10 14:59:39Z - $");

  private static final LogHelper oLog = new LogHelper(CachedExternalRuleExecutor.class);

  /**
   * Filled by getConstructor and looked up with the keys map after doAction has added pyClassName
   * to it.
   */
  private final Map<StringMap, Constructor<?>> cache = new HashMap<>();

  /**
   * Shared by all executors; with weak keys and values an entry can be dropped once nothing else
   * holds the class or constructor, and Guava then compares keys by identity.
   */
  private final static LoadingCache<Class<?>, Constructor<?>> constructorCache =
      CacheBuilder.newBuilder().weakKeys().weakValues()
          .build(new CacheLoader<Class<?>, Constructor<?>>() {
            // Chooses the constructor by kind: a PegaAPI argument for plain classes and a Loadtime
            // argument for Rule classes, which doAction then runs in different ways.
            @SuppressWarnings("unchecked")
            @Override
            public Constructor<?> load(Class<?> clazz)
                throws NoSuchMethodException, SecurityException {
              // classes that do NOT implement Rule are constructed with a PegaAPI
              if (!Rule.class.isAssignableFrom(clazz)) {
                return clazz.getConstructor(new Class[] {PegaAPI.class});
              }
              return clazz.getConstructor(new Class[] {Loadtime.class});
            }
          });

  /**
   * Set by pushInitialStackFrame and popped by popInitialStackFrame, so the push must come first.
   */
  private PRStackFrame stackFrameInitial;

  private PegaAPI pega;

  public CachedExternalRuleExecutor() {
      pega = (PegaAPI) ThreadContainer.get().getPublicAPI();
  }
  
  /**
   * A null argument falls back to the API bound to the current thread, as in the no-arg
   * constructor.
   */
  public CachedExternalRuleExecutor(PegaAPI aPega) {
    pega = aPega;
    
    if (pega == null) {
      pega = (PegaAPI) ThreadContainer.get().getPublicAPI();
    }
  }
  
  public void pushInitialStackFrame(ClipboardPage stepPage, ParameterPage params) {
    stackFrameInitial = pega.pushStackFrame("CachedExternalRuleExecutor", params, stepPage,
        true, true);
  }
  
  public void popInitialStackFrame() {
    pega.popStackFrame(stackFrameInitial, false);
  }

  public void doAction(StringMap keys, ClipboardPage stepPage, ParameterPage params, Map<String, ClipboardPage> knownPages) {
    // Null known pages become an empty map, so later isEmpty and stream calls need no null checks.
    knownPages = knownPages == null ? Collections.emptyMap() : knownPages;
    
    // Changes the caller's map, so pyClassName becomes part of both the constructor cache key and
    // the rule key.
    keys.put("pyClassName", stepPage.getClassName());
    Constructor<?> activity = getConstructor(keys, stepPage, params);
    PRStackFrame stackFrame = pega.getStackFrame();

    boolean reuse = false;
    StringMap prevParamPage = stackFrame.getParameterPage();
    // This compares by identity: when the current frame already uses this exact page it is reused
    // and only its parameter page is swapped. Otherwise a new frame is pushed.
    if (stackFrame.getStepPage() == stepPage) {
      reuse = true;
    } else {
      stackFrame = pega.pushStackFrame("CachedExternalRuleExecutor", params, stepPage, true,
          true);
    }
    stackFrame.setParameterPage(params);

    try {
      // classes that do NOT implement Rule are instantiated and performed directly
      if (!Rule.class.isAssignableFrom(activity.getDeclaringClass())) {
        PegaAPI tools = pega;
        // The wrapper is only built when there are known pages; otherwise the activity gets the
        // executor's own API.
        if (!knownPages.isEmpty()) {
          tools = new DSMPegaAPIInternal(pega);
          knownPages.forEach(((DSMPegaAPIInternal)tools)::putKnownPage);
        }

        Activity activi = (Activity) activity.newInstance(tools);
        activi.perform();
      } else {
        // since Rule.class.isAssignableFrom(activity.getDeclaringClass()), the compiled activity
        // takes a LoadTime instance as constructor argument
        // thus, execute it using the rule dispatcher


        RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();

        VirtualRuleKeyFactory keyFactory =
            PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
        VirtualRuleKey vrk = keyFactory.acquire(keys);
        
        // Stays empty if setPageAliases throws, so the finally block then has no aliases to reset.
        List<Object> previousAliases = Collections.emptyList();
        
        String result;
        try {
          previousAliases = setPageAliases(knownPages, keys);
          
          result = (String) dispatch.invoke((com.lanritec.platform.executionengine.runtime.Runtime) pega,
              vrk, stepPage, pega.getParameterPage(), Aspect.Action,
              RuleDispatcher.StackBehavior.NONE,  null, false);
        } finally {
          // Aliases are reset and the rule key released even when the dispatcher throws.
          resetPageAliases(previousAliases, keys, knownPages);
          keyFactory.release(vrk);
        }

        pega.putParamValue("DecisionResult", result);
      }
    } catch (final RuntimeException t) {
      throw t;

    } catch (final Exception t) {
      throw new PRRuntimeException(t.getMessage(), t);

    } finally {
      // Undoes the earlier step: a pushed frame is popped, while a reused frame gets back the
      // parameter page saved before the swap.
      if (!reuse) {
        pega.popStackFrame(stackFrame, false);
      } else {
        stackFrame.setParameterPage(prevParamPage);
      }
    }
  }

  /**
   * On a cache miss, pushes a separate frame to resolve the implementation, takes its constructor
   * from the shared class cache and stores it under keys. Any failure is logged, wrapped and
   * rethrown, and the pushed frame is popped in the finally block.
   */
  private Constructor<?> getConstructor(StringMap keys, ClipboardPage stepPage,
      ParameterPage params) {
    Constructor<?> activity = cache.get(keys);
    if (activity == null) {
      PRStackFrame implFrame = pega.getStackFrame();
      try {
        implFrame = pega.pushStackFrame("CachedExternalRuleExecutorAssembly", params,
            stepPage, true, true);

        Class<?> clazz = pega.getImplementation(keys, "Action").getClass();
        activity = constructorCache.get(clazz);
        cache.put(keys, activity);
      } catch (Exception e) {
        oLog.error(e);
        throw new PRRuntimeException(e);
      } finally {
        pega.popStackFrame(implFrame, false);
      }
    }
    return activity;
  }

  private void resetPageAliases(List<Object> previousAliases, StringMap keys, Map<String, ClipboardPage> knownPages) {
    // Nothing is reset when no aliases were set, for example when there were no known pages.
    if (!previousAliases.isEmpty()) {
      pega.resetPageAlias(previousAliases);
      if (oLog.isInfoEnabled()) {
        oLog.info("Disabled aliasing for pages %s on rule %s", knownPages.keySet(), keys);
      }
    } 
  }
  private List<Object> setPageAliases(Map<String, ClipboardPage> knownPages, StringMap keys) {
    if (oLog.isInfoEnabled() && !knownPages.isEmpty()) {
      oLog.info("Enabled aliasing for pages %s on rule %s", knownPages.keySet(), keys);
    }
    // Sets one alias per known page and returns what each call gave back, so resetPageAliases can
    // undo them.
    return knownPages.entrySet().stream()
            .map(e -> pega.setPageAlias(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
  }
  
  /**
   * The interface form, with no known pages.
   */
  @Override
  public void doAction(StringMap keys, ClipboardPage stepPage, ParameterPage params) {
    doAction(keys, stepPage, params, null);
  }

}
