/*
 * Maps a String to the text "true" or "false". Null gives "false"; any other input is passed
 * through an unquote function and then matched, ignoring case, against four accepted values.
 * callUnquote links unquote on first use through linkFunctionHandle and createCallSite. It keeps
 * the CallSite, or the linking error, in slot 0 of the shared cells array, and the bootstrap
 * handle in slot 1.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// -----------------------------------------------------------------------------
// NOTE: THIS FILE IS GENERATED.  DO NOT MODIFY.  CHANGES MADE TO THIS FILE WILL
// BE LOST.
// -----------------------------------------------------------------------------

/*
 * Take a checkbox input and returns the corresponding boolean value
 */
public class getCheckBoxBoolean_080101_2314637370027430280 extends pega_rules_default implements Function
{
  private static final LogHelper oLog = new LogHelper (pega_rules_default.class);
  /*
   * Wrapper method called by the rules engine
   * 
   * The arguments (in order) are:
   * 
   * aArgs[0] - Type: String
   */

  public Object invoke (Object[] aArgs) throws Exception
  { 
    // The engine receives the String "true" or "false", not a Boolean.
    String pzReturnValue = getCheckBoxBoolean08_01_01(
		         (String) (aArgs[0])		// Type: String    
                 );

    return pzReturnValue;
  } 

  /*
   * Rule method code
   * Return the boolean value of the input
   */
  public static final String getCheckBoxBoolean08_01_01(String strInput)
  {
    String strReturnValue = "";
    // A null input returns before the unquote call, so no linking happens for it.
    if (strInput == null)
    {
      strReturnValue = "false";
      return strReturnValue;
    }

    strInput = callUnquote(strInput);

    // Only -1, true, y and t count as true, ignoring case. An unquoted value of "Y" or "T" yields
    // "true", while "yes", "1" or an empty string yield "false".
    if ((strInput.equalsIgnoreCase("-1")) || (strInput.equalsIgnoreCase("true"))
    || (strInput.equalsIgnoreCase("y")) || (strInput.equalsIgnoreCase("t")))
    {
      strReturnValue = "true";
    }
    else
    {
      strReturnValue = "false";
    }

    return strReturnValue;
  }
  /**
   * Entries 4 and 2 feed getRuleSetForUnqualifiedVersion, which returns them in that order as a
   * new two-element array.
   */
  private final static String[] pzMetadataString =
    {
      "getCheckBoxBoolean",
      "RULE-UTILITY-FUNCTION DEFAULT GETCHECKBOXBOOLEAN #20180713T131436.621 GMT",
      "08-01-01",
      "20180713T131436.621 GMT",
      "Pega-RULES",
      "Yes"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return (new String[] {pzMetadataString[4] , pzMetadataString[2]});
  } 

private static String callUnquote(String input) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null)
  {
  try
  {
    // The bootstrap is asked for a CallSite of type (String)String, matching unquoteType; a
    // mismatch fails with WrongMethodTypeException inside createCallSite.
    linked = Linkage.store(0, Linkage.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "unquote", unquoteType(), "pega_rules_default", "unquote--(String)"), null);
  }
  catch (LinkageError e)
  {
    linked = Linkage.store(0, null, e);
  }
  }
  try
  {
    // invokeExact needs the (String) cast and the single String argument to match that type
    // exactly.
    return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(input);
  }
  catch (Throwable tt)
  {
    throw Linkage.<RuntimeException>rethrow(tt);
  }
}

private static MethodHandle linkFunctionHandle()
{
  Linkage linked = Linkage.cells.get(1);
  if (linked == null)
  {
  try
  {
    // The lookup targets a static linkFunction that takes a Lookup, a String, a MethodType and an
    // Object array and returns a CallSite. A reflective failure becomes a LinkageError, which is
    // stored and then rethrown on each later call.
    linked = Linkage.store(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
  }
  catch (ReflectiveOperationException e)
  {
    linked = Linkage.store(1, null, Linkage.toLinkageError(e));
  }
  catch (LinkageError e)
  {
    linked = Linkage.store(1, null, e);
  }
  }
  return (MethodHandle)linked.get();
}

private static MethodType linkFunctionType()
{
  Class<?>[] tt = new Class<?>[4];
  tt[0] = java.lang.invoke.MethodHandles.Lookup.class;
  tt[1] = String.class;
  tt[2] = java.lang.invoke.MethodType.class;
  tt[3] = Object[].class;
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, tt);
}

private static MethodType unquoteType()
{
  Class<?>[] tt = new Class<?>[1];
  tt[0] = String.class;
  return MethodType.methodType(String.class, tt);
}

private static final class Linkage
{
  Linkage(Object value, LinkageError error)
  {
    this.value = value;
    this.error = error;
  }
  static Linkage store(int position, Object value, LinkageError error)
  {
    cells.compareAndSet(position, null, new Linkage(value, error));
    return cells.get(position);
  }
  Object get()
  {
    if (error != null)
    {
      throw error;
    }
    else
    {
      return value;
    }
  }
  static Object createCallSite(MethodHandle b, Object... args)
  {
    try
    {
      Object binding = b.invokeWithArguments(args);
      if (! (binding instanceof java.lang.invoke.CallSite))
      {
        throw new ClassCastException();
      }
      if (!(((java.lang.invoke.CallSite) binding).getTarget().type().equals(args[2])))
      {
        throw new WrongMethodTypeException();
      }
      return binding;
    }
    catch (java.lang.Error e)
    {
      // Errors pass through unchanged. Any other throwable, including the ClassCastException and
      // WrongMethodTypeException raised above, is wrapped in BootstrapMethodError.
      throw e;
    }
    catch (java.lang.Throwable t)
    {
      throw new BootstrapMethodError(t);
    }
  }
  static Object resolveConstant(MethodHandle b, Object... args)
  {
    try
    {
      // The bootstrap must take at least two parameters, with a Lookup first. Its result then goes
      // through an identity handle of the class in args[2], which converts it to that type or
      // fails.
      if(b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class)
      {
        throw new BootstrapMethodError();
      }
      MethodHandle binding = MethodHandles.identity((Class<?>)args[2]);
      return binding.invoke(b.invokeWithArguments(args));
    }
    catch (java.lang.Error e)
    {
      throw e;
    }
    catch (java.lang.Throwable t)
    {
      throw new BootstrapMethodError(t);
    }
  }
  static LinkageError toLinkageError(ReflectiveOperationException working)
  {
    // A cause that is already a LinkageError is returned as is. Otherwise a NoSuchMethodException
    // with no cause, for example, becomes a NoSuchMethodError whose cause is that exception, and
    // an unlisted kind becomes IncompatibleClassChangeError.
    if (working.getCause() instanceof LinkageError)
    {
      return (LinkageError)working.getCause();
    }
    LinkageError result = new IncompatibleClassChangeError(working.getMessage());
    if (working instanceof IllegalAccessException)
    {
      result = new IllegalAccessError(working.getMessage());
    }
    if (working instanceof NoSuchMethodException)
    {
      result = new NoSuchMethodError(working.getMessage());
    }
    if (working instanceof NoSuchFieldException)
    {
      result = new NoSuchFieldError(working.getMessage());
    }
    result.initCause( working.getCause()==null ? working : working.getCause() );
    return result;
  }
  static <T extends Throwable> RuntimeException rethrow(java.lang.Throwable th) throws T
  {
    // The unchecked cast lets a checked throwable leave a method that does not declare it; the
    // RuntimeException return type only lets callers write throw.
    throw (T) th;
  }
final Object value;
final LinkageError error;
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
}

} // end of class.
