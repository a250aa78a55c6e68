/*
 * Decides whether a page's class is used in a case-type dependency network. It builds a key for
 * the default Rule-Obj-CaseType rule of the page's class and runs that rule through doAction with
 * a purpose parameter, then reads the answer back from the same parameter page. An abstract case
 * type or a missing rule counts as no dependents. The public API is fetched through a call site
 * that the nested Linkage class links on first use and caches per slot, with the bootstrap handle
 * cached in a second slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class pzHasDependents_080101_5715889662747746600
    extends pega_processengine_workutilities
    implements
    com.lanritec.belvarex.pub.runtime.Function
{
    /**
     * Invokes the rule with parameters in an object array
     * The ordering of the parameters are as follows..
     *    com.lanritec.belvarex.pub.clipboard.ClipboardPage currentPage
     */
    public Object invoke( Object[] aArgs ) throws Exception
    {
        // The single argument must be a ClipboardPage; its pxObjClass selects which case type is
        // checked.
        boolean pzReturnValue = pzHasDependents08_01_01( (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0] );
        return pzReturnValue;
    }


    /**
     * Invokes the rule with parameters as arguments
     * The parameters of this method are as follows..
     *    com.lanritec.belvarex.pub.clipboard.ClipboardPage currentPage
     */
    public static final boolean pzHasDependents08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage currentPage)
    {
         // Unlike a direct thread lookup, the API object comes from a linked call to getPublicAPI,
         // so a linkage failure surfaces here as a LinkageError.
         PublicAPI tools = lookupPublicApi( );

            // Prepare to Instantiate CaseType rule
           com.lanritec.belvarex.pub.util.StringMap casetype = new com.lanritec.belvarex.pub.util.HashStringMap();
           // These three keys identify the rule doAction runs: the case type whose class name is
           // the current page's pxObjClass, with purpose pyDefault.
           casetype.putString("pxObjClass","Rule-Obj-CaseType");
           casetype.putString("pyClassName",currentPage.getString("pxObjClass"));
           casetype.putString("pyPurpose","pyDefault");

              // Prepare the Actual parameters for Invocation
            com.lanritec.belvarex.pub.runtime.ParameterPage instParamsPage = new com.lanritec.belvarex.pub.runtime.ParameterPage();
           // The same parameter page carries the request in and the results out, so it must be
           // read after doAction returns.
           instParamsPage.putString("pyCaseTypePurpose","ISUSEDINDEPENDENCYNETWORK");

           try
            {
               // Passing null means no clipboard page is used as the parameter page, so all inputs
               // come from instParamsPage.
               tools.doAction(casetype, null /* No clipboard parameter page */, instParamsPage);

                   // An abstract case type is reported as having no dependents
                 String errorMessage = (String)instParamsPage.getString("ErrorMessage");

               // The constant-first comparison also handles a null ErrorMessage, which continues
               // on to the result check.
               if("CaseTypeIsAbstract".equals(errorMessage))
                {
                    // backoutWorst is called on the step status before returning false, both here
                    // and in the rule-not-found path.
                    tools.getStepStatus().backoutWorst();
                    return false;
                }
            }
            catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rule)
            {
                 // A missing case type rule is reported as no dependents rather than rethrown.
                 tools.getStepStatus().backoutWorst()  ;
                return false;
            }
              // The action reports the result as a "true"/"false" string parameter
           String hasDependencies = (String)instParamsPage.getString("IsUsedInDependencyNetwork");

               // Only the exact string "true" gives true. For example, "TRUE", "false" or a
               // missing parameter all return false.
               if (hasDependencies != null && hasDependencies.equals("true"))
            {
                return true;
            }
        return false;
    }


    /**
     * Index 4 holds the ruleset and index 2 the version, which getRuleSetForUnqualifiedVersion
     * returns as a pair.
     */
    private final static String[] pzMetadataString =
    {
        "pzHasDependents",
        "RULE-UTILITY-FUNCTION WORKUTILITIES PZHASDEPENDENTS #20180713T133140.715 GMT",
        "08-01-01",
        "20180713T133140.715 GMT",
        "Pega-ProcessEngine",
        "Final"
    };

    /**
     * Returns an array containing the rule metadata.
     *
     * @return String[6] containing strings representing the rule meta data.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Returns an array containing ruleset name and version.
     *
     * @return String[2] containing the ruleset name and version
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    private static final LogHelper oLog =
            new LogHelper( pega_processengine_workutilities.class );

    // Calls getPublicAPI of pega_rules_utilities through a call site cached in cell 0
    private static PublicAPI lookupPublicApi( ) {
        // The first call links the site and stores it. Later calls reuse the slot, so a stored
        // failure is rethrown rather than retried.
        Linkage linked = Linkage.cells.get( 0 );
        if ( linked == null )
        {
            try {
                // A LinkageError from bootstrapHandle is caught below too, so a failed bootstrap
                // lookup is also cached in this slot.
                linked = Linkage.keep( 0, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "getPublicAPI", publicApiNoArgsType( ),
                        "pega_rules_utilities", "getPublicAPI--()" ), null );
            }
            catch( java.lang.LinkageError err )
            {
                linked = Linkage.keep( 0, null, err );
            }
        }
        try {
            // invokeExact requires the no-argument PublicAPI type from publicApiNoArgsType, so the
            // cast must stay exactly PublicAPI.
            return (PublicAPI) ((CallSite) linked.get( )).getTarget( ).invokeExact( );
        }
        catch( java.lang.Throwable t )
        {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass( t );
        }

    }

    /**
     * Pairs a linked value with the LinkageError from linking it, exactly one of which is normally
     * set. Slot 0 holds the getPublicAPI call site and slot 1 the bootstrap handle.
     */
    private final static class Linkage
    {
        static final   java.util.concurrent.atomic.AtomicReferenceArray <Linkage> cells =
                new  java.util.concurrent.atomic.AtomicReferenceArray <Linkage>( 2 );

        private Linkage( java.lang.Object value, java.lang.LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        private final java.lang.Object value;

        private final java.lang.LinkageError error;

        static Linkage keep( int locationCookie, java.lang.Object value, java.lang.LinkageError error )
        {
            // Only the first store into a slot wins. Concurrent callers all receive that winner,
            // so a slot is linked effectively once even if several threads race.
            cells.compareAndSet( locationCookie, null, new Linkage( value, error ));
            return cells.get( locationCookie );
        }

        java.lang.Object get( )
        {
            if ( this.error != null )
            {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Converts a reflective lookup failure into a LinkageError so it can be cached: the cause
         * itself if already a LinkageError, else an error type matching the exception, defaulting
         * to IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure( java.lang.ReflectiveOperationException e )
        {
            if ( e.getCause( ) instanceof java.lang.LinkageError )
            {
                return (java.lang.LinkageError) e.getCause( );
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage( ));
            if ( e instanceof java.lang.IllegalAccessException )
            {
                err = new IllegalAccessError( e.getMessage( ));
            }
            if ( e instanceof java.lang.NoSuchMethodException )
            {
                err = new NoSuchMethodError( e.getMessage( ));
            }
            if ( e instanceof java.lang.NoSuchFieldException )
            {
                err = new NoSuchFieldError( e.getMessage( ));
            }
            err.initCause( e.getCause( ) == null ?e :e.getCause( ));
            return err;
        }
        static java.lang.Object site( java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args)
        {
            try {
                java.lang.Object rc= bootstrap.invokeWithArguments(args);
                if ( !(rc instanceof java.lang.invoke.CallSite) )
                {
                    throw new java.lang.ClassCastException( );
                }
                // args[2] is the expected MethodType. A call site whose target type differs is
                // rejected here rather than failing later in invokeExact.
                if ( !((java.lang.invoke.CallSite) rc).getTarget( ).type( ).equals((java.lang.invoke.MethodType) args[2]) )
                {
                    throw new java.lang.invoke.WrongMethodTypeException( );
                }
                return rc;
            }
            catch( java.lang.Error err )
            {
                throw err;
            }
            catch( java.lang.Throwable t )
            {
                // Non-Error throwables become BootstrapMethodError, a LinkageError, which the
                // callers cache.
                throw new java.lang.BootstrapMethodError( t );
            }
        }
        static java.lang.Object constant( java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args)
        {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or without a Lookup
                // first.
                if ( bootstrap.type( ).parameterCount( ) < 2 || bootstrap.type( ).parameterType( 0 ) !=
                        java.lang.invoke.MethodHandles.Lookup.class )
                {
                    throw new java.lang.BootstrapMethodError( );
                }
                // The identity handle for the class in args[2] converts the bootstrap result to
                // that type, and a mismatch ends in BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity( (java.lang.Class <?>) args[2] ).invoke( bootstrap.invokeWithArguments(args) );
            }
            catch( java.lang.Error err )
            {
                throw err;
            }
            catch( java.lang.Throwable t )
            {
                throw new java.lang.BootstrapMethodError( t );
            }
        }
        static <T extends java.lang.Throwable>RuntimeException pass( java.lang.Throwable t ) throws T
        {
            // T is inferred as an unchecked type at the call site, so checked throwables pass
            // through undeclared.
            throw (T) t;
        }
    }

    // Type of the linkFunction bootstrap method
    private static java.lang.invoke.MethodType LookupBootstrapMethodType( ) {
        java.lang.Class <?> returnType = CallSite.class;
        // The parameters are the Lookup, the method name, the MethodType and an Object[] for the
        // extra bootstrap arguments; the handle must return a CallSite.
        java.lang.Class <?>[] parameters = { MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
        return MethodType.methodType(returnType, parameters);

    }

    private static java.lang.invoke.MethodType publicApiNoArgsType( ) {
        java.lang.Class <?> returnType = PublicAPI.class;
        return MethodType.methodType(returnType);

    }

    // Bootstrap handle cached in cell 1
    private static java.lang.invoke.MethodHandle bootstrapHandle( ) {
        Linkage output = Linkage.cells.get(1);
        if ( output == null )
        {
            try {
                // The bootstrap handle is looked up once and shared. A lookup failure is converted
                // by failure and cached, so every later link attempt sees the same error.
                output = Linkage.keep( 1, MethodHandles.lookup( ).findStatic( IdyLibraryCallLinkageHandler.class, "linkFunction", LookupBootstrapMethodType( )), null );
            }
            catch( java.lang.ReflectiveOperationException e )
            {
                output = Linkage.keep( 1, null, Linkage.failure( e ));
            }
            catch( java.lang.LinkageError err )
            {
                output = Linkage.keep( 1, null, err );
            }

        }
        // Throws the cached LinkageError when the earlier lookup failed.
        return (MethodHandle) output.get( );

    }
}
