/*
 * Writes the value of an action attribute, either straight into the thread's output stream or as
 * Java source lines added to an assembler; a non-null assembler selects the source-emitting mode.
 * Non-literal values go down one path: the reference is recorded in propRefList and written as a
 * marker-wrapped action token, or, for a "param." reference, as a URL-encoded parameter value, and
 * a client parameter may be registered. Literal values go down the other path: surrounding quotes
 * are stripped, and the value is then optionally registered as a fixed parameter, URL-encoded or
 * localized. The isLiteral and pzURLEncodeString library calls are linked lazily through call
 * sites cached in the Linkage cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionAppendValue_080101__3460920127612504623 extends pega_uiengine_pzcontrol
implements Function
{
private static final LogHelper oLog = new LogHelper( pega_uiengine_pzcontrol.class ) ;


/**
 * Unpacks the thirteen positional arguments in order, unboxing the Boolean ones, so a null Boolean
 * fails with NullPointerException; the result is always null.
 */
public Object invoke(Object[] aArgs)
throws Exception {
   pzActionAppendValue08_01_01((java.lang.String) aArgs[0],(ClipboardPage) aArgs[1],(java.lang.Boolean) aArgs[2],(java.lang.Boolean) aArgs[3],(List) aArgs[4],(java.lang.Boolean) aArgs[5],(java.lang.Boolean) aArgs[6],(java.lang.Boolean) aArgs[7],(com.lanritec.belvarex.priv.runtime.IActionRequest) aArgs[8],(java.lang.String) aArgs[9],(java.lang.String) aArgs[10],(java.lang.Boolean) aArgs[11],(FirstUseAssembler) aArgs[12]);
	return null;
}

public final static void pzActionAppendValue08_01_01(java.lang.String configValue,ClipboardPage cellPage,boolean bIsGrid, boolean bIsRowAction,List propRefList,boolean isUsedInClient,boolean bURLencode,boolean bRegisterParam,
		com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest, java.lang.String actionRequestName,java.lang.String paramName, boolean bLocalize, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler ) 
{
	// The thread's PublicAPI serves parameter and property reads in both modes.
	PRThread thrHandle = ThreadContainer.get() ;	
	PublicAPI tools=thrHandle.getPublicAPI();
	StreamBuilderToolKit sbTools = null;
    boolean isRunTime = true;
    
  // With an assembler, code is emitted as source text and sbTools stays null, so every sbTools use
  // below sits behind isRunTime; without one, tools is cast to StreamBuilderToolKit and output is
  // written directly.
  if(assembler != null)
    isRunTime = false;
  else
    sbTools = (StreamBuilderToolKit)tools;
    
  // Property and parameter references take this branch, which always returns before the literal
  // handling further down.
  if(!callIsLiteral(configValue))
  {
  	// Reference validation against cellPage runs only in build mode, and only when the bDesignMode
  	// parameter is exactly "true".
  	if(!isRunTime && "true".equals(tools.getParamValue("bDesignMode")))
  	{
  		pzValidatePropRef(configValue, cellPage, tools);    			
  	}    	

    // Row actions: at run time whatever pzGridActionTokenizer returns is appended; in build mode a
    // non-empty token is emitted, and otherwise only a dotted reference that is not relative gets
    // a generated token call.
    if(bIsRowAction){
		if(isRunTime){
      	sbTools.appendString(pzGridActionTokenizer(configValue,propRefList)) ;
		}
		else{
			String gridActionToken = pzGridActionTokenizer(configValue,propRefList);
			if(!gridActionToken.equals("")){
				assembler.addCode("\n\t\ttools.appendString(\"" + gridActionToken + "\");" ) ;	
			}
		  	else{
		  		// For example ".pyID" emits nothing here, "Page.pyID" emits a generateActionToken
		  		// call between "#~" and "~#", and a value with no dot also emits nothing.
		  		if(configValue.startsWith(".")){
		  			// relative references emit nothing here
		  		}
		  		else if(configValue.contains(".")){
		  			String tokenSplSymbolsStart = "#~";
		  			String tokenSplSymbolsEnd = "~#";
			  		String strConfigValue = configValue;
		  			assembler.addCode("\n\t\ttools.appendString(\"" + tokenSplSymbolsStart +"\"" 
		  					          +"+pzAuto.getUIComponentRuntime().generateActionToken(\""+ strConfigValue + "\")"
		  					          + "+\"" + tokenSplSymbolsEnd + "\");" ) ;	
		  		}
		  	}
		}
  	}else{
  		// The prefix test is case-insensitive, so "Param.x" matches; the reference is turned into
  		// an action token, looked up as a parameter value and URL-encoded before it is written.
  		if (configValue.toLowerCase().startsWith("param.")) {
			if (isRunTime) {


				sbTools.appendFormatted(callPzURLEncodeString(tools.getParamValue(
						((PegaStreamAPI) tools).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(configValue))),
						(byte) 1);

			} else {
				assembler.addCode("\n\t\ttools.appendFormatted(pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\"" + configValue + "\"))),StreamBuilder.FMT_NORMAL);"); 
			}
  		}else{
  		String tokenSplSymbolsStart = "#~";
  		String tokenSplSymbolsEnd = "~#";
	    // Client-side use swaps the "#~"/"~#" markers for "^~"/"~^".
	    if(isUsedInClient)
	    {
	    	tokenSplSymbolsStart = "^~";
	    	tokenSplSymbolsEnd = "~^";
	    }
		
		// The caller's list is changed in place and holds each referenced value once.
		if(!propRefList.contains(configValue)){
			propRefList.add(configValue) ;
		}
		
		if(isRunTime){
			// At run time, in a grid, a relative reference is written as it stands between the
			// markers; any other reference goes through generateActionToken.
			if(bIsGrid && configValue.startsWith(".")){
		      	sbTools.appendString(tokenSplSymbolsStart + configValue + tokenSplSymbolsEnd) ;
			}
			else{
				try{
					sbTools.appendString(tokenSplSymbolsStart + ((PegaStreamAPI) tools).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(configValue) + tokenSplSymbolsEnd) ;
				}catch(Exception e){
					// If token generation throws, the raw configValue is written without markers.
					sbTools.appendString(configValue);
				}
			}
		}
	  	else{
	  		// Both branches emit the same generateActionToken call, so in build mode the grid test
	  		// does not change the output.
	  		if(bIsGrid && configValue.startsWith(".")){
				assembler.addCode("\n\t\ttools.appendString(\"" + tokenSplSymbolsStart + "\"+pzAuto.getUIComponentRuntime().generateActionToken(\""+ configValue + "\")+\"" + tokenSplSymbolsEnd + "\");" ) ;	
	  		}
	  		else{
				String strConfiguartionValue = configValue ;
				assembler.addCode("\n\t\ttools.appendString(\"" + tokenSplSymbolsStart + "\"" 
				                  +"+pzAuto.getUIComponentRuntime().generateActionToken(\""+ strConfiguartionValue + "\")"
				                  + "+\"" + tokenSplSymbolsEnd + "\");" ) ;	
	  		}
		}
  		}
  	}

		// In build mode the property check is not made now: it is emitted as an if block around
		// the registration, with the request addressed by the variable name in actionRequestName.
		if(bRegisterParam)
  	{
		    if(isRunTime){
			// The check reads configValue through getProperty and, as in the build branch,
			// registers paramName.
			if(!(actionRequest==null || paramName == null || paramName.equals("") || "".equals(tools.getProperty(configValue).getStringValue())))
  		{
  		     actionRequest.registerClientParameter(paramName);
  		}
		    }
		    else{
			if(!(actionRequestName == null || actionRequestName.equals("") || paramName == null || paramName.equals("")))  		
				{
				assembler.addCode("\n\t\t if( !(\"\".equals(tools.getProperty(\"" + configValue + "\").getStringValue())) ){");
  			assembler.addCode("\n\t\t\t" + actionRequestName + ".registerClientParameter(\"" + paramName + "\"); }");
  		}
		    }
  	}
  	return ;
  }

	//remove quotes for passing literal as config value
	if(configValue.length() > 0 && ((configValue.trim().startsWith("\"") && configValue.trim().endsWith("\"")) 
			|| (configValue.trim().startsWith("'") && configValue.trim().endsWith("'"))))
	{
			// For example, "  'Save' " trims to "'Save'" and becomes Save; whitespace inside the
			// quotes is kept.
			configValue = configValue.trim().substring(1,configValue.trim().length() - 1);
		}
	
  		// A fixed parameter is registered only for a non-empty literal, checked after quote
  		// removal; at run time it is registered on actionRequest, and in build mode a
  		// registerFixedParameter call is emitted.
  		if(bRegisterParam && !"".equals(configValue)){
			    if(isRunTime){
			    	if(!(actionRequest==null || paramName == null || paramName.equals("")))  		
    				{
  		actionRequest.registerFixedParameter(paramName,configValue);
  	}
			    }else{
			        if(!(actionRequestName == null || actionRequestName.equals("") || paramName == null || paramName.equals("")))  		
				    {
  					assembler.addCode("\n\t\t" + actionRequestName + ".registerFixedParameter(\"" + paramName + "\",\"" + configValue + "\");" ) ;
  				}
  			}
  		}
	
	// UTF-8 encoding turns "a b&c" into "a+b%26c"; if the encoding fails, the error is logged and
	// the unencoded value is passed on, and pzActionAppendConstant receives the assembler in both
	// modes.
	if(bURLencode)
  {
		try {
			configValue = URLEncoder.encode(configValue,"UTF-8");
		}
    catch (UnsupportedEncodingException e) {
			oLog.error("Encoding format not supported : " +e.getMessage());
		}
		pzActionAppendConstant(configValue,assembler) ;
  	}
  	else if(isRunTime){
    // At run time the literal is written with format byte 1; bLocalize has no effect in this mode.
    sbTools.appendFormatted(configValue , (byte) 1);
  	}else{
    // The localized lookup happens when the emitted code runs, using "pyCaption" and the literal
    // text.
    if(bLocalize){
    	assembler.addCode("\n\t\ttools.appendFormatted(tools.getLocalizedTextForString(\"pyCaption\", \"" + configValue + "\"),StreamBuilder.FMT_NORMAL);");
  	}
  	else{
  		assembler.addCode("\n\t\ttools.appendFormatted(\"" + configValue + "\",StreamBuilder.FMT_NORMAL);"  ) ;
  	}
}

}


/**
 * getRuleSetForUnqualifiedVersion reads entries 4 and 2 of this array, in that order.
 */
private final static String[] pzMetadataString = new String[] {
	"pzActionAppendValue"
		,"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDVALUE--(STRING,CLI6175A0208F0ADF73D975410F7546F032 #20180713T133342.984 GMT"
		,"08-01-01"
		,"20180713T133342.984 GMT"
		,"Pega-UIEngine"
		,"Final"
};

/**
 * Returns the shared array itself, so a change made by a caller is seen by every later caller.
 */
public final String[] pzGetMetaData(){
    return pzMetadataString ;
}
public static String[] getRuleSetForUnqualifiedVersion() {
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


/**
 * Linkage for the "isLiteral" library function of pega_rules_string.
 */
private static boolean callIsLiteral(final String text)
{
    // Slot 0 caches the isLiteral call site: the first call bootstraps it through linkageHandle
    // with the library name and signature, and a LinkageError is stored so that later calls
    // rethrow it instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage.keep(0, Linkage.site(
                    linkageHandle(), MethodHandles.lookup(), "isLiteral",
                    isLiteralType(),
                    "pega_rules_string",
                    "isLiteral--(String)"), null);
        } catch (final LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        // invokeExact needs the target type to be exactly (String)boolean, which site checked when
        // linking; any throwable is rethrown unchanged through pass.
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
    } catch (final Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Call-site linkage handle for library function dispatching.
 *
 * @see IdyLibraryCallLinkageHandler#linkFunction
 */
private static MethodHandle linkageHandle()
{
    // Slot 1 caches the bootstrap handle for linkFunction; a reflective failure is converted into
    // a LinkageError by failure before it is stored.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    IdyLibraryCallLinkageHandler.class, "linkFunction", linkageType()), null);
        } catch (final ReflectiveOperationException thrown) {
            linked = Linkage.keep(1, null, Linkage.failure(thrown));
        } catch (final LinkageError thrown) {
            linked = Linkage.keep(1, null, thrown);
        }
    }
    // Throws the stored error if the lookup failed, so every later call fails the same way.
    return (MethodHandle) linked.get();
}

private static MethodType linkageType()
{
    return MethodType.methodType(CallSite.class,
    		MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
}

/**
 * Method type for the isLiteral library function.
 */
private static MethodType isLiteralType()
{
    return MethodType.methodType(boolean.class, String.class);
}

/**
 * Linkage for the "pzURLEncodeString" library function of pega_uiengine_pzcontrol.
 */
private static String callPzURLEncodeString(final String text)
{
    // Slot 2 caches the pzURLEncodeString call site in the same way as slot 0, including storing a
    // failed linkage.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2, Linkage.site(
                    linkageHandle(), MethodHandles.lookup(), "pzURLEncodeString",
                    urlEncodeType(),
                    "pega_uiengine_pzcontrol",
                    "pzURLEncodeString--(String)"), null);
        } catch (final LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    } catch (final Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Method type for the pzURLEncodeString library function.
 */
private static MethodType urlEncodeType()
{
    return MethodType.methodType(String.class, String.class);
}

/**
 * Support for the linkage to library functions.
 *
 * @see #linkageHandle()
 */
private static final class Linkage
{
    /**
     * Collection of initialized targets for linkage methods.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3) ;

    /**
     * Formal content result represented in the cell.
     */
    private final Object value ;

    /**
     * Maybe error thrown by bootstrap method.
     */
    private final LinkageError error ;

    /**
     * Cell holding either a linked value or the linkage error.
     *
     * @param value Formal content result in the cell.
     * @param error Maybe error thrown by bootstrap method.
     */
    Linkage(final Object value, final LinkageError error) {
        this.value = value ;
        this.error = error ;
    }

    /**
     * Keep a linkage result at specified index, unless one is already kept.
     *
     * @param index Call-site target index from cell array.
     * @param value Formal content result in the cell.
     * @param error Maybe error thrown by bootstrap method.
     */
    static Linkage keep(final int index, final Object value,
            final LinkageError error) {
        // Only the first result stored in a slot wins; a thread that loses the race gets back the
        // stored Linkage, not its own.
        cells.compareAndSet(index, (Linkage) null, new Linkage(value, error)) ;
        return cells.get(index) ;
    }

    /**
     * Retrieve the linked value, or throw the kept linkage error.
     *
     * @return Target for current call-site.
     */
    Object get() {
        if (this.error == null)  return this.value ;
        throw this.error ;
    }

    /**
     * Run the bootstrap method and check the resulting call site.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
        try {
            // The arguments are lookup, name, method type, library and signature; the result must
            // be a CallSite whose target type equals arguments[2].
            final Object made = bootstrap.invokeWithArguments(arguments) ;
            if (!(made instanceof CallSite))
                throw new ClassCastException() ;
            if (!(((CallSite) made).getTarget()).type().equals(arguments[2]))
                throw new WrongMethodTypeException() ;
            return made ;
        } catch (final Error thrown) {
            // An Error escapes unchanged; any other throwable is wrapped in BootstrapMethodError.
            throw thrown ;
        } catch (final Throwable thrown) {
            throw new BootstrapMethodError(thrown) ;
        }
    }

    /**
     * Compute and apply bootstrap for a constant.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
        try {
            // The bootstrap must take at least two parameters with a Lookup first; its result is
            // passed through an identity handle of the class in arguments[2].
            if ((bootstrap.type().parameterCount() < 2) ||
                    (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                throw new BootstrapMethodError() ;
            return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments)) ;
        } catch (final Error thrown) {
            throw thrown ;
        } catch (final Throwable thrown) {
            throw new BootstrapMethodError(thrown) ;
        }
    }

    /**
     * Resolve reflective error as compliant linkage error.
     *
     * @param thrown Reflective error occurred during static method access.
     *
     * @return The equivalent linkage error caused or resolved.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
        // An existing LinkageError cause is returned as it is; otherwise, for example, a
        // NoSuchMethodException becomes a NoSuchMethodError whose cause is the exception itself
        // when it has no cause.
        if (thrown.getCause() instanceof LinkageError)
            return (LinkageError) thrown.getCause() ;
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()) ;
        if (thrown instanceof IllegalAccessException)
            error = new IllegalAccessError(thrown.getMessage()) ;
        if (thrown instanceof NoSuchMethodException)
            error = new NoSuchMethodError(thrown.getMessage()) ;
        if (thrown instanceof NoSuchFieldException)
            error = new NoSuchFieldError(thrown.getMessage()) ;
        error.initCause(thrown.getCause() == null ?
                thrown : thrown.getCause()) ;
        return error ;
    }

    /**
     * Adapt any checked thrown to be passed as unchecked exception.
     *
     * @param thrown Checked error which must be unchecked for passing.
     * @param         <T> Unchecked generic type refit to passed instance.
     *
     * @return Never returns normally.
     *
     * @throws T The given throwable, rethrown unchecked.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable thrown)
    throws T {
        // The cast to T is erased, so the original throwable is thrown without wrapping; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown ;
    }
}

}
