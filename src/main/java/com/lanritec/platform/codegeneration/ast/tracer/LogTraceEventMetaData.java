package com.lanritec.platform.codegeneration.ast.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Holds the metadata for a TraceEvent call.
 * 
 * @param <T>
 *            the type of data to store
 */
public class LogTraceEventMetaData<T> extends AbstractTracerMetaData<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String EVENT_TYPE = "eventType";
  private static final String EVENT_NAME = "eventName";
  private static final String STATUS = "status";
  private static final String CLASS_INSTANCE_NAME = "classInstanceName";
  private static final String STEP_METHOD_NAME = "stepMethodName";
  private static final String STACKTRACE = "stacktrace";
  private static final String PRIMARY_PAGE = "primaryPage";
  private static final String PARAM_PAGE = "paramPage";

  /**
   * the default constructor.
   */
  public LogTraceEventMetaData()
  {
    // Log events are never wrapped in prolog and epilog events, so both constructors pass false.
    super(false);
  }

  /**
   * Constructor intended to be used as virtual method when transforming the map
   * containing the tracing arguments.
   * 
   * @param arguments
   *            the actual arguments to be passed.
   */
  public LogTraceEventMetaData(Map<String, T> arguments)
  {
    // The map is used as given, with no copy, so the transformed instance owns the map built by
    // processTransformation.
    super(arguments, false);
  }

  /**
   * Sets the information for building the method logEvent.
   * 
   * @param runtime
   *            the class which will load the PRPC runtime
   * @param eventType
   *            the event definition (i.e. EVENT_STEP_PROLOG, etc...)
   * @param eventName
   *            event name to trace
   * @param status
   *            status of the event if any. e.g. START
   * @param traceInfo
   * @param classInstanceName
   * @param stepMethodName
   *            the name of the ruleset (generated) step method.
   * @param stackTrace
   *            the current Java stack.
   */
  public void setTracingArgs(T runtime,
                             T eventType,
                             T eventName,
                             T status,
                             T traceInfo,
                             T classInstanceName,
                             T stepMethodName,
                             T stackTrace,
                             T primaryPageNode,
                             T paramPageNode,
                             T optionalProperties)
  {
    // The runtime is stored here, but getTracingArgs does not return it; callers read it through
    // getRuntime.
    super.setRuntime(runtime);
    setEventType(eventType);
    setEventName(eventName);
    setStatus(status);
    super.setRuleTraceInfo(traceInfo);
    setClassInstanceName(classInstanceName);
    setStepMethodName(stepMethodName);
    setStacktrace(stackTrace);
    // This repeats the call two lines above with the same value, so the stored value does not
    // change.
    setStepMethodName(stepMethodName);
    setPrimaryPage(primaryPageNode);
    setParameterPage(paramPageNode);
    setOptionalProperties(optionalProperties);
  }

  private void setOptionalProperties(T optionalProperties)
  {
    arguments.put(OPTIONAL_PROPERTIES, optionalProperties);
  }

  private void setParameterPage(T paramPage)
  {
    this.arguments.put(PARAM_PAGE, paramPage);
    
  }

  private void setPrimaryPage(T primaryPage)
  {
    this.arguments.put(PRIMARY_PAGE, primaryPage);
  }

  private void setStacktrace(T stackTrace)
  {
    this.arguments.put(STACKTRACE, stackTrace);
  }

  private void setStepMethodName(T stepMethodName)
  {
    this.arguments.put(STEP_METHOD_NAME, stepMethodName);
  }

  private void setClassInstanceName(T classInstanceName)
  {
    this.arguments.put(CLASS_INSTANCE_NAME, classInstanceName);
  }

  private void setStatus(T status)
  {
    this.arguments.put(STATUS, status);
  }

  private void setEventName(T eventName)
  {
    this.arguments.put(EVENT_NAME, eventName);
  }

  private void setEventType(T eventType)
  {
    this.arguments.put(EVENT_TYPE, eventType);
  }

  @Override
  public <E extends AbstractTracerMetaData<R>, R> E transformData(Function<T, R> transformation)
  {
    // The unchecked cast holds only when E is LogTraceEventMetaData<R>.
    return (E) new LogTraceEventMetaData<>(processTransformation(transformation));
  }

  @Override
  public List<T> getTracingArgs()
  {
    // Ten positional arguments in a fixed order, without the runtime. Unset keys appear as null in
    // their positions, and reordering this list changes which value lands in each parameter.
    return Arrays.asList(arguments.get(EVENT_TYPE),
                         arguments.get(EVENT_NAME),
                         arguments.get(STATUS),
                         getRuleTraceInfo(),
                         arguments.get(CLASS_INSTANCE_NAME),                    
                         arguments.get(STEP_METHOD_NAME),
                         arguments.get(STACKTRACE),
                         arguments.get(PRIMARY_PAGE),
                         arguments.get(PARAM_PAGE),
                         arguments.get(OPTIONAL_PROPERTIES));
  }

}
