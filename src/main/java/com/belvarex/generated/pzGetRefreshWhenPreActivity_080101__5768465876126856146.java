/*
 * Builds the pre-activity part of a refresh-when setting as "activity,class,params", wrapped in a
 * tools.appendString scriptlet. The activity name is taken from the section page or its parent
 * page. Parameter values that are not literals become runtime property references, and their names
 * are collected. When a Java generation page is supplied, its assembler emits a helper method that
 * tracks changes to those properties, plus a strRWPreActivity assignment. The call to isLiteral is
 * linked lazily through a bootstrap handle, and the linked result is cached in the nested Linkage
 * cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGetRefreshWhenPreActivity_080101__5768465876126856146 extends pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function
{
	private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_harness.class);
	public Object invoke(Object[] parameterSlots) throws Exception {
		String pzReturnValue = 
pzGetRefreshWhenPreActivity08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)parameterSlots[0],(String)parameterSlots[1],(java.lang.StringBuffer)parameterSlots[2],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)parameterSlots[3]);
		return (pzReturnValue);
	}
	/**
	 * Returns "" when bodyPage is null or no pre-activity name is found, and in that case nothing
	 * is added to aDocument.
	 */
	public static final String pzGetRefreshWhenPreActivity08_01_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPage, final String pageListClass, final java.lang.StringBuffer aDocument, final com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava)
	{
		PRThread thrHandle = ThreadContainer.get();
		thrHandle.getPublicAPI();
		StringBuffer paramsBuff = new StringBuffer();
		String retStr = "";
		String retJavaStr = "";
		List<String> propRefList = new ArrayList<String>();
		boolean bUseParentPage = false;
		// Used when the name comes from pyPreActivity; switched to "pyRefreshPreActivityParams"
		// when pyRefreshPreActivity supplies the name.
		String paramsPageName = "pyPreactivityParams";

		IAssemblyStreamSupport assembler = null;
		// The assembler is set only when pyGenJava is given, and every later use of it sits behind
		// a pyGenJava check.
		if(pyGenJava != null)
			assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

		if ( bodyPage != null)
		{
			String strPreActivity = "";
			strPreActivity = bodyPage.getString("pyRefreshPreActivity");
			// Fallback order: the section's pyRefreshPreActivity, then its pyPreActivity, then the
			// parent page's pyPreActivity.
			if(strPreActivity.equals("")){
				// Check pyPreActivity section property 
				strPreActivity = bodyPage.getString("pyPreActivity");

				/*If pyRefreshPreActivity or pyPreActivity is blank and if rootHTML is embedded in a Section,
				  check if pyPreActivity is defined on parent Section and set bUseParentPage = true 			 */

				if(strPreActivity.equals("") && bodyPage.getParentPage() != null){
					strPreActivity = bodyPage.getParentPage().getString("pyPreActivity");			
					// Makes the parameters come from the parent's pyPreactivityParams, so they
					// match the activity actually chosen.
					if(!strPreActivity.equals(""))
						bUseParentPage = true;
				}

			}
			else
			{
				paramsPageName = "pyRefreshPreActivityParams";
			}

			// For example, activity "MyAct" with class "Data-X" gives "MyAct,Data-X"; with no
			// class it gives "MyAct,".
			if(!strPreActivity.equals(""))
			{	retStr = strPreActivity + ",";

			if(pageListClass != null && !pageListClass.equals(""))
			{
				retStr = retStr + pageListClass;
			}			

			ClipboardPage preAcPg = null;
			if(!bUseParentPage) 
				preAcPg = bodyPage.getProperty(paramsPageName).getPageValue();
			else
				preAcPg = bodyPage.getParentPage().getProperty("pyPreactivityParams").getPageValue();


			if(preAcPg != null)
			{
				// Each entry becomes key=value, and entries are joined with "&" in the page's
				// iteration order.
				Set paramsSet = preAcPg.entrySet();
				Iterator interator = paramsSet.iterator();
				while (interator.hasNext())
				{
					Map.Entry pairs = (Map.Entry) interator.next();
					if(paramsBuff.length() > 0)
						paramsBuff.append("&");
					String value = String.valueOf(pairs.getValue());

					if(!isLiteral(value))
					{
						// Kept without duplicates, so each property gets tracked only once in the
						// generated method.
						if(!propRefList.contains(value))
							propRefList.add(value);
						value = "#~\" + tools.getProperty(\"" + value +  "\").getReference() + \"~#";
					}
					else
					{
						try 
						{
							// Strips one pair of surrounding double quotes, then URL-encodes; for
							// example "\"a b\"" becomes "a+b". If encoding throws, the value stays
							// as it was, quotes included.
							value = URLEncoder.encode(value.replaceAll("^\"(.*)\"$", "$1"), "UTF-8");
						}
						catch (UnsupportedEncodingException e) 
						{
							oLog.error("Exception thrown: " + e.getMessage());
						}   
					}

					String param1 = pairs.getKey() + "=" + value;
					paramsBuff.append(param1);
				}
			}
			if(paramsBuff.length() > 0)
			{
				// For example, this gives "MyAct,Data-X,A=1&B=#~...~#".
				retStr = retStr + "," + paramsBuff.toString().trim();
			}
			// Keeps the unwrapped text for the Java assignment emitted further down.
			retJavaStr = retStr;
			retStr = "<%" + "tools.appendString(\"" + retStr +"\")" + ";" + "%>";
			}
		}
		// The assembler's focus moves to the support area before the method is created and is
		// restored after close. The generated body tracks each collected property only when the
		// AJAXTrackID parameter is non-empty, and it swallows any exception. The call appended to
		// aDocument uses the name returned by close.
		if(!propRefList.isEmpty() && pyGenJava != null)
		{	
			if(pyGenJava != null)
				assembler.focusOnSupport();
			String methodName = "pzGetRefreshWhenPreActivity";
			IGeneratedMethod method = assembler.createMethod(methodName, true);
			assembler.emitln("\n\npublic void ");
			method.insertMethodName(method.put(""));
			assembler.addCode("() {");
			Iterator propRefIterator = propRefList.iterator();
			assembler.emitln("try{");
			assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
			assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_RefreshWhen = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\")); ");
			while(propRefIterator.hasNext())
			{
				String propRef = (String)propRefIterator.next();
				assembler.emitln("ct_RefreshWhen.trackValueChanges(tools.getProperty(\"" + propRef + "\"), -1);");		
			}
			assembler.emitln("}}catch(Exception e){} ");
			assembler.emitln("}");
			methodName = method.close();			
			assembler.restoreFocus();
			aDocument.append("<%"+methodName+"();%>");
		}
		if(pyGenJava != null)
		{
			// This runs whenever pyGenJava is given, even if no pre-activity was found, in which
			// case the emitted value is "".
			assembler.emitln("String strRWPreActivity = \"\";");
			assembler.emitln("strRWPreActivity = \"" + retJavaStr + "\";");
		}
		return retStr;
	}
	private static final String[] pzMetadataString = new String[] {
		"pzGetRefreshWhenPreActivity",
		"RULE-UTILITY-FUNCTION HARNESS PZGETREFRESHWHENPREACTIVITY #20180713T133340.025 GMT",
		"08-01-01",
		"20180713T133340.025 GMT",
		"Pega-UIEngine",
		"Final"
	};
	public final String [] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String [] { pzMetadataString[4], pzMetadataString[2] };
	}
	// Lazily links and caches the call site of the isLiteral library function, then invokes it
	private static boolean isLiteral( java.lang.String arg1 )
	{
		// Cell 0 caches the linked call site and cell 1 caches the bootstrap handle; a cached
		// failure is rethrown by get().
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap arguments are the lookup, the name, the expected type, then the
				// library name and the function signature. site() checks the target against the
				// third argument, the type.
				linked = Linkage.keep(0,
						Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string",
								"isLiteral--(String)"), null);
			} catch (LinkageError error) {
				// Storing the error means later calls rethrow it instead of trying to link again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target to be exactly (String)boolean, which site() verified.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg1);
		} catch (Throwable thrown) {
			// Rethrows the throwable unchanged, checked exceptions included.
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Resolves the static linkFunction method with the type built by linkFunctionType and caches
	 * the handle in cell 1.
	 */
	private static MethodHandle linkFunctionHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
						null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are converted to a LinkageError, so get() can throw them.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static MethodType linkFunctionType()
	{
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType isLiteralType()
	{
		Class<?>[] parameters = {String.class};
		return MethodType.methodType(boolean.class, parameters);
	}
	/**
	 * Holds either a linked value or the error from linking. The cells array is shared by every
	 * call in the class.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// Only the first writer for a cell wins, so concurrent linkers all return the same
			// stored Linkage.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// Rejects a call site whose target type differs from the requested type in
				// arguments[2].
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try {
				// The bootstrap must take at least two parameters, the first a Lookup. The result
				// then passes through an identity handle of the requested type, which converts it
				// to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			// A LinkageError cause is returned directly. Otherwise the exception type picks the
			// error, for example NoSuchMethodException becomes NoSuchMethodError, with the
			// original exception or its cause attached.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable without declaring it
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
