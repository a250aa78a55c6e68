/*
 * Emits Java support code through a FirstUseAssembler that stores a string on a named page without
 * any encoding. After it reports its rule instance keys, a dynamically linked reference test
 * chooses between two outputs: emitted code that reads the property's value at run time, or the
 * literal with its quotes removed. The test and its linker handle are each linked on first use
 * into a two-slot atomic array, and the first result or failure is kept for every later call.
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

public class pzAddReferenceValueForCustom_080101_7755331594568670972 extends pega_uiengine_navigationfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public static final void pzAddReferenceValueForCustom08_01_01(String pageName, String propertyName, String propertyValue, FirstUseAssembler fua, boolean isToBeLocalized)
  {
    // These keys report this function's rule instance to the assembler whichever branch runs.
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzAddReferenceValueForCustom");
    fua.noteInstanceUsed(instanceKeys);
    if (isReference(propertyValue))
    {
      // The emitted code keeps the reference text in a variable named propertyValue, which the
      // following emitted lines use.
      fua.addToSupport("propertyValue = \"" + propertyValue + "\";\n");

      // For a page-relative reference starting with a dot, the emitted code prepends the
      // ApplyToPage parameter, so .Name becomes that parameter's value followed by .Name.
      if (propertyValue.indexOf(".") == 0) {
        fua.addToSupport("propertyValue = tools.getParamValue(\"ApplyToPage\")+\"" + propertyValue + "\";");
      }
      // The value is stored exactly as read at run time, with no encoding.
      fua.addToSupport(pageName + ".putString(\"" + propertyName + "\",tools.getProperty(propertyValue).getStringValue());");
    }
    else {
      // Every double and single quote is removed wherever it appears, not just at the ends; for
      // example it's becomes its, and "x" becomes x.
      propertyValue = propertyValue.replaceAll("\"", "");
      propertyValue = propertyValue.replaceAll("'", "");
      // The cleaned literal goes into the emitted code as a string constant.
      fua.addToSupport(pageName + ".putString( \"" + propertyName + "\",\"" + propertyValue + "\");");
    }
  }

  @Override
  public Object invoke(Object[] args)
    throws Exception
  {
    // Arguments are read by position; a wrong type throws ClassCastException, and a null fifth
    // element throws NullPointerException.
    pzAddReferenceValueForCustom08_01_01((String)args[0], (String)args[1], (String)args[2], (FirstUseAssembler)args[3], ((Boolean)args[4]).booleanValue());

    return null;
  }

  @Override
  public final String[] pzGetMetaData() {
    // Returns the shared static array itself.
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = { "pzAddReferenceValueForCustom", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZADDREFERENCEVALUEFORCUSTOM #20180713T133341.521 GMT", "08-01-01", "20180713T133341.521 GMT", "Pega-UIEngine", "Final" };

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding metadata element 4 followed by element 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Links the library function on first use and caches its call site.
  private static final boolean isReference(String value) {
    // Slot 0 holds the linked call site; null means it is not linked yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The two trailing strings are passed to the linker after the lookup, the function name
        // and the (String)boolean type.
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzisReferenceForCustom", isReferenceType(), "pega_uiengine_navigationfua", "pzisReferenceForCustom--(String)"), null);
      } catch (LinkageError error) {
        // Failures are cached, so each later call rethrows the same error.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // The exact (String)boolean target type was verified by site, which invokeExact requires.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      // Checked throwables from the target are rethrown unchanged.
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
        // Reflective failures are mapped to LinkageError so that they can be cached.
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
     * Slot 0 holds the call site and slot 1 holds the linker handle; each is written at most once.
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
      // If threads race, only the first Linkage is stored, and the winner is returned to every
      // caller.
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
        // The bootstrap result is accepted only as a CallSite whose target type equals
        // arguments[2].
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
        // Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError, so callers can
        // cache them.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // A bootstrap with a leading Lookup and at least two parameters is required; an identity
        // handle of the class in arguments[2] then converts its result or rejects it.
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
      // A LinkageError cause is returned directly.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      // This default is replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError when
      // the exception type matches, and the message is kept.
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
      // The cause is the original cause, or the exception itself when there is none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // Because of erasure this cast has no effect, so checked throwables escape undeclared.
      throw (T)thrown;
    }
  }
}
