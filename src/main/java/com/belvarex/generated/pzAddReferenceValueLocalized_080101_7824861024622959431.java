/*
 * Emits Java support code through a FirstUseAssembler that stores localized text on a named page.
 * It reports its rule instance keys, then uses a dynamically linked reference test to choose the
 * output. For a reference, the emitted code branches on a flag named isDynamicFieldNameForMenu to
 * pick the localization key and default text. For a literal, it strips quotes and localizes the
 * constant under the property name. The test and its linker handle are linked once each into a
 * shared two-slot atomic array, and the first result or failure is kept for every later call.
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

public class pzAddReferenceValueLocalized_080101_7824861024622959431 extends pega_uiengine_navigationfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public static final void pzAddReferenceValueLocalized08_01_01(String pageName, String propertyName, String propertyValue, FirstUseAssembler fua, boolean isToBeLocalized)
  {
    // These keys report this function's rule instance to the assembler before emitting code on
    // either branch.
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzAddReferenceValueLocalized");
    fua.noteInstanceUsed(instanceKeys);

    if (isReference(propertyValue)) {
      // The emitted code stores the reference text in a variable named propertyValue for the lines
      // that follow.
      fua.addToSupport("propertyValue = \"" + propertyValue + "\";\n");
      // A leading dot makes the reference relative to the ApplyToPage parameter, so .Label becomes
      // that parameter's value followed by .Label.
      if (propertyValue.indexOf(".") == 0) {
        fua.addToSupport("propertyValue = tools.getParamValue(\"ApplyToPage\")+\"" + propertyValue + "\";");
      }
      // isDynamicFieldNameForMenu has to be in scope where this code is emitted, because it is not
      // declared here.
      fua.addToSupport("if(!isDynamicFieldNameForMenu){");
      // In the plain case, the property name is the localization key and the property's run-time
      // value is the text.
      fua.addToSupport(pageName + ".putString(\"" + propertyName + "\",tools.getLocalizedTextForString(\"" + propertyName + "\", tools.getProperty(propertyValue).getStringValue()));");
      fua.addToSupport("}else{");
      // Here the key is the reference text fixed at generation time, and the text is a tab, a
      // bracket, the page's class, that text and a closing bracket, followed by the value; with
      // class X and reference .Label it gives a tab, then [X.Label], then the value.
      fua.addToSupport(pageName + ".putString(\"" + propertyName + "\",tools.getLocalizedTextForString(\"" + propertyValue + "\", \"\\t[\"+tools.getProperty(tools.getParamValue(\"ApplyToPage\")+\".pxObjClass\").getStringValue()+\"" + propertyValue + "]\"+tools.getProperty(propertyValue).getStringValue()));");
      fua.addToSupport("}");
    }
    else {
      // Removes one pair of matching outer quotes; 'abc' becomes abc, while "abc' stays unchanged.
      propertyValue = propertyValue.replaceAll("^(\"|')(.*)\\1$", "$2");
      // Any double quotes left inside are then removed so that the literal can sit inside the
      // emitted string constant; for example 'say "hi"' ends as say hi, and single quotes inside
      // are kept.
      propertyValue = propertyValue.replaceAll("\"", "");
      // The literal is localized under the property name when the emitted code runs.
      fua.addToSupport(pageName + ".putString(\"" + propertyName + "\", tools.getLocalizedTextForString(\"" + propertyName + "\", \"" + propertyValue + "\"));");
    }
  }

  @Override
  public Object invoke(Object[] args) throws Exception
  {
    // Arguments are read by position; a wrong type throws ClassCastException, and a null fifth
    // element throws NullPointerException.
    pzAddReferenceValueLocalized08_01_01((String)args[0], (String)args[1], (String)args[2], (FirstUseAssembler)args[3], ((Boolean)args[4]).booleanValue());

    return null;
  }

  @Override
  public final String[] pzGetMetaData() {
    // Returns the shared static array, not a copy.
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = { "pzAddReferenceValueLocalized", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZADDREFERENCEVALUELOCALIZED #20180713T133341.527 GMT", "08-01-01", "20180713T133341.527 GMT", "Pega-UIEngine", "Final" };

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding metadata element 4 followed by element 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Links the library function on first use and caches its call site.
  private static final boolean isReference(String value) {
    // Slot 0 holds the linked call site; null means not yet linked.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The lookup, the function name and the (String)boolean type come first, and the two
        // trailing strings follow as extra linker arguments.
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzisReference", isReferenceType(), "pega_uiengine_pznavigation", "pzisReference--(String)"), null);
      } catch (LinkageError error) {
        // A linking failure is cached, so each later call rethrows it without retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact relies on the (String)boolean target type that site verified.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      // Any throwable from the target, including checked ones, propagates unchanged.
      throw Linkage.pass(thrown);
    }
  }

  private static final MethodType isReferenceType()
  {
    return MethodType.methodType(Boolean.TYPE, new Class[] { String.class });
  }

  private static MethodHandle linkFunctionHandle()
  {
    // Slot 1 caches the handle to the static linkFunction method.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted to LinkageError so that they can be cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
  }

  // Holds a linked value or the error that linking it produced.
  private static final class Linkage
  {
    /**
     * Slot 0 holds the call site and slot 1 holds the linker handle; each is set at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps the first Linkage stored, and every caller gets that one back, even
      // the threads that lost the race.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // Only a CallSite whose target type equals the requested type at arguments[2] is accepted.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        // Other throwables become BootstrapMethodError, a LinkageError that the callers' handlers
        // can cache.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // The bootstrap must have a leading Lookup and at least two parameters; an identity handle
        // of the class in arguments[2] converts its result or rejects it.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is returned as it is.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      // IncompatibleClassChangeError is the default, refined below by exception type, with the
      // message kept.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original cause when present, otherwise the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // Erasure makes this cast a no-op, so the throwable leaves undeclared as itself.
      throw (T)thrown;
    }
  }
}
