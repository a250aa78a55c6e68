/*
 * Asks tools.doAction for a decision-table result on a page, using an AllowMissingProperties flag
 * supplied by the caller, and returns the result as text. Parameters from the current stack frame
 * are copied into a new page, and the flag is written there as "true" or "false". DecisionResult
 * is then read back from that page. A "call " result is resolved again through ObtainValue. A
 * MissingPropertyException goes to a handler that LinkedCallSite links on first use; two cells
 * cache the handler site and the linking handle.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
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

public class ObtainValue_080501__3648462086903153018 extends pega_rules_decisiontable 
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_decisiontable.class);
    public Object invoke(Object[] aArgs) throws Exception
    {
        // aArgs holds the PublicAPI, the ClipboardPage, the table name and a Boolean at indexes 0
        // to 3. The Boolean is unboxed into the boolean parameter.
        String pzReturnValue = ObtainValue08_05_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1],(java.lang.String)aArgs[2],(java.lang.Boolean)aArgs[3]);
        return pzReturnValue;
    }
	public static final String ObtainValue08_05_01( 
	PublicAPI tools,
	ClipboardPage myStepPage,
	String decisionTableName,
    boolean bAllowMissingProperties )
	{
		ParameterPage newParamsPage = new ParameterPage();
		// Parameters come from the top stack frame. With no frame, or no parameter page on it, the
		// new page holds only the flag.
		PRStackFrame topOfStack = tools.getStackFrame();
		if (topOfStack != null)
		{
			StringMap oldParamsPage = topOfStack.getParameterPage();
			if (oldParamsPage != null)
			{
				newParamsPage.putAll(oldParamsPage);
			}
		}
		// Written after the copy, so the caller's flag replaces any copied AllowMissingProperties
		// value.
		newParamsPage.putString("AllowMissingProperties", (new Boolean(bAllowMissingProperties)).toString());
		
		
		try
		{
			StringMap params = new HashStringMap();
			// These keys pick the rule: its object class, myStepPage's class, and the table name
			// as the purpose.
			params.putString("pxObjClass", "Rule-Declare-DecisionTable");
			params.putString("pyClassName", myStepPage.getClassName());
			params.putString("pyPurpose", decisionTableName);

			tools.doAction(params, myStepPage, newParamsPage);
	        String result = newParamsPage.getString("DecisionResult");

			if ( result.toLowerCase().startsWith("call ") )
			{
				// The match ignores case. "CALL Rate" matches, and substring(5) passes "Rate" on
				// with the caller's flag unchanged.
				return(ObtainValue(tools, myStepPage, result.substring(5), bAllowMissingProperties));
			}
			else if ( result.toLowerCase().startsWith("'call ") )
			{
				// A quoted form comes back as text without its outer quotes; for example, "'call
				// X'" gives "call X".
				return(result.substring(1,result.lastIndexOf("'") ) );
			}
			else
			{
				return(result);
			}
		}
		catch(MissingPropertyException mpe)
		{
			// If the handler returns rather than throws, the result is an empty string.
			handleMissingProperty(mpe, tools, "DecisionTable");
			return("");
		}

	}

	
  	private static final String[] pzMetadataString = {
		"ObtainValue",
		"RULE-UTILITY-FUNCTION DECISIONTABLE OBTAINVALUE--(PUBLICAPI,CLIPBOARDPAGE,STRING,BOOLEAN) #20200303T235821.399 GMT",
		"08-05-01",
		"20200303T235821.399 GMT",
		"Pega-RULES",
		"Yes" };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;        
    }
    
    public static String []getRuleSetForUnqualifiedVersion()
    {
        return(new String[]{pzMetadataString[4],pzMetadataString[2]});
    }

	private static void handleMissingProperty(MissingPropertyException missingProperty, PublicAPI tools, String kind) {
		// Cell 0 caches the linked handler site. The first caller links it, and a cached failure
		// is rethrown by every later call.
		LinkedCallSite linked = (LinkedCallSite.cells.get(0));
		if ( linked == null ) {
			try {
				// The bootstrap receives the lookup, the function name, the expected handler type
				// and two strings naming the target.
				linked = (LinkedCallSite.keep((int)0, LinkedCallSite.site(linkFunctionHandle(), MethodHandles.lookup(), "HandleMissingPropertyException", missingPropertyHandlerType(), "pega_rules_decision", "HandleMissingPropertyException--06010d3b6add6f5ecafbeac64d049b41"), (LinkageError)null));
			} catch (LinkageError error) {
				linked = LinkedCallSite.keep(0, null, error);
			}
		}
		// invokeExact needs the arguments cast exactly as linked. Any throwable passes out through
		// rethrow unchanged.
		try {
			((CallSite) linked.get()).getTarget().invokeExact((MissingPropertyException)missingProperty, (PublicAPI)tools, (String)kind);
		} catch (Throwable thrown) {
			throw LinkedCallSite.rethrow(thrown);
		}
	}

	private static MethodHandle linkFunctionHandle() {
		// Cell 1 caches the static linkFunction handle that serves as the bootstrap, or the error
		// from finding it.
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

	private static final class LinkedCallSite {
		/**
		 * There are two cells: 0 for the handler site and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkedCallSite> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		LinkedCallSite(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkedCallSite keep(int cell, Object value, LinkageError error) {
			// A caller that loses the race discards its own result and returns the one already
			// stored.
			cells.compareAndSet(cell, null, new LinkedCallSite(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error; else return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments){
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// Checking against the MethodType in arguments[2] makes a bad target fail when it
				// is linked.
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				// Wrapping non-Error throwables in BootstrapMethodError lets the callers'
				// LinkageError handlers catch and cache them.
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments){
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The identity handle for the class in arguments[2] casts the bootstrap's result
				// to that type and fails if the result does not fit.
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			// A LinkageError cause is returned directly. Other exceptions become
			// IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
			// IncompatibleClassChangeError, each keeping the underlying cause.
			if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null? exception : exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// Throws t as it is; the generic cast sidesteps the checked-exception rules.
			throw (T)t;
		}
	}
}
