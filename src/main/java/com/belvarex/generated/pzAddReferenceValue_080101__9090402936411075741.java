/*
 * Registers use of the pzAddReferenceValue function with a FirstUseAssembler, then appends Java
 * source to its support code that stores a string property on the page named by pageName. When the
 * library function pzisReference judges the value a reference, the emitted code reads that
 * property at run time. Otherwise the value is embedded as a literal. pzisReference is reached
 * through a call site linked on first use: cell 1 of CallSiteLinkage.cells caches the linkFunction
 * bootstrap handle, and cell 0 caches the resulting call site. A linking failure is cached in the
 * same cell, so each later call rethrows that error instead of retrying.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzAddReferenceValue_080101__9090402936411075741 extends pega_uiengine_navigationfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // Arguments are taken by position as page name, property name, value, assembler and localize
    // flag. A null aArgs[4] fails on unboxing with NullPointerException.
    pzAddReferenceValue08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2], (FirstUseAssembler)aArgs[3], (Boolean)aArgs[4]);

    return null;
  }

  public static final void pzAddReferenceValue08_01_01(String pageName, String propertyName, String propertyValue, FirstUseAssembler fua, boolean isToBeLocalized)
  {
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzAddReferenceValue");
    fua.noteInstanceUsed(instanceKeys);
    if (isReference(propertyValue))
    {
      // For a reference such as ".Name", the emitted code first sets a local: propertyValue =
      // ".Name". Because that value starts with a dot, a second line prefixes the ApplyToPage
      // parameter. The final line then copies tools.getProperty(propertyValue) into the property.
      fua.addToSupport("propertyValue = \"" + propertyValue + "\";\n");
      // Only a leading dot counts, so a value such as "Page.Name" already carries its page and is
      // used unchanged.
      if (propertyValue.indexOf(".") == 0)
      {
        fua.addToSupport("propertyValue = tools.getParamValue(\"ApplyToPage\")+" + "\"" + propertyValue + "\";");
      }
      fua.addToSupport(pageName + ".putString" + "(" + "\"" + propertyName + "\",tools.getProperty(propertyValue).getStringValue());");
    }
    else
    {
      // The backreference strips one matching pair of outer quotes: 'abc' and "abc" both become
      // abc, while 'abc" keeps both quotes. The next step drops any remaining double quotes, so
      // the literal placed between quotes in the emitted line cannot end early; 'a"b' ends as ab.
      propertyValue = propertyValue.replaceAll("^(\"|')(.*)\\1$", "$2");
      propertyValue = propertyValue.replaceAll("\"", "");
      fua.addToSupport(pageName + ".putString( " + "\"" + propertyName + "\",\"" + propertyValue + "\");");
    }
  }

  private static final String[] pzMetadataString = { "pzAddReferenceValue", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZADDREFERENCEVALUE #20180713T133341.510 GMT", "08-01-01", "20180713T133341.510 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    // Every call returns the same static array, not a copy.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls the library function pzisReference through a lazily linked call site.
  private static boolean isReference(String value)
  {
    // Two threads may both find the cell empty and both link, but keep stores only the first
    // result and returns that result to both.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "pzisReference", isReferenceType(), "pega_uiengine_pznavigation", "pzisReference--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the exact type (String)boolean. site already checked this against
      // isReferenceType before the call site was cached.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the throwable unchanged, checked or not; the throw keyword here only
      // satisfies the compiler.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle linkHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // failure turns the reflective exception into a LinkageError, so it can be cached and
        // rethrown like other linking errors.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType()
  {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType isReferenceType()
  {
    Class[] parameters = { String.class };
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  // Caches linked call sites and handles, or the linkage error that occurred.
  private static final class CallSiteLinkage
  {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet from null lets the first writer win. The cell is then read back, so a thread
      // that loses the race returns the winner's entry.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return (CallSiteLinkage)cells.get(cell);
    }

    Object get()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite)
        {
          // arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
          // target type differs, is rejected; those runtime exceptions reach the caller wrapped in
          // BootstrapMethodError, while any Error passes through unchanged.
          if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return made;
        }
        throw new ClassCastException();
      } catch (Error error) { throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
      // exception maps to IncompatibleClassChangeError. The new error's cause is the original
      // cause, or the exception itself when it has none.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return (LinkageError)error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  }
}
