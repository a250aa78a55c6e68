/*
 * Validates a harness definition stored on a clipboard page and attaches messages to the
 * properties that fail checks. invoke unpacks the page and the design-mode flag and calls the
 * static entry point. The entry point reads the harness settings, walks each section, then the
 * buttons, then the standard buttons. Checks it does not perform itself go to routines that are
 * resolved on first use through a bootstrap method handle and cached in a shared eight-slot atomic
 * array, one slot per call site. A failed resolution is cached too, so later calls rethrow the
 * same error instead of retrying.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzValidateHarness_080101_769784247760146142  extends pega_uiengine_harnessvalidate implements Function
{
	/**
	 * params[0] must be a ClipboardPage and params[1] a Boolean, which is unboxed, so a null
	 * second element fails with NullPointerException before any validation runs. It always returns
	 * null because results are left as messages on the page's properties.
	 */
	@SuppressWarnings({"fallthrough", "unchecked"})
	public Object invoke(Object[] params) throws java.lang.Exception
	{
		pzValidateHarness08_01_01(((ClipboardPage)(params[0])) ,((Boolean)(params[1])));
		return null;
	}

	/**
	 * The logger is keyed on the parent class and is used only to report a missing tools
	 * reference.
	 */
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);


	/**
	 * Work runs only when the current thread yields a tools reference; otherwise the method logs
	 * and returns without touching the page. Sections are processed before buttons because the
	 * standard-button pass reads bNoHeaders, which the section loop clears as soon as any section
	 * has a header.
	 */
	public static final void pzValidateHarness08_01_01 (ClipboardPage harnessPage, boolean bDesignMode) {
		ClipboardProperty cp_harnessSections;
		ClipboardProperty cp_harnessButtons;
		ClipboardProperty cp_harnessStandardButtons;
		// Stays true until some section has a container type other than empty or NONE; only the
		// standard-button loop reads it.
		boolean bNoHeaders = true;

		PublicAPI tools = null;
		//localize
		boolean bLocalize = false;
		boolean bJSRCompliance = false;
		// These defaults are overwritten from the page before any use, and when no tools reference
		// exists they are never read.
		int versionNumber = 9;
		String harnessClass = "";
		String usingPage;
		// A null thread leaves tools null, which sends control to the fatal log branch.
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		if (tools != null) {
			harnessClass = harnessPage.getString(".pyClassName");
			versionNumber = harnessPage.getProperty(".pyHTMLVersion").toInteger();
			bJSRCompliance = harnessPage.getProperty(".pyJSRCompliant").toBoolean();
			bLocalize = harnessPage.getProperty(".pyLocalized").toBoolean();
			cp_harnessSections = harnessPage.getProperty("pySections");
			Iterator sectionIter = cp_harnessSections.iterator();
			while (sectionIter.hasNext()) {
				ClipboardProperty cp_thisSection = (ClipboardProperty) sectionIter.next();
				ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
				// Rule lookups for a section default to the harness class, and a non-empty using
				// page whose class resolves to a non-empty string overrides it. For example,
				// harness class A with using page P resolving to B gives keys with pyClassName B,
				// while P resolving to "" keeps A. Only the custom-header and deferred-activity
				// checks use this value; the standard-header and include checks still receive
				// harnessClass.
				String sectionClass = harnessClass;
				ClipboardProperty cp_sectionPage = pg_thisSection.getProperty("pyUsingPage");
				usingPage = cp_sectionPage.getStringValue();


				if(!(usingPage.equals(""))) {
					String pageClass = getPageClass(usingPage,harnessPage);
	        if(!(pageClass.equals(""))) {
	          sectionClass = pageClass;
          }
        }

				//		validate sections - validates the header of the standard type sections only.
				String containerType;
				ClipboardProperty cp_containerType = pg_thisSection.getProperty("pyContainerType");
				containerType = cp_containerType.getStringValue();

				// An empty value or exactly NONE means no header; any other value, including
				// lower-case none, counts as a header.
				if (!(containerType.equals("") || containerType.equals("NONE"))) {
					// at least one section has a header
					bNoHeaders = false;
				}

				// Under JSR compliance, a section that both defers loading and has a header gets a
				// message on its load-deferred property; deferred sections without a header pass.
				if (bJSRCompliance) {
					ClipboardProperty cp_LoadDeferred = pg_thisSection.getProperty(".pyLoadDeferred");
					boolean isLoadDeferred = cp_LoadDeferred.toBoolean();
					if(isLoadDeferred && !(containerType.equals("") || containerType.equals("NONE"))){
						cp_LoadDeferred.addMessage("Harness-LoadDeferredNotJSRCompliant");
					}
				}

				// CUSTOM requires a non-blank custom header name. The name is trimmed before both
				// the emptiness test and the lookup key, and a blank value gets a please-enter
				// message and skips the rule lookup.
				if(containerType.equalsIgnoreCase("CUSTOM")){

					ClipboardProperty cp_customHeaderHTML = pg_thisSection.getProperty("pyCustomHeader");
					String customHeaderHTML = cp_customHeaderHTML.getStringValue().trim();

					if (customHeaderHTML.length() == 0) {
						cp_customHeaderHTML.addMessage("Validate-PleaseEnterAValue");
					} else if(customHeaderHTML.length() > 0) {

						// The keys identify the HTML rule by object class, the section's resolved
						// class and the trimmed stream name. The returned page is not used here.
						HashStringMap keys = new HashStringMap();
						keys.putString("pxObjClass", "Rule-Obj-HTML");
						keys.putString("pyClassName", sectionClass);
						keys.putString("pyStreamName", customHeaderHTML);
						validateRuleExistenceForHeader(keys, cp_customHeaderHTML, pg_thisSection, customHeaderHTML,false, bDesignMode);
					}
				} else
				//The load deferred activity is only checked when one is defined.
				if(containerType.equalsIgnoreCase("STANDARD")) {

          // For STANDARD sections the retrieval activity is checked only when loading is deferred
          // and the trimmed activity name is non-blank; standard header elements are validated
          // either way.
          boolean loadDefer = pg_thisSection.getProperty("pyLoadDeferred").toBoolean();
          if(loadDefer) {
            ClipboardProperty cp_pyDeferLoadRetrievalActivity = pg_thisSection.getProperty("pyDeferLoadRetrievalActivity");
            String strActivity = cp_pyDeferLoadRetrievalActivity.getStringValue().trim();

            if (strActivity.length() > 0) {
              HashStringMap keys = new HashStringMap();
              keys.putString("pxObjClass", "Rule-Obj-Activity");
              keys.putString("pyClassName", sectionClass);
              keys.putString("pyActivityName", strActivity);
              validateRuleExistenceForActivity(keys, cp_pyDeferLoadRetrievalActivity, pg_thisSection, strActivity,false, bDesignMode);
            }
          }


          //validate Standard Section headers
					validateStandardHeaderElements(pg_thisSection, harnessClass, bJSRCompliance, bLocalize, bDesignMode);
				}

				// Runs for every section whatever its container type, after the type-specific
				// checks.
				validateSectionIncludes(pg_thisSection, harnessClass, bJSRCompliance, bLocalize, bDesignMode);
			} //end -- while (sectionIter.hasNext() )

			//Validate the Buttons
			//when there is only one button and when the caption is empty, no need to throw an error.
			cp_harnessButtons = harnessPage.getProperty("pyButtons");
			Iterator buttonIter = cp_harnessButtons.iterator();
			while (buttonIter.hasNext()) {
				ClipboardProperty cp_thisButton = (ClipboardProperty) buttonIter.next();
				// A lone button with an empty caption is skipped, but once the list has two or
				// more entries every button is validated, even those with empty captions. For
				// example, one button with caption "" gives no call, while two buttons with
				// captions "" and "OK" give two calls.
				if(!(cp_harnessButtons.size()<=1 && cp_thisButton.getPageValue().getString("pyCaption").equals(""))) {
					validateButton(cp_thisButton, harnessClass, bJSRCompliance, "BUTTON", versionNumber, bLocalize, bDesignMode);
				}
			} //end while

			//Validate the Standard buttons
			cp_harnessStandardButtons = harnessPage.getProperty("pyStandardButtons");
      Iterator stdbuttonIter = cp_harnessStandardButtons.iterator();
			//if jsr-compliance is set, do not validate standard buttons if there are no headers defined.
			//if atleast one header is defined, the errors for the standard buttons will be displayed.
			while (stdbuttonIter.hasNext() && (!(bJSRCompliance && bNoHeaders))) {
				ClipboardProperty cp_thisButton = (ClipboardProperty) stdbuttonIter.next();
				// dont process standard button if they dont have an icon.
				//when there is only one standard button and its type is empty, no need to throw an error.
				ClipboardPage thisButtonPage = cp_thisButton.getPageValue();
				// Buttons of type NO_ICON are never validated. A single standard button with an
				// empty type is skipped too, while in a larger list an empty type is passed on
				// with the type tag ICON.
				if(!(thisButtonPage.getString("pyButtonType").equals("NO_ICON"))) {
					if(!(cp_harnessStandardButtons.size()<=1 && thisButtonPage.getString("pyButtonType").equals(""))) {
						validateStandardButton(cp_thisButton, harnessClass, bJSRCompliance, "ICON", versionNumber, bLocalize, bDesignMode);
					}
				}
			} //end stdbuttonIterator

		} else {
			oLog.fatal(" Could not obtain the tools reference");
		}
	}


	/**
	 * Descriptive entries for this function; getRuleSetForUnqualifiedVersion reads the fifth and
	 * third entries.
	 */
	private static final String[] pzMetadataString = {
			"pzValidateHarness",
			"RULE-UTILITY-FUNCTION HARNESSVALIDATE PZVALIDATEHARNESS--(CLIPBOARDPAGE,BOOLEAN) #20180713T133341.407 GMT"
      , "08-01-01"
      , "20180713T133341.407 GMT"
      , "Pega-UIEngine"
			, "Final"};
	/**
	 * Returns the same static array instance on every call, not a copy.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Builds a new two-element array with the fifth metadata entry first, then the third.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

	// Start of generated code for: GetPageClass
	private static String getPageClass(String usingPage, ClipboardPage harnessPage) {
		// Cell 0 holds the resolved call site for the page-class lookup. Racing threads may both
		// resolve it, but keep stores only the first result, and both threads then use that one.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
			try {
				linked = Linkage.keep(
						0,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"GetPageClass",
								getPageClassType(),
								"pega_procom_harness",
								"GetPageClass--(String,ClipboardPage)"),
						null);
			} catch (LinkageError error) {
				// A linkage failure is cached in the cell, so every later call rethrows the same
				// error from get() instead of resolving again.
				linked = Linkage.keep(0, null, error);
			}
		try {
			// invokeExact needs argument and return types that match the site's type exactly,
			// which site() checked against getPageClassType when linking.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(usingPage, harnessPage);
		} catch (Throwable thrown) {
			// Rethrows whatever the target threw, checked or not, without wrapping it.
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

	private static final class Linkage {
		/**
		 * The array has eight lazily filled slots indexed by call site: 0 page class, 1 bootstrap
		 * handle, 2 header check, 3 activity check, 4 standard header, 5 section includes, 6
		 * button and 7 standard button.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);

		/**
		 * Holds either a resolved value or the error from resolving it; get() checks the error
		 * first.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first stored entry wins. The cell is re-read so that a
		 * losing caller gets the winner's entry, not its own.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with the lookup, name, method type and extra strings, so
		 * arguments[2] must be the expected MethodType. The ClassCastException and
		 * WrongMethodTypeException raised here are caught below and wrapped, as is any other
		 * non-Error throwable, so callers only need to catch LinkageError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2) {
					throw new BootstrapMethodError();
				}
				if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Converts a reflective lookup failure into a matching LinkageError. An existing
		 * LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is
		 * attached, or the exception itself when it has no cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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

		/**
		 * The unchecked cast lets a checked throwable leave a method that declares none. It never
		 * returns; the RuntimeException return type only lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Cell 1 caches the handle to IdyLibraryCallLinkageHandler.linkFunction, which every call
	 * site's resolution shares; a reflective failure is stored as the converted LinkageError.
	 */
	private static MethodHandle linkageHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
			try {
				linked = Linkage.keep(
						1,
						MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,
								"linkFunction",
								linkageHandleType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		return (MethodHandle) linked.get();
	}

	/**
	 * The type (Lookup, String, MethodType, Object[]) returning CallSite, which findStatic must
	 * match.
	 */
	private static MethodType linkageHandleType() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * The type (String, ClipboardPage) returning String, which the page-class call site must have
	 * exactly.
	 */
	private static MethodType getPageClassType() {
		Class<?>[] parameters = {
				String.class, ClipboardPage.class };
		return MethodType.methodType(String.class, parameters);
	}

	// Start of generated code for: ValidateRuleExistence
	private static ClipboardPage validateRuleExistenceForHeader(
		HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean isInline, boolean bDesignMode) {
		// Same linking pattern in cell 2; cell 3 links the same target separately, so each caller
		// keeps its own cached site or error.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
			try {
				linked = Linkage.keep(
						2,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"ValidateRuleExistence",
								validateRuleExistenceType(),
								"pega_uiengine_harnessvalidate",
								"ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		try {
			// Both callers pass false for isInline.
			return (ClipboardPage) ((CallSite) linked.get()).getTarget().invokeExact(keys, property, page, value, isInline, bDesignMode);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

	private static MethodType validateRuleExistenceType() {
		// The six-parameter type returning ClipboardPage, shared by cells 2 and 3.
		Class<?>[] parameters = { HashStringMap.class, ClipboardProperty.class, ClipboardPage.class, String.class,
				boolean.class, boolean.class};
		return MethodType.methodType(ClipboardPage.class, parameters);
	}

	// Start of generated code for: ValidateRuleExistence
	private static ClipboardPage validateRuleExistenceForActivity(
		HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean isInline, boolean bDesignMode) {
		// Cell 3 mirrors cell 2, with the same target name, type and descriptor strings.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
			try {
				linked = Linkage.keep(
						3,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"ValidateRuleExistence",
								validateRuleExistenceType(),
								"pega_uiengine_harnessvalidate",
								"ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		try {
			return (ClipboardPage) ((CallSite) linked.get()).getTarget().invokeExact(keys, property, page, value, isInline, bDesignMode);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

	// Start of generated code for: ValidateStandardHeaderElements
	private static void validateStandardHeaderElements(
		ClipboardPage page, String harnessClass, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode) {
		// Cell 4; the call type is void, so nothing is returned from invokeExact.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
			try {
				linked = Linkage.keep(
						4,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"ValidateStandardHeaderElements",
								sectionValidationType(),
								"pega_uiengine_harnessvalidate",
								"ValidateStandardHeaderElements--598384491a69e99d6387f666e15e4c51"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(page, harnessClass, bJSRCompliance, bLocalize, bDesignMode);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

	// Start of generated code for: pzValidateSectionIncludes
	private static void validateSectionIncludes(
		ClipboardPage page, String harnessClass, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode) {
		// Cell 5 uses the same void five-argument type as cell 4, taken from
		// sectionValidationType.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
			try {
				linked = Linkage.keep(
						5,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"pzValidateSectionIncludes",
								sectionValidationType(),
								"pega_uiengine_harnessvalidate",
								"pzValidateSectionIncludes--(Clip68fdc717dfd5f7ff5a7b1c6ddf22a2ee"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(page, harnessClass, bJSRCompliance, bLocalize, bDesignMode);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

	private static MethodType sectionValidationType() {
		// Shared by cells 4 and 5: the page, the harness class and three flags, returning void.
		Class<?>[] parameters = { ClipboardPage.class, String.class, boolean.class, boolean.class,
				boolean.class };
		return MethodType.methodType(void.class, parameters);
	}

	// Start of generated code for: ValidateButton
	private static void validateButton(
		ClipboardProperty button, String harnessClass, boolean bJSRCompliance, String buttonType, int versionNumber, boolean bLocalize,
		boolean bDesignMode) {
		// Cell 6; the pyButtons loop always passes BUTTON as buttonType.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null)
			try {
				linked = Linkage.keep(
						6,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"ValidateButton",
								buttonValidationType(),
								"pega_uiengine_harnessvalidate",
								"ValidateButton--(ClipboardProper53c18de268c9c18946011cda86154e0e"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(button, harnessClass, bJSRCompliance, buttonType, versionNumber, bLocalize, bDesignMode);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

	private static MethodType buttonValidationType() {
		// Shared by cells 6 and 7, which both link the same target name.
		Class<?>[] parameters = { ClipboardProperty.class, String.class, boolean.class, String.class, int.class,
				boolean.class, boolean.class };
		return MethodType.methodType(void.class, parameters);
	}

	// Start of generated code for: ValidateButton
	private static void validateStandardButton(
		ClipboardProperty button, String harnessClass, boolean bJSRCompliance, String buttonType, int versionNumber, boolean bLocalize,
		boolean bDesignMode) {
		// Cell 7 links the same target as cell 6 in its own slot; the standard-button loop passes
		// ICON as the type.
		Linkage linked = Linkage.cells.get(7);
		if (linked == null)
			try {
				linked = Linkage.keep(
						7,
						Linkage.site(
								linkageHandle(),
								MethodHandles.lookup(),
								"ValidateButton",
								buttonValidationType(),
								"pega_uiengine_harnessvalidate",
								"ValidateButton--(ClipboardProper53c18de268c9c18946011cda86154e0e"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(button, harnessClass, bJSRCompliance, buttonType, versionNumber, bLocalize, bDesignMode);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	// End of generated code

}
