package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;

/**
 * INTERNAL. NOT SUPPORTED. This class holds static utility methods for executing Function rule utilities.
 */
public class FunctionExecutionUtils
{
  private static final String VERSION
    = ModuleVersion.register("$Id: FunctionExecutionUtils.java 186366 2016-04-07 18:20:11Z CaseyKim $");

  private static final LogHelper oLog = new LogHelper(FunctionExecutionUtils.class);

  // There is no reason to instantiate instances of this class.
  private FunctionExecutionUtils() { }

  /** INTERNAL. NOT SUPPORTED.  Executes a user-defined function rule that maps a single object into the clipboard.
  *
  * @param aThread The current thread
  * @param aMethodName the unqualified name of the function
  * @param aPrimaryPage The page passed to the mapping function
  * @param aMapToKey A prefix indicating where in the clipboard the data should go
  * @param aArgType The class of the data to map
  * @param aArgVal The data to map
  * @return true if the mapping was performed, false otherwise.
  */

  public static boolean executeMapToUtility(IPRThread aThread, String aMethodName, ClipboardPage aPrimaryPage, String aMapToKey, Class aArgType, Object aArgVal) throws PRException
  {
    IExecutable stackPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
    try
    {
      // The function rule must take (PublicAPI, ClipboardPage, String, aArgType) and return
      // boolean, or the lookup yields null.
      Class[] javaTypes = new Class[] {PublicAPI.class, ClipboardPage.class, String.class, aArgType};
      // The executable instance is passed as the PublicAPI argument.
      Object[] javaValues = new Object[] {stackPtr, aPrimaryPage, aMapToKey, aArgVal};
      Method javaMethod = getJavaMethod(aThread, "MapTo", aMethodName, javaTypes, boolean.class);

      if (javaMethod == null)
      {
        throw new PRException("Couldn't find mapping utility: MapTo." + aMethodName);
      }
      
      // invoke gets a null target, so the generated method must be static.
      return (Boolean)javaMethod.invoke(null, javaValues);
    }
    catch (Exception e)
    {
      // Every failure, including the not-found PRException above, is wrapped again in this
      // PRException.
      throw new PRException("Couldn't invoke mapping utility: MapTo." + aMethodName, e);
    }
    finally
    {
      // Pops the executable instance taken at entry, whether the call succeeds or fails.
      stackPtr.pop();
    }
  }

  /** INTERNAL. NOT SUPPORTED.  Executes a function rule that maps data from the clipboard into a returned object.
  *
  * @param aThread The current thread
  * @param aMethodName the unqualified name of the function
  * @param aPrimaryPage The page passed to the mapping function
  * @param aMapFromKey A prefix indicating where to take data from in the clipboard
  * @param aReturnType The type of object expected to be returned
  * @return The object containing the mapped contents.
  */

  public static Object executeMapFromUtility(IPRThread aThread, String aMethodName, ClipboardPage aPrimaryPage, String aMapFromKey, Class aReturnType) throws PRException
  {      
    IExecutable stackPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
    try
    {
      // MapFrom functions take (PublicAPI, ClipboardPage, String), and their return type must
      // equal aReturnType exactly.
      Class[] javaTypes = new Class[] {PublicAPI.class, ClipboardPage.class, String.class};
      Object[] javaValues = new Object[] {stackPtr, aPrimaryPage, aMapFromKey};
      Method javaMethod = getJavaMethod(aThread, "MapFrom", aMethodName, javaTypes, aReturnType);

      if (javaMethod == null)
      {
        throw new PRException("Couldn't find mapping utility: MapFrom." + aMethodName);
      }

      return javaMethod.invoke(null, javaValues);
    }
    catch (Exception e)
    {
      throw new PRException("Couldn't invoke mapping utility: MapFrom." + aMethodName, e);
    }
    finally
    {
      // Pops the executable instance taken at entry, whether the call succeeds or fails.
      stackPtr.pop();
    }
  }

  public static Method getJavaMethod(PRThread aThread, String aLibrary, String aFunction, Class[] aParamTypes, Class aReturnType)
  {
      String objClass = "Rule-Utility-Function";
      Database db = aThread.getDatabase();
      ClipboardPage functionPage = aThread.createPage(objClass, null);

      functionPage.putString("pyLibraryName", aLibrary);
      functionPage.putString("pyFunctionName", aFunction);
      try 
      {
          // The rule is opened by library and function name; null or an exception means no method.
          functionPage = db.open(functionPage, false);
      } 
      catch (DatabaseException e) 
      {
          oLog.error("Caught exception opening " + objClass + " instance: " + aLibrary + '.' + aFunction, e);
          return null;
      }
      
      if (functionPage == null)
      {
        oLog.error("Couldn't open " + objClass + " record: " + aLibrary + '.' + aFunction);
        return null;
      }
      
      String ruleSetName = functionPage.getString("pyRuleSet");

      StringBuilder javaClassNameBuf = StringBuilderFactory.acquire();
      // The generated class name is built from the rule set with dashes turned to underscores,
      // then the library name: ruleset "My-Set" with library "Lib" gives
      // com.belvarex.generated.My_Set_Lib, lowercased below.
      javaClassNameBuf.append("com.belvarex.generated.").append(ruleSetName.replace('-', '_')).append('_').append(aLibrary);

      // Canonicalize the class name
      String javaClassName = StringUtils.toLowerCase(null, StringBuilderFactory.exchangeForString(javaClassNameBuf));        
      
      try
      {
        PRClassLoader loader = (PRClassLoader)((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();
        
        LibraryUtility util = PREngineProvider.getGen().createLibraryUtility(aThread);
        
        // Makes sure the library class exists before the class loader is asked for it.
        util.extractLibraryIfNeeded(javaClassName);
        
        Class javaClass = loader.loadClass(javaClassName);
        Method javaMethod = javaClass.getMethod(aFunction, aParamTypes);

        // Matching on parameter types alone is not enough, since the return type must also be
        // equal or null is returned.
        return (javaMethod.getReturnType().equals(aReturnType))?javaMethod:null;
      }
      catch (Exception e)
      {
        oLog.error("Caught exception getting a handle to java method " +
          javaClassName + '.' + aFunction, e);
      }
      
      return null;
  }

  public static Class getJavaClass(String aDataType)
  {
    String dataTypeKey = StringUtils.toLowerCase(null, aDataType);

    // The three lookup tables take the lowercased name; only the class-loader fallback gets the
    // original spelling.
    if (PackageConstants.SCALAR_TYPES.containsKey(dataTypeKey))
    {
      return (Class)PackageConstants.SCALAR_TYPES.get(dataTypeKey);
    }

    if (PackageConstants.ARRAY_TYPES.containsKey(dataTypeKey))
    {
      return (Class)PackageConstants.ARRAY_TYPES.get(dataTypeKey);
    }

    if (PackageConstants.WRAPPER_TYPES.containsKey(dataTypeKey))
    {
      return (Class)PackageConstants.WRAPPER_TYPES.get(dataTypeKey);
    }

    try
    {
      // Array names such as "Foo[]" are turned into the JVM form before loading.
      return PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(encodeArrayType(aDataType));
    }
    catch (ClassNotFoundException e)
    {
      oLog.error("Couldn't resolve java class name: " + aDataType, e);
      return null;
    }
  }

  public static Class getDynamicClassSoft(String aDataType)
  {
    PRClassLoader loader = (PRClassLoader)((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();
    // A class that is already loaded is returned without calling loadClass.
    Class retval = loader.peekClass(aDataType);
        
    if (retval == null)
    {
      try
      {
        return loader.loadClass(aDataType);
      }
      catch (ClassNotFoundException e)
      {
        // Fall out below
      }
    }
    else
    {
      return retval;
    }  

    return null;
  }

  public static Class getDynamicClass(String aDataType, boolean aClearCache)
  {
    Class retval = null;
    PRClassLoader loader = (PRClassLoader)((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();
    
    // Clearing the cache invalidates the class and skips the peek, so the class is always loaded
    // fresh.
    if (aClearCache)
    {
      loader.invalidate(aDataType);
    }
    else
    {
      retval = loader.peekClass(aDataType);
    }
    
    if (retval == null)
    {
      try
      {
        return loader.loadClass(aDataType);
      }
      catch (ClassNotFoundException e)
      {
        oLog.warn("Couldn't resolve java class name: " + aDataType, e);
      }
    }
    else
    {
      return retval;
    }  
    
    return null;
  }

  public static String decodeArrayType(String aType)
  {
    // Turns JVM array notation into source form, e.g. "[[Ljava.lang.String;" becomes
    // "java.lang.String[][]" with one "[]" per '['.
    int idx = aType.indexOf('[');

    if (idx < 0)
    {
      return aType;
    }

    StringBuilder buf = new StringBuilder();

    for (; idx >= 0; idx = aType.indexOf('[', idx + 1))
    {
      buf.append("[]");
    }

    idx = aType.lastIndexOf('[');

    // 'L' marks an object element type whose name ends at the trailing ';'; any other character is
    // a primitive code looked up in the table.
    if (aType.charAt(idx + 1) == 'L')
    {
      buf.insert(0, aType.substring(idx + 2, aType.length() - 1));
    }
    else
    {
      buf.insert(0, PackageConstants.DECODED_ARRAY_TYPES.get(aType.substring(idx + 1, idx + 2)));
    }

    return buf.toString();
  }


  /**
   * Turns source array notation into JVM form, e.g. "Foo[][]" becomes "[[LFoo;" with one '[' per
   * bracket pair.
   */
  public static String encodeArrayType(String aType)
  {
    int idx = aType.indexOf('[');

    if (idx < 0)
    {
      return aType;
    }

    String arrayType = aType.substring(0, idx).trim();
    StringBuilder buf = new StringBuilder();
    
    // The loop stops at idx > 0, so a name that begins with '[' gets no leading '[' at all.
    for (; idx > 0; idx = aType.indexOf('[', idx + 1))
    {
      buf.append('[');
    }

    // Primitive element names take their code from the table; anything else is written as L...;.
    if (PackageConstants.ENCODED_ARRAY_TYPES.containsKey(arrayType))
    {
      buf.append(PackageConstants.ENCODED_ARRAY_TYPES.get(arrayType));
    }
    else
    {
      buf.append('L' + arrayType + ';');
    }
    
    return buf.toString();
  }
}
