/*
 * Asks tools.doAction for a decision-table result on a page and returns it as text. The current
 * parameter page is copied along with a normalised AllowMissingProperties flag, and the request is
 * described by the page's class and the table name. DecisionResult is then read back from that
 * copy. A "call " result is resolved again through ObtainValue. A MissingPropertyException goes to
 * a handler function that LinkedCallSite links on first use and then caches.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ObtainValue_080501_8920427917391618149 extends pega_rules_decisiontable 
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_decisiontable.class);
    /**
     * aArgs must hold the PublicAPI, the ClipboardPage and the table name at indexes 0 to 2; any
     * other type there fails the cast.
     */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = ObtainValue08_05_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1],(java.lang.String)aArgs[2]);
        return pzReturnValue;
    }
	public static final String ObtainValue08_05_01( 
	PublicAPI tools,
	ClipboardPage myStepPage,
	String decisionTableName )
	{
		ParameterPage paramPage = tools.getParameterPage();
		String strAllowMissingProperties = null;
		if (paramPage != null)
            strAllowMissingProperties = paramPage.getString("AllowMissingProperties");
		
		// With no parameter page, or an absent or empty flag, the value falls back to "false".
		if ((strAllowMissingProperties == null) || (strAllowMissingProperties.length() == 0))
			strAllowMissingProperties = "false";
		// DecisionResult is read from this copy, so the caller's own parameter page is not the one
		// passed to doAction.
		ParameterPage newParamsPage = new ParameterPage();
		if (paramPage != null)
			newParamsPage.putAll(paramPage);
		newParamsPage.putString("AllowMissingProperties", strAllowMissingProperties);
		// Boolean.valueOf ignores case, so "TRUE" gives true and any other text, such as "yes",
		// gives false.
		boolean bAllowMissingProperties = Boolean.valueOf(strAllowMissingProperties).booleanValue();
		
		
		try
		{
			StringMap params = new HashStringMap();
			// These keys pick the rule: its object class, the class of myStepPage, and the table
			// name as the purpose.
			params.putString("pxObjClass", "Rule-Declare-DecisionTable");
			params.putString("pyClassName", myStepPage.getClassName());
			params.putString("pyPurpose", decisionTableName);

			tools.doAction(params, myStepPage, newParamsPage);  
			String result = newParamsPage.getString("DecisionResult");

			if ( result.toLowerCase().startsWith("call ") )
			{
				// The match ignores case. For "Call Rate" the lowercased text matches, and
				// substring(5) passes "Rate" on with the same flag.
				return(ObtainValue(tools, myStepPage, result.substring(5), bAllowMissingProperties));
			}
			else if ( result.toLowerCase().startsWith("'call ") )
			{
				// A quoted form comes back as plain text. In "'call Rate'" the last quote is at
				// index 10, so substring(1, 10) gives "call Rate".
				return(result.substring(1,result.lastIndexOf("'") ) );
			}
			else
			{
				return(result);
			}
		}
		catch(MissingPropertyException mpe)
		{
			// If the handler returns rather than throws, the caller gets an empty string.
			handleMissingProperty(mpe, tools, "DecisionTable");
			return("");
		}

	}

	
  	private static final String[] pzMetadataString = {
		"ObtainValue",
		"RULE-UTILITY-FUNCTION DECISIONTABLE OBTAINVALUE #20200303T235821.383 GMT",
		"08-05-01",
		"20200303T235821.383 GMT",
		"Pega-RULES",
		"Final" };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;        
    }
    
    public static String []getRuleSetForUnqualifiedVersion()
    {
        // Builds a new array on each call: entry 4 first, then entry 2.
        return(new String[]{pzMetadataString[4],pzMetadataString[2]});
    }

	private static void handleMissingProperty(MissingPropertyException missingProperty, PublicAPI tools, String kind) {
		// Cell 0 caches the linked handler site. A linking failure is cached too, so later calls
		// rethrow that same error instead of trying to link again.
		LinkedCallSite linked = (LinkedCallSite.cells.get(0));
		if ( linked == null ) {
			try {
				// site checks that the linked target has the expected void
				// (MissingPropertyException, PublicAPI, String) type before the site is kept.
				linked = (LinkedCallSite.keep((int)0, LinkedCallSite.site(linkFunctionHandle(), MethodHandles.lookup(), "HandleMissingPropertyException", missingPropertyHandlerType(), "pega_rules_decision", "HandleMissingPropertyException--06010d3b6add6f5ecafbeac64d049b41"), (LinkageError)null));
			} catch (LinkageError error) {
				linked = LinkedCallSite.keep(0, null, error);
			}
		}
		// The casts match the linked type exactly, as invokeExact requires. Any throwable leaves
		// unchanged through rethrow.
		try {
			((CallSite) linked.get()).getTarget().invokeExact((MissingPropertyException)missingProperty, (PublicAPI)tools, (String)kind);
		} catch (Throwable thrown) {
			throw LinkedCallSite.rethrow(thrown);
		}
	}

	private static MethodHandle linkFunctionHandle() {
		// Cell 1 caches the linkFunction bootstrap handle, or the LinkageError from looking it up.
		LinkedCallSite linked = (LinkedCallSite.cells.get(1));
		if ( linked == null ) {
			try {
				linked = (LinkedCallSite.keep((int)1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), (LinkageError)null));
			} catch (ReflectiveOperationException error) {
				linked = LinkedCallSite.keep(1, null, LinkedCallSite.failure(error));
			} catch (LinkageError error) {
				linked = LinkedCallSite.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, (Class<?>[])parameters);
	}

	private static MethodType missingPropertyHandlerType() {
		Class<?>[] parameters = new Class<?>[]{MissingPropertyException.class, PublicAPI.class, String.class};
		return MethodType.methodType(void.class, (Class<?>[])parameters);
	}

	/**
	 * Each cell keeps one link outcome: either a value or the LinkageError that prevented it.
	 */
	private static final class LinkedCallSite {
		static final AtomicReferenceArray<LinkedCallSite> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		LinkedCallSite(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkedCallSite keep(int cell, Object value, LinkageError error) {
			// Only the first store into an empty cell wins, and racing callers all get that winner
			// back.
			cells.compareAndSet(cell, null, new LinkedCallSite(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error; else return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments){
			try {
				// arguments[2] is the expected MethodType, so a mismatched target fails here
				// rather than later at invokeExact.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments){
			try {
				// The bootstrap must take a Lookup first plus at least one more parameter. Its
				// result is then converted to the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			// A LinkageError cause is reused as it is. Otherwise each reflective exception maps to
			// its matching error, such as NoSuchMethodException to NoSuchMethodError, with
			// IncompatibleClassChangeError as the default.
			if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null? exception : exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// The unchecked cast lets checked throwables escape without being declared. The return
			// type only lets callers write throw.
			throw (T)t;
		}
	}
}
