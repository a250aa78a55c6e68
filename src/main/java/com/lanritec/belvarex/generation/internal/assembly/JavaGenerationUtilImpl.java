/*
 * Formats generated Java source through a bridge class chosen by a setting and resolved by
 * reflection once, when the class initializes. It also runs syntax-check compilations with a
 * compiler borrowed from the session's pool. Formatting is skipped when the formatdisabled setting
 * is on, which is the default, unless the caller forces it. It is also skipped when the bridge
 * method could not be resolved. If invoking the bridge throws one of the caught reflection
 * exceptions, the input is returned unchanged.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaGenerationUtilImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: JavaGenerationUtilImpl.java 159798 2015-10-22 15:59:27Z JohnDoe $");
  private static final LogHelper oLog = new LogHelper(JavaGenerationUtilImpl.class);
  private static final String gDefaultErrorMessage = "Error during Java formatting";
  /**
   * Read once from compiler/formatdisabled and defaulting to true, so formatting stays off unless
   * the setting turns it on.
   */
  private static boolean formatDisabled;
  
  
  static 
  {
    formatDisabled  = PREngineProvider.getExec().getSettings().getAsBoolean("compiler/formatdisabled",true);  //look up the bridge class and its static formatJavaSource(String) method
    String bridgeClassName = PREngineProvider.getExec().getSettings().getSetting("compiler/formatbridgeclass", "com.lanritec.eclipse441.formatter.bridge.EclipseFormatter");
    Class[] gStdArgs = new Class[]{String.class};
    Method method = null;
    try
    {
      Class bridgeClass = Class.forName(bridgeClassName);
      method = bridgeClass.getMethod("formatJavaSource", gStdArgs);
    }
    catch(Exception ex) 
    {
      oLog.error("Unable to get Java formatter bridge method for " +  bridgeClassName + ".formatJavaSource", ex );    
    }
    gFormatMethod = method;
  }
  
  /**
   * Null when the class or method lookup failed, and formatJavaSource then returns its input
   * untouched; it is invoked with a null target, so the bridge's formatJavaSource must be static.
   */
  private static final Method gFormatMethod;
  
  private JavaGenerationUtilImpl(){}
  
  /**
   * Replaces the buffer's contents in place with the formatted text; this overload checks only
   * formatDisabled and never forces.
   */
  public static final void formatJavaSource( StringBuffer aSource )
  {
    if(formatDisabled==false)
    {
      String theSource = aSource.toString();
      aSource.setLength(1);
      aSource.setLength(0);
      theSource = formatJavaSource(theSource,false);
      aSource.append( theSource );
    }
  }
  
  public static final String formatJavaSource(String aSource)
  {
    return formatJavaSource(aSource, false);
  }
  
  public static final String formatJavaSource(String aSource, boolean aForce)
  {
    // aForce lets a caller format even when the setting disables formatting.
    if (formatDisabled && !aForce)
    {
      return aSource;
    }
    
    if (gFormatMethod == null)
    {
      return aSource;
    }
    
    String formattedSource = aSource;
    Object[] args = new Object[]{aSource};
    try
    {
      formattedSource = (String) gFormatMethod.invoke(null, args);
    }
    catch (IllegalArgumentException e)
    {
      oLog.error(gDefaultErrorMessage, e);
    }
    catch (IllegalAccessException e)
    {
      oLog.error(gDefaultErrorMessage, e);
    }
    catch (InvocationTargetException e)
    {
      oLog.error(gDefaultErrorMessage, e);
    }

    return formattedSource;
  }
  
  /**
   * Synchronized on the class, so only one syntax check at a time runs through this method. It
   * returns the compiler's result, or -1 with the exception appended to aLogBuffer when anything
   * is thrown. The finally block hands the compiler back to the pool on every path.
   */
  public static final synchronized int tryJavaSyntaxCompilation(String aClassName, String aSource, StringBuffer aLogBuffer)
  {
    PRCompiler theCompiler = null;
    try
    {
      theCompiler = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompilerForSyntaxChecks();
      return theCompiler.compile(aClassName, aSource, aLogBuffer);
    }
    
    catch (Exception ex)
    {
      oLog.error( "tryJavaCompilation(): Exception thrown by compiler while processing " + aClassName, ex);
      aLogBuffer.append(ex);
      return -1;
    }
    finally
    {
      ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompilerForSyntaxChecks(theCompiler);
    }
  }
}
