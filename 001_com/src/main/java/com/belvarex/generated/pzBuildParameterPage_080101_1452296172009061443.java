/*
 * Turns a list of name/value parameter entries into generated Java source. Through the assembler
 * it emits one statement per named entry, either storing the value on a ParameterPage variable or,
 * for the special page name declarePageParams, passing it straight to tools.putParamValue. Each
 * value is sorted into one of three kinds: a literal is emitted as a quoted string, a value
 * starting with param. becomes a parameter lookup, and anything else is read as a property at run
 * time and also recorded in whenCondition. The literal test calls isLiteral through a call site
 * obtained from a bootstrap handle. The nested Linkage cells cache either that site or its linking
 * error, and every call after the first store reuses it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>
 * Generated from rule <i>Rule-Utility-Function
 * PZCONTROL.PZBUILDPARAMETERPAGE</i>
 * </p>
 *
 **/
public class pzBuildParameterPage_080101_1452296172009061443 extends pega_uiengine_pzcontrol implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /** {@inheritDoc} **/
    @Override
    public Object invoke(Object[] aArgs) throws Exception
    {
        // Unpacks the six positional arguments by cast, so a wrong type in any slot fails with
        // ClassCastException before anything is emitted.
        boolean pzReturnValue = pzBuildParameterPage08_01_01((ClipboardProperty) aArgs[0], (String) aArgs[1], (StringBuffer) aArgs[2], (ClipboardPage) aArgs[3], (IAssemblyStreamSupport) aArgs[4], (PublicAPI) aArgs[5]);
        return pzReturnValue;
    }

    /**
     * Lines are emitted in list order. whenCondition is only appended to, never cleared, so
     * whatever the caller's buffer already holds stays in front of the new terms.
     */
    public static final boolean pzBuildParameterPage08_01_01(ClipboardProperty paramList, String paramPageName, StringBuffer whenCondition, ClipboardPage cellPage, IAssemblyStreamSupport assembler, PublicAPI tools)
    {

        // This function returns TRUE if one of the referenced PyValue has PropRef otherwise it returns FALSE. 
        boolean returnValue = false;

        // For declarePageParams no local page is declared, because entries go to
        // tools.putParamValue instead and no variable of that name is needed.
        if (!"declarePageParams".equals(paramPageName))
        {
            assembler.emitln("ParameterPage " + paramPageName + " = new ParameterPage();");
        }

        // An absent or empty list returns false here, after the declaration above was already
        // emitted, so a page named p still gets its empty ParameterPage.
        if (paramList == null || paramList.size() <= 0)
        {
            return returnValue;
        }

        for (int i = 0; i < paramList.size(); ++i)
        {
            // Entries are read by 1-based position, so a list of size 3 reads entries 1, 2 and 3.
            String paramName = paramList.getStringValue(i + 1, "pyName");
            String paramValue = paramList.getStringValue(i + 1, "pyValue");

            // Entries with an empty name emit nothing, and their value is never examined.
            if (!"".equals(paramName))
            {
                // Each entry becomes one statement spread over three emitted lines: this opening
                // call, the value expression and the closing ");" after the branches. For name
                // Color on page p the statement opens with p.put("Color", .
                if ("declarePageParams".equals(paramPageName))
                {
                    assembler.emitln("tools.putParamValue(\"" + paramName + "\", ");
                }
                else
                {
                    assembler.emitln(paramPageName + ".put(\"" + paramName + "\", ");
                }

                // Check for Literal/Constant values.
                if (!isLiteral(paramValue))
                {
                    // Validate the property reference in design mode.
                    if ("true".equals(tools.getParamValue("bDesignMode")))
                    {
                        // Validation runs before the param. test, so in design mode it also covers
                        // param. values, not only property references.
                        pzValidatePropRef(paramValue, cellPage, tools);
                    }

                    // The prefix test ignores case, but substring(6) keeps the original text, so
                    // Param.Mode yields tools.getParamValue("Mode"). The emitted replaceAll strips
                    // one leading and one trailing double quote from the looked-up value at run
                    // time.
                    if (paramValue.toLowerCase().startsWith("param."))
                    {
                        // Remove the surrounding double quotes from the param value.
                        assembler.emitln("tools.getParamValue(\"" + paramValue.substring(6) + "\").replaceAll(\"^\\\"|\\\"$\", \"\")");

                    }
                    else
                    {
                        // Any property reference makes the result true. Each reference adds its
                        // own term ending in the separator, so two references .A and .B leave ".A
                        // Changes || .B Changes || " in the buffer.
                        returnValue = true;
                        whenCondition.append(paramValue + " Changes || ");
                        // If the condition is PropRef, then we need to get the value.
                        assembler.emitln("tools.getProperty(\"" + paramValue + "\").getStringValue()");
                    }
                }
                else
                {
                    // Remove the surrounding double quotes from the literal.
                    assembler.emitln("\"" + paramValue.replaceAll("^\"|\"$", "") + "\"");
                }
                // Closes the statement whichever branch produced the value. If isLiteral accepts
                // "red" with its quotes, the regex removes the outer pair and the three lines read
                // p.put("Color", then "red" then );.
                assembler.emitln(");");
            }
        }
        return returnValue;
    }

  // ///////////////////////////////////////////////////////////////////////////
  // //
  // Metadata structures - hooks to Pega Platform features                     //
  // //
  //   Instance ID:      RULE-UTILITY-FUNCTION PZCONTROL PZBUILDPARAMETERPAGE  #20180713T133344.777 GMT        //
  //   Last Update Timestamp: 20180713T133344.777 GMT                        //
  // //
  // ///////////////////////////////////////////////////////////////////////////
  private static final String [] pzMetadataString = { "pzBuildParameterPage", //$NON-NLS-1$
      "RULE-UTILITY-FUNCTION PZCONTROL PZBUILDPARAMETERPAGE #20180713T133344.777 GMT", //$NON-NLS-1$
      "08-01-01", //$NON-NLS-1$
      "20180713T133344.777 GMT", //$NON-NLS-1$
      "Pega-UIEngine", //$NON-NLS-1$
      "Final" //$NON-NLS-1$
    };

  /** {@inheritDoc} **/
  @Override
  public final String [] pzGetMetaData()
  {
    // Returns the shared array itself, so a caller that writes into it changes what every later
    // call sees.
    return pzMetadataString;
  }

  public static String [] getRuleSetForUnqualifiedVersion()
  {
    // Builds a fresh array from the fifth and then the third metadata entry, so changing the
    // result leaves pzMetadataString untouched.
    return new String [] {pzMetadataString[4], pzMetadataString[2]};
  }

  // Calls the library function isLiteral, linking its call site on first use.
  private static boolean isLiteral(String value)
  {
    // Slot 0 caches this call site. A null slot means nothing has been stored yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The bootstrap receives the lookup, the name, the (String)boolean type and two trailing
        // strings naming the library and the signature. site refuses a target of any other type.
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError error)
      {
        // A failure is cached too, so later calls rethrow the same error from get instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the call's static type to equal the target type. The String argument and
      // the boolean cast give exactly (String)boolean.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      // Whatever the target throws, checked or not, leaves this method unchanged. pass never
      // returns; the throw keyword only satisfies the compiler.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle linkFunctionHandle()
  {
    // Slot 1 caches the bootstrap handle. If looking it up failed, get throws the cached error,
    // and isLiteral's catch then stores that error in slot 0 as well.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        // findStatic needs linkFunction's declared type to match bootstrapType exactly.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective failures are converted by failure, so this slot holds either the handle or a
        // LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType isLiteralType()
  {
    Class<?>[] parameters = { String.class };
    return MethodType.methodType(boolean.class, parameters);
  }

  // Holds a linked value or the error from linking it, one slot per call site.
  private static final class Linkage
  {
    /**
     * Slot 0 is isLiteral's call site and slot 1 the bootstrap handle. Slots only ever change from
     * null to set, never back.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first store into an empty slot succeeds. A thread that lost the race reads back
      // the winner's entry, so all callers share one site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      if (error != null)
      {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The arguments reach the bootstrap in order, so arguments[2] is the requested MethodType
        // that is checked below.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
        {
          throw new ClassCastException();
        }
        // A target whose type differs from the requested one is refused here rather than when
        // invokeExact is called.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        // Errors pass through unchanged. Anything else, including the two exceptions thrown above,
        // is wrapped in BootstrapMethodError, a LinkageError, so the callers' catch blocks cache
        // it.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is returned as it is.
      if (thrown.getCause() instanceof LinkageError)
      {
        return (LinkageError) thrown.getCause();
      }
      // Starts from IncompatibleClassChangeError and narrows it for three reflective exception
      // types. For example, NoSuchMethodException becomes NoSuchMethodError with the same message.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
      {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException)
      {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException)
      {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the original's cause when there is one, otherwise the original
      // exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The cast is erased, so the throwable is thrown unchanged. At call sites T is inferred as
      // RuntimeException, which lets checked exceptions escape methods that declare none.
      throw (T) thrown;
    }
  }
}
