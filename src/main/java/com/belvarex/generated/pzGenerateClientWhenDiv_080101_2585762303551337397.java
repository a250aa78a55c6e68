/*
 * Emits Java source through the FirstUseAssembler stored on the generation page. At run time that
 * source writes an HTML div wrapper whose visibility, read-only state and refresh depend on
 * client-side when conditions. The entry point reads the display, read-only and refresh
 * conditions, looks up their client property strings and tracked properties through lazily linked
 * library calls, then appends the div markup and optional change-tracking statements in a fixed
 * order. The invoke helpers share one bootstrap handle and a six-slot Linkage cache, so each call
 * site is resolved once per class and later calls reuse it or rethrow its cached linkage failure.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateClientWhenDiv_080101_2585762303551337397 extends pega_uiengine_harness implements Function {
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	/**
	 * Adapts the generic Function entry to the typed method. args must hold, in order, the display
	 * when, read-only when, add-index flag, add-subscript flag, refresh when and generation page,
	 * and args[2] and args[3] must be non-null because they are unboxed to boolean.
	 */
	public Object invoke(Object[] args) throws Exception {
		pzGenerateClientWhenDiv08_01_01((String) args[0], (String) args[1], (Boolean) args[2], (Boolean) args[3],
				(String) args[4], (ClipboardPage) args[5]);
		return null;
	}

	/**
	 * All three condition strings must be non-null, since each is compared with equals(""), and an
	 * empty string means that condition is absent. Output goes only through the assembler's
	 * addCode, in call order, so the emitted statements form one continuous block of generated
	 * source.
	 */
	public static final void pzGenerateClientWhenDiv08_01_01(String strDisplayWhen, String strReadOnlyWhen,
			boolean bAddIndex, boolean bAddSubscript, String strRefreshWhen, ClipboardPage pyGenJava) {
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		FirstUseAssembler assembler = null;
		// The assembler is read from the pyFUAInstance entry of the page, and every later addCode
		// call relies on it.
		if (pyGenJava != null)
			assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
		String strSWP = "";
		if (!strDisplayWhen.equals("")) {
			// Both branches emit the same three statements. The generated code builds a map keyed
			// by pyBlockName and opens an if block on tools.evaluateWhen, which the div branches
			// below close with an else and a brace.
			if (tools.getParamValue("bCalledFromGrid").equals("true")) {
				assembler.addCode("\n\t\tStringMap whenKeys = new HashStringMap();");
				assembler.addCode((new StringBuilder("\n\t\twhenKeys.putString(\"pyBlockName\", \"")).append(strDisplayWhen)
						.append("\");").toString());
				assembler.addCode("\n\t\tif(tools.evaluateWhen(whenKeys)) {");
			} else {
				assembler.addCode("\n\t\tStringMap whenKeys = new HashStringMap();");
				assembler.addCode((new StringBuilder("\n\t\twhenKeys.putString(\"pyBlockName\", \"")).append(strDisplayWhen)
						.append("\");").toString());
				assembler.addCode("\n\t\tif(tools.evaluateWhen(whenKeys)) {");
			}
			// strSWP holds the client properties of the display condition and is written into the
			// SWP attribute of both emitted div variants.
			strSWP = invokeGetClientWhenProperties(strDisplayWhen);
		}
		String strRWP = "";
		if (!strRefreshWhen.equals("")) {
			strRWP = invokeGetClientWhenPropertiesRW(strRefreshWhen);
		}
		String strName = "";
		if (!strReadOnlyWhen.equals("")) {
			// strName is the property reference taken from the read-only condition. A leading dot,
			// or the text after the first dot, is kept with a dot prefix, then identifier
			// characters, dots and parentheses are copied until any other character appears. For
			// example, ".Amount > 5" gives ".Amount", "Page.Prop(1)==x" starts after index 4 and
			// gives ".Prop(1)", and "IsVisible" gives "IsVisible".
			char[] chars = strDisplayWhen.toCharArray();
			chars = strReadOnlyWhen.toCharArray();
			int index = 0;
			if (strReadOnlyWhen.startsWith(".")) {
				index = 1;
				strName = (new StringBuilder(String.valueOf(strName))).append(".").toString();
			} else if (strReadOnlyWhen.indexOf(".") != -1) {
				index = strReadOnlyWhen.indexOf(".") + 1;
				strName = (new StringBuilder(String.valueOf(strName))).append(".").toString();
			}
			for (int i = index; i < chars.length
					&& (Character.isUnicodeIdentifierPart(chars[i]) || chars[i] == '.' || chars[i] == '('
							|| chars[i] == ')'); i++)
				strName = (new StringBuilder(String.valueOf(strName))).append(String.valueOf(chars[i])).toString();

		}
		// Opens the div tag that the branches below complete with attributes and a closing angle
		// bracket. The emitted thread-name check adds a thread_name attribute only in threads
		// whose name contains one of the two listed segments.
		assembler.addCode("\n\t\ttools.appendString(\"<div id='CT' \");");
		assembler.addCode(
				"\n\tif(tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) ");
		assembler.addCode(
				"\n\t\ttools.appendString(\" thread_name = '\"+tools.getThread().getName()+\"' \");");
		// bAddIndex wins over bAddSubscript when both are true, so at most one of index and
		// subscript is written.
		if (bAddIndex) {
			assembler.addCode("\n\t\ttools.appendString(\"index= \" + String.valueOf(tools.getActive().indexOf()));");
		} else if (bAddSubscript) {
			assembler
					.addCode("\n\t\ttools.appendString(\" subscript= \" + String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\")));");
		}
		if (!strRefreshWhen.equals("")) {
			assembler.addCode(
					(new StringBuilder("\n\t\ttools.appendString(\" RWP='")).append(strRWP).append("' RW='")
							.append(strRefreshWhen).append("' \");").toString());
		}
		// With both display and read-only conditions, the true branch completes the open tag as
		// visible. The else branch writes a complete second div with the same attributes but
		// display:none, so the element is present in the page either way.
		if (!strDisplayWhen.equals("") && !strReadOnlyWhen.equals("")) {
			// The triple backslash in the Java literal yields a backslash-quote in the emitted
			// source, which the generated string literal turns into a plain double quote in the
			// HTML, so DISABLE_WHEN and SHOW_WHEN are double-quoted attributes.
			assembler.addCode((new StringBuilder("\n\t\ttools.appendString(\" SWP='")).append(strSWP)
					.append("' name='").append(strName).append("' DISABLE_WHEN=\\\"").append(strReadOnlyWhen)
					.append("\\\" SHOW_WHEN=\\\"").append(strDisplayWhen).append("\\\" \");").toString());
			assembler.addCode("\n\t\ttools.appendString(\" style='display:block' >\");");
			assembler.addCode("\n\t\t} else{\n");
			assembler.addCode((new StringBuilder("\n\t\ttools.appendString(\"<div id='CT'  SWP='")).append(strSWP)
					.append("' name='").append(strName).append("' DISABLE_WHEN=\\\"").append(strReadOnlyWhen)
					.append("\\\" SHOW_WHEN=\\\"").append(strDisplayWhen).append("\\\" \");").toString());
			assembler.addCode(
					"\n\tif(tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) ");
			assembler.addCode(
					"\n\t\ttools.appendString(\" thread_name = '\"+tools.getThread().getName()+\"' \");");
			if (!strRefreshWhen.equals("")) {
				assembler.addCode(
						(new StringBuilder("\n\t\ttools.appendString(\" RWP='")).append(strRWP).append("' RW='")
								.append(strRefreshWhen).append("' \");").toString());
			}
			if (bAddIndex) {
				assembler.addCode("\n\t\ttools.appendString(\" index= \"+String.valueOf(tools.getActive().indexOf()));");
			} else if (bAddSubscript) {
				assembler
						.addCode("\n\t\ttools.appendString(\" subscript= \" + String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\")));");
			}

			assembler.addCode("\n\t\ttools.appendString(\" style='display:none'> \");");
			assembler.addCode("\n\t\t}");
		} else if (!strDisplayWhen.equals("")) {
			assembler.addCode(
					(new StringBuilder("\n\t\ttools.appendString(\" SWP='")).append(strSWP).append("' SHOW_WHEN=\\\"")
							.append(strDisplayWhen).append("\\\"\");").toString());
			assembler.addCode("\n\t\ttools.appendString(\" style='display:block' >\");");
			assembler.addCode("\n\t\t} else {");
			assembler.addCode(
					(new StringBuilder("\n\t\ttools.appendString(\" <div id='CT'  SWP='")).append(strSWP)
							.append("' SHOW_WHEN=\\\"").append(strDisplayWhen).append("\\\" \");").toString());
			assembler.addCode(
					"\n\tif(tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) ");
			assembler.addCode(
					"\n\t\ttools.appendString(\" thread_name = '\"+tools.getThread().getName()+\"' \");");

			if (bAddIndex) {
				assembler.addCode("\n\t\ttools.appendString(\" index=\"+ String.valueOf(tools.getActive().indexOf()));");
			} else if (bAddSubscript) {
				assembler
						.addCode("\n\t\ttools.appendString(\" subscript=\" + String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\")));");
			}
			if (!strRefreshWhen.equals("")) {
				assembler.addCode(
						(new StringBuilder("\n\t\ttools.appendString(\" RWP='")).append(strRWP).append("' RW='")
								.append(strRefreshWhen).append("' \");").toString());
			}
			assembler.addCode("\n\t\ttools.appendString(\" height='0px' style='display:none' >\");");
			assembler.addCode("\n\t\t}");
		} else if (!strReadOnlyWhen.equals("")) {
			assembler.addCode((new StringBuilder("\n\t\ttools.appendString(\" name='")).append(strName)
					.append("' DISABLE_WHEN=\\\"").append(strReadOnlyWhen).append("\\\" >\");").toString());
		} else if (!strRefreshWhen.equals("") && strDisplayWhen.equals("") && strReadOnlyWhen.equals("")) {
			assembler.addCode("\n\t\ttools.appendString(\">\");");
		}
		// The flag ensures the opening try statement, which declares changeTracker, is emitted at
		// most once, whichever of the three conditions supplies properties first.
		boolean StreamChangeTrackerflag = false;
		// Properties from the display and read-only conditions are merged into this HashSet, so a
		// name found in both is tracked once, and their emit order is not defined.
		Set<String> propSet = new HashSet<String>();
		if (!strDisplayWhen.equals("")) {
			propSet.addAll(invokeGetPropsForTracking(false, strDisplayWhen));
			if (!propSet.isEmpty() && !StreamChangeTrackerflag) {
				StreamChangeTrackerflag = true;
				assembler.addCode(
						"\n\t\t\t\t\t\ttry{if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");

			}
		}
		Set<String> propSetRW = new HashSet<String>();
		if (!strRefreshWhen.equals("")) {
			// Refresh properties are requested with true as the flag, unlike the other two
			// lookups. They are emitted straight away inside the open try block rather than with
			// propSet below.
			propSetRW.addAll(invokeGetPropsForTrackingRW(true, strRefreshWhen));
			if (!propSetRW.isEmpty()) {
				if (!StreamChangeTrackerflag) {
					StreamChangeTrackerflag = true;
					assembler.addCode(
							"\n\t\t\t\t\t\ttry{if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");

				}
				Iterator RWiterator = propSetRW.iterator();
				while (RWiterator.hasNext()) {
					String strPropRW = (String) RWiterator.next();
					// Entries with the $@+- prefix are registered for add and remove tracking, and
					// all other refresh properties for value changes. Both go through
					// pzGetPropertyNameForTracking at run time.
					if (strPropRW.startsWith("$@+-")) {
						assembler.addCode((new StringBuilder(
								"\n\t\t\t\t\t\t\t\tchangeTracker.trackAddRemoveTo(pega_uiengine_harness.pzGetPropertyNameForTracking(\""))
										.append(strPropRW).append("\"));").toString());
						continue;
					}
					assembler.addCode((new StringBuilder(
							"\n\t\t\t\t\t\t\tchangeTracker.trackValueChanges(pega_uiengine_harness.pzGetPropertyNameForTracking(\""))
									.append(strPropRW).append("\"), -1);").toString());
				}

			}
		}
		if (!strReadOnlyWhen.equals("")) {
			propSet.addAll(invokeGetPropsForTrackingWhen(false, strReadOnlyWhen));
			if (!propSet.isEmpty() && !StreamChangeTrackerflag) {
				StreamChangeTrackerflag = true;
				assembler.addCode(
						"\n\t\t\t\t\t\ttry{if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");

			}
		}
		// The closing braces and empty catch are emitted only when the opening try was emitted,
		// which keeps the generated braces balanced.
		if ((!propSet.isEmpty() || !propSetRW.isEmpty()) && StreamChangeTrackerflag) {
			Iterator iterator = propSet.iterator();
			while (iterator.hasNext()) {
				String strProp = (String) iterator.next();
				// Names starting with a dot are relative, so the emitted code prefixes them with
				// the step page reference at run time; other names are tracked as given.
				if (strProp.startsWith(".")) {
					assembler.addCode(
							(new StringBuilder("\n\t\t\t\t\t\t\tchangeTracker.trackValueChanges(tools.getStepPage().getReference()+\""))
									.append(strProp).append("\", -1);").toString());
					continue;
				}
				assembler.addCode((new StringBuilder("\n\t\t\t\t\t\t\tchangeTracker.trackValueChanges(\""))
						.append(strProp).append("\", -1);").toString());
			}

			assembler.addCode("\n\t\t\t\t\t\t}}catch(Exception e){}");
		}

	}

	/**
	 * Rule metadata returned by pzGetMetaData; getRuleSetForUnqualifiedVersion reads elements 4
	 * and 2 from it.
	 */
	private static final String pzMetadataString[] = { "pzGenerateClientWhenDiv",
			"RULE-UTILITY-FUNCTION HARNESS PZGENERATECLIENTWHENDIV #20180713T133339.714 GMT", "08-01-01",
			"20180713T133339.714 GMT", "Pega-UIEngine", "Final" };

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the metadata for
	 * every later call.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Pairs element 4 with element 2, in that order, in a new array on each call.
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

	/**
	 * Slot 0 caches the call site for GetClientWhenProperties. On first use the bootstrap runs
	 * with the method name, its exact type and the library and signature strings. A LinkageError
	 * is cached instead, so later calls rethrow it without relinking. invokeExact needs the
	 * argument and the (String) cast to match stringToStringType exactly.
	 */
	private static String invokeGetClientWhenProperties(String strWhen) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GetClientWhenProperties",
								stringToStringType(), "pega_uiengine_harness",
								"GetClientWhenProperties--(String)"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(strWhen);
		} catch (Throwable thrown) {
			// pass rethrows any Throwable from the target unchanged, including checked exceptions,
			// without wrapping it.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 holds the handle of the static linkFunction bootstrap shared by all five invoke
	 * helpers. A reflective lookup failure is converted to a LinkageError by failure and cached
	 * like any other linkage error.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// The standard bootstrap shape: lookup, name, type and trailing arguments, returning a
		// CallSite.
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringToStringType() {
		Class[] parameters = new Class[] { String.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Links the same library function as invokeGetClientWhenProperties but in its own slot 2, so
	 * the two call sites are bootstrapped and cached independently.
	 */
	private static String invokeGetClientWhenPropertiesRW(String strWhen) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GetClientWhenProperties",
								stringToStringType(), "pega_uiengine_harness",
								"GetClientWhenProperties--(String)"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(strWhen);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 3 links pzGetPropsForTracking for the display condition. The (Set) cast and the boolean
	 * and String arguments must match propsForTrackingType for invokeExact.
	 */
	private static Set invokeGetPropsForTracking(boolean bFlag, String strWhen) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetPropsForTracking",
								propsForTrackingType(), "pega_uiengine_harness",
								"pzGetPropsForTracking--(boolean,String)"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (Set) ((CallSite) linked.get()).getTarget().invokeExact(bFlag, strWhen);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType propsForTrackingType() {
		Class[] parameters = new Class[] { Boolean.TYPE, String.class };
		return MethodType.methodType(Set.class, parameters);
	}

	/**
	 * Same target as slot 3, kept in slot 4 for the refresh condition.
	 */
	private static Set invokeGetPropsForTrackingRW(boolean bFlag, String strWhen) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetPropsForTracking",
								propsForTrackingType(), "pega_uiengine_harness",
								"pzGetPropsForTracking--(boolean,String)"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (Set) ((CallSite) linked.get()).getTarget().invokeExact(bFlag, strWhen);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same target again, kept in slot 5 for the read-only condition.
	 */
	private static Set invokeGetPropsForTrackingWhen(boolean bFlag, String strWhen) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetPropsForTracking",
								propsForTrackingType(), "pega_uiengine_harness",
								"pzGetPropsForTracking--(boolean,String)"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Set) ((CallSite) linked.get()).getTarget().invokeExact(bFlag, strWhen);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Lazily resolved call sites and handles, cached per slot together with any linkage failure.
	private static final class Linkage {
		/**
		 * Six slots: 0 and 2 hold the client when properties sites, 1 the bootstrap handle, and 3
		 * to 5 the tracking property lookups.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first Linkage stored in a slot. When threads race, the
			// losers return the winner's value or error rather than their own.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return (Linkage) cells.get(cell);
		}

		/**
		 * A cached error is thrown again on every call, so a failed slot never retries linkage.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] is the expected MethodType, and the site is rejected unless the bootstrap
		 * returns a CallSite whose target has exactly that type. Errors pass through, and any
		 * other throwable is wrapped in BootstrapMethodError, a LinkageError that the invoke
		 * helpers cache.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only bootstrap handles that have at least two parameters, the first being a
		 * Lookup. The result is passed through an identity handle for the class in arguments[2],
		 * which converts it to that type or fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception type picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
		 * IncompatibleClassChangeError, with the original cause, or the exception itself,
		 * attached.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
				if (exception instanceof IllegalAccessException) {
					error = new IllegalAccessError(exception.getMessage());
				}

				if (exception instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(exception.getMessage());
				}

				if (exception instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(exception.getMessage());
				}

				((LinkageError) error).initCause(exception.getCause() == null ? exception : exception.getCause());
				return (LinkageError) error;
			}
		}

		/**
		 * The cast to T is erased, so the throwable is thrown as is while the compiler treats it
		 * as unchecked. The RuntimeException return type only lets callers write throw before the
		 * call.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
