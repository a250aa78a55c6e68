/*
 * Evaluates a map rule for one row input and returns its decision result as a string. invoke
 * unpacks a five-element argument array and forwards it to ObtainValue08_01_01. That method builds
 * a parameter page from the caller's stack-frame parameters plus the input keys, runs the map
 * through tools.doAction, and reads DecisionResult back from the same page. A result starting with
 * "call " in any case is resolved again through ObtainValuePair. A MissingPropertyException goes
 * to a library function that is linked on first use, with the link cached in Linkage, and the
 * result becomes an empty string.
 */
package com.belvarex.generated;

import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ObtainValue_080101_8574922817270766361 extends pega_rules_map implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rules_map.class);

  
  /**
   * Arguments must arrive in the order PublicAPI, ClipboardPage, map name, row input, Boolean; a
   * wrong type fails with ClassCastException, and a null at index 4 fails on unboxing.
   */
  public Object invoke(Object[] aArgs) throws Exception {
    java.lang.String pzReturnValue = ObtainValue08_01_01 ( (com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1], (java.lang.String)aArgs[2], (java.lang.String)aArgs[3],  ((java.lang.Boolean)aArgs[4]).booleanValue()  );
    return pzReturnValue;
  }
  
  public static final String ObtainValue08_01_01 ( com.lanritec.belvarex.pub.runtime.PublicAPI   tools,  com.lanritec.belvarex.pub.clipboard.ClipboardPage  myStepPage, String    MapName, String    RowInput, boolean   bAllowMissingProperties)
  {
  	String result;
  	// A new page is built so the map reads its inputs from, and writes DecisionResult into, a page
  	// this method owns; the caller's parameters are copied in first so the map can still see them.
  	com.lanritec.belvarex.pub.runtime.ParameterPage newParamsPage = new com.lanritec.belvarex.pub.runtime.ParameterPage();
  	com.lanritec.belvarex.pub.context.PRStackFrame topOfStack = tools.getStackFrame();
  	// With no stack frame or no parameter page, the new page holds only the three input values set
  	// below.
  	if (topOfStack != null)
  	{
  		com.lanritec.belvarex.pub.util.StringMap oldParamsPage = topOfStack.getParameterPage();
  		if (oldParamsPage != null)
  		{
  			// Take all of the values from the parameter page of the invoker
  			newParamsPage.putAll(oldParamsPage);
  		}
  	}
  	
  	// Put input values into the params page
  	newParamsPage.putString("RowInput", RowInput);
  	// ColumnInput is always "none" here; only the row input varies between calls.
  	newParamsPage.putString("ColumnInput", "none");
  	// The page stores strings, so the flag is written as "true" or "false".
  	newParamsPage.putString("AllowMissingProperties", new Boolean(bAllowMissingProperties).toString());  
  	try
  	{		
  		  // These params name the map class key, the class of myStepPage and the map name, which
  		  // together select the rule that doAction runs against myStepPage.
  		  com.lanritec.belvarex.pub.util.StringMap params = new com.lanritec.belvarex.pub.util.HashStringMap();
          params.putString("pxObjClass", "Rule-Obj-MapValue");
          params.putString("pyClassName", myStepPage.getClassName());
          params.putString("pyMapName", MapName);
          
          // Call the map
          tools.doAction(params, myStepPage, newParamsPage);
		
	      // Get the result; only the decision result is returned
  		result = newParamsPage.getString("DecisionResult");
  		// The prefix check is case-insensitive but the remainder keeps its case: "Call GetRate"
  		// lowercases to "call getrate", matches, and substring(5) passes "GetRate".
  		if (result.toLowerCase().startsWith("call "))
  		{	
  			// Resolve the name that follows "call " through ObtainValuePair
			result = ObtainValuePair(tools, myStepPage, result.substring(5), "", "");			
  		}
  	}
  	catch (com.lanritec.belvarex.pub.infengine.MissingPropertyException mpe)
  	{
  		// Only MissingPropertyException is caught; it is reported with the label "DecisionMap" and
  		// the method returns an empty string, while any other exception propagates to the caller.
  		handleMissingPropertyException(mpe, tools, "DecisionMap");		
  		result = "";
  	}
  	return result;
  }
  
  /**
   * Index 2 holds the version and index 4 the rule set name, which getRuleSetForUnqualifiedVersion
   * reads; pzGetMetaData returns this array itself, so a caller writing into it changes what later
   * calls see.
   */
  private static final String pzMetadataString[] = {
      "ObtainValue",                                        //pzName
      "RULE-UTILITY-FUNCTION MAP OBTAINVALUE--(ACTIVITY,PAGE,STRING,STRING,BOOLEAN) #20180713T131439.849 GMT",//pzInsKey
      "08-01-01",                                        //pxRuleVersion
      "20180713T131439.849 GMT",                               //pxCheckinTime
      "Pega-RULES",                                        //pxRuleSet
      "Final"                                        //pzRuleAvailability
  };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new two-element array, rule set name first and version second.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
  
      /**
     * Performs an invoke-dynamic call on the HandleMissingPropertyException library function
     * @param p0 instance of MissingPropertyException
     * @param p1 instance of PublicAPI
     * @param p2 instance of String
     */
     private static void handleMissingPropertyException(com.lanritec.belvarex.pub.infengine.MissingPropertyException p0,com.lanritec.belvarex.pub.runtime.PublicAPI p1,java.lang.String p2) {
         // Cell 0 caches the linked call site (or the linkage error)
         Linkage linked = Linkage.cells.get(0);
         // Cell 0 is empty only before the first link; if two threads link at once, keep stores
         // just the first result. A linkage failure is cached as well, so later calls rethrow the
         // same error without retrying.
         if (linked == null) {
             try {
                 // The bootstrap receives a lookup, the function name, the expected method type
                 // and two identifying strings; site checks that the returned call site's target
                 // has exactly that type.
                 linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), java.lang.invoke.MethodHandles.lookup(), "HandleMissingPropertyException", handleMissingPropertyExceptionType(), "pega_rules_decision", "HandleMissingPropertyException--06010d3b6add6f5ecafbeac64d049b41"), null);
             } catch (LinkageError error) {
                 linked = Linkage.keep(0, null, error);
             }
         }
         // invokeExact needs the static types (MissingPropertyException, PublicAPI, String)
         // returning void, matching handleMissingPropertyExceptionType; a mismatch throws
         // WrongMethodTypeException.
         try {
             ((CallSite) linked.get()).getTarget().invokeExact(p0,p1,p2);
         } catch (Throwable t1) {
             // pass rethrows t itself, so checked exceptions from the target escape unwrapped; the
             // throw keyword only satisfies the compiler, since pass never returns.
             throw Linkage.<RuntimeException>pass(t1);
         }
     }
  
     /**
      * Looks up the static linkFunction with signature (Lookup, String, MethodType, Object[])
      * returning CallSite and caches it in cell 1, so the reflective lookup happens once.
      */
     private static MethodHandle linkFunctionHandle() {
         // Cell 1 caches the bootstrap handle (or the linkage error)
         Linkage linked = Linkage.cells.get(1);
         if (linked == null) {
             try {
                 linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
             } catch (ReflectiveOperationException error) {
                 // Reflective failures are turned into a LinkageError so the cell always stores a
                 // single error type that get can rethrow.
                 linked = Linkage.keep(1, null, Linkage.failure(error));
             } catch (LinkageError error) {
                 linked = Linkage.keep(1, null, error);
             }
         }
         return (MethodHandle) linked.get();
     }
     
     private static MethodType linkFunctionType() {
         return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
     }
     
     private static MethodType handleMissingPropertyExceptionType() {
         return MethodType.methodType(void.class, com.lanritec.belvarex.pub.infengine.MissingPropertyException.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class);
     }
     
     
     private static final class Linkage {
         
         /**
          * Two cells: 0 for the call site and 1 for the bootstrap handle; null means not yet
          * linked.
          */
         static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
         final Object value;
         final LinkageError error;
         
         Linkage(Object value, LinkageError error) {
             this.value = value;
             this.error = error;
         }
         
         /**
          * compareAndSet writes only into an empty cell, and the read-back returns whichever entry
          * won, so every caller uses the same link.
          */
         static Linkage keep(int cell, Object value, LinkageError error) {
             cells.compareAndSet(cell, null, new Linkage(value, error));
             return cells.get(cell);
         }
         
         /**
          * A cached error is rethrown on every call, so a failed link keeps failing the same way.
          */
         Object get() {
             if (error != null) {
                 throw error;
             }
             return value;
         }
         
         /**
          * A result that is not a CallSite, or whose target type differs from arguments[2], fails;
          * Errors pass through unchanged and any other throwable is wrapped in
          * BootstrapMethodError.
          */
         static Object site(MethodHandle bootstrap, Object... arguments) {
             
             try {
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
             } catch (Throwable t) {
                 throw new BootstrapMethodError(t);
             }
         }
         
         /**
          * Requires a bootstrap taking at least two parameters with a Lookup first, and casts its
          * result to the class given in arguments[2] through an identity handle.
          */
         static Object constant(MethodHandle bootstrap, Object... arguments) {
             try {
                 if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
                 return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
             } catch (Error e) {
                 throw e;
             } catch (Throwable t) {
                 throw new BootstrapMethodError(t);
             }
         }
         
         /**
          * A cause that is already a LinkageError is returned as is; otherwise
          * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
          * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
          * IncompatibleClassChangeError, with the original cause kept.
          */
         static LinkageError failure(ReflectiveOperationException roe) {
             if (roe.getCause() instanceof LinkageError) {
                 return (LinkageError) roe.getCause();
             }
             LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
             if (roe instanceof IllegalAccessException) {
                 le = new IllegalAccessError(roe.getMessage());
             }
             if (roe instanceof NoSuchMethodException) {
                 le = new NoSuchMethodError(roe.getMessage());
             }
             if (roe instanceof NoSuchFieldException) {
                 le = new NoSuchFieldError(roe.getMessage());
             }
             le.initCause(roe.getCause() == null ? roe : roe.getCause());
             return le;
         }
         
         @SuppressWarnings("unchecked")
         static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
             throw (T) t;
         }
     }
}
