/*
 * Resolves the data transform to run before a harness body and returns a template fragment that
 * appends its name and parameters. The transform page is found by checking, in turn, the refresh
 * section, the body page and the body's parent page. Literal parameter values are unquoted and
 * URL-encoded. Property-reference values become runtime references, and each property is also
 * collected once for change tracking. When any property was collected, a tracking method is
 * emitted through the assembler, and a call to it is appended to aDocument. A strDTransform
 * assignment holding the unwrapped text is then emitted.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//
// Followon Class to enable the Generated method pzGetPreDataTransform in Harness's
//

public class pzGetPreDataTransform_080101__5779063864515800336 extends pega_uiengine_harness implements Function
{
  
  //
  // Java Utility class standard interfaces
  //
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  @Override
  public Object invoke(Object[] oParams) throws Exception
  {
    String pzReturnValue = pzGetPreDataTransform08_01_01((ClipboardPage)oParams[0], (StringBuffer)oParams[1], (ClipboardPage)oParams[2]);
    return pzReturnValue;
  }

  public static final String pzGetPreDataTransform08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPage, StringBuffer aDocument, ClipboardPage pyGenJava) 
  {

	PRThread thrHandle = ThreadContainer.get();
	// A current thread context must exist, because getPublicAPI is called on it directly.
	thrHandle.getPublicAPI();
	StringBuffer paramsBuff = new StringBuffer();
	String retStr = "";
	String retJavaStr = "";
	List propRefList = new ArrayList();
	ClipboardPage pyPreDataTransform = null;
	IAssemblyStreamSupport assembler = null;
	// The assembler comes from the pyFUAInstance object and stays null when no generated-Java page
	// is passed.
	if (pyGenJava != null)
		assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
	if (bodyPage != null) {
		// A page whose pyName is empty counts as missing at each step of the lookup, so the search
		// falls through to the next source.
		pyPreDataTransform = bodyPage.getPage( "pyRefreshPreDataTransform" );
		// seed with the preDataTransform from the Refresh Section
		if (pyPreDataTransform == null || (pyPreDataTransform != null && pyPreDataTransform.getString("pyName").equals("")))
			pyPreDataTransform = bodyPage.getPage( "pyPreDataTransform" );
		// if the refresh section has a preDataTransform but it does not have a rule
		if (pyPreDataTransform == null || (pyPreDataTransform != null && pyPreDataTransform.getString("pyName").equals("")))  
			if (bodyPage.getParentPage() != null)
				pyPreDataTransform = bodyPage.getParentPage().getPage("pyPreDataTransform");
		// If no source yields a page, the name stays empty and the method returns an empty string.
		if (pyPreDataTransform != null)
			retStr = pyPreDataTransform.getString("pyName");
		
		// Add parameters
		if (!retStr.equals("")) {
			ClipboardProperty preDTParams = pyPreDataTransform.getProperty("pyDataTransformParams");
		    if (preDTParams != null) {
				Iterator it2 = preDTParams.iterator();
				while(it2.hasNext()) {
				    ClipboardProperty cpparam = (ClipboardProperty)it2.next();
				    ClipboardPage pgParam = cpparam.getPageValue();
				    String paramName = pgParam.getString("pyName");
				    String paramValue = pgParam.getString("pyValue");
					 // Property references are collected and written as runtime references, while
					 // literals are unquoted and URL-encoded.
					 if(!isLiteral(paramValue)) {
						 // Each property is listed once, so it gets a single tracking call however
						 // many parameters use it.
						 if(!propRefList.contains(paramValue))
							 propRefList.add(paramValue);
						// The text closes the string literal of the emitted appendString call,
						// concatenates the property's reference at runtime and then reopens the
						// literal; for .Prop it reads
						// #~"+tools.getProperty(".Prop").getReference()+"~# inside that call.
						paramValue = "#~\"+tools.getProperty(\"" +paramValue+ "\").getReference()+\"~#";
					 } else {
						 // Remove " " surrounding constant
						 try {
							// The regex strips quotes only when both ends carry one, so a value "x
							// y" with its quotes becomes x y and encodes to x+y, while an unquoted
							// value is encoded as it stands.
							paramValue = java.net.URLEncoder.encode(paramValue.replaceAll("^\"(.*)\"$", "$1"), "UTF-8"); 
						 } catch(java.io.UnsupportedEncodingException ex) {
							// If encoding fails, the value is kept as it was, quotes included.
							oLog.error("Exception thrown: "+ex.getMessage());
						 }
					 }
					// Pairs are joined with &, giving for example A=x+y&B=... after the transform
					// name and a comma.
					if(paramsBuff.length() > 0) {
						paramsBuff.append("&");
					}
					paramsBuff.append(paramName + "=" + paramValue);
				}
			}
			
		    if(paramsBuff.length() > 0) {
				retStr = retStr + "," + paramsBuff.toString().trim();
			}
			// retJavaStr keeps the unwrapped text for the strDTransform line emitted at the end.
			retJavaStr = retStr;
			// For a transform MyDT with one literal parameter A of "x y", the result is
			// <%tools.appendString("MyDT,A=x+y");%>.
			retStr = "<%tools.appendString(\"" + retStr +"\");%>";
		}

	}
	
	// The tracking method is emitted only when at least one parameter referenced a property.
	if(!propRefList.isEmpty()) {
		if (pyGenJava != null )
			assembler.focusOnSupport();
		String methodName = "pzGetPreDataTransform";
		IGeneratedMethod method = assembler.createMethod(methodName, true);
	
		assembler.emitln("\n\npublic void ");

		// Now start the method content
		method.insertMethodName(method.put(""));
		assembler.addCode("() {");
		Iterator i = propRefList.iterator();
		assembler.emitln("try{");
		// The emitted method acts only when the AJAXTrackID parameter is set and non-empty,
		// registering each collected property with that request's change tracker; any exception
		// inside it is caught and ignored.
		assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
		assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_RefreshWhen = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
		while(i.hasNext()) {
			assembler.emitln( "ct_RefreshWhen.trackValueChanges(tools.getProperty(\"" +((String)i.next())+ "\"), -1);" );
		}
		assembler.emitln("}}catch(Exception e){} ");
		assembler.emitln("}");
		
		// The call appended to aDocument uses the name returned by close.
		methodName = method.close();
		// Focus is restored before the final two emits, so they go where output went before
		// focusOnSupport.
		assembler.restoreFocus();
		aDocument.append("<%" + methodName + "();%>");
	}
	// These lines are emitted whether or not a transform was found; with none, strDTransform is
	// assigned an empty string.
	assembler.emitln("String strDTransform = \"\";");
	assembler.emitln("strDTransform = \""+retJavaStr+"\";");
	
	// Returns the template fragment, or an empty string when no transform name was found.
	return retStr;

  }

  //
  // Metadata for all cases of a unique RuleName
  //
  
  private static final String[] pzMetadataString = {
    "pzGetPreDataTransform",  //08-01-01_RuleName
    "RULE-UTILITY-FUNCTION HARNESS PZGETPREDATATRANSFORM #20180713T133339.990 GMT",  //08-01-01_PRResId
    "08-01-01",  //08-01-01_Version
    "20180713T133339.990 GMT",  //08-01-01_PRCreationDT
    "Pega-UIEngine",  //08-01-01_PRRuleSet
    "Final"  //08-01-01_AvailState
  };

  @Override
  public final String[] pzGetMetaData()
  {
      return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns the Ruleset Name (0) and Version (1) specified for Unqualified
    // references from within this method
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
  
  
  //
  // Other code
  //
  
	private static boolean isLiteral(final String poString) {
		// Links the literal check in cell 0 on first use and caches any link failure there.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {		
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"isLiteral", booleanStringType(),
						"pega_rules_string","isLiteral--(String)"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// The (boolean) cast makes the return type seen by invokeExact match booleanStringType
			// exactly.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(poString);
		}
		catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}	
	
	/**
	 * Resolves the linkFunction bootstrap once and caches it, or its mapped failure, in cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);	
			}
			catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);	
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType linkFunctionType() {
		MethodType mtFun;
		Class<?>[] ptypes;
		ptypes = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};	
		mtFun = MethodType.methodType(CallSite.class, ptypes);
		return mtFun;
	}
	
	private static MethodType booleanStringType() {		
		Class<?>[] ptypes = new Class<?>[]{String.class};
        MethodType mtFun = MethodType.methodType(boolean.class, ptypes);		
        return mtFun;
	}
	
	// Caches each linked call site (or its linkage failure) in its own cell
	private static final class Linkage {
		/**
		 * Two cells: 0 holds the isLiteral site and 1 the bootstrap handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
		private final Object value;
		private final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only an empty cell is written, and the stored value is read back, so racing threads
		 * share the first result.
		 */
		static Linkage keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}
		
		/**
		 * A cached link failure is rethrown on every access.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Any Error propagates unchanged, while other throwables, including a bootstrap result
		 * that is not a CallSite, become BootstrapMethodError.
		 */
		static Object site(MethodHandle bmh, Object... pars) {
			Object callSite;
			try {
				callSite = bmh.invokeWithArguments(pars);
				if (!CallSite.class.isInstance(callSite)) throw new ClassCastException();
				if (!((CallSite)callSite).getTarget().type().equals(pars[2])) throw new WrongMethodTypeException();
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return callSite;
		}

		static Object constant(MethodHandle bmh, Object... pars) {
			Object value;
			try {
				if (bmh.type().parameterCount() < 2 || bmh.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				value = MethodHandles.identity((Class<?>)pars[2]).invoke(bmh.invokeWithArguments(pars));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return value;
		}

		/**
		 * Returns a LinkageError cause directly; otherwise maps the exception type to the matching
		 * error, defaulting to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			final Throwable cause = thrown.getCause();
			if (cause instanceof LinkageError) {
				return (LinkageError)cause;
			}
			LinkageError le = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				le = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				le = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				le = new NoSuchFieldError(thrown.getMessage());
			le.initCause(cause != null? cause: thrown);
			return le;
		}

		/**
		 * Rethrows any throwable unchecked; it never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T)e;
		}
	}
}
