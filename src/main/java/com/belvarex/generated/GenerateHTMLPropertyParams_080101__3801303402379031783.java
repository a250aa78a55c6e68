/*
 * Writes param tags for a cell's non-empty HTML parameter properties into one buffer, and hidden
 * input fields into a second buffer for values that the linked isParam check accepts. Each value
 * is classified by isLiteral and isParam, two library functions bound on first use through a
 * bootstrap handle and cached in a shared atomic array of Linkage slots. Literal values become
 * value attributes with one pair of surrounding double quotes removed, and all others become ref
 * attributes. After the loop, a tracking-ID param and the top-level page's localization flag are
 * appended if any param was written; otherwise the flag is set through a scriptlet.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GenerateHTMLPropertyParams_080101__3801303402379031783 extends pega_uiengine_harness implements Function
{
	
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	/**
	 * Default Constructor
	*/
	public GenerateHTMLPropertyParams_080101__3801303402379031783() { }

	/**
	 * The overloaded invoke() method that overrides the same method in the Function interface.
	 * @param aArgs - Array consisting of parameters for invoking the function.
	 * @return an Object that is intended to be the value of the function.
	 * @exception Exception the exception class
	*/
	@Override
	public Object invoke (Object[] aArgs) throws Exception
	{
		// The arguments are positional: document buffer, cell page, then hidden-field buffer. A
		// wrong type fails the cast with ClassCastException, and the function itself returns null.
		GenerateHTMLPropertyParams08_01_01((StringBuffer)aArgs[0], (ClipboardPage)aArgs[1], (StringBuffer)aArgs[2]);
		return null;
	}

	/**
	* Function to generate HTML Params of a Property.
	* @param aDocument - String buffer
	* @param pg_thisCell - Clipboardcell page
	* @param hiddenVarString - string buffer
	*/
	// void
	public static final void GenerateHTMLPropertyParams08_01_01(StringBuffer aDocument , ClipboardPage pg_thisCell , StringBuffer hiddenVarString )
	{



		ClipboardProperty cp_HTMLParams = pg_thisCell.getProperty("pyHTMLParams");
		ClipboardPage pg_HTMLParams = (ClipboardPage)cp_HTMLParams.getPageValue();
		Collection propertiesCollection = (Collection)pg_HTMLParams.values();
		Iterator propertiesIter = propertiesCollection.iterator();
		boolean hasParams = false;
		while (propertiesIter.hasNext())
		{
			ClipboardProperty cp_thisProperty = (ClipboardProperty)propertiesIter.next();
			String propertyName = cp_thisProperty.getName();
			String propertyValue = cp_thisProperty.getStringValue();
			// Empty values and the placeholder property are skipped, so hasParams becomes true
			// only when at least one real param is written.
			if(propertyValue.length() > 0 &&!propertyName.equalsIgnoreCase("pyTempPlaceHolder"))
			{
				hasParams = true;
				if(isLiteral(propertyValue))
				{
					// Quotes are stripped only when they are at both ends. For example, "abc" with
					// its quotes becomes abc, while abc" stays as it is.
					if(propertyValue.charAt(0) == '"' && propertyValue.charAt(propertyValue.length()-1) == '"')
					{
						propertyValue = propertyValue.substring(1, propertyValue.length() - 1);
					}
					aDocument.append("<pega:param name=\""+propertyName+"\" value=\""+propertyValue+"\"/>");
				}
				else
				{
					if(isParam(propertyValue))
					{
						// The hidden field is named after the text following the first dot, so
						// param.Foo gives the name Foo and a reference to param.Foo. With no dot,
						// indexOf returns -1 and substring(0) keeps the whole value.
						int dotIndex = propertyValue.indexOf(".");
						hiddenVarString.append("<input type=\"hidden\" name=\""+propertyValue.substring(dotIndex+1)+"\" value='<pega:reference name=\""+propertyValue+"\"/>'>");
					}
					// Every non-literal value gets a ref tag, whether or not isParam also added a
					// hidden field for it.
					aDocument.append("<pega:param name=\""+propertyName+"\" ref=\""+propertyValue+"\"/>");
				}
			}
		}

		try {
			if(hasParams)
			{
				aDocument.append("<pega:param name=\"AJAXTrackID\"  ref=\"param.AJAXTrackID\" />");
				aDocument.append("<pega:param name=\"bLocalize\" value=\""+pg_thisCell.getTopLevelPage().getProperty("pyLocalized").toBoolean()+"\"/>");
			}
			else
			{
				// With no params, the localization flag is set through a scriptlet call instead of
				// a param tag.
				aDocument.append("<%tools.putParamValue(\"bLocalize\",\""+pg_thisCell.getTopLevelPage().getProperty("pyLocalized").toBoolean()+"\");%>");
			}
		} catch (Exception e) {
		}		 
 
} // function: GenerateHTMLPropertyParams08_01_01.

	
	/**
	 * getRuleSetForUnqualifiedVersion reads index 4 as the rule set name and index 2 as its
	 * version.
	 */
	private static final String[] pzMetadataString =
	{
		"GenerateHTMLPropertyParams", 
		"RULE-UTILITY-FUNCTION HARNESS GENERATEHTMLPROPERTYPARAMS #20180713T133337.901 GMT", 
		"08-01-01", 
		"20180713T133337.901 GMT", 
		"Pega-UIEngine", 
		"Final"
	}; 

	/**
	* Returns meta data at index 0.
	* GenerateHTMLPropertyParams
	* Returns meta data at index 1.
	* RULE-UTILITY-FUNCTION HARNESS GENERATEHTMLPROPERTYPARAMS #20180713T133337.901 GMT
	* Returns meta data at index 2.
	* 08-01-01
	* Returns meta data at index 3.
	* 20180713T133337.901 GMT
	* Returns meta data at index 4.
	* Pega-UIEngine
	* Returns meta data at index 5.
	* Final
	*/
	@Override
	public final String[] pzGetMetaData()
	{
		// This returns the static array itself, so a caller that writes into it changes the array
		// for all callers.
		return pzMetadataString;
	}
	/**
	* Returns the RuleSet name and version of the current Function.
	*/
	public static String[] getRuleSetForUnqualifiedVersion() {
		String[] sRulesetVer = new String[2];
		sRulesetVer[0] = pzMetadataString[4]; // rule set name
		sRulesetVer[1] = pzMetadataString[2]; // rule set version

		return sRulesetVer;
	}
	/**
	 * On the first call, the call site in slot 0 is built from the bootstrap handle in linkage().
	 * Later calls reuse the cached Linkage.
	 */
	private static boolean isLiteral (final java.lang.String value)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				// A LinkageError here is cached in slot 0, so each later call rethrows that same
				// error instead of linking again.
				linked = Linkage.keep(0, Linkage.site(linkage(), MethodHandles.lookup(), "isLiteral", booleanType(), "pega_rules_string", "isLiteral--(String)"), null);
			}
			catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
		}
		try
		{
			// invokeExact needs the exact type (String)boolean. The String argument and the
			// boolean cast give that type, which site already checked against booleanType.
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);

		} catch (Throwable e) {
			// pass rethrows the throwable unchanged, checked or not, without wrapping it.
			throw Linkage.pass(e);

		}
	}

	private static MethodHandle linkage()
	{
		// Slot 1 caches the one bootstrap handle that both call sites use.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageType()), null);

			} catch (ReflectiveOperationException e) {
				// A reflective exception is turned into a matching LinkageError so it can be
				// cached like any other linking failure.
				linked = Linkage.keep(1, null, Linkage.failure(e));

			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);

			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType linkageType()
	{
		// findStatic needs linkFunction to have exactly this type, (Lookup, String, MethodType,
		// Object[]) returning CallSite; otherwise it throws NoSuchMethodException.
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType booleanType()
	{
		Class<?>[] parameters = new Class<?>[] { String.class }; return MethodType.methodType(boolean.class, parameters);
	}

	private static boolean isParam (final java.lang.String value)
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				// isParam uses slot 2, separate from isLiteral's slot 0, but links through the
				// same handle and the same booleanType.
				linked = Linkage.keep(2, Linkage.site(linkage(), MethodHandles.lookup(), "IsParam", booleanType(), "pega_procom_harness", "IsParam--(String)"), null);
			}
			catch (LinkageError e) { linked = Linkage.keep(2, null, e); }
		}
		try
		{
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);

		} catch (Throwable e) {
			throw Linkage.pass(e);

		}
	}

	private static final class Linkage
	{
		/**
		 * Slot 0 holds isLiteral's call site, slot 1 the bootstrap handle and slot 2 isParam's
		 * call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		Linkage (final Object value, final LinkageError error)
		{
			this.value = value; this.error = error;
		}

		static Linkage keep (final int cell, final Object value, final LinkageError error)
		{
			// compareAndSet keeps only the first Linkage stored in a slot. If two threads link at
			// once, the later result is dropped and both read back the winner.
			cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
		}

		Object get()
		{
			if (error != null) { throw error; } return value;
		}

		static Object site (MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// arguments[2] is the MethodType passed by the callers, so the returned target
				// must have exactly that type.
				Object callsite = bootstrap.invokeWithArguments(arguments); if (!(callsite instanceof CallSite)) { throw new ClassCastException(); }

				if (!((CallSite)callsite).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }

				return callsite;

			} catch (Error e) {
				throw e;

			} catch (Throwable e) {
				throw new BootstrapMethodError(e);

			}
		}

		static Object constant (MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// The bootstrap must take at least two parameters with a Lookup first. Its result
				// is then cast to the class given in arguments[2] through an identity handle.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }

				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

			} catch (Error e) {
				throw e;

			} catch (Throwable e) {
				throw new BootstrapMethodError(e);

			}
		}

		static LinkageError failure (ReflectiveOperationException e)
		{
			// A LinkageError cause is reused as it is. Otherwise IllegalAccess, NoSuchMethod and
			// NoSuchField exceptions map to their Error counterparts, and anything else becomes
			// IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
			LinkageError error = new IncompatibleClassChangeError (e.getMessage()); if (e instanceof IllegalAccessException) { error = new IllegalAccessError (e.getMessage()); } if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError (e.getMessage()); }

			if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError (e.getMessage()); }

			error.initCause(e.getCause() == null ? e : e.getCause());

			return error;
		}

		static <T extends Throwable> RuntimeException pass (Throwable t) throws T { throw (T)t; }
	}
}
