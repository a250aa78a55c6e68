/*
 * Turns a TaskInput into one reflective call on the receiving node. call first fetches an API
 * object from that node's PegaManagement through a named getter, then invokes the chosen method on
 * that object. The same TaskInput is what getJobData hands back.
 */
package com.lanritec.platform.pegamanagement.internal.remote;

import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A management call sent to other nodes. On each node it takes the API from that node's
 * PegaManagement through the API getter, calls the named method of the API with the given
 * parameters and returns the result. Methods are found by name and number of parameters, as the
 * task input keeps no parameter types.
 */
public class PegaManagementTask<P extends Serializable, R extends Serializable> implements Task<P, R>
{
  private static final long serialVersionUID = 1L;

  private final TaskInput taskInput;

  public PegaManagementTask(TaskInput aTaskInput)
  {
    taskInput = aTaskInput;
  }

  @Override
  @SuppressWarnings("unchecked")
  public R call() throws Exception
  {
    PegaManagement management = PRModulesProvider.get().getPegaManagement();
    // getMethod is given no parameter types, so the getter must be a public, no-argument method of
    // PegaManagement, or NoSuchMethodException follows.
    Method getter = PegaManagement.class.getMethod(taskInput.getApiGetter());
    Object api = getter.invoke(management);
    // A null parameter array counts as empty, so it matches methods with zero parameters.
    Serializable[] params = taskInput.getParams() == null ? new Serializable[0] : taskInput.getParams();
    // The lookup uses the getter's declared return type, not the runtime class of api, so only
    // that type's public methods are reachable.
    Method method = findMethod(getter.getReturnType(), taskInput.getMethodName(), params.length);
    try
    {
      // For a void API method, invoke returns null, and so does the task.
      return (R) method.invoke(api, (Object[]) params);
    }
    catch (InvocationTargetException e)
    {
      // The API's own failure goes back to the calling node, not the reflection wrapper.
      if (e.getCause() instanceof Exception)
      {
        throw (Exception) e.getCause();
      }
      throw e;
    }
  }

  private static Method findMethod(Class<?> aApiType, String aMethodName, int aParamCount) throws NoSuchMethodException
  {
    // getMethods returns its array in no particular order, so if two public overloads share a name
    // and parameter count, which one is called is not fixed.
    for (Method method : aApiType.getMethods())
    {
      if (method.getName().equals(aMethodName) && method.getParameterCount() == aParamCount)
      {
        return method;
      }
    }
    throw new NoSuchMethodException(aApiType.getName() + "." + aMethodName + " with " + aParamCount + " parameters");
  }

  @Override
  public String getClassName()
  {
    return PegaManagementTask.class.getName();
  }

  @Override
  @SuppressWarnings("unchecked")
  public P getJobData()
  {
    // The cast is unchecked: if P is not a supertype of TaskInput, a ClassCastException appears
    // only where the caller uses the result.
    return (P) taskInput;
  }
}
