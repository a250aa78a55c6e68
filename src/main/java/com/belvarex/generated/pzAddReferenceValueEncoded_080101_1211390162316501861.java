/*
 * Emits Java support code through a FirstUseAssembler that stores a URL-encoded string on a named
 * page. It first reports its rule instance keys to the assembler. It then asks a dynamically
 * linked library function whether the value is a reference: if so, the emitted code reads and
 * encodes the property at run time; if not, the literal is unquoted and encoded now. The reference
 * test and its linker handle are each resolved lazily into a two-slot atomic array, which keeps
 * the first result, or the failure, for every later call.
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
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzAddReferenceValueEncoded_080101_1211390162316501861 extends pega_uiengine_navigationfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public static final void pzAddReferenceValueEncoded08_01_01(String pageName, String propertyName, String propertyValue, FirstUseAssembler fua, boolean isToBeLocalized)
  {
    // These keys report this function's rule instance to the assembler before any code is emitted,
    // on both branches.
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzAddReferenceValueEncoded");
    fua.noteInstanceUsed(instanceKeys);

    if (isReference(propertyValue)) {
      // The emitted code stores the raw reference text in a variable named propertyValue, which
      // the later emitted lines read.
      fua.addToSupport("propertyValue = \"" + propertyValue + "\";\n");
      // A leading dot marks a page-relative reference, so the emitted code prefixes the
      // ApplyToPage parameter; for example .Name becomes that parameter's value followed by .Name.
      if (propertyValue.indexOf(".") == 0) {
        fua.addToSupport("propertyValue = tools.getParamValue(\"ApplyToPage\")+\"" + propertyValue + "\";");
      }
      // Encoding happens when the emitted code runs, because the property's value is only known
      // then.
      fua.addToSupport(pageName + ".putString(\"" + propertyName + "\",java.net.URLEncoder.encode(tools.getProperty(propertyValue).getStringValue()));");
    } else {
      // The backreference requires the same quote at both ends, so 'abc' becomes abc while "abc'
      // is left as it is, and only one outer pair is removed.
      propertyValue = propertyValue.replaceAll("^(\"|')(.*)\\1$", "$2");
      // The literal is URL-encoded at generation time, so the emitted code holds the encoded
      // constant; for example a b becomes a+b.
      fua.addToSupport(pageName + ".putString( \"" + propertyName + "\",\"" + URLEncoder.encode(propertyValue) + "\");");
    }
  }

  @Override
  public Object invoke(Object[] args)
    throws Exception
  {
    // Arguments are read by position; a wrong type throws ClassCastException, and a null fifth
    // element throws NullPointerException on unboxing.
    pzAddReferenceValueEncoded08_01_01((String)args[0], (String)args[1], (String)args[2], (FirstUseAssembler)args[3], ((Boolean)args[4]).booleanValue());

    return null;
  }

  @Override
  public final String[] pzGetMetaData() {
    // Returns the shared static array itself, not a copy.
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = { "pzAddReferenceValueEncoded", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZADDREFERENCEVALUEENCODED #20180713T133341.517 GMT", "08-01-01", "20180713T133341.517 GMT", "Pega-UIEngine", "Final" };

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding metadata element 4, then element 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Links the library function on first use and caches its call site.
  private static final boolean isReference(String value) {
    // Slot 0 holds the linked call site; null means it has not been linked yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The lookup, the function name and the expected (String)boolean type come first, and the
        // two trailing strings go to the linker as further arguments.
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzisReference", isReferenceType(), "pega_uiengine_pznavigation", "pzisReference--(String)"), null);
      } catch (LinkageError error) {
        // A failure is cached as well, so each later call rethrows the same error without linking
        // again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the target type to be exactly (String)boolean, which site checked at
      // link time.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      // Any throwable from the target, checked or not, leaves unchanged.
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
        // Reflective failures become the matching LinkageError, so both catch paths store the same
        // kind of error.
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
     * There are two slots: 0 for the call site and 1 for the linker handle; each slot is set at
     * most once.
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
      // When threads race, compareAndSet keeps only the first Linkage, and the returned value is
      // that winner, so every caller sees one result.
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
        // The result must be a CallSite whose target type equals the requested type at
        // arguments[2]; otherwise an error is thrown.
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
        // Checked and runtime exceptions arrive as BootstrapMethodError, which the LinkageError
        // handler in isReference can cache.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // The bootstrap must take at least two parameters, the first a Lookup; its result then
        // passes through an identity handle for the class in arguments[2], which converts the
        // result or rejects it.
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
      // IncompatibleClassChangeError is the default, and the checks below narrow it while keeping
      // the message; for example NoSuchMethodException gives NoSuchMethodError.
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
      // The cause is the original cause when there is one, otherwise the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast is erased, so the throwable leaves as itself; the declared return type lets
      // callers write throw pass(...).
      throw (T)thrown;
    }
  }
}
