package com.lanritec.platform.codegeneration.ast.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 *
 * This class holds the tracing arguments for data transform actions.
 *
 * @param <T> indicates the type of arguments used by the tracer.
 */
public class DataTransformTracerData<T> extends AbstractTracerMetaData<T>
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final String ACTION_NAME = "ACTION_NAME";
  private static final String ACTION_NUMBER = "ACTION_NUMBER";
  private static final String ACTION_SOURCE = "ACTION_SOURCE";
  private static final String ACTION_TARGET = "ACTION_TARGET";
 
  /**
   * Default constructor
   */
  public DataTransformTracerData()
  {
    super();
  }
  
  /**
   * Constructor to be used while transforming the content of the current metadata.
   * 
   * @param arguments
   *            map of individual arguments
   */
  private DataTransformTracerData(Map<String, T> arguments)
  {
    super(arguments);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <E extends AbstractTracerMetaData<R>, R> E transformData(Function<T, R> transformation)
  {
    // The unchecked cast holds only when the caller asks for a DataTransformTracerData<R>. Any
    // other E fails with a ClassCastException at the caller's assignment.
    return (E) new DataTransformTracerData<>(processTransformation(transformation));
  }

  /**
   * Fills all five arguments that getTracingArgs returns. Until this has run, the list holds nulls
   * in those places.
   */
  public void setActionTracingArgs(T runtime,
                                   T actionNumber,
                                   T actionName,
                                   T sourcePage,
                                   T targetPage)
  {
    super.setRuntime(runtime);
    setActionNumber(actionNumber);
    setActionName(actionName);
    setActionSouce(sourcePage);
    setActionTarget(targetPage);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<T> getTracingArgs()
  {
    // The order here is the positional argument order passed to ASTTraceEvent: runtime, number,
    // name, source, target. Callers depend on these positions, so keep this order.
    return Arrays.asList(getRuntime(),
                         getActionNumber(),
                         getActionName(),
                         getActionSource(),
                         getActionTarget());
  }

  /**
   * Sets the action name, which defines the specific type of the action.
   * @param actionName
   */
  private void setActionName(T actionName)
  {
    this.arguments.put(ACTION_NAME, actionName);
  }

  /**
   * Defines the action number, which is used to easily identify an action within a value chain. 
   * @param actionNumber
   */
  private void setActionNumber(T actionNumber)
  {
    this.arguments.put(ACTION_NUMBER, actionNumber);
  }

  /**
   * Assigns the metadata for source page argument
   * @param actionSource
   */
  private void setActionSouce(T actionSource)
  {
    this.arguments.put(ACTION_SOURCE, actionSource);
  }
  
  /**
   * Assigns the metadata for target page argument
   * @param actionTarget
   */
  private void setActionTarget(T actionTarget)
  {
    this.arguments.put(ACTION_TARGET, actionTarget);
  }
  
  private T getActionName()
  {
    return this.arguments.get(ACTION_NAME);
  }
  
  private T getActionNumber()
  {
    return this.arguments.get(ACTION_NUMBER);
  }

  private T getActionSource()
  {
    return this.arguments.get(ACTION_SOURCE);
  }

  private T getActionTarget()
  {
    return this.arguments.get(ACTION_TARGET);
  }
}
