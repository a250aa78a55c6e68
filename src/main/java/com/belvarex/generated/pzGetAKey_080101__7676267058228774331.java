package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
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

/**
 * <p>
 * PRIVATE GENERATED CLASS - DO NOT EDIT
 * </p>
 */
public  class pzGetAKey_080101__7676267058228774331  extends pega_uiengine_harness implements Function
{
    private static final LogHelper oLog = new LogHelper( pega_uiengine_harness.class );

    /**
     * Routine to invoke this per the Function interface.
     */
    public Object invoke( Object[] aArgs )
        throws Exception
    {
        String pzReturnValue = pzGetAKey08_01_01( (String) aArgs[ 0 ], (String) aArgs[ 1 ], ((Boolean) aArgs[ 2 ]).booleanValue() );
        return pzReturnValue;
    }
    public static final String pzGetAKey08_01_01(
        String pA_Fieldname,
        String pA_MessageTemplate,
        boolean pA_EncodeMessageTemplateParams
    )
    {
        // Standard Activity Header
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        // Step 2, Call pzGenAKey with the localized text.
        callGenAKey(
            // In parameter: Akey
            tools.getLocalizedTextForString(pA_Fieldname,
                // In parameter: MessageTemplate
                pA_EncodeMessageTemplateParams? tools.getParamValue(pA_MessageTemplate):pA_MessageTemplate));
        // Step 4, Return.
        return tools.getParamValue("pzAKey" );
    }
    private static final String[] pzMetadataString = {
        "pzGetAKey",  // Rule Name
        "RULE-UTILITY-FUNCTION HARNESS PZGETAKEY #20180713T133339.926 GMT",  // The Rule Key
        "08-01-01",  // Version
        "20180713T133339.926 GMT",  // Last Modification Date stamp
        "Pega-UIEngine",  // Application Ruleset
        "Final"   // Circumstance
    };  // -- end of metadata array
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[ 4 ], pzMetadataString[ 2 ] };
    }
    private static void callGenAKey(
            String p0 // p0: In parameter (String)
            )
    {
        Linkage linked = Linkage.cells.get( 0 );
        if ( linked == null )
        {
            try {
                linked =
                    Linkage.keep( 0,
                        Linkage.site( linkFunctionHandle(), MethodHandles.lookup(), "pzGenAKey", genAKeyType(),
                            "pega_uiengine_harness", "pzGenAKey--(String)" ),
                        null );
            } catch ( LinkageError e ) {
                linked = Linkage.keep( 0, null, e );
            }
        }
        try {
            // Invoke Java function pzGenAKey
            ( (CallSite) linked.get() ).getTarget().invokeExact( p0 );
        }
        catch ( Throwable e )  { throw Linkage.pass( e ); }
    }
    private static MethodHandle linkFunctionHandle()
    {
        Linkage linked = Linkage.cells.get( 1 );
        if ( linked == null )
        {
            try {
                linked =
                    Linkage.keep( 1,
                        MethodHandles.lookup().findStatic( IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType() ),
                        null );
            } catch ( ReflectiveOperationException e ) {
                linked = Linkage.keep( 1, null, Linkage.failure( e ) );
            } catch ( LinkageError e ) {
                linked = Linkage.keep( 1, null, e );
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType linkFunctionType()
    {
        @SuppressWarnings( "cast" )
        Class<?>[] parameterTypes = new Class<?>[]
        { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType( CallSite.class, parameterTypes );
    }
    private static MethodType genAKeyType()
    {
        @SuppressWarnings( "cast" )
        Class<?>[] parameterTypes = new Class<?>[]
        { String.class };
        return MethodType.methodType( void.class, parameterTypes );
    }
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>( 2 );
        final Object value;
        final LinkageError error;
        Linkage( Object value, LinkageError error )
        {
            this.value = value;
            this.error = error;
        }
        static Linkage keep( int cell, Object value, LinkageError error )
        {
            Linkage.cells.compareAndSet( cell, null, new Linkage( value, error ) );
            return Linkage.cells.get( cell );
        }
        Object get()
        {
            if ( error != null )  throw error;
            return value;
        }
        static Object site( MethodHandle bootstrap, Object... arguments )
        {
            try {
                Object made = bootstrap.invokeWithArguments( arguments );
                if ( !(made instanceof CallSite) )  throw new ClassCastException();
                if ( !((CallSite)made).getTarget().type().equals( arguments[ 2 ] ) )  throw new WrongMethodTypeException();
                return made;
            } catch ( Error e ) { throw e; }
            catch ( Throwable e )  { throw new BootstrapMethodError( e ); }
        }
        static Object constant( MethodHandle bootstrap, Object... arguments )
        {
            try {
                if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )  throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>)arguments[ 2 ] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            } catch ( Error e ) { throw e; }
            catch ( Throwable e )  { throw new BootstrapMethodError( e ); }
        }
        static LinkageError failure( ReflectiveOperationException e )
        {
            if ( e.getCause() instanceof LinkageError )  return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError( e.getMessage() );
            if ( e instanceof IllegalAccessException )  err = new IllegalAccessError( e.getMessage() );
            if ( e instanceof NoSuchMethodException )  err = new NoSuchMethodError( e.getMessage() );
            if ( e instanceof NoSuchFieldException )  err = new NoSuchFieldError( e.getMessage() );
            err.initCause( e.getCause() == null ? e : e.getCause() );
            return err;
        }
        static <T extends Throwable> RuntimeException pass( Throwable e ) throws T
        {
            throw (T) e;
        }
    }
}// --end of class pzGetAKey_080101__7676267058228774331 ---
