package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings("unused")
public class caseTypeMethodBody_080501__7828393915033865104 extends pega_processengine_casetypefua
  implements Function
{
  /**
   * Calls "quote" from pega_rules_default through the call site cached in slot 57; each site$
   * method below follows the same pattern with its own slot, so two methods must never share an
   * index unless they link the same target.
   */
  private static String site$56 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 57 );
    // An unlinked slot is linked here; concurrent first calls may both bootstrap, and keep decides
    // which result is kept.
    if ( h == null )
      try
      {
        h = Linkage$.keep( 57,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        // The failure is cached in the slot so that get rethrows it now and on every later call.
        h = Linkage$.keep( 57, null, e );
      }

    try
    {
      // The cast to String and the single String argument must match type$1 exactly, or
      // invokeExact throws WrongMethodTypeException.
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      // Rethrows the target's exception unwrapped and unchanged, checked or not.
      throw Linkage$.pass( t );
    }
  }

  private static String site$57 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 58 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 58,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 58, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$58 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 59 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 59,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 59, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$59 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 60 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 60,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 60, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$60 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 61 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 61,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 61, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$61 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 62 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 62,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 62, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$62 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 63 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 63,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 63, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$63 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 64 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 64,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 64, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$64 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 65 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 65,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 65, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$65 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 66 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 66,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 66, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$66 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 67 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 67,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 67, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$67 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 68 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 68,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 68, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Same pattern as above, but linked to "unquote" in slot 69.
   */
  private static String site$68 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 69 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 69,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "unquote",
            type$1(), "pega_rules_default", "unquote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 69, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Links "replaceAll" from pega_rules_string with type$4, which must describe three String
   * parameters and a String result to suit the invokeExact call below.
   */
  private static String site$69 ( String source, String target, String replacement )
  {
    Linkage$ h = Linkage$.cells.get( 70 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 70,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "replaceAll", type$4(), "pega_rules_string",
            "replaceAll--(String,String,String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 70, null, e );
      }

    try
    {
      // Arguments keep their order of source, target, then replacement, as the signature string
      // "(String,String,String)" lists them.
      return (String) ((CallSite) h.get()).getTarget().invokeExact( source, target, replacement );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$70 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 71 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 71,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 71, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$71 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 72 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 72,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 72, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$72 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 73 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 73,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 73, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$73 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 74 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 74,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 74, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$74 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 75 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 75,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 75, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Links "quoteAndEscape" in slot 76; site$76 to site$77 and site$78 use slots 77 to 79 for the
   * same target.
   */
  private static String site$75 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 76 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 76,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 76, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$76 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 77 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 77,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 77, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$77 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 78 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 78,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 78, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$78 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 79 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 79,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 79, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$79 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 80 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 80,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 80, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$80 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 81 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 81,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 81, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$81 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 82 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 82,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 82, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$82 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 83 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 83,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 83, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  private static String site$83 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 84 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 84,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 84, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Lazily links and caches one CallSite, or the LinkageError that linking raised, per numbered
   * slot.
   */
  private static final class Linkage$
  {
    /**
     * One slot per call site; indexes used here run from 57 to 84, so the array length of 85 must
     * stay above the highest index.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(85);
    final Object value;
    final LinkageError error;

    Linkage$ ( Object v, LinkageError e )
    {
      value = v;
      error = e;
    }

    /**
     * Returns the cell actually stored at i, which may come from another thread rather than from
     * these arguments.
     */
    static Linkage$ keep ( int i, Object v, LinkageError e )
    {
      // Only the first result stored at index i wins; a thread that loses the race discards its
      // own cell and returns the winner's, so every caller sees one outcome per index, success or
      // failure.
      cells.compareAndSet( i, null, new Linkage$( v, e ) );
      return cells.get( i );
    }

    Object get ()
    {
      // A failed link is remembered and rethrown on every later call, so a site that failed once
      // never retries its bootstrap.
      if ( error != null )
        throw error;
      return value;
    }

    /**
     * Runs a bootstrap handle with args in the order lookup, name, type, then extra constants, and
     * checks that the result is a CallSite of the requested type.
     */
    static Object site ( MethodHandle bsm, Object... args )
    {
      try
      {
        Object r = bsm.invokeWithArguments( args );
        if ( !(r instanceof CallSite) )
          throw new ClassCastException();
        // The target's type must equal args[2], the method type passed in; this is what makes the
        // later invokeExact calls legal, since invokeExact requires an exact type match.
        if ( !((CallSite) r).getTarget().type().equals( args[2] ) )
          throw new WrongMethodTypeException();
        return r;
      }
      catch (Error e)
      {
        // Errors such as LinkageError pass through unchanged so callers can cache them; any other
        // Throwable is wrapped as BootstrapMethodError, which is itself a LinkageError.
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError( t );
      }
    }

    static Object constant ( MethodHandle bsm, Object... args )
    {
      try
      {
        // The bootstrap must take at least two parameters with a Lookup first, as the bootstrap
        // convention requires; otherwise it fails before being invoked.
        if ( bsm.type().parameterCount() < 2 ||
             bsm.type().parameterType( 0 ) != MethodHandles.Lookup.class )
          throw new BootstrapMethodError();
        // Passing the result through an identity handle of type args[2] converts or checks it
        // against the requested constant type.
        return MethodHandles.identity( (Class<?>) args[2] ).invoke(
                 bsm.invokeWithArguments( args ) );
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError( t );
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError; a cause that is already a
     * LinkageError is returned as is.
     */
    static LinkageError failure ( ReflectiveOperationException roe )
    {
      if ( roe.getCause() instanceof LinkageError )
        return (LinkageError) roe.getCause();
      LinkageError e = new IncompatibleClassChangeError( roe.getMessage() );
      if ( roe instanceof IllegalAccessException )
        e = new IllegalAccessError( roe.getMessage() );
      if ( roe instanceof NoSuchMethodException )
        e = new NoSuchMethodError( roe.getMessage() );
      if ( roe instanceof NoSuchFieldException )
        e = new NoSuchFieldError( roe.getMessage() );
      // Keeps the deepest known cause so the original reason stays visible in the stack trace.
      e.initCause( roe.getCause() == null ? roe : roe.getCause() );
      return e;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass ( Throwable t ) throws T
    {
      // The unchecked cast to T lets any Throwable, checked ones included, leave a method that
      // declares none; the RuntimeException return type only lets callers write "throw pass(t)" so
      // the compiler sees the branch end.
      throw (T) t;
    }
  }

}
