/*
 * Takes a name and an input string and returns the String that a target named evaluateDecisionTree
 * yields for them together with the current primary page, or null when the thread has no context
 * or no public API. That target is reached through a call site that callEvaluateDecisionTree links
 * on first use, with the handle that linkFunctionHandle looks up. Linkage.cells keeps the handle
 * in slot 1 and the call site in slot 0. Whichever result, value or LinkageError, first reaches a
 * slot stays there for the life of the class.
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

public class evaluateDecisionTree_080101_3650255344968277464 extends pega_rules_expressionevaluators implements
  Function
{
  private static final LogHelper oLog = new LogHelper( pega_rules_expressionevaluators.class );

  public evaluateDecisionTree_080101_3650255344968277464()
  {
  }

  /**
   * aArgs[0] is the name and aArgs[1] the input; both must be String or null.
   */
  @SuppressWarnings( "unchecked" )
  public Object invoke( Object[] aArgs ) throws Exception
  {
    String pzReturnValue = evaluateDecisionTree08_01_01( (String)aArgs[0],
                                                         (String)aArgs[1] );

    return pzReturnValue;
  }

  @SuppressWarnings( "unused" )
  public static final String evaluateDecisionTree08_01_01( String name,
                                                           String inputString )
  {
    PRThread curThread = ThreadContainer.get();

    // get Activity instance
    PublicAPI prAct = null;
    if( curThread != null )
    {
      prAct = curThread.getPublicAPI();
    }

    // A missing context or API gives null, not an exception.
    if( prAct == null )
    {
      return null;
    }

    String val = (String) callEvaluateDecisionTree(name,inputString, prAct.getPrimaryPage());
    return(val);
  }

  private static final String pzMetadataString[] =
  {
    "evaluateDecisionTree",
    "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS EVALUATEDECISIONTREE #20180713T131438.436 GMT",
    "08-01-01",
    "20180713T131438.436 GMT",
    "Pega-RULES",
    "Yes"
  };

  /**
   * Returns the shared metadata array, not a copy, so writes to it are seen by every caller.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // A new two-element array on each call: metadata entries 4 and 2, in that order.
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  private static final class Linkage
  {
    /**
     * Slot 0 caches the linked call site and slot 1 the linkFunction handle; each is set at most
     * once.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);

    final Object value;
    final LinkageError error;

    Linkage( Object value, LinkageError error )
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep( int index, Object value, LinkageError error )
    {
      // compareAndSet keeps the first result stored, and a thread that loses the race drops its
      // own result and returns the winner's.
      cells.compareAndSet( index, null, new Linkage( value, error ) );
      return cells.get( index );
    }

    Object get()
    {
      // A failed link rethrows the same cached error every time instead of linking again.
      if( this.error != null )
      {
        throw this.error;
      }

      return this.value;
    }

    static Object site( MethodHandle target, Object... args )
    {
      try
      {
        // args[0..2] are the lookup, the name and the expected MethodType; anything after them is
        // passed on as extra bootstrap data.
        Object result = target.invokeWithArguments( args );
        if( !(result instanceof CallSite ) )
        {
          throw new ClassCastException();
        }

        // The target type must equal the requested MethodType in args[2]. This check and the one
        // above throw non-Error exceptions, which the Throwable catch turns into
        // BootstrapMethodError.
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

    static Object constant( MethodHandle target, Object... args )
    {
      try
      {
        // Rejects a bootstrap handle with fewer than two parameters or without a leading Lookup,
        // before invoking it.
        if( ( target.type().parameterCount() < 2 ) || (target.type().parameterType( 0 ) != MethodHandles.Lookup.class ) )
        {
          throw new BootstrapMethodError();
        }

        // An identity handle for the class in args[2] converts the bootstrap result to that class,
        // failing if it is not one.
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

    static LinkageError failure( ReflectiveOperationException e )
    {
      // A cause that is already a LinkageError is returned unchanged.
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

      // The new error's cause is the original cause, or the exception itself when there is none,
      // so the lookup detail is kept.
      result.initCause( e.getCause() == null ? e : e.getCause() );
      return result;
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable leaves unwrapped; the method never
     * returns normally.
     */
    static <T extends Throwable> RuntimeException pass( Throwable t ) throws T
    {
      throw (T)t;
    }
  }

  private static String callEvaluateDecisionTree( String name, String inputString, ClipboardPage page )
  {
    Linkage site = Linkage.cells.get( 0 );

    if( site == null )
    {
      try
      {
        site = Linkage.keep( 0,
                             Linkage.site( linkFunctionHandle(),
                                           MethodHandles.lookup(),
                                           "evaluateDecisionTree",
                                           evaluateDecisionTreeType(),
                                           "pega_rules_expressionevaluators",
                                           "evaluateDecisionTree--(String,String,ClipboardPage)" ),
                             null );
      }
      catch( LinkageError e )
      {
        // Caching the error in slot 0 means one failed link makes every later call fail the same
        // way.
        site = Linkage.keep( 0, null, e );
      }
    }

    try
    {
      // invokeExact matches on the static types (String, String, ClipboardPage) and the String
      // cast, so these must agree with evaluateDecisionTreeType.
      return (String)((CallSite)site.get()).getTarget().invokeExact( name,
                                                                     inputString,
                                                                     page );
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
        // The reflective exception becomes a LinkageError so it can be cached and thrown like the
        // one below.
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

  private static MethodType evaluateDecisionTreeType()
  {
    var args = new Class<?>[] { String.class, String.class, ClipboardPage.class };
    return MethodType.methodType( String.class, args );
  }
}
