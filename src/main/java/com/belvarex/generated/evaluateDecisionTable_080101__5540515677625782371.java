/*
 * Returns the String that a target named ObtainValue yields for a given name on the current
 * primary page, or null when the thread has no context or no public API. The call goes through a
 * call site linked on first use. callObtainValue asks IdyLibraryCallLinkageHandler.linkFunction
 * for that site, using the handle that linkFunctionHandle finds. Both results sit in
 * Linkage.cells, and slot 1 must be filled before slot 0. A link failure is cached and rethrown on
 * every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class evaluateDecisionTable_080101__5540515677625782371 extends pega_rules_expressionevaluators implements
  Function
{
  private static final LogHelper oLog = new LogHelper( pega_rules_expressionevaluators.class );

  public evaluateDecisionTable_080101__5540515677625782371()
  {
  }

  @SuppressWarnings( "unchecked" )
  public Object invoke( Object[] aArgs ) throws Exception
  {
    String pzReturnValue = evaluateDecisionTable08_01_01( (String)aArgs[0] );

    return pzReturnValue;
  }

  @SuppressWarnings( "unused" )
  public static final String evaluateDecisionTable08_01_01( String name )
  {
    PRThread curThread = ThreadContainer.get();

    // get Activity instance
    PublicAPI prAct = null;
    if( curThread != null )
    {
      prAct = curThread.getPublicAPI();
    }

    // A missing thread context, or one without a public API, yields null rather than an exception.
    if( prAct == null )
    {
      return null;
    }
    String val = (String) callObtainValue(
            prAct,
            prAct.getPrimaryPage(),
            name);
    return(val);
  }

  private static final String pzMetadataString[] =
  {
    "evaluateDecisionTable",
    "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS EVALUATEDECISIONTABLE #20180713T131438.433 GMT",
    "08-01-01",
    "20180713T131438.433 GMT",
    "Pega-RULES",
    "Yes"
  };

  /**
   * Hands out the shared array itself, not a copy.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a fresh array of metadata entry 4 followed by entry 2.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  private static final class Linkage
  {
    /**
     * Write-once slots shared by all threads: slot 0 holds the call site and slot 1 the
     * linkFunction handle.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);

    final Object value;
    final LinkageError error;

    Linkage( Object value, LinkageError error )
    {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores only into an empty slot and then returns what the slot holds, so when two threads
     * race the first result wins and both use it.
     */
    static Linkage keep( int index, Object value, LinkageError error )
    {
      cells.compareAndSet( index, null, new Linkage( value, error ) );
      return cells.get( index );
    }

    Object get()
    {
      if( this.error != null )
      {
        throw this.error;
      }

      return this.value;
    }

    /**
     * Expects args as lookup, name, MethodType, then extra values. The ClassCastException or
     * WrongMethodTypeException for a wrong result is not an Error, so the second catch wraps it in
     * BootstrapMethodError.
     */
    static Object site( MethodHandle target, Object... args )
    {
      try
      {
        Object result = target.invokeWithArguments( args );
        if( !(result instanceof CallSite ) )
        {
          throw new ClassCastException();
        }

        if( !((CallSite)result ).getTarget().type().equals( args[2] ) )
        {
          throw new WrongMethodTypeException();
        }

        return result;
      }
      catch( Error e )
      {
        throw e;
      }
      catch( Throwable t )
      {
        throw new BootstrapMethodError( t );
      }
    }

    /**
     * Needs a handle that takes at least two parameters with a Lookup first; the identity handle
     * converts the bootstrap result to the class in args[2].
     */
    static Object constant( MethodHandle target, Object... args )
    {
      try
      {
        if( ( target.type().parameterCount() < 2 ) || (target.type().parameterType( 0 ) != MethodHandles.Lookup.class ) )
        {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity( (Class)args[2] ).invoke( target.invokeWithArguments( args ) );
      }
      catch( Error e )
      {
        throw e;
      }
      catch( Throwable t )
      {
        throw new BootstrapMethodError( t );
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception kind picks the error, with
     * IncompatibleClassChangeError for any other kind, and the new error's cause becomes e's
     * cause, or e itself when there is none.
     */
    static LinkageError failure( ReflectiveOperationException e )
    {
      if( e.getCause() instanceof LinkageError )
      {
        return (LinkageError)e.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError( e.getMessage() );
      if( e instanceof IllegalAccessException )
      {
        result = new IllegalAccessError( e.getMessage() );
      }

      if( e instanceof NoSuchMethodException )
      {
        result = new NoSuchMethodError( e.getMessage() );
      }

      if( e instanceof NoSuchFieldException )
      {
        result = new NoSuchFieldError( e.getMessage() );
      }

      result.initCause( e.getCause() == null ? e : e.getCause() );
      return result;
    }

    /**
     * Throws t unwrapped, checked or not, because the cast to T is erased; the return type only
     * lets callers write throw Linkage.pass(e).
     */
    static <T extends Throwable> RuntimeException pass( Throwable t ) throws T
    {
      throw (T)t;
    }
  }

  private static String callObtainValue( PublicAPI prAct, ClipboardPage page, String name )
  {
    Linkage site = Linkage.cells.get( 0 );

    if( site == null )
    {
      try
      {
        // A LinkageError here, including one rethrown from slot 1, is cached in slot 0, so linking
        // is never retried.
        site = Linkage.keep( 0,
                             Linkage.site( linkFunctionHandle(),
                                           MethodHandles.lookup(),
                                           "ObtainValue",
                                           obtainValueType(),
                                           "pega_rules_decisiontable",
                                           "ObtainValue--(Activity,Page,String)" ),
                             null );
      }
      catch( LinkageError e )
      {
        site = Linkage.keep( 0, null, e );
      }
    }

    try
    {
      // invokeExact requires these argument types and the String cast to match obtainValueType
      // exactly. A cached link error is thrown here as well and leaves through pass unwrapped.
      return (String)((CallSite)site.get()).getTarget().invokeExact( prAct,
                                                                     page,
                                                                     name );
    }
    catch( Throwable e )
    {
      throw Linkage.pass( e );
    }
  }

  private static MethodHandle linkFunctionHandle()
  {
    Linkage value = Linkage.cells.get( 1 );

    if( value == null )
    {
      try
      {
        value = Linkage.keep( 1,
                              MethodHandles.lookup()
                              .findStatic( IdyLibraryCallLinkageHandler.class,
                                           "linkFunction",
                                           linkFunctionType() ),
                              null );
      }
      catch( ReflectiveOperationException e )
      {
        // failure turns the reflective exception into a LinkageError, so callers of get see an
        // Error either way.
        value = Linkage.keep( 1, null, Linkage.failure( e ) );
      }
      catch( LinkageError e )
      {
        value = Linkage.keep( 1, null, e );
      }
    }

    return (MethodHandle)value.get();
  }

  private static MethodType linkFunctionType()
  {
    var args = new Class<?>[] { MethodHandles.Lookup.class,
                                String.class,
                                MethodType.class,
                                Object[].class };
    return MethodType.methodType( CallSite.class, args );
  }

  /**
   * Must match the invokeExact call in callObtainValue, and Linkage.site also checks the linked
   * target against it.
   */
  private static MethodType obtainValueType()
  {
    var args = new Class<?>[] { PublicAPI.class, ClipboardPage.class, String.class };
    return MethodType.methodType( String.class, args );
  }
}
