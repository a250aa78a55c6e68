package com.lanritec.belvarex.boot.internal.extbridge;

/*
 * Interface which the Pega Platform is expected to provide to external libraries.
 */
public interface IAppServerBridge
{
  static final String VERSION = "$Id: IAppServerBridge.java 0 2024-03-15 20:51:46Z - $";

  /**
   * Invokes a method within the Pega process, propagating
   * any Throwable
   */
  public Object invokeMethodPropagatingThrowable(Object[][] aDescriptor, int aMethodIndex,
      Object aSourceInstance, Object[] aArgs)
    throws Throwable;

  // Provide access to the expected class-loader for an application.
  public ClassLoader getRealContextClassLoader_forBridge();
}
