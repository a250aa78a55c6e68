/*
 * Looks up, but does not call, a method named getExistingLibraries on the locator class given,
 * using the parameter types held in LibraryFunctionUtilityImpl.oGetExistingLibrariesMethodArgs.
 * The Method found is the action's result.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * Looks up the no-argument getExistingLibraries method of the library locator class for
 * LibraryFunctionUtilityImpl.getExistingLibraries inside doPrivileged when a security manager
 * is installed.
 */
final class LibraryFunctionUtilityImplClosure implements PrivilegedExceptionAction
{
  static final String VERSION = ModuleVersion.register("$Id: LibraryFunctionUtilityImplClosure.java $");

  private final LibraryFunctionUtilityImpl mUtility;
  private final Class mLocatorClass;

  LibraryFunctionUtilityImplClosure(LibraryFunctionUtilityImpl aUtility, Class aLocatorClass)
  {
    mUtility = aUtility;
    mLocatorClass = aLocatorClass;
  }

  public Object run() throws NoSuchMethodException
  {
    // getDeclaredMethod sees methods of any access declared on the locator class itself, not
    // inherited ones. If none matches, run ends with NoSuchMethodException.
    Method method = mLocatorClass.getDeclaredMethod("getExistingLibraries", LibraryFunctionUtilityImpl.oGetExistingLibrariesMethodArgs);
    return method;
  }
}
