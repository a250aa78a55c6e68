/*
 * Evaluates a when rule named by a key map and remembers, per executor instance, both the resolved
 * rule constructor and each boolean result. evaluateWhen first looks up a result keyed by block
 * name, optional class name and all parameters. On a miss it resolves the rule inside one stack
 * frame, then evaluates it inside a second frame pushed with the parameters, either by dispatching
 * through the execution engine or by instantiating the rule's class as a WhenBlock. Neither cache
 * is ever cleared or bounded.
 */
package com.lanritec.decision.dsm.filter;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WhenBlock;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of {@link WhenRuleExecutor} that caches the resolved when rule object.
 */
public final class CachedWhenRuleExecutor implements WhenRuleExecutor {
  
  public static final String VERSION = ModuleVersion.register("$Id: CachedWhenRuleExecutor.java 0 2019-10-10 14:59:39Z - $");
  
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd."; 
  
  private static final LogHelper oLog = new LogHelper(CachedWhenRuleExecutor.class);
  
  /**
   * A cache of the Constructor objects for the when rule classes.
   */
  private final Map<StringMap,Constructor<?>> cache = new HashMap<StringMap,Constructor<?>>();
  
  /**
   * A cache of the results of evaluating when blocks.
   */
  private final Map<StringMap,Boolean> resultCache = new HashMap<StringMap, Boolean>();
  
  /**
   * Used for stack frames and implementation lookup, and passed to each WhenBlock constructor.
   */
  private PegaAPI pega;
  
  /**
   * Held as a field rather than a local, so it keeps the most recently resolved constructor
   * between calls.
   */
  private Constructor<?> whenBlock;
  
  public CachedWhenRuleExecutor() {
    this.pega = (PegaAPI)ThreadContainer.get().getPublicAPI();
  }

  
  public CachedWhenRuleExecutor(PegaAPI api) {
    // A null api falls back to the current thread's public API, as in the no-argument constructor.
    this.pega = api == null ? (PegaAPI)ThreadContainer.get().getPublicAPI() : api;
  }
  
  
  /**
   * Builds the result cache key from the block name, the class name and the parameters.
   */
  private StringMap getKeysWithParameters(StringMap keys, ParameterPage parameters) {
    
    // Other entries of keys do not affect the result key. For example, keys {pyBlockName=IsGold,
    // pyClassName=Data-X, ...} with params {tier=2} produce {pyBlockName=IsGold,
    // pyClassName=Data-X, tier=2}.
    StringMap actualKeys = new HashStringMap();
    actualKeys.put("pyBlockName", keys.get("pyBlockName"));
    if (keys.containsKey("pyClassName")) {
      actualKeys.put("pyClassName", keys.get("pyClassName"));
    }
    if (parameters.size() > 0) {
      // Parameters are added last, so a parameter named pyBlockName or pyClassName replaces that
      // entry.
      actualKeys.putAll(parameters);
    }
    return actualKeys;
    
  }
  
  @Override
  public boolean evaluateWhen(StringMap keys, ParameterPage params) {
    PegaAPI tools = pega;
    StringMap keysWithParameters = getKeysWithParameters(keys, params);
    Boolean result = resultCache.get(keysWithParameters);
    // A stored false is a non-null Boolean, so false results are served from the cache too.
    if (result != null) {
      return result;
    }

    boolean whenResult = false;
    boolean ilWhen=false;
   
     
      // The constructor cache is keyed by the full rule keys, while the result cache uses only
      // pyBlockName and pyClassName plus parameters.
      whenBlock = cache.get(keys);
      // Dispatched Rule implementations are never stored in the constructor cache, so every
      // result-cache miss for them resolves the rule again.
      if (whenBlock == null) {
        PRStackFrame implFrame = pega.getStackFrame();
        try {
          // The lookup runs in its own frame with no parameters, and that frame is popped in
          // finally whether or not the lookup succeeds.
          implFrame = pega.pushStackFrame(null,true,true, PRStackFrame.Type.EVALUATE_WHEN);
          GeneratedJava ruleInstance = this.pega.getImplementation(keys, "When");
          if(ruleInstance instanceof com.lanritec.platform.executionengine.runtime.Rule) {
            ilWhen = true;
          }
          else {
            Class<?> clazz = ruleInstance.getClass();
            // The rule class needs a public constructor that takes a single PegaAPI; otherwise the
            // exception is logged and rethrown as PRRuntimeException.
            whenBlock = clazz.getConstructor(PegaAPI.class);
            cache.put(keys, whenBlock);
          }
        } 
        catch (Exception e) {
          oLog.error(e);
          throw new PRRuntimeException(e);
        }
        finally {
          pega.popStackFrame(implFrame,false);
        }
      }
    
    
    PRStackFrame stackFrame = pega.getStackFrame();
    try {
      // This frame carries params, so the rule is evaluated with the caller's parameters.
      stackFrame = pega.pushStackFrame(params, true, true, PRStackFrame.Type.EVALUATE_WHEN); 
      if (ilWhen) {
        RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
        VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
        VirtualRuleKey vrk  = keyFactory.acquire(keys);
        try {
          whenResult = (Boolean) dispatch.invoke((com.lanritec.platform.executionengine.runtime.Runtime) pega, vrk, pega.getStepPage(), params, com.lanritec.platform.executionengine.runtime.Aspect.When, RuleDispatcher.StackBehavior.NONE,keys.getString("pyClassName"));        
        }
        finally {
          // The acquired key is released even when invoke throws.
          keyFactory.release(vrk);
        }
        
      }
      else {
        // A null constructor raises a NullPointerException here, which the catch below rethrows as
        // PRRuntimeException.
        Preconditions.checkNotNull(whenBlock);
        whenResult = ((WhenBlock)whenBlock.newInstance(tools)).evaluate();
      }
    }
    catch (Exception t) {
      throw new PRRuntimeException(t.getMessage(), t);
    } 
    finally {
      pega.popStackFrame(stackFrame,false);
    }
    
    // Reached only on success, so a failed evaluation leaves no entry and is attempted again on
    // the next call.
    resultCache.put(keysWithParameters, whenResult);
    return whenResult;
  }
}
