/*
 * Every static method here throws UnsupportedOperationException, with a message made of the class
 * and method name. A call therefore never returns a value and never reads its arguments.
 */
package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Loading the class runs ModuleVersion.register once to initialise VERSION; that is the only work
 * the class does.
 */
public class ZeusService
{
  // ---------------------------------------------------------
  // Class constants

  public static final String VERSION = ModuleVersion.register("$Id: ZeusService.java,v 1.4 2006/04/26 21:06:28 devuser Exp $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";

  // ---------------------------------------------------------
  // Service methods

  public static String createServiceURN(String aService, String aPackage, String aClass)
  {
    // The exception is unchecked, so callers compile without handling it and fail only when the
    // call runs. The message lets a stack trace show which entry point was hit.
    throw new UnsupportedOperationException("ZeusService.createServiceURN");
  }

  public static String createSOAPFault(String aCode, String aString)
  {
    throw new UnsupportedOperationException("ZeusService.createSOAPFault");
  }

  /**
   * Activity is used without an import, so it resolves to a type in this same package.
   */
  public static boolean compileJava(Activity aCaller, String aRootPath, String[] aClassList, String aLogFile)
  {
    throw new UnsupportedOperationException("ZeusService.compileJava");
  }

  public static boolean invokeProcess(String[] aArgList, String aLogFile, StringBuffer aLogBuf)
  {
    throw new UnsupportedOperationException("ZeusService.invokeProcess");
  }

  public static Map getServiceClasses(Activity aCaller, String aService, String aPackage)
  {
    throw new UnsupportedOperationException("ZeusService.getServiceClasses");
  }

  public static List getServiceMethods(Activity aCaller, String aService, String aPackage, String aClass)
  {
    throw new UnsupportedOperationException("ZeusService.getServiceMethods");
  }

  public static List getMappingFunctions(Activity aCaller, String aLibrary, String[] aParamTypes, String aReturnType)
  {
    throw new UnsupportedOperationException("ZeusService.getMappingFunctions");
  }

  public static Method getMappingFunction(Activity aCaller, String aLibrary, String aMethod, Class[] aParamTypes, Class aReturnType)
  {
    throw new UnsupportedOperationException("ZeusService.getMappingFunction");
  }

}
