/*
 * Generates the markup for a paragraph include cell, in one of two syntaxes chosen by
 * aUseJSPSyntax. With JSP syntax it appends a hidden span carrying an automation ID to aDocument,
 * then emits through the assembler an include-stream call whose input mode depends on the cell's
 * read-only flag and condition. Otherwise it appends a directive block that builds a key map and
 * calls appendStream. The automation ID comes from the library function pzGenerateAutomationID,
 * reached through a call site that is linked on first use. Linkage keeps that call site and its
 * bootstrap handle in a two-slot atomic array, and a linking failure stays cached there, so later
 * calls rethrow the same error.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class  pzGenerateParagraphInclude_080101_282611776909423651 extends com.belvarex.generated.pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function
{

// Implementation of Function methods ------------------------------------------------------------------
private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_harness.class);


/**
 * Arguments are positional: 0 the document buffer, 1 the syntax flag (unboxed, so a null Boolean
 * fails), 2 the cell page, 3 the generator page; the result is always null.
 */
public java.lang.Object invoke(java.lang.Object[] aArgs) throws Exception
{
pzGenerateParagraphInclude08_01_01((java.lang.StringBuffer)aArgs[0],
(java.lang.Boolean)aArgs[1],
(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[2],
(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[3]);
return null;

}

// Implementation of Update Generated Java method ------------------------------------------
 public static final void pzGenerateParagraphInclude08_01_01 (
java.lang.StringBuffer aDocument, boolean aUseJSPSyntax, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell
, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava
)
{
	final PRThread thrHandle = ThreadContainer.get();
	
	final com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI() ;	
	
  
	// pyUserData must hold a page that has pyReadOnlyCondition; strValue is the trimmed stream
	// name, spliced into the emitted strings unescaped.
	boolean isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
	String strReadOnlyWhen = pg_thisCell.getProperty("pyUserData").getPageValue().getProperty("pyReadOnlyCondition").getStringValue();
	String strValue = pg_thisCell.getString("pyValue").trim();
	
 if(aUseJSPSyntax)
 {
   
 
	// The assembler object is kept on the generator page under pyFUAInstance.
	IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

	//UI Automation Code
	String automationID = generateAutomationID(pg_thisCell, "");
	// The automation ID is written as raw attribute text inside the hidden span.
	aDocument.append("tools.appendString(\"<span style=display:none; " + automationID + "></span>\");");

	if (isReadOnly)
	{
		if (isReadOnly && !strReadOnlyWhen.equals(""))
		{
			// The condition goes in twice: as compiled expression code, and as an escaped Java
			// literal used for reporting. At run time the mode is NoInput when the condition is
			// true or input is disabled.
			assembler.emitln("pzAuto.emitIncludeStreamReference(\"" + strValue + "\", null, pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strReadOnlyWhen) + ",\"" + StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\", \"cell\", \"readonly\" ) || !tools.hasInputEnabled() ? \"NoInput\" : \"null\" , \"Rule-HTML-PARAGRAPH\",null);");
		}
		else
		{
			// Read-only with no condition always includes the stream in NoInput mode.
			assembler.emitln("pzAuto.emitIncludeStreamReference(\"" + strValue + "\", null, \"NoInput\", \"Rule-HTML-PARAGRAPH\",null);");
		}
	}
	else
	{
		// An editable cell's mode depends only on tools.hasInputEnabled() at run time.
		assembler.emitln("pzAuto.emitIncludeStreamReference(\"" + strValue + "\", null,!tools.hasInputEnabled() ? \"NoInput\" : \"null\" , \"Rule-HTML-PARAGRAPH\",null);");
	}

  }
  else
  {
	// These four appends form one directive block, from the opening brace to appendStream, so they
	// must stay in this order.
	aDocument.append("{% StringMap keys = new HashStringMap();");
	aDocument.append("keys.putString(\"pxObjClass\", \"Rule-HTML-Paragraph\");");
	aDocument.append("keys.putString(\"pyStreamName\",\"" + strValue + "\" );");

   aDocument.append("tools.appendStream(keys);%}");
  }

}


private static final String[] pzMetadataString = {
"pzGenerateParagraphInclude" ,
 "RULE-UTILITY-FUNCTION HARNESS PZGENERATEPARAGRAPHINCLUDE #20180713T133339.849 GMT" ,
 "08-01-01" ,
 "20180713T133339.849 GMT" ,
 "Pega-UIEngine" ,
 "Final"};

/**
 * Returns the same static array on every call.
 */
public final String[] pzGetMetaData() {
return(pzMetadataString); 
}


 /**
  * Builds a new two-element array holding entry 4 and then entry 2.
  */
 public static String[]  getRuleSetForUnqualifiedVersion(){
 return new String[] {
		pzMetadataString[4],
		pzMetadataString[2]}; 
 } 



// Invokes the library function pzGenerateAutomationID through a lazily linked call site
private static String generateAutomationID(ClipboardPage param0, String param1) {
	// Cell 0 caches the linked call site; null means linking has not been tried yet.
	Linkage linkage = Linkage.cells.get(0);
	if (linkage == null) {
		try {
			// If two threads race here, keep stores only the first result, and both threads go on
			// with that stored value.
			linkage = generateAutomationID$BootstrapLinkage();
		} catch (LinkageError linkageError) {
			// The error is cached so that every later call rethrows it without trying to link
			// again.
			linkage = Linkage.keep(0, null, linkageError);
		}
	}
	try {
		// invokeExact needs the exact type (ClipboardPage,String)String, which site() has already
		// checked; the String cast is part of that exact match.
		return (String) ((CallSite) linkage.get()).getTarget().invokeExact(param0, param1);
	} catch (Throwable exception) {
		// Rethrows whatever the target threw, unwrapped and unchecked.
		throw Linkage.pass(exception);
	}
}

/**
 * Calls the linkFunction handle with the lookup, name and type, plus a class name and signature
 * text passed as trailing bootstrap arguments.
 */
private static Linkage generateAutomationID$BootstrapLinkage() {
	MethodHandles.Lookup lookup = MethodHandles.lookup();
	return Linkage.keep(0,
		Linkage.site(linkageHandle(), lookup,
			"pzGenerateAutomationID",
			automationIdType(),
			"pega_uiengine_harness",
			"pzGenerateAutomationID--(ClipboardPage,String)"
		),
	null);
}

/**
 * Cell 1 caches the bootstrap handle. A cached failure here is rethrown by get, and
 * generateAutomationID then caches it in cell 0 as well.
 */
private static MethodHandle linkageHandle() {
	Linkage linkage = Linkage.cells.get(1);
	if (linkage == null) {
		try {
			linkage = linkageHandle$BootstrapLinkage();
		} catch (LinkageError linkageError) {
			linkage = Linkage.keep(1, null, linkageError);
		}
	}
	return (MethodHandle) linkage.get();
}

/**
 * Reflective failures from findStatic are turned into a LinkageError by failure, so both catch
 * paths cache an error in cell 1.
 */
private static Linkage linkageHandle$BootstrapLinkage() {
	try {
		return Linkage.keep(1,
			MethodHandles
				.lookup()
			.findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
	null);
	} catch (ReflectiveOperationException e) {
		return Linkage.keep(1, null, Linkage.failure(e));
	} catch (LinkageError linkageError) {
		return Linkage.keep(1, null, linkageError);
	}
}

/**
 * Bootstrap shape (Lookup, String, MethodType, Object[]) returning CallSite; the trailing array
 * takes the extra arguments.
 */
private static MethodType linkFunctionType() {
	List<Class<?>> classes = new ArrayList<>();
	classes.add(MethodHandles.Lookup.class);
	classes.add(String.class);
	classes.add(MethodType.class);
	classes.add((Object[].class));
	return MethodType.methodType(CallSite.class, classes.toArray(new Class<?>[]{}));
}

/**
 * Must match the invokeExact call in generateAutomationID exactly.
 */
private static MethodType automationIdType() {
	List<Class<?>> classes = new ArrayList<>();
	classes.add(ClipboardPage.class);
	classes.add(String.class);
	return MethodType.methodType(String.class, classes.toArray(new Class<?>[]{}));
}

/**
 * An immutable pair: either a linked target or the LinkageError to rethrow.
 */
private static final class Linkage {
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

	static Linkage keep(int cell, Object target, LinkageError error) {
		// compareAndSet from null only, so the first stored value wins; the returned value may be
		// another thread's.
		cells.compareAndSet(cell, null,
			new Linkage(target, error));
		return cells.get(cell);
	}

	final Object target;
	final LinkageError error;

	Linkage(Object target, LinkageError error) {
		this.target = target;
		this.error = error;
	}

	Object get() {
		if (error != null) {
			throw error;
		}
		return target;
	}

	/**
	 * arguments[2] is the expected MethodType. Any Error passes through; other throwables,
	 * including the two checks here, are wrapped in BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap,
		Object... arguments) {
		try {
			Object site = bootstrap.invokeWithArguments(arguments);
			if (!(site instanceof CallSite)) {
				throw new ClassCastException();
			}
			if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
				throw new WrongMethodTypeException();
			}
			return site;
		} catch (Error error) {
			throw error;
		} catch (Throwable throwable) {
			throw new BootstrapMethodError(throwable);
		}
	}

	static Object constant(MethodHandle bootstrap, Object... arguments) {
		try {
			// Requires at least two parameters with a Lookup first, then casts the bootstrap
			// result through an identity handle for the class given in arguments[2].
			if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
		} catch (Error error) {
			throw error;
		} catch (Throwable throwable) {
			throw new BootstrapMethodError(throwable);
		}
	}

	/**
	 * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
	 * NoSuchField map to their matching Error types, and anything else becomes
	 * IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException cause) {
		if (cause.getCause() instanceof LinkageError) {
			return (LinkageError) cause.getCause();
		}
		LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
		if (cause instanceof IllegalAccessException) {
			linkageError = new IllegalAccessError(cause.getMessage());
		}
		if (cause instanceof NoSuchMethodException) {
			linkageError = new NoSuchMethodError(cause.getMessage());
		}
		if (cause instanceof NoSuchFieldException) {
			linkageError = new NoSuchFieldError(cause.getMessage());
		}
		linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
		return linkageError;
	}

	/**
	 * The unchecked cast to T lets a checked exception escape undeclared; it never returns, and
	 * the return type lets callers write throw.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable throwable)
		throws T {
		throw (T) throwable;
	}
}

}
