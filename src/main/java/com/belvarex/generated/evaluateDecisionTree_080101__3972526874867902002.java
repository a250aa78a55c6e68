/*
 * Returns the String that a target named ObtainValue yields for a name and an input string on a
 * page the caller supplies, or null when the thread has no context or no public API.
 * callObtainValue links the call site on first use, with the handle from linkFunctionHandle.
 * Linkage.cells shares both results across threads, slot 1 for the handle and slot 0 for the site.
 * It also keeps a link failure, so later calls rethrow it.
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

public class evaluateDecisionTree_080101__3972526874867902002 extends pega_rules_expressionevaluators implements
  Function
{
  private static final LogHelper oLog = new LogHelper( pega_rules_expressionevaluators.class );

  public evaluateDecisionTree_080101__3972526874867902002()
  {
  }

  /**
   * aArgs must hold the name, the input and the page in that order, as String, String and
   * ClipboardPage.
   */
  @SuppressWarnings( "unchecked" )
  public Object invoke( Object[] aArgs ) throws Exception
  {
    String pzReturnValue = evaluateDecisionTree08_01_01( (String)aArgs[0],
                                                         (String)aArgs[1], (ClipboardPage)aArgs[2] );

    return pzReturnValue;
  }

  @SuppressWarnings( "unused" )
  public static final String evaluateDecisionTree08_01_01( String name, String inputString, ClipboardPage inputPage )
  {
    PRThread curThread = ThreadContainer.get();

    // get Activity instance
    PublicAPI prAct = null;
    if( curThread != null )
    {
      prAct = curThread.getPublicAPI();
    }

    // Returns null, not an exception, when no thread context or public API is present; inputPage
    // is passed on as given.
    if( prAct == null )
    {
      return null;
    }

    String val = (String) callObtainValue(prAct,
            inputPage,
            name,
            inputString);
    return(val);
  }

  private static final String pzMetadataString[] =
  {
    "evaluateDecisionTree",
    "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS EVALUATEDECISIONTREE--(STRING,STRING,CLIPBOARDPAGE) #20180713T131438.440 GMT",
    "08-01-01",
    "20180713T131438.440 GMT",
    "Pega-RULES",
    "Yes"
  };

  /**
   * Callers receive the one shared array, so changing an entry changes it for all.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  private static final class Linkage
  {
    /**
     * Two lazily filled slots: the call site at 0 and the linkFunction handle at 1.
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
     * Only an empty slot is written, and reading it back afterwards means racing threads all end
     * up with the first stored Linkage.
     */
    static Linkage keep( int index, Object value, LinkageError error )
    {
      cells.compareAndSet( index, null, new Linkage( value, error ) );
      return cells.get( index );
    }

    /**
     * Gives either the cached value or a throw of the cached error, so a broken link fails at once
     * on every call.
     */
    Object get()
    {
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
        // The bootstrap runs with the lookup, name and MethodType first, and its result is checked
        // to be a CallSite of exactly that type.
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
        // Non-Error failures, such as the ClassCastException and WrongMethodTypeException above,
        // are wrapped in BootstrapMethodError; Errors are rethrown as they are.
        throw new BootstrapMethodError( t );
      }
    }

    static Object constant( MethodHandle target, Object... args )
    {
      try
      {
        // The bootstrap handle needs a Lookup first and at least two parameters.
        if( ( target.type().parameterCount() < 2 ) || (target.type().parameterType( 0 ) != MethodHandles.Lookup.class ) )
        {
          throw new BootstrapMethodError();
        }

        // Converting through an identity handle for args[2] makes the returned constant match the
        // requested class or fail.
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
      if( e.getCause() instanceof LinkageError )
      {
        return (LinkageError)e.getCause();
      }

      // This is the default for any other reflective failure; the checks below replace it for
      // access, method and field lookups.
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

      // Keeps the underlying cause, falling back to e itself.
      result.initCause( e.getCause() == null ? e : e.getCause() );
      return result;
    }

    /**
     * Lets a checked Throwable escape without being declared, since T is erased; the return type
     * exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass( Throwable t ) throws T
    {
      throw (T)t;
    }
  }

  private static String callObtainValue( PublicAPI prAct, ClipboardPage page, String name, String inputString )
  {
    Linkage site = Linkage.cells.get( 0 );

    if( site == null )
    {
      try
      {
        site = Linkage.keep( 0,
                             Linkage.site( linkFunctionHandle(),
                                           MethodHandles.lookup(),
                                           "ObtainValue",
                                           obtainValueType(),
                                           "pega_rules_decisiontree",
                                           "ObtainValue--(Activity,Page,String,String)" ),
                             null );
      }
      catch( LinkageError e )
      {
        // The LinkageError, which may come from slot 1, stays in slot 0 for every later call.
        site = Linkage.keep( 0, null, e );
      }
    }

    try
    {
      // invokeExact needs exactly (PublicAPI, ClipboardPage, String, String)String at this call,
      // matching obtainValueType; errors from the target leave through pass unwrapped.
      return (String)((CallSite)site.get()).getTarget().invokeExact( prAct,
                                                                     page,
                                                                     name,
                                                                     inputString );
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
        // Converted to a LinkageError first, so both kinds of failure are cached alike.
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
    // Must match linkFunction's signature exactly, or findStatic fails.
    return MethodType.methodType( CallSite.class, args );
  }

  private static MethodType obtainValueType()
  {
    var args = new Class<?>[] { PublicAPI.class, ClipboardPage.class, String.class, String.class };
    return MethodType.methodType( String.class, args );
  }
}
