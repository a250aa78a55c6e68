/*
 * Calls a public method on aCaller through reflection, chosen by the pyCallStreamMethod entry of
 * the current stack frame's parameter page. aMethodInfoMapping gives, for each method name, its
 * parameters in order as name, type and default. Each value is read from the page, falling back to
 * the default, and converted to String, boolean or int. The Method is looked up by the collected
 * types on first use and stored in aMethodCachedMapping for reuse. The result is true only when
 * the invocation returns; missing input, an unknown type or a caught reflection error gives false.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeneratedMethodRuntime
{
  private static final String VERSION = ModuleVersion.register("$Id: GeneratedMethodRuntime.java 129517 2015-03-26 22:26:33Z DevUserTwo $");
  private static final LogHelper oLog = new LogHelper(GeneratedMethodRuntime.class);
  
 /*
  * returns true if it was able to run the method and false otherwise.
  */
  
  public static boolean dispatchToGeneratedMethodInRule(Executable aTools,
                                                         Object aCaller,
                                                         Map<String, String[][]> aMethodInfoMapping,
                                                         Map<String, Method> aMethodCachedMapping)
  {
    // Both maps are required; without them the page is not read.
    if (aMethodInfoMapping == null || aMethodCachedMapping == null)
    {
      return false;
    }
    
    StringMap page = aTools.getStackFrame().getParameterPage();
    
    // figure out method name
    
    if (page == null)
    {
      return false;
    }
        
    String methodName  = page.getString("pyCallStreamMethod");
    
    if (methodName == null)
    {
      return false;
    }
    
    // Surrounding whitespace is ignored, and a blank name counts as no method.
    methodName = methodName.trim();
    
    if (methodName.length() == 0)
    {
      return false;
    }

    String[][] methodInfo = aMethodInfoMapping.get(methodName);
    
    if (methodInfo == null)
    {
      return false;
    }
    
    // Removed before conversion, so even a dispatch that later fails consumes the entry, and a
    // repeat call returns false.
    page.remove("pyCallStreamMethod");
    Method theMethod       = aMethodCachedMapping.get(methodName);
    
    List<Object> paramValues   = new ArrayList<Object>();    
    List<Class>  paramTypes    = new ArrayList<Class>();
    
    try
    { 	
      // Each descriptor needs at least three elements, in the method's declared parameter order.
      for(String[] oneParam : methodInfo)
      {
        String pName  = oneParam[0];
        String pType  = oneParam[1];
        String pDefault = oneParam[2];
        
        // Pages are not supported as parameters.
        // Values are read as Strings.
        
        Object value = page.get(pName);
        
        if (value == null)
        {
          // pull default (at this point we assume it's a string ...
          value = pDefault;
        }
        
        // A non-String page value raises ClassCastException, which none of the catch blocks
        // handle.
        String sValue = (String)value;
        Class dataClass = null;
        
        // Class conversion method.
        
        if ("String".equals(pType))
        {
          dataClass = String.class;
          paramValues.add(value);
        }
        else if ("boolean".equals(pType))
        {
          dataClass = boolean.class;
          paramValues.add(Boolean.valueOf(StringUtils.interpretBoolean(sValue)));
        }
        else if ("int".equals(pType))
        {
          dataClass      = int.class;
          // Blank becomes "0". "12" gives 12, but " 12 " and "1x" throw NumberFormatException,
          // which is caught and returns false.
          sValue         = ((sValue.trim()).length() == 0) ? "0" : sValue;
          paramValues.add(Integer.valueOf(sValue));
        }
        else
        {
          // An unsupported type returns false without invoking, and the page entry is already
          // gone.
          return false;
        }
        
        paramTypes.add(dataClass);
      }   	    	
      
      // Look up the method by the collected parameter types and cache it
      
      if (theMethod == null)
      {
        // getMethod matches only public methods, inherited ones included. The cache is keyed by
        // name alone and filled only after every parameter converts.
        theMethod = aCaller.getClass().getMethod(methodName, paramTypes.toArray(new Class[0]));
        aMethodCachedMapping.put(methodName, theMethod);
      }
      
      // invoke the method!
      
      theMethod.invoke(aCaller, paramValues.toArray());
      
      // The invoked method's return value is discarded.
      return true;
    } 
    catch (NumberFormatException e) 
    {
      oLog.error(e);
    }
    catch (SecurityException e) 
    {
      oLog.error(e);
    }
    catch (NoSuchMethodException e) 
    {
      oLog.error(e);
    }
    catch (IllegalArgumentException e) 
    {
      oLog.error(e);
    } 
    catch (IllegalAccessException e) 
    {
      oLog.error(e);
    } 
    catch (InvocationTargetException e) 
    {
      // Logs both the wrapper and the method's own exception, and prints both stack traces.
      oLog.error(e);
      Throwable throwable = e.getCause();
      
      if (throwable != null)
      {
        oLog.error(throwable);
        throwable.printStackTrace();
      }
      e.printStackTrace();
    }
    
    return false;
  }
    
}
