/*
 * Appends to aDocument a JSP scriptlet that formats a control's value at render time. The
 * pyFormatType on modePage picks pxFormatText, pxFormatDateTime, pxFormatTrueFalse or
 * pxFormatNumber of pega_uiengine_formatter, and any other type falls back to plain text
 * formatting. invoke unpacks the four arguments in order (value, mode page, buffer, localize flag)
 * and delegates. For text formats, each prepend and append setting is sorted into literal or
 * property reference by isLiteralPrepend or isLiteralAppend. These link an external
 * isLiteral(String) function on first use through the nested Linkage cache and then call it
 * directly. Linkage holds three write-once slots shared by all threads: two call sites and the
 * handle used to link them.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateFormat_080101__964204403094721846 extends pega_uiengine_pzcontrol implements Function
{

	public Object invoke(Object[] aArgs)
		throws Exception
	{
		pzGenerateFormat08_01_01((String)aArgs[0], (ClipboardPage)aArgs[1], (StringBuffer)aArgs[2], ((Boolean)aArgs[3]).booleanValue());
		return null;
	}

	/**
	 * value is pasted into the scriptlet as is: when pyContent is "constant" it is wrapped in
	 * double quotes as a string literal, otherwise it is emitted as a Java expression. Nothing is
	 * returned; all output goes to aDocument.
	 */
	public static final void pzGenerateFormat08_01_01(String value, ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize)
	{
        PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();

		// pyFormatType must be present, because a null here makes the first equalsIgnoreCase call
		// below throw.
		String formatType = modePage.getStringIfPresent("pyFormatType");
		String dateTimeFormat;
		String dateFormat;
		String ctrlContent = modePage.getStringIfPresent("pyContent");

		// Non-constant content is a property expression, so the generated page first checks
		// whether the active property is missing; a null pyContent also takes this path.
		if (!"constant".equals(ctrlContent)) {
			aDocument.append("<%pega.checkIfActivePropertyMissing();%>");
		}

		if (formatType.equalsIgnoreCase("text")) {
			
			// get the parameters for pxFormatText
			String prependStr = modePage.getStringIfPresent("pyAutoPrepend");
			String appendStr = modePage.getStringIfPresent("pyAutoAppend");
			
			/*
			 * Missing values are treated as empty strings.
			 */
			if (prependStr == null) {
				prependStr = "";
			}
			if (appendStr == null) {
				appendStr = "";
			}

			/*
			 * Literals get enclosing quotes unless they already have them;
			 * any other non-empty value is read as a property reference.
			 */

			if (prependStr.equals("")) {
				// The generated argument becomes the two-character literal "" rather than nothing,
				// so the call's argument list stays well formed.
				prependStr = "\"\"";  //Convert empty string to ""
			} else if (isLiteralPrepend(prependStr)) {
				if (prependStr.charAt(0) != '\"' || prependStr.charAt(prependStr.length()-1) != '\"') {
					prependStr = "\"" + prependStr + "\"";
				}
			} else {
				// Example: .Prefix not judged literal yields
				// tools.getProperty(".Prefix").getStringValue(), which is evaluated when the page
				// renders.
				prependStr = "tools.getProperty(\"" + prependStr + "\").getStringValue()";
			}

			// Same three-way choice as for the prepend value, using its own isLiteralAppend check.
			if (appendStr.equals("")) {
				appendStr = "\"\"";
			} else if (isLiteralAppend(appendStr)) {
				if (appendStr.charAt(0) != '\"' || appendStr.charAt(appendStr.length()-1) != '\"') {
					appendStr = "\"" + appendStr + "\"";
				}
			} else {
				appendStr = "tools.getProperty(\"" + appendStr + "\").getStringValue()";
			}
			
			// The flag is written into the call as the literal true or false.
			boolean bObfuscate = modePage.getBoolean("pyObfuscated");
			
			aDocument.append("<%=pega_uiengine_formatter.pxFormatText(");
			if (ctrlContent.equals("constant")) {
				aDocument.append("\"").append(value).append("\"");
			} else {
				aDocument.append(value);
			}
				
			aDocument.append(",")
					 .append(bObfuscate).append(",")
					 .append(prependStr).append(",")
					 .append(appendStr).append(",")
					 .append(bLocalize)
					 .append(") %>");
		}
		else if (formatType.equalsIgnoreCase("datetime") || "date".equalsIgnoreCase(formatType)) {
			// get the parameters for pxFormatDateTime and/or pxFormatDate
			dateTimeFormat = modePage.getStringIfPresent("pyDateTimeFormat");
			dateFormat = modePage.getStringIfPresent("pyDateFormat");

			// Expose the seconds cutoff and the format type on the parameter page
			tools.putParamValue("pyDateTimeSecondCutoff",modePage.getString("pyDateTimeSecondCutoff"));
			tools.putParamValue("pyFormatType",formatType);
										
			aDocument.append("<%=pega_uiengine_formatter.pxFormatDateTime(");
			if (ctrlContent.equals("constant")) {
				aDocument.append("\"").append(value).append("\"");
			} else {
				aDocument.append(value);
			}
				
			aDocument.append(",\"");
			
			// Only one pattern is emitted, chosen by type; a missing pattern is appended by
			// StringBuffer as the text null.
			if ("datetime".equalsIgnoreCase(formatType)) {
				aDocument.append(dateTimeFormat);
			} else if ("date".equalsIgnoreCase(formatType)) {
				aDocument.append(dateFormat);
			}
				
			// Example: type date, pattern MM/dd, value .Due and bLocalize false give
			// <%=pega_uiengine_formatter.pxFormatDateTime(.Due,"MM/dd","",false) %>; the third
			// argument is always an empty string.
			aDocument.append("\",\"").append("").append("\",");
			
			aDocument.append(bLocalize);
			aDocument.append(") %>");
		}
		// handle true/false
		else if (formatType.equalsIgnoreCase("truefalse")) {
			
			// get the parameters for pxFormatTrueFalse
			String pyTrueLabel = modePage.getStringIfPresent("pyTrueLabel");
			String pyFalseLabel = modePage.getStringIfPresent("pyFalseLabel");
			
			/*
			 * Missing labels are treated as empty strings.
			 */
			if (pyTrueLabel == null) {
				pyTrueLabel = "";
			}
			if (pyFalseLabel == null) {
				pyFalseLabel = "";
			}

			aDocument.append("<%=pega_uiengine_formatter.pxFormatTrueFalse(");
			if (ctrlContent.equals("constant")) {
				aDocument.append("\"").append(value).append("\"");
			} else {
				aDocument.append(value);
			}
				
			// Missing labels were turned into empty strings above, so the quotes always enclose
			// text; labels Yes and No with localizing on give (value,"Yes","No",true) %>.
			aDocument.append(",\"")
					 .append(pyTrueLabel).append("\",\"")
					 .append(pyFalseLabel).append("\"")
					 .append(",")
					 .append(bLocalize)
					 .append(") %>");
		} else if (formatType.equalsIgnoreCase("number")) {
			
			// get the parameters for pxFormatNumber
			String strValue = value;
			if (ctrlContent.equals("constant")) {
				strValue = "\"" + value + "\"";
			}
			
			boolean bSeparators = modePage.getBoolean("pySeparators");
			String scale = modePage.getStringIfPresent("pyScale");
			int decimalPrecision = 0;
			// Precision defaults to 0 when pyDecimalPlaces is absent or not an integer such as 2.5
			// or abc; the text 2 gives 2.
			if (modePage.getStringIfPresent("pyDecimalPlaces") != null) {
				try {
					decimalPrecision = Integer.parseInt(modePage.getString("pyDecimalPlaces"));
				} catch (NumberFormatException e) {
					decimalPrecision = 0;
				}
			}
				
			String negativeFormat = modePage.getStringIfPresent("pyNegativeFormat");
			String negativeFormatStyle = modePage.getStringIfPresent("pyNegativeFormatStyle");
			String symbol = modePage.getStringIfPresent("pySymbol");
			String symbolValue = modePage.getStringIfPresent("pySymbolValue");
			
			// No localize flag is passed for numbers, and the second argument is the literal null.
			// Absent string settings come out as "null" inside quotes, e.g.
			// pxFormatNumber(.Amt,null, true,2,"null",...
			aDocument.append("<%=pega_uiengine_formatter.pxFormatNumber(")
					 .append(strValue)
					 .append(",null").append(", ").append(bSeparators).append(",");
				
			aDocument.append(decimalPrecision).append(",\"")
					 .append(scale).append("\",\"")
					 .append(negativeFormat).append("\",\"")
					 .append(negativeFormatStyle).append("\",\"")
					 .append(symbol).append("\",\"")
					 .append(symbolValue).append("\") %>");
		}
		else {
			aDocument.append("<%=pega_uiengine_formatter.pxFormatText(");
			if (ctrlContent.equals("constant")) {
				aDocument.append("\"").append(value).append("\"");
			} else {
				aDocument.append(value);
			}
				
			aDocument.append(",")
					 .append("false").append(",\"\",\"\",")
					 .append(bLocalize)
					 .append(") %>");
		}
	}

    private static final String[] pzMetadataString = {"pzGenerateFormat", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEFORMAT #20180713T133344.942 GMT", "08-01-01", "20180713T133344.942 GMT", "Pega-UIEngine", "Final"};

    /**
     * Returns the same shared array instance on every call.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Builds a fresh two-element array holding metadata entries 4 and 2, in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String aRuleSet[] = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return aRuleSet;
    }

    /**
     * Cell 0 caches the call site for this check. The first caller links it through
     * linkFunctionHandle's bootstrap, asking for isLiteral with type (String)boolean. A link
     * failure is cached too, so every later call rethrows the same LinkageError from get() instead
     * of retrying.
     */
    private static boolean isLiteralPrepend(String text) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", literalCheckType(), "pega_rules_string", "isLiteral--(String)"), null);

            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly the (String)boolean type, which site() has already checked
            // on the target. Any throwable from the target is rethrown unwrapped through pass.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }
    /**
     * Cell 1 caches a static handle to IdyLibraryCallLinkageHandler.linkFunction. If the
     * reflective lookup fails, failure() turns the exception into a LinkageError, which is cached
     * and thrown on this call and every later one.
     */
    private static MethodHandle linkFunctionHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);

            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * Bootstrap signature expected by findStatic: (Lookup, String, MethodType, Object[]) returning
     * CallSite.
     */
    private static MethodType linkFunctionType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType literalCheckType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Same linking as isLiteralPrepend but cached separately in cell 2, so the two checks link,
     * and can fail, independently.
     */
    private static boolean isLiteralAppend(String text) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", literalCheckType(), "pega_rules_string", "isLiteral--(String)"), null);

            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }

    /**
     * Each instance records one slot's outcome: either the linked value or the error that
     * prevented it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Slot 0 holds the prepend call site, slot 1 the link handle and slot 2 the append call
         * site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored in a slot win. A racing thread drops
            // its own result and returns the winner's, so all callers share one call site or one
            // error.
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
         * Arguments are the lookup, name and method type followed by extra bootstrap data;
         * arguments[2] is the expected type, and a site whose target type differs is rejected.
         * Errors pass through unchanged. Other throwables, including the ClassCastException,
         * become BootstrapMethodError, a LinkageError that the callers catch and cache.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, anything else
         * maps to IncompatibleClassChangeError, and the original cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping; the declared return type lets
         * callers write throw pass(t) so the catch block ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


}
