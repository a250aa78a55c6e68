/*
 * Builds the list of allowed values for a property and returns it as the pxResults property of a
 * new Code-Pega-List page. A boolean property gets fixed true and false entries. LocalList and
 * PromptList options read the dictionary and turn each entry into a Rule-Obj-FieldValue page here.
 * FieldValue, ClassKeyValue, RemoteList and DataPage hand the results page to inherited methods or
 * to a linked call. Calls into pega_uiengine_offlinesupport and pega_rulesengine_utilities go
 * through call sites that the nested Linkage class creates on first use with one shared bootstrap
 * handle, then caches per slot in a static array, failures included.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class pzGetValidValues_080401_7166633111256277942
    extends pega_rulesengine_utilities
    implements
    com.lanritec.belvarex.pub.runtime.Function
{
    /**
     * Invokes the rule with parameters in an object array
     * The ordering of the parameters are as follows..
     *    String propertyClass
     *    String propertyName
     *    boolean isTrueFalse
     *    String pyTableOption
     *    String tableClass
     *    String tableSelector
     *    String fieldName
     *    String fieldClass
     *    boolean bLocalize
     */
    public Object invoke( Object[] aArgs ) throws Exception
    {
        // aArgs[2] and aArgs[8] are cast to Boolean and unboxed, so they must be non-null Boolean
        // objects or the call fails with a NullPointerException before the rule runs.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty pzReturnValue = pzGetValidValues08_04_01( (String) aArgs[0],(String) aArgs[1],(Boolean) aArgs[2],(String) aArgs[3],(String) aArgs[4],(String) aArgs[5],(String) aArgs[6],(String) aArgs[7],(Boolean) aArgs[8] );
        return pzReturnValue;
    }


    /**
     * Invokes the rule with parameters as arguments
     * The parameters of this method are as follows..
     *    String propertyClass
     *    String propertyName
     *    boolean isTrueFalse
     *    String pyTableOption
     *    String tableClass
     *    String tableSelector
     *    String fieldName
     *    String fieldClass
     *    boolean bLocalize
     */
    public static final com.lanritec.belvarex.pub.clipboard.ClipboardProperty pzGetValidValues08_04_01(String propertyClass,String propertyName,boolean isTrueFalse,String pyTableOption,String tableClass,String tableSelector,String fieldName,String fieldClass,boolean bLocalize)
    {
         // The public API comes from the context bound to the current thread, so this method only
         // works on a thread that has such a context.
         com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI();

        // Every branch fills or returns the pxResults list of this one page, so the caller always
        // gets the same list property whichever option applies.
        com.lanritec.belvarex.pub.clipboard.ClipboardPage cbpRes  = tools.createPage("Code-Pega-List","");
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cbpResults = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)cbpRes.getProperty("pxResults");
        // The boolean case takes priority, and pyTableOption is then not looked at. It always
        // yields exactly two entries: label localized "True" with value "true", then label
        // localized "False" with value "false".
        if (isTrueFalse)
        {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage trueValuePage = tools.createPage("Rule-Obj-FieldValue","");
            trueValuePage.getProperty("pyLabel")
                    .setValue( tools.getLocalizedTextForString(".pyCaption","True"));
            trueValuePage.getProperty("pyFieldValue")
                    .setValue( "true" );
            trueValuePage.getProperty( "pyFieldName" )
                    .setValue( propertyName);
            trueValuePage.getProperty( "pyClassName" )
                    .setValue( propertyClass );

            cbpResults.add( trueValuePage );
            com.lanritec.belvarex.pub.clipboard.ClipboardPage falseValuePage = tools.createPage("Rule-Obj-FieldValue","");
            falseValuePage.getProperty("pyLabel")
                    .setValue(tools.getLocalizedTextForString( ".pyCaption", "False"));
            falseValuePage.getProperty("pyFieldValue")
                    .setValue( "false" );
            falseValuePage.getProperty( "pyFieldName" )
                    .setValue( propertyName);
            falseValuePage.getProperty( "pyClassName" )
                    .setValue( propertyClass );

            cbpResults.add( falseValuePage );
        }
        else
        {
            // The comparisons put the constant first, so a null pyTableOption matches no option
            // and the method falls through to return an empty pxResults.
            if ("LocalList".equals ( pyTableOption) )
            {
                // Each local-list string serves both as the stored value and as the label source.
                // For example, a list {"A","B"} yields two pages with pyFieldValue "A" and "B", in
                // list order.
                String [] values = tools.getDictionary().getLocalList( propertyClass, propertyName );
                for( int i = 0; i < values.length; ++i )
                {
                    com.lanritec.belvarex.pub.clipboard.ClipboardPage validValue = tools.createPage( "Rule-Obj-FieldValue", "" );

                    if ( bLocalize )
                    {
                        // This cast requires the PublicAPI object to also implement PegaStreamAPI,
                        // otherwise localization throws ClassCastException.
                        com.lanritec.belvarex.priv.runtime.PegaStreamAPI pegaStream = ((com.lanritec.belvarex.priv.runtime.PegaStreamAPI) tools );
                        com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto = pegaStream.getAutoStreamRuntime( );
                        // The && short-circuits, so the templating status is read only when the
                        // linked offline-template check returns true.
                        if(  isOfflineTemplateInList( )
                                &&
                                pzAuto.getUIComponentRuntime().getTemplatingUIStatus( ) == 'Y'
                                )
                        {
                            tools.getLocalizedTextForString(".pyCaption",values[i]);
                            // When the offline template is active and templating status is 'Y',
                            // the label is set to the raw list value rather than to the localized
                            // text.
                            validValue.getProperty("pyLabel").setValue(  values[i] );
                        }
                        else{
                            String propertyValue = tools.getLocalizedTextForString(".pyCaption",values[i]);
                            validValue.getProperty("pyLabel").setValue( propertyValue );
                        }

                    }
                    else
                    {
                        String  propertyValue = values[i];
                        validValue.getProperty("pyLabel").setValue( propertyValue );
                    }

                    // The stored value stays the raw string even when the label was localized, so
                    // only the displayed text changes with bLocalize.
                    validValue.getProperty("pyFieldValue").setValue( values[i] );
                    validValue.getProperty( "pyFieldName" ).setValue( propertyName);
                    validValue.getProperty( "pyClassName" ).setValue( propertyClass );

                    cbpResults.add( validValue );
                }
                return cbpResults;
            }
            else if ("PromptList".equals ( pyTableOption) )
            {
                // Each prompt-list row holds the stored value at index 0 and the label text at
                // index 1. For example, the row {"M","Male"} becomes pyFieldValue "M" with pyLabel
                // "Male", or its localized form.
                String [][] values = tools.getDictionary().getPromptList( propertyClass, propertyName );
                // A null prompt list skips the loop and the early return, reaching the final
                // return with an empty pxResults.
                if (values != null)
                {
                    for( int i = 0; i < values.length; ++i )
                    {
                        com.lanritec.belvarex.pub.clipboard.ClipboardPage validValue = tools.createPage( "Rule-Obj-FieldValue", "" );
                        if ( bLocalize )
                        {
                            com.lanritec.belvarex.priv.runtime.PegaStreamAPI pegaStream = ((com.lanritec.belvarex.priv.runtime.PegaStreamAPI) tools );
                            com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto = pegaStream.getAutoStreamRuntime( );

                            if( isOfflineTemplateInPromptList( )
                                    &&
                                    pzAuto.getUIComponentRuntime().getTemplatingUIStatus( ) == 'Y'
                                    )
                            {
                                tools.getLocalizedTextForString(".pyCaption",values[i][1]);
                                // As in the local-list case, with offline templating active the
                                // label keeps the raw index-1 text.
                                validValue.getProperty("pyLabel").setValue( values[i][1] );
                            }
                            else
                            {
                                String propertyValue = tools.getLocalizedTextForString(".pyCaption",values[i][1]);
                                validValue.getProperty("pyLabel").setValue( propertyValue );
                            }
                        }
                        else
                        {
                            String propertyValue = values[i][1];
                            validValue.getProperty("pyLabel").setValue( propertyValue );
                        }


                        validValue.getProperty("pyFieldValue").setValue(values[i][0]);
                        validValue.getProperty( "pyFieldName" ).setValue( propertyName);
                        validValue.getProperty( "pyClassName" ).setValue( propertyClass );

                        cbpResults.add( validValue );

                    }
                    return cbpResults;
                }
            }
            else if ("FieldValue".equals ( pyTableOption) )
            {
                // This branch and the three after it pass the whole cbpRes page, not its pxResults
                // property. The helper fills the page, and the method then returns that page's
                // pxResults.
                getFieldValues(fieldName,fieldClass,propertyClass,propertyName,cbpRes);

            }
            else if ("ClassKeyValue".equals ( pyTableOption) )
            {
                pzGetClassKeyValues(tableSelector,tableClass,propertyClass,propertyName, cbpRes);
            }
            else if ("RemoteList".equals ( pyTableOption) )
            {
                pzGetRemoteListValues(propertyClass,propertyName, cbpRes);
            }
            else if ("DataPage".equals ( pyTableOption) )
            {
                pzGetDataPageValues(propertyClass, propertyName, cbpRes);
            }
        }
        // Reached by the boolean case, the delegated options, a null prompt list and any
        // unrecognized option.
        return cbpResults;
    }


    /**
     * Index 0 is the rule name, 2 the version and 4 the ruleset; getRuleSetForUnqualifiedVersion
     * reads indexes 4 and 2.
     */
    private final static String[] pzMetadataString =
    {
        "pzGetValidValues",
        "RULE-UTILITY-FUNCTION UTILITIES PZGETVALIDVALUES--(STRING,STRING6FE9BAD50CF21499B9235837626E2239 #20191003T141029.202 GMT",
        "08-04-01",
        "20191028T125737.234 GMT",
        "Pega-RulesEngine",
        "Final"
    };

    /**
     * Returns an array containing the rule metadata.
     *
     * @return String[6] containing strings representing the rule meta data.
     */
    public final String[] pzGetMetaData()
    {
        // Returns the same static array on every call, not a copy.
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
            new LogHelper( pega_rulesengine_utilities.class );


    // Calls pzIsForOfflineTemplate of pega_uiengine_offlinesupport through a call site cached in cell 0
    private static boolean isOfflineTemplateInList( ) {
        // The first call links the site. Later calls reuse whatever Linkage sits in the slot,
        // including a stored error.
        Linkage linked = Linkage.cells.get( 0 );
        if ( linked == null )
        {
            try {
                // A LinkageError thrown while fetching the bootstrap handle also lands in the
                // catch below, so a bootstrap failure is cached in this slot as well.
                linked = Linkage.keep( 0, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "pzIsForOfflineTemplate", isForOfflineTemplateType( ),
                        "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()" ), null );
            }
            catch( java.lang.LinkageError err )
            {
                // A failed link is stored permanently, so later calls rethrow the same error
                // instead of retrying.
                linked = Linkage.keep( 0, null, err );
            }
        }
        try {
            // invokeExact needs the call type to match exactly: no arguments and a boolean result,
            // as built by isForOfflineTemplateType. Changing the cast breaks the call with
            // WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get( )).getTarget( ).invokeExact( );
        }
        catch( java.lang.Throwable t )
        {
            // pass rethrows any Throwable from the target unchanged, checked exceptions included,
            // without this method declaring them.
            throw Linkage.pass( t );
        }

    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Slots in cells are 0 for
     * the local-list offline check, 1 for the bootstrap handle, 2 for the prompt-list check and 3
     * for field values.
     */
    private final static class Linkage
    {
        static final   java.util.concurrent.atomic.AtomicReferenceArray <Linkage> cells =
                new  java.util.concurrent.atomic.AtomicReferenceArray <Linkage>( 4 );

        private Linkage( java.lang.Object value, java.lang.LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        private final java.lang.Object value;

        private final java.lang.LinkageError error;

        static Linkage keep( int locationCookie, java.lang.Object value, java.lang.LinkageError error )
        {
            // compareAndSet lets only the first writer fill a slot. A thread that loses the race
            // gets the stored winner back, so every caller shares one result per slot.
            cells.compareAndSet( locationCookie, null, new Linkage( value, error ));
            return cells.get( locationCookie );
        }

        java.lang.Object get( )
        {
            if ( this.error != null )
            {
                // A cached failure is rethrown as the same error object on each access.
                throw this.error;
            }
            return this.value;
        }
        /**
         * Maps a reflective lookup failure to a LinkageError subtype: the cause itself if it is a
         * LinkageError, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
         * exception type, else IncompatibleClassChangeError.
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
            // The new error's cause is the original exception's cause when there is one, otherwise
            // the exception itself.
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
                // args[2] is the MethodType the caller expects. A call site with a different
                // target type is rejected here so that invokeExact at the call point cannot
                // mismatch.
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
                // Non-Error failures are wrapped as BootstrapMethodError, a LinkageError, so the
                // callers' catch blocks cache them.
                throw new java.lang.BootstrapMethodError( t );
            }
        }
        static java.lang.Object constant( java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args)
        {
            try {
                // The bootstrap handle must take at least two parameters, with a Lookup first,
                // otherwise BootstrapMethodError is thrown.
                if ( bootstrap.type( ).parameterCount( ) < 2 || bootstrap.type( ).parameterType( 0 ) !=
                        java.lang.invoke.MethodHandles.Lookup.class )
                {
                    throw new java.lang.BootstrapMethodError( );
                }
                // Passing the bootstrap result through an identity handle for the class in args[2]
                // converts it to that type, so a mismatched value fails and is wrapped in
                // BootstrapMethodError.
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
        /**
         * The type parameter is inferred as RuntimeException at the call sites, so any Throwable
         * can be thrown without a throws clause. The return type lets callers write throw.
         */
        static <T extends java.lang.Throwable>RuntimeException pass( java.lang.Throwable t ) throws T
        {
            throw (T) t;
        }
    }

    // Calls pzIsForOfflineTemplate of pega_uiengine_offlinesupport through a call site cached in cell 2
    private static boolean isOfflineTemplateInPromptList( ) {
        Linkage linked = Linkage.cells.get( 2 );
        if ( linked == null )
        {
            try {
                linked = Linkage.keep( 2, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "pzIsForOfflineTemplate", isForOfflineTemplateType( ),
                        "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()" ), null );
            }
            catch( java.lang.LinkageError err )
            {
                linked = Linkage.keep( 2, null, err );
            }
        }
        try {
            return (boolean) ((CallSite) linked.get( )).getTarget( ).invokeExact( );
        }
        catch( java.lang.Throwable t )
        {
            throw Linkage.pass( t );
        }

    }

    // Calls pzGetFieldValues of pega_rulesengine_utilities through a call site cached in cell 3
    private static com.lanritec.belvarex.pub.clipboard.ClipboardProperty getFieldValues( String fieldName, String fieldClass, String propertyClass, String propertyName, com.lanritec.belvarex.pub.clipboard.ClipboardPage cbpRes ) {
        Linkage linked = Linkage.cells.get( 3 );
        if ( linked == null )
        {
            try {
                // The two trailing strings name the target class and signature for linkFunction;
                // getFieldValuesType must match the argument and result types used at invokeExact
                // below.
                linked = Linkage.keep( 3, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "pzGetFieldValues", getFieldValuesType( ),
                        "pega_rulesengine_utilities", "pzGetFieldValues--(String,String,String,String,ClipboardPage)" ), null );
            }
            catch( java.lang.LinkageError err )
            {
                linked = Linkage.keep( 3, null, err );
            }
        }
        try {
            // The static types of the five arguments and the ClipboardProperty cast must stay
            // identical to getFieldValuesType, or invokeExact fails.
            return (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) ((CallSite) linked.get( )).getTarget( ).invokeExact( fieldName, fieldClass, propertyClass, propertyName, cbpRes );
        }
        catch( java.lang.Throwable t )
        {
            throw Linkage.pass( t );
        }

    }

    // Type of the linkFunction bootstrap method
    private static java.lang.invoke.MethodType LookupBootstrapMethodType( ) {
        java.lang.Class <?> returnType = CallSite.class;
        // Lookup, name and MethodType come first, then Object[] for the extra bootstrap arguments,
        // returning a CallSite. This is the signature used to find linkFunction.
        java.lang.Class <?>[] parameters = { MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
        return MethodType.methodType(returnType, parameters);

    }

    private static java.lang.invoke.MethodType isForOfflineTemplateType( ) {
        java.lang.Class <?> returnType = java.lang.Boolean.TYPE;
        return MethodType.methodType(returnType);

    }

    // Bootstrap handle cached in cell 1
    private static java.lang.invoke.MethodHandle bootstrapHandle( ) {
        Linkage output = Linkage.cells.get(1);
        if ( output == null )
        {
            try {
                // The handle is found once and cached in the shared slot. A
                // ReflectiveOperationException is converted by failure so that only LinkageErrors
                // are stored.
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
        // Throws the stored LinkageError if the lookup failed on any earlier call.
        return (MethodHandle) output.get( );

    }

    private static java.lang.invoke.MethodType getFieldValuesType( ) {
        // The result and the four-String-plus-ClipboardPage parameter list define the exact call
        // type that getFieldValues relies on.
        java.lang.Class <?> returnType = com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class;
        java.lang.Class <?>[] parameters = { java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class };
        return MethodType.methodType(returnType, parameters);

    }
}
