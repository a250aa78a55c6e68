/*
 * Writes Java statements as text into aDocument which, once run, put section parameters on the
 * parameter page, or, for a section holding pyThirdPartyParams, print a placeholder div and a
 * script element that defines JavaScript data and entry-handle objects. The static entry point
 * walks the properties of cp_SectionParams once and sorts each value as a literal, a parameter
 * reference, a tools expression or a property reference, then appends the matching statements.
 * Along the way it builds a quoted map string stored as section_params and collects property
 * references for change tracking. invoke adapts a positional argument array to that entry point.
 * Two private helpers test values through call sites that are linked on first use and then kept in
 * Linkage cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GenerateSectionPropertyParams_080201__8145112596477973693 extends
		pega_uiengine_harness implements
		com.lanritec.belvarex.pub.runtime.Function {
	private static final LogHelper oLog = new LogHelper(
			pega_uiengine_harness.class);

	/**
	 * Casts by position: [0] StringBuffer, [1] ClipboardProperty, [2] Boolean. A wrong type throws
	 * ClassCastException, and a null third argument throws NullPointerException when it is
	 * unboxed. The result is always null.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		GenerateSectionPropertyParams08_02_01(
				((StringBuffer) aArgs[0]),
				((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[1]),
				((Boolean) aArgs[2]).booleanValue());
		return null;
	}

	/**
	 * When bPassCurrentParamPage is true, nothing is appended. Otherwise cp_SectionParams must be
	 * non-null, since its iterator and page value are read at once.
	 */
	public static final void GenerateSectionPropertyParams08_02_01(
			final StringBuffer aDocument,
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_SectionParams,
			final boolean bPassCurrentParamPage) {
		if (bPassCurrentParamPage) {
			return;
		}
		// A thread context must exist here. The tools value is read directly only for
		// preserveParamState; every other use of tools is text inside the generated code.
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();

		Iterator propertiesIter = cp_SectionParams.iterator();
		StringBuffer aValuesJSON = new StringBuffer();
		StringBuffer aEntryHandlesJSON = new StringBuffer();

		List propRefList = new ArrayList();
		boolean thirdPartySection = false;
		// Third-party mode opens a block in the generated code, gives it a unique component id and
		// starts both object literals. It then restarts iteration on the nested pyThirdPartyParams
		// property, so the outer properties are never visited.
		if (cp_SectionParams.getPageValue().keySet()
				.contains("pyThirdPartyParams")) {
			aDocument
					.append("\n{\n"
							+ "tools.putParamValue(\"pzComponentId\", \"SC_\" + (((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).currentTimeUnique())+ \"\");");
			thirdPartySection = true;
			aValuesJSON
					.append(" tools.appendString(\" var pzComponentData_\" + tools.getParamValue(\"pzComponentId\") + \"={");
			aEntryHandlesJSON
					.append("\n tools.appendString(\" var pzEntryHandles_\" + tools.getParamValue(\"pzComponentId\") + \"={\");");
			cp_SectionParams = cp_SectionParams.getPageValue().getProperty(
					"pyThirdPartyParams");
			propertiesIter = cp_SectionParams.iterator();
		}
		// index starts at 1 and grows with each entry written to aValuesJSON, so a comma goes
		// before every entry after the first. For example, after "a" is written, index is 2 and
		// the next property is preceded by a comma.
		int index = 1;
		String secParamsList = "{";
		while (propertiesIter.hasNext()) {
			ClipboardProperty cp_thisProperty = (ClipboardProperty) propertiesIter
					.next();
			String propertyName = cp_thisProperty.getName();
			// pyPageListName names a list, not a parameter, so it is skipped in both modes.
			if ("pyPageListName".equals(propertyName)) {
				continue;
			} else if (thirdPartySection) {
				if ((index != 1)
						&& (!propertyName
								.equalsIgnoreCase("pyTempPlaceHolder"))) {
					aValuesJSON.append(",");
				}
				if (cp_thisProperty.isScalar()) {
					String propertyValue = cp_thisProperty.getStringValue();
					if ((!propertyValue.equals(""))
							&& (!propertyName
									.equalsIgnoreCase("pyTempPlaceHolder"))) {
						index++;
						// A literal loses one pair of surrounding quotes, so "abc" in quotes
						// becomes abc, and is written as \"name\" : \"abc\". Any other value is
						// read from the step page at runtime. Its quotes and CR/LF are escaped and
						// closing script tags are broken up, so the value can sit inside the
						// emitted script.
						if (isLiteralFirst(propertyValue)) {
							if ((propertyValue.charAt(0) == '"')
									&& (propertyValue.charAt(propertyValue
											.length() - 1) == '"')) {
								propertyValue = propertyValue.substring(1,
										propertyValue.length() - 1);
							}
							aValuesJSON
									.append("\\\""
											+ propertyName
											+ "\\\"" + " : " + "\\\"" + propertyValue
											+ "\\\"");
						} else {
							aValuesJSON
									.append("\\\""
											+ propertyName
											+ "\\\"" + " : " + "\\\"\"+tools.getStepPage().getString(\""
											+ propertyValue
											+ "\").replaceAll(\"\\\"\",\"\\\\\\\\\\\"\").replaceAll(\"\\\\r\\\\n\",\"\\\\\\\\r\\\\\\\\n\").replaceAll(\"\\\\r\",\"\\\\\\\\r\").replaceAll(\"\\\\n\",\"\\\\\\\\n\").replaceAll(\"</script>\", \"<\\\\\\\\/script>\") +" + "\"\\\"" + " ");
						}
					}
					// Empty values and the placeholder add nothing, and scalars never reach the
					// page branch below.
					continue;
				}
				// A page-valued parameter needs its own pyPageListName. The generated code maps
				// the runtime list to this parameter name, keyed by the list's reference if it is
				// a list and by its name otherwise. It then maps each member's value to the
				// member's name.
				if (cp_thisProperty.isPage()) {
					Iterator iter = cp_thisProperty.iterator();
					String pageListName = cp_thisProperty.getPageValue()
							.getProperty("pyPageListName").getStringValue();
					if (iter.hasNext()) {
						String runtimeListName = pageListName;
						aDocument
								.append("\nHashMap propertyParamNameMap_"
										+ propertyName
										+ " = new HashMap();");

						aDocument
								.append("if (tools.getStepPage().getProperty(\""
										+ runtimeListName
										+ "\").isList()) {");
						aDocument
								.append("\npropertyParamNameMap_"
										+ propertyName
										+ ".put(tools.getStepPage().getProperty(\""
										+ runtimeListName
										+ "\").getReference(), \""
										+ propertyName
										+ "\");");
						aDocument.append("} else {");
						aDocument.append("\npropertyParamNameMap_"
								+ propertyName + ".put(\""
								+ runtimeListName + "\", \""
								+ propertyName + "\");");
						aDocument.append("}");
						// The first iterator only served the emptiness check, so a fresh one is
						// taken here.
						iter = cp_thisProperty.iterator();
						while (iter.hasNext()) {
							ClipboardProperty cp_thisProperty_listProperty = (ClipboardProperty) iter
									.next();
							if (cp_thisProperty_listProperty.getName().equals(
									"pyPageListName")) {
								continue;
							}
							String runtimePropertyName = cp_thisProperty_listProperty
									.getStringValue();
							aDocument
									.append("\npropertyParamNameMap_"
											+ propertyName
											+ ".put(\""
											+ runtimePropertyName
											+ "\", \""
											+ cp_thisProperty_listProperty
													.getName() + "\");");
						}
						// This list's JSON is built at runtime by pzGenerateJSONData. The call is
						// spliced in by closing and reopening the string literal.
						index++;
						aValuesJSON
								.append("\" + pega_uiengine_harness.pzGenerateJSONData(tools.getStepPage().getProperty(\""
										+ runtimeListName
										+ "\"), new StringBuffer(), propertyParamNameMap_"
										+ propertyName
										+ ", false, true, true, true) + \"");
					}
					continue;
				}
			} else {
				// In normal mode, each non-empty value becomes a putParamValue statement in one of
				// four forms, depending on how the value is written.
				String propertyValue = cp_thisProperty.getStringValue();
				if ((!propertyValue.equals(""))
						&& (!propertyName
								.equalsIgnoreCase("pyTempPlaceHolder"))) {
					// A literal, with one pair of quotes stripped, is stored as text and also
					// added to secParamsList as 'name':'value',.
					if (isLiteralSecond(propertyValue)) {
						if ((propertyValue.charAt(0) == '"')
								&& (propertyValue
										.charAt(propertyValue.length() - 1) == '"')) {
							propertyValue = propertyValue.substring(1,
									propertyValue.length() - 1);
						}
						aDocument.append("tools.putParamValue(\""
								+ propertyName + "\"," + "\""
								+ propertyValue + "\");");
						secParamsList = secParamsList
								+ "'"
								+ propertyName
								+ "':'"
								+ propertyValue
								+ "'";
						secParamsList = secParamsList + ",";
					} else {

						// The value splits at its first dot. For example, "Param . Id" has the
						// prefix "Param", which matches case-insensitively after trimming, so the
						// value becomes tools.getParamValueCSF("Id") at runtime.
						int dotIndex = propertyValue.indexOf(".");
						if (dotIndex != -1) {
							if (propertyValue.substring(0, dotIndex).trim()
									.equalsIgnoreCase("param")) {
								// propValue carries the same call so that secParamsList can splice
								// it between a closed and a reopened quote.
								String propValue = "tools.getParamValueCSF(\""
										+ propertyValue.substring(
												dotIndex + 1).trim() + "\")";
								propertyValue = "tools.getParamValueCSF(\""
										+ propertyValue.substring(
												dotIndex + 1).trim() + "\")";

								aDocument.append("tools.putParamValue(\""
										+ propertyName + "\"," + propertyValue
										+ ");");
								secParamsList = secParamsList
										+ "'"
										+ propertyName
										+ "':'\"+"
										+ propValue
										+ "+\"'";
								secParamsList = secParamsList + ",";
							} else if (propertyValue.contains("tools.")) {
								aDocument.append("tools.putParamValue(\""
										+ propertyName + "\"," + propertyValue
										+ ");");
								secParamsList = secParamsList
										+ "'"
										+ propertyName
										+ "':'"
										+ propertyValue
										+ "'";
								secParamsList = secParamsList + ",";
							} else {
								// Any other dotted value is treated as a property reference. It
								// uses the property's runtime string when present and the
								// reference text otherwise. It is listed once in propRefList, and
								// section_params gets a #~...~# token made at runtime by
								// generateActionToken.
								aDocument.append("if(tools.getIfPresent(\""
										+ propertyValue + "\") != null){");
								aDocument.append("tools.putParamValue(\""
										+ propertyName
										+ "\",tools.getIfPresent(\""
										+ propertyValue
										+ "\").getStringValue());");
								aDocument.append("}else{");
								aDocument.append("tools.putParamValue(\""
										+ propertyName + "\"," + "\""
										+ propertyValue + "\");");
								aDocument.append("}");
								if (!propRefList.contains(propertyValue)) {
									propRefList.add(propertyValue);
								}
								String tokenSplSymbolsStart = "#~";
								String tokenSplSymbolsEnd = "~#";
								String tokenizedPropRef = tokenSplSymbolsStart
										+ "\"+pzAuto.getUIComponentRuntime().generateActionToken(\""
										+ propertyValue + "\")+\""
										+tokenSplSymbolsEnd;
								secParamsList = secParamsList + "'"
										+ propertyName + "':'"
										+ tokenizedPropRef
										+ "'";
								secParamsList = secParamsList + ",";
							}
						} else {
							// A value with no dot that is not a literal is stored as text and is
							// not added to secParamsList.
							aDocument.append("tools.putParamValue(\""
									+ propertyName + "\"," + "\"" + propertyValue
									+ "\");");
						}

					}
				}
			}
		}
		// Drop the trailing comma when at least one entry was added.
		if (secParamsList.length() > 1) {
			// For example, "{'a':'1'," becomes "{'a':'1'", then gets its closing brace. The
			// escaped quotes let the stored value carry its own quotes.
			secParamsList = secParamsList.substring(0,
					secParamsList.length() - 1);
		}
		secParamsList = secParamsList + "}";
		secParamsList = "\\\"" + secParamsList + "\\\"";
		// The generated code registers each referenced property with the change tracker named by
		// AJAXTrackID, only when that parameter is non-empty. Any exception is swallowed there.
		if (!propRefList.isEmpty()) {
			Iterator caPropRefList = propRefList.iterator();
			aDocument
					.append("\n"
							+
							"\t\ttry{if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_controlAction = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
			while (caPropRefList.hasNext())

			{
				aDocument.append("\n"
						+ "\t\t\tct_controlAction.trackValueChanges(tools.getProperty(\""
						+ caPropRefList.next() + "\"), -1);");
			}
			aDocument
					.append("\n"
							+
							"\t\t}}catch(Exception e){}");
		}
		// When preserveParamState is "true", the map is stored; when it is "false", section_params
		// is cleared to an empty string. Any other value, or no value, leaves it untouched.
		if ("true".equals(tools.getParamValue("preserveParamState"))
				&& (secParamsList.length() > 2)) {
			aDocument.append("tools.putParamValue(\"section_params\","
					+ "\"" + secParamsList + "\");");
		} else if ("false".equals(tools.getParamValue("preserveParamState"))) {
			aDocument.append("tools.putParamValue(\"section_params\","
					+ "\"" + "" + "\");");
		}
		// Closes the values literal, fills the entry handles from the nested parameters, then
		// emits the div and a script holding both declarations. The final brace closes the block
		// opened in third-party mode.
		if (thirdPartySection) {
			aValuesJSON.append("};\");");
			pzgenerateEntryHandleJSON(cp_SectionParams, aEntryHandlesJSON,
					true, true);
			aEntryHandlesJSON.append("\n tools.appendString(\"};\");");
			aDocument
					.append("tools.appendString(\"<div id='speciality_\" + tools.getParamValue(\"pzComponentId\")+ \"'></div>\");");
			aDocument.append("tools.appendString(\" &nbsp; <script>\");")
					.append(aValuesJSON.toString() + "\n")
					.append(aEntryHandlesJSON.toString() + "\n")
					.append("tools.appendString(\"</script>\");");
			aDocument.append("\n}");
		}
	}

	/**
	 * Returns the shared static array itself.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	private static final String[] pzMetadataString = {
			"GenerateSectionPropertyParams",
			"RULE-UTILITY-FUNCTION HARNESS GENERATESECTIONPROPERTYPARAMS--(12B0C95B359D6764824177DF4BC335BF #20181206T131216.951 GMT",
			"08-02-01", "20181206T131216.951 GMT", "Pega-UIEngine", "Final" };

	/**
	 * Returns a new two-element array made of metadata entries 4 and 2, in that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		final String[] asReturn = {
				pzMetadataString[4],
				pzMetadataString[2] };
		return asReturn;
	}
	
	// Calls the library function pega_rules_string isLiteral through a lazily linked, cached call site.
	private static boolean isLiteralFirst(String toTest) {
		// Cell 0 holds this call site. On first use it is linked through the linkFunction handle.
		// A LinkageError, including a BootstrapMethodError from site, is stored instead, so every
		// later call rethrows it rather than linking again.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(),
						java.lang.invoke.MethodHandles.lookup(),
						"isLiteral",
						isLiteralType(),
						"pega_rules_string",
						"isLiteral--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact (String)boolean type, which the boolean cast provides.
			// Any throwable, checked ones included, is rethrown unchanged through pass.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(toTest);
		} catch (Throwable e) {
			throw Linkage.<RuntimeException>pass(e);
		}
	}
	private static MethodHandle linkFunctionHandle() {
		// Cell 1 caches the static linkFunction handle. Reflective failures are turned into a
		// LinkageError by failure and kept like any other link error.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
								linkFunctionType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the bootstrap shape: lookup, name, type and extra arguments, returning a CallSite.
	 */
	private static MethodType linkFunctionType() {
		return MethodType.methodType(CallSite.class,
				MethodHandles.Lookup.class, String.class,
					MethodType.class, Object[].class);
	}

	private static MethodType isLiteralType() {
		return MethodType.methodType(boolean.class, String.class);
	}
	
	/**
	 * Same as isLiteralFirst but cached in cell 2, so each use point keeps its own call site.
	 */
	private static boolean isLiteralSecond(String toTest) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(),
						java.lang.invoke.MethodHandles.lookup(),
						"isLiteral",
						isLiteralType(),
						"pega_rules_string",
						"isLiteral--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(toTest);
		} catch (Throwable e) {
			throw Linkage.<RuntimeException>pass(e);
		}
	}

// Holds each linked value (or the linkage error) once per cell, first writer wins.
private static final class Linkage {
  /**
   * Three cells: 0 and 2 hold the two call sites and 1 holds the linking handle. A null cell means
   * not yet linked.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    // If two threads link at once, compareAndSet keeps only the first result. The loser's value is
    // dropped and the stored one is returned, so all threads see the same value or error.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  Object get() {
    // A stored error is thrown on every use.
    if (error != null) throw error;
    return value;
  }

  /**
   * Calls the bootstrap handle and checks that the result is a CallSite whose target type equals
   * args[2], the requested MethodType. Errors pass through as they are; any other throwable is
   * wrapped in BootstrapMethodError.
   */
  static Object site(MethodHandle handle, Object... args) {
    try {
      Object result = handle.invokeWithArguments(args);
      if (!(result instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite)result).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return result;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  static Object constant(MethodHandle handle, Object... args) {
    try {
      if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
      return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * A LinkageError cause is returned as is. Otherwise the error type follows the exception type,
   * falling back to IncompatibleClassChangeError, and its cause is the original cause or the
   * exception itself.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
    LinkageError result = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
    if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
    if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
    result.initCause(e.getCause() != null ? e.getCause() : e);
    return result;
  }

  /**
   * The unchecked cast lets any throwable escape without being declared. This method never
   * returns; the RuntimeException return type only lets callers write throw.
   */
  static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
    throw (T)e;
  }
}
}
