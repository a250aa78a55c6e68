package com.lanritec.platform.codegeneration.ast.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * This class serves as a base for specific instances of tracer arguments.
 * These tracer arguments will be passed to ASTTraceEvent as VALUEs,
 * TYPENODEs, or mixture of both depending upon how ASTTraceEvent is
 * constructed.
 * 
 * <p>
 * All common constants representing the argument must be defined here.
 * 
 *
 * @param <T>
 *            indicates the type of arguments used by the tracer.
 */
public abstract class AbstractTracerMetaData<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  protected static final String RULE_TRACE_INFO = "RULE_TRACE_INFO";
  private static final String RUNTIME = "RUNTIME";
  protected static final String OPTIONAL_PROPERTIES = "OPTIONAL_PROPERTIES";
  
  /**
   * Keyed by the string constants of this class and its subclasses, so each argument occupies one
   * slot and setting it again replaces the old value. Subclasses read this map directly.
   */
  protected Map<String, T> arguments;
  private final boolean isPrologAndEpilogEnabled;

  /**
   * instantiates a new tracer metadata that supports both the prolog and epilog events.
   */
  protected AbstractTracerMetaData()
  {
    this(true);
  }

  /**
   * Instantiates a tracer metadata wrapping the given arguments, with prolog and epilog events enabled.
   * 
   * @param arguments
   *            the tracers arguments to be set.
   */
  protected AbstractTracerMetaData(Map<String, T> arguments)
  {
    this(arguments, true);
  }

  /**
   * instantiates a new tracer metadata
   * @param isPrologEpilogEnabled true if events should be wrapped with prolog and epilog events. Otherwise false.
   */
  protected AbstractTracerMetaData(boolean isPrologEpilogEnabled)
  {
    this.isPrologAndEpilogEnabled = isPrologEpilogEnabled;
    // The no-argument path always starts from an empty mutable map. Getters return null until the
    // matching setter has run.
    this.arguments = new HashMap<>();
  }
  
  /**
   * Instantiates a tracer metadata wrapping the given arguments.
   * 
   * @param arguments
   *            the tracers arguments to be set.
   * @param isPrologEpilogEnabled true if events should be wrapped with prolog and
   *                              epilog events. Otherwise false.
   */
  protected AbstractTracerMetaData(Map<String, T> arguments, boolean isPrologEpilogEnabled)
  {
    this.isPrologAndEpilogEnabled = isPrologEpilogEnabled;
    // The given map is kept as it is, not copied, so later setters write into the caller's map.
    this.arguments = arguments;
  }
  
  /**
   * Allows for setting the rule trace info argument of type T.
   * 
   * @param traceInfo
   *            rule trace info
   */
  protected void setRuleTraceInfo(T traceInfo)
  {
    this.arguments.put(RULE_TRACE_INFO, traceInfo);
  }

  /**
   * Set the TypeNode that will load the runtime that represents the PRPC
   * "engine" that
   * contains the action instance node we want to trace.
   * 
   * @param runtime
   *            runtime to be set
   */
  protected void setRuntime(T runtime)
  {
    arguments.put(RUNTIME, runtime);
  }

  /**
   * Allows for getting the rule trace info argument of type T.
   * 
   * @return rule trace info
   */
  protected T getRuleTraceInfo()
  {
    return arguments.get(RULE_TRACE_INFO);
  }
  
  /**
   * Defines the TypeNode or Value that loads the runtime.
   *
   * @return the runtime TypeNode or Value.
   */
  protected T getRuntime()
  {
    return arguments.get(RUNTIME);
  }

  /**
   * Transforms the current tracers arguments data, using the function transformation, and return
   * them within a new wrapping instance of the class.
   * 
   * @param <E>
   *            type extending AbstractTracerMetaData
   * @param <R>
   *            transformed tracers arguments of type R
   * @param transformation
   *            the transformation to apply on each tracers arguments data.
   * @return a new instance wrapping the transformed arguments
   */
  public abstract <E extends AbstractTracerMetaData<R>, R> E transformData(Function<T,R> transformation);

  /**
   * 
   * @return the arguments to be passed to ASTTraceEvent.
   */
  public abstract List<T> getTracingArgs();

  /**
   * Builds a new HashMap with the same keys and each value passed through the function. The
   * original map is left unchanged, and a function returning null stores null under that key. For
   * example, {RUNTIME=a, RULE_TRACE_INFO=b} becomes {RUNTIME=f(a), RULE_TRACE_INFO=f(b)}.
   */
  protected <R> Map<String, R> processTransformation(Function<T, R> transformation)
  {
    // HashMap::putAll merges partial maps only for parallel streams. With this sequential stream
    // it is never called.
    return this.arguments.entrySet()
        .stream()
        .collect(HashMap<String, R>::new,
            (k, v) -> k.put(v.getKey(), transformation.apply(v.getValue())), HashMap::putAll);
  }

  @Override
  public String toString()
  {
    // Prints map entries in HashMap order, not in the order returned by getTracingArgs.
    return arguments.toString();
  }

  /**
   * @return true if events should be wrapped in prolog and epilog. Otherwise false.
   */
  public boolean isPrologAndEpilogEnabled()
  {
    return isPrologAndEpilogEnabled;
  }
}
