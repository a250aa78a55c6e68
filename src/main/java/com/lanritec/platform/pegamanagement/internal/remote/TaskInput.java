/*
 * Serializable description of one remote call: the getter that the remote task uses to reach the
 * target API, the name of the method to invoke, and its arguments, which must be serializable too.
 */
package com.lanritec.platform.pegamanagement.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class TaskInput implements Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  private String apiGetter;
  private String methodName;
  /**
   * The invocation handlers pass an empty array, never null, for methods without parameters.
   */
  private Serializable[] params;

  public TaskInput(String aApiGetter, String aMethodName, Serializable[] aParams)
  {
    apiGetter = aApiGetter;
    methodName = aMethodName;
    params = aParams;
  }

  public String getApiGetter()
  {
    return apiGetter;
  }

  public String getMethodName()
  {
    return methodName;
  }

  public Serializable[] getParams()
  {
    return params;
  }
}
