/*
 * Exposes a rule function that takes an owning RuleSet and a setting name and returns a String by
 * passing both to a getDataSystemSetting function, which is reached through a call site linked on
 * first use. The engine enters through invoke, which unpacks the argument array.
 * callDataSystemSetting gets the bootstrap handle from linkFunctionHandle, then builds a CallSite
 * whose type must be exactly (String,String)String and records it in the shared cells array. Later
 * calls reuse the stored entry.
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

/**
 * Returns the data system setting for the given owning RuleSet and setting name.
 */
public class getCachedDataSystemSetting_080101__6833675823103736097 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper (pega_rules_utilities.class);
  /*
   * Wrapper method called by the rules engine
   * 
   * The arguments (in order) are:
   * 
   * aArgs[0] - Type: String
   * 
   * aArgs[1] - Type: String
   */

  public Object invoke (Object[] aArgs) throws Exception
  { 
    // aArgs must hold at least two entries, each a String or null. A shorter array fails here with
    // ArrayIndexOutOfBoundsException, and another type fails with ClassCastException, before any
    // linking happens.
    String pzReturnValue = getCachedDataSystemSetting08_01_01(
		         (String) (aArgs[0]),		// Type: String    
		   		   (String) (aArgs[1])		// Type: String    
                 );

    return pzReturnValue;
  } 

  public static final String getCachedDataSystemSetting08_01_01(
    String owningRuleSet,
    String setting
    )
  {
    // No checks or defaults are added, so nulls, the looked-up value and any exception pass
    // straight through.
    return callDataSystemSetting(owningRuleSet,setting);
  }
  /**
   * getRuleSetForUnqualifiedVersion reads positions 4 and 2, so reordering these entries changes
   * what it returns.
   */
  private final static String[] pzMetadataString =
    {
      "getCachedDataSystemSetting",
      "RULE-UTILITY-FUNCTION UTILITIES GETCACHEDDATASYSTEMSETTING #20180713T131443.097 GMT",
      "08-01-01",
      "20180713T131443.097 GMT",
      "Pega-RULES",
      "Final"};

  /**
   * The same array instance comes back on every call, not a copy.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return (new String[] {pzMetadataString[4] , pzMetadataString[2]});
  } 

private static String callDataSystemSetting(String owningRuleSet, String setting) {
  // Slot 0 of cells holds the linked call site for the target function, and slot 1 holds the
  // bootstrap handle.
  Linkage linked = Linkage.cells.get(0);
  if (linked == null)
  {
  try
  {
    // The bootstrap receives this class's lookup, the target name, the expected type and two
    // descriptor strings. createCallSite rejects any result that is not a CallSite of exactly that
    // type.
    linked = Linkage.store(0, Linkage.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "getDataSystemSetting", getDataSystemSettingType(), "pega_rules_utilities", "getDataSystemSetting--(String,String)"), null);
  }
  catch (LinkageError e)
  {
    // A linking failure is stored rather than retried, so every later call rethrows the same error
    // from linked.get().
    linked = Linkage.store(0, null, e);
  }
  }
  try
  {
    // invokeExact needs the cast and the argument types to match (String,String)String exactly;
    // changing either raises WrongMethodTypeException.
    return (String) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(owningRuleSet,setting);
  }
  catch (Throwable tt)
  {
    // rethrow lets checked throwables from the target escape unchanged without being declared.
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

private static MethodType getDataSystemSettingType()
{
  Class<?>[] tt = new Class<?>[2];
  tt[0] = String.class;
  tt[1] = String.class;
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
    // compareAndSet keeps only the first value stored in a slot. When two threads link at once,
    // both read back and continue with the winner's entry.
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
      // args[2] is the MethodType given by the caller, so the bootstrap must return a target of
      // exactly the requested type.
      if (!(((java.lang.invoke.CallSite) binding).getTarget().type().equals(args[2])))
      {
        throw new WrongMethodTypeException();
      }
      return binding;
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
  static Object resolveConstant(MethodHandle b, Object... args)
  {
    try
    {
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
    throw (T) th;
  }
final Object value;
final LinkageError error;
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
}

} // end of class.
