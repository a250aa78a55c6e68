/*
 * Validates the third-party parameter mappings kept on a parameter page and reports each bad
 * mapping as a localized message on the cell page. A first pass gathers non-blank scalar values,
 * plus page entries prefixed with their page list name and "()", into a map keyed by property
 * name. A second pass checks that each non-literal reference names a single-valued property of the
 * class its page resolves to. String and utility library functions are reached through call sites
 * that are linked on first use and cached in a six-slot atomic array. A linkage failure is cached
 * in the same slot and rethrown on every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzValidateThirdPartyParams_080101__5495517371440081002 extends pega_uiengine_harnessvalidate implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);

	/**
	 * The arguments are unpacked by position: parameter page, cell page, then class name. A wrong
	 * type fails the cast with ClassCastException, and the function has no result, so null is
	 * returned.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzValidateThirdPartyParams08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2]);
		return null;
	}


	public static final void pzValidateThirdPartyParams08_01_01(ClipboardPage paramPg, ClipboardPage pg_thisCell, String strClassName) 
	{

		// tools stays null when no thread is bound to the container, and every message and
		// dictionary call below goes through it.
		PublicAPI tools = null;
		{
			PRThread thisThread = ThreadContainer.get();
			if(thisThread!=null) tools = thisThread.getPublicAPI();
		}
		// Nothing is validated unless pyThirdPartyParams is present, and paramPg is then rebound
		// to that embedded page, so the loop below walks its properties.
		if (paramPg.getIfPresent("pyThirdPartyParams")!=null)
		{
			paramPg = paramPg.getProperty("pyThirdPartyParams").getPageValue();
			Set propSet = paramPg.keySet();
			Iterator iter_prop = propSet.iterator();
			String curr_value = "";
			String curr_name = "";
			// The class name and pyPagesAndClasses are read from the cell's top-level page and are
			// passed to both page-reference lookups in the second pass.
			ClipboardPage pg_Top = pg_thisCell.getTopLevelPage();
			String propClassName = "";
			String className = pg_Top.getString("pyClassName");
			ClipboardProperty pagesAndClasses = pg_Top.getProperty("pyPagesAndClasses");
			String pagePath = ""; 
			String propName = "";
			// Maps a property name to its reference string. A later put under the same name
			// replaces the earlier value, and iteration order in the second pass is not fixed.
			Map propMap = new HashMap();
			while(iter_prop.hasNext()) 
			{
				curr_name = iter_prop.next().toString();
				ClipboardProperty cp = paramPg.getProperty(curr_name);
				if(cp.isScalar())
				{
					curr_value = cp.getStringValue();
					// Values that are empty or only whitespace are left out, so they are never
					// validated.
					if (curr_value.trim().length() > 0)
					{
						propMap.put(curr_name, curr_value);
					}
				}
				else if(cp.isPage()) 
				{
					Iterator iter_prop_page = cp.iterator();
					// The trimmed list name is prepended to every entry of this page, for example
					// list "Items" with value ".Amount" gives "Items().Amount".
					String pagelistname = cp.getPageValue().getProperty("pyPageListName").getStringValue().trim();
					boolean hasProps = false;
					while(iter_prop_page.hasNext())
					{
						ClipboardProperty cPage = (ClipboardProperty)iter_prop_page.next();
						if(!("pyPageListName".equals(cPage.getName())))
						{
							if(cPage.getStringValue().trim().length() > 0)
							{
								if(pagelistname.length() > 0)
								{ 
									propMap.put(cPage.getName(), pagelistname + "()" + cPage.getStringValue().trim());
								}
								// hasProps is set even when the list name is blank, so a page with
								// values but no list name is reported once under curr_name instead
								// of being put in the map.
								hasProps = true;
							}
						}
					}
					if(hasProps && pagelistname.length() == 0)
					{
						pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Value cannot be blank"), curr_name);
					}
				}
			}
			iter_prop = propMap.keySet().iterator();
			while(iter_prop.hasNext()) 
			{  
				curr_name = (String)iter_prop.next();
				curr_value = (String)propMap.get(curr_name);
				// The pyTempPlaceHolder entry and any value the string library classes as literal
				// are skipped.
				if (!curr_name.equals("pyTempPlaceHolder") && !isLiteral(curr_value))
				{
					// The page path and property name come from the library calls split on the
					// last '.'.
					pagePath = whatComesBeforeLast(curr_value,'.');
					propName = whatComesAfterLast(curr_value,'.');

					// indexOf > 0 means a "()" at position 0 does not take this branch.
					if (pagePath.indexOf("()") > 0) //Not an exact check as we have single property referenced in the operation defined
					{
						// The final two characters are dropped, so a path ending in "()" such as
						// "Items()" becomes "Items" before its class is looked up.
						pagePath = pagePath.substring(0, pagePath.length() - 2);
						propClassName = findClassOfPageReference(pagePath, pagesAndClasses, className, tools);
						// A null or blank class means the page list reference could not be
						// resolved, so no property check is made.
						if (propClassName == null || propClassName.trim().length() == 0)
						{
							pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", pagePath + " is not a valid page list/group reference"), curr_name);
						}
						else
						{
							// validateReference must pass before getImmutablePropertyInfo is
							// called, and any mode other than 's' is reported as not single
							// valued.
							if (tools.getDictionary().validateReference(propClassName, propName) == false)
							{
								pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Property reference " + propName +" is invalid as it is not defined in the class " + propClassName ), curr_name);
							}
							else
							{
								ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(propClassName, propName);
								if (propInfo.getMode() != 's')
								{
									pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Property reference " + propName +" is not single valued"), curr_name);
								}
							}
						}
					}
					else
					{
						//Code for alternate page reference in other operations
						if (!pagePath.trim().equals(""))
						{
							// A non-empty page path is resolved through the alternate lookup. An
							// empty path is checked directly against the strClassName argument.
							propClassName = findClassOfPageReferenceAlt(pagePath, pagesAndClasses, className, tools);
							if (propClassName == null || propClassName.trim().equals(""))
							{
								pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Invalid Page name " + pagePath ), curr_name);
							}
							else
							{
								if (tools.getDictionary().validateReference(propClassName, propName) == false)
								{
									pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Property reference " + propName +" is invalid as it is not defined in the class " + propClassName ), curr_name);
								}
								else
								{
									ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(propClassName, propName);
									if (propInfo.getMode() != 's')
									{
										pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Property reference " + propName +" is not single valued"), curr_name);
									}
								}
							}
						}
						else 
						{
							if (tools.getDictionary().validateReference(strClassName, propName) == false)
							{
								pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Property reference " + propName +" is invalid as it is not defined in the class " + strClassName ), curr_name);
							}
							else
							{
								ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(strClassName, propName);
								if (propInfo.getMode() != 's')
								{
									pg_thisCell.addMessage(tools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "Property reference " + propName +" is not single valued"), curr_name);
								}
							}
						}
					}
				}
			}
		}
	}//END OF RULE - stepFunction pzValidateThirdPartyParams


	//Metadata about Java Harness rule
	private static final String[] pzMetadataString =
	{
		"pzValidateThirdPartyParams",
		"RULE-UTILITY-FUNCTION HARNESSVALIDATE PZVALIDATETHIRDPARTYPARAMS #20180713T133341.437 GMT",
		"08-01-01",
		"20180713T133341.437 GMT",
		"Pega-UIEngine",
		"Final"
	};

	/**
	 * Returns the shared static array itself, so a change made by one caller is seen by every
	 * caller.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Builds a new two-element array from metadata entries 4 and 2, in that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

	/**
	 * Slot 0 is linked on the first call. A LinkageError raised while linking is stored in the
	 * slot, so later calls rethrow it without retrying.
	 */
	private static boolean isLiteral(String value)
	{
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			}
			catch (LinkageError failure)
			{
				linked = CallLinkage.keep(0, null, failure);
			}
		}
		try
		{
			// invokeExact needs the call's type to be exactly (String)boolean, which is why the
			// result is cast to the primitive boolean. Without that cast the call fails with
			// WrongMethodTypeException.
			return ((boolean)((CallSite)linked.get()).getTarget().invokeExact(value));
		}
		catch (Throwable e)
		{
			// pass rethrows any Throwable, checked ones included, unchanged and without wrapping.
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Slot 1 caches the handle to linkFunction, the bootstrap used by every other slot. Reflective
	 * failures are converted to a matching LinkageError before they are cached.
	 */
	private static MethodHandle bootstrapHandle()
	{
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			}
			catch (ReflectiveOperationException failure)
			{
				linked = CallLinkage.keep(1, null, CallLinkage.failure(failure));
			}
			catch (LinkageError failure)
			{
				linked = CallLinkage.keep(1, null, failure);
			}
		}
		return ((MethodHandle)linked.get());
	}

	/**
	 * Matches the bootstrap signature (Lookup, String, MethodType, Object[]) returning CallSite.
	 * findStatic fails unless the target has exactly this type.
	 */
	private static MethodType linkFunctionType()
	{
		Class<?>[] parameters =
		{
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			Object[].class
		};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType isLiteralType()
	{
		Class<?>[] parameters =
		{
			String.class
		};
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Slot 2 is linked and cached the same way as isLiteral, but with a (String,char)String type.
	 */
	private static String whatComesBeforeLast(String text, char delimiter)
	{
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "whatComesBeforeLast", stringCharType(), "pega_rules_string", "whatComesBeforeLast--(String,char)"), null);
			}
			catch (LinkageError failure)
			{
				linked = CallLinkage.keep(2, null, failure);
			}
		}
		try
		{
			return ((String)((CallSite)linked.get()).getTarget().invokeExact(text, delimiter));
		}
		catch (Throwable e)
		{
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Shared by both string-splitting slots, 2 and 3.
	 */
	private static MethodType stringCharType()
	{
		Class<?>[] parameters =
		{
			String.class,
			char.class
		};
		return MethodType.methodType(String.class, parameters);
	}

	private static String whatComesAfterLast(String text, char delimiter)
	{
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "whatComesAfterLast", stringCharType(), "pega_rules_string", "whatComesAfterLast--(String,char)"), null);
			}
			catch (LinkageError failure)
			{
				linked = CallLinkage.keep(3, null, failure);
			}
		}
		try
		{
			return ((String)((CallSite)linked.get()).getTarget().invokeExact(text, delimiter));
		}
		catch (Throwable e)
		{
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Slot 4 is linked with the four-argument type from findClassType and returns the class name
	 * for a page reference.
	 */
	private static String findClassOfPageReference(String pageRef, ClipboardProperty pagesAndClasses, String className, PublicAPI tools)
	{
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "findClassOfPageReference", findClassType(), "pega_rules_utilities", "findClassOfPageReference--(Strine3f043b445cf2d5f4b7ae0fe1d218d58"), null);
			}
			catch (LinkageError failure)
			{
				linked = CallLinkage.keep(4, null, failure);
			}
		}
		try
		{
			return ((String)((CallSite)linked.get()).getTarget().invokeExact(pageRef, pagesAndClasses, className, tools));
		}
		catch (Throwable e)
		{
			throw CallLinkage.pass(e);
		}
	}

	private static MethodType findClassType()
	{
		Class<?>[] parameters =
		{
			String.class,
			ClipboardProperty.class,
			String.class,
			PublicAPI.class
		};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Slot 5 is linked and cached separately from slot 4, but with the same name, type and library
	 * arguments.
	 */
	private static String findClassOfPageReferenceAlt(String pageRef, ClipboardProperty pagesAndClasses, String className, PublicAPI tools)
	{
		CallLinkage linked = CallLinkage.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "findClassOfPageReference", findClassType(), "pega_rules_utilities", "findClassOfPageReference--(Strine3f043b445cf2d5f4b7ae0fe1d218d58"), null);
			}
			catch (LinkageError failure)
			{
				linked = CallLinkage.keep(5, null, failure);
			}
		}
		try
		{
			return ((String)((CallSite)linked.get()).getTarget().invokeExact(pageRef, pagesAndClasses, className, tools));
		}
		catch (Throwable e)
		{
			throw CallLinkage.pass(e);
		}
	}

	private static final class CallLinkage
	{
		/**
		 * Holds one cached linkage per slot index. Indexes 0 to 5 belong to isLiteral,
		 * bootstrapHandle, whatComesBeforeLast, whatComesAfterLast, findClassOfPageReference and
		 * findClassOfPageReferenceAlt.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(6);

		final Object value;

		final LinkageError error;

		CallLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty slot, and the slot's current content is
		 * returned. Threads that race therefore all use the first linkage stored, even when their
		 * own attempt ended differently.
		 */
		static CallLinkage keep(int cell, Object value, LinkageError error)
		{
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return (cells.get(cell));
		}

		Object get()
		{
			// A cached failure is thrown as the same error instance on every call.
			if (error != null)
			{
				throw error;
			}
			return (value);
		}

		/**
		 * arguments[2] is the MethodType the caller expects. The result must be a CallSite whose
		 * target has exactly that type. Errors pass through unchanged and other throwables become
		 * a BootstrapMethodError, which callers catch as a LinkageError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return (made);
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return (MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
		 * NoSuchField map to their matching errors, and anything else maps to
		 * IncompatibleClassChangeError, with the original cause, or the exception itself,
		 * attached.
		 */
		static LinkageError failure(ReflectiveOperationException failure)
		{
			if (failure.getCause() instanceof LinkageError)
			{
				return ((LinkageError)failure.getCause());
			}
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(failure.getMessage());
			}
			if (failure instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(failure.getMessage());
			}
			if (failure instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(failure.getMessage());
			}
			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return (error);
		}

		/**
		 * Because T is erased, the cast lets a checked exception be thrown without being declared.
		 * The method never returns, and its return type lets callers write throw before it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T
		{
			throw (T)(failure);
		}
	}

} // END OF RULE - stepFunction pzValidateThirdPartyParams
