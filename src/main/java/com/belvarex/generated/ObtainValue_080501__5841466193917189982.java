/*
 * Asks tools.doAction for a decision-tree result on a page for a given input string, and returns
 * it as text. Parameters from the current stack frame are copied into a new page together with
 * DecisionTreeInput and the AllowMissingProperties flag. DecisionTreeResult is then read back from
 * that page. A "call " result is followed through ObtainValue only when a name follows and passes
 * an identifier check; every other result, quoted ones included, is returned as it is. Both the
 * identifier check and the missing-property handler are functions linked on first use through
 * LinkedCallSite.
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

public class ObtainValue_080501__5841466193917189982 extends pega_rules_decisiontree 
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_decisiontree.class);
    public Object invoke(Object[] aArgs) throws Exception
    {
        // aArgs holds the PublicAPI, the ClipboardPage, the tree name, the input string and a
        // Boolean at indexes 0 to 4.
        String pzReturnValue = ObtainValue08_05_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1],(java.lang.String)aArgs[2],(java.lang.String)aArgs[3],(java.lang.Boolean)aArgs[4]);
        return pzReturnValue;
    }
	public static final String ObtainValue08_05_01( 
	PublicAPI tools,
	ClipboardPage myStepPage,
	String decisionTreeName,
	String inputString,
    boolean bAllowMissingProperties )
	{
		ParameterPage newParamsPage = new ParameterPage();
		// With no stack frame, or no parameter page on it, only the two entries below are set.
		PRStackFrame topOfStack = tools.getStackFrame();
		if (topOfStack != null)
		{
			StringMap oldParamsPage = topOfStack.getParameterPage();
			if (oldParamsPage != null)
			{
				newParamsPage.putAll(oldParamsPage);
			}
		}
		// Both entries are written after the copy, so they replace any copied values with the same
		// names.
		newParamsPage.putString("DecisionTreeInput",inputString); 	
		newParamsPage.putString("AllowMissingProperties", String.valueOf(bAllowMissingProperties));
		StringMap params = new HashStringMap ();

		try {	        	
			// These keys pick the tree rule by object class, myStepPage's class and the tree name.
			params.putString ("pxObjClass", "Rule-Declare-DecisionTree");
			params.putString ("pyClassName", myStepPage.getClassName());
			params.putString ("pyDecisionTreeName", decisionTreeName);
 			tools.doAction (params, myStepPage, newParamsPage);  
			String result = newParamsPage.getString("DecisionTreeResult");

 			// Follow a "call" result only when it names a valid Java identifier
 			if ( result.toLowerCase().startsWith("call ") && (result.length() >= 6) && isValidIdentifier(result.substring(5)) )
 			{
				// The length test needs at least one character after "call ". "call " alone
				// (length 5) is returned as it is. "Call rate" (length 9) checks "rate" and, if it
				// passes, looks it up with "" as the input string.
				return(ObtainValue(tools, myStepPage, result.substring(5), "", bAllowMissingProperties));
 			}			
			// Quoted strings are not examined here
	    		
			return result;
		}
		catch (MissingPropertyException mpe)
		{
			// The handler is told the kind "DecisionTree". If it returns rather than throws, the
			// result is an empty string.
			handleMissingProperty(mpe, tools, "DecisionTree");
			return("");
		}
	}	
	
  	private static final String[] pzMetadataString = {
		"ObtainValue",
		"RULE-UTILITY-FUNCTION DECISIONTREE OBTAINVALUE--(ACTIVITY,PAGE,STRING,STRING,BOOLEAN) #20200303T235821.415 GMT",
		"08-05-01",
		"20200303T235821.415 GMT",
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

	private static boolean isValidIdentifier(String identifier) {
		// Cell 0 caches the linked ValidateJavaIdentifier site, or the LinkageError from linking
		// it, which every later call then rethrows.
		LinkedCallSite linked = (LinkedCallSite.cells.get(0));
		if ( linked == null ) {
			try {
				linked = (LinkedCallSite.keep((int)0, LinkedCallSite.site(linkFunctionHandle(), MethodHandles.lookup(), "ValidateJavaIdentifier", isValidIdentifierType(), "pega_rules_default", "ValidateJavaIdentifier--(String)"), (LinkageError)null));
			} catch (LinkageError error) {
				linked = LinkedCallSite.keep(0, null, error);
			}
		}
		try {
			// The boolean and String casts match the linked boolean (String) type exactly, as
			// invokeExact requires.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact((String)identifier);
		} catch (Throwable thrown) {
			throw LinkedCallSite.rethrow(thrown);
		}
	}

	private static MethodHandle linkFunctionHandle() {
		// Cell 1 caches the linkFunction bootstrap handle that both linked functions share.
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

	private static MethodType isValidIdentifierType() {
		Class<?>[] parameters = new Class<?>[]{String.class};
		return MethodType.methodType(boolean.class, (Class<?>[])parameters);
	}

	private static void handleMissingProperty(MissingPropertyException missingProperty, PublicAPI tools, String kind) {
		// Cell 2 caches the handler site separately from the identifier check in cell 0.
		LinkedCallSite linked = (LinkedCallSite.cells.get(2));
		if ( linked == null ) {
			try {
				linked = (LinkedCallSite.keep((int)2, LinkedCallSite.site(linkFunctionHandle(), MethodHandles.lookup(), "HandleMissingPropertyException", missingPropertyHandlerType(), "pega_rules_decision", "HandleMissingPropertyException--06010d3b6add6f5ecafbeac64d049b41"), (LinkageError)null));
			} catch (LinkageError error) {
				linked = LinkedCallSite.keep(2, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact((MissingPropertyException)missingProperty, (PublicAPI)tools, (String)kind);
		} catch (Throwable thrown) {
			throw LinkedCallSite.rethrow(thrown);
		}
	}

	private static MethodType missingPropertyHandlerType() {
		Class<?>[] parameters = new Class<?>[]{MissingPropertyException.class, PublicAPI.class, String.class};
		return MethodType.methodType(void.class, (Class<?>[])parameters);
	}

	private static final class LinkedCallSite {
		static final AtomicReferenceArray<LinkedCallSite> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		LinkedCallSite(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkedCallSite keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null means the first stored outcome stays for good. A caller that
			// loses the race gets that outcome back instead of its own.
			cells.compareAndSet(cell, null, new LinkedCallSite(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error; else return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments){
			try {
				// The bootstrap receives the lookup, the name, the MethodType and the target
				// strings in that order. arguments[2] is the type checked next.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				// Errors propagate unchanged. Other throwables become a BootstrapMethodError, a
				// LinkageError that callers store in their cell.
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments){
			try {
				// The bootstrap must take a Lookup first and at least one more parameter. The
				// identity handle for the class in arguments[2] then casts its result to that
				// type.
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
			// Maps a reflective failure to a LinkageError. A LinkageError cause is reused,
			// NoSuchMethodException becomes NoSuchMethodError, and kinds not listed become
			// IncompatibleClassChangeError.
			if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null? exception : exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// The unchecked generic cast lets checked throwables escape without being declared.
			// The return type only allows callers to write throw.
			throw (T)t;
		}
	}
}
