/*
 * Writes Java source for a field's label into an assembler taken from the pyGenJava page. The
 * label text comes from a mode or cell page, and parameter values can be appended to it. The
 * invoke adapter unpacks an Object[] into the static generator, which reads clipboard properties,
 * builds a source expression in fvStr, and emits either a templated branch that records a
 * localized value or a plain localization call. Two helpers reach external functions through
 * method handles linked on first use. The nested Linkage class caches each linked handle, or the
 * error that linking raised, in a shared three-slot atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateFieldValueApi_080501_9096037633663872407 extends pega_uiengine_pzcontrol implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


  @Override
public java.lang.Object invoke(Object[] params)
  throws Exception
  {
    // Arguments are positional: two pages, the field name, the property name and the page holding
    // pyFUAInstance; a wrong type at any index fails with ClassCastException. All output goes to
    // the assembler, so the result is always null.
    pzGenerateFieldValueApi08_05_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)params[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)params[1], (java.lang.String)params[2], (java.lang.String)params[3], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)params[4]);
    return null;
  }


  /**
   * The emitted code refers to pzAuto, tools and labelName, so it only compiles where those names
   * exist at the point of insertion.
   */
  public static final void pzGenerateFieldValueApi08_05_01(ClipboardPage cellPage, ClipboardPage modePage, String fieldName, String fieldProp, ClipboardPage pyGenJava)
  {
    PRThread thrHandle = ThreadContainer.get();
    thrHandle.getPublicAPI();

    // fvName is the field name with a leading dot, passed as the first argument of each emitted
    // getLocalizedTextForString call.
    String fvName = "."+fieldName;
    String fvStr = null;
    boolean multipleProperties=false;
    boolean handleNonTempHeader = false;

    // pyTitleOld is read as pyTitle, but it switches the output to a single labelName assignment
    // with no templated branch.
    if("pyTitleOld".equals(fieldProp)){
    	handleNonTempHeader = true;
    	fieldProp = "pyTitle" ;
    }

   // The mode page takes precedence over the cell page when present.
   if (modePage != null){
      fvStr = modePage.getStringIfPresent(fieldProp);
   } else{
      fvStr = cellPage.getStringIfPresent(fieldProp);
   }

    // when fieldProp='pyValue', take the label from the field description or the label field value
    if ("pyValue".equals(fieldProp))
    {
      // For pyValue the stored text is replaced by a label chosen by cell type: FIELD cells use
      // their value, a field description or pyLabelFieldValue; SUB_SECTION and LAYOUT use
      // pyLabelFieldValue; other types keep the value just read.
      String pyType = cellPage.getString("pyType").trim();
      String strOrigValue = fvStr;

      if("FIELD".equals(pyType)){
        strOrigValue = cellPage.getString("pyValue").trim();
        String pyUseLabelDesc = cellPage.getString("pyUseLabelDesc");
        // With pyUseLabelDesc set to "true" the label starts empty. It is filled only when
        // pyLabelFor is non-empty, by looking up the untrimmed pyValue with the top-level page's
        // class name and pages-and-classes list.
        if("true".equals(pyUseLabelDesc)){
          strOrigValue = "";
			if(!"".equals(cellPage.getString("pyLabelFor")))
			{
			ClipboardPage topLevelPg = cellPage.getTopLevelPage();
			String strSectionClassName = topLevelPg.getString("pyClassName");
			ClipboardProperty pagesAndClasses = topLevelPg.getProperty(".pyPagesAndClasses");
			String strInput = cellPage.getString("pyValue");

			strOrigValue = invokeGetFieldDescription(strSectionClassName, pagesAndClasses,strInput);
			}
        }else{
            strOrigValue = cellPage.getString("pyLabelFieldValue").trim();
        }
      } else if ("SUB_SECTION".equals(pyType) || "LAYOUT".equals(pyType)){
        strOrigValue = cellPage.getString("pyLabelFieldValue").trim();
      }

      fvStr = strOrigValue;
    }


    // Every emit below appends to this assembler object stored on the pyGenJava page.
    IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    ClipboardProperty fvParamsGrpProp = cellPage.getProperty("pyFieldValueParams");
    String defaultValue = "";

    // Parameters are looked up under the same property name. With a non-empty list the method
    // builds a concatenation expression and returns early; otherwise control falls through to the
    // plain literal path.
    if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0)
      {
      ClipboardPage fvParamsPage = fvParamsGrpProp.getPageValue(fieldProp);
        if(fvParamsPage != null)
         {
            ClipboardProperty fvParamsPageListProp = fvParamsPage.getProperty("pyFieldValueParamsList");
            Iterator paramsIterator = fvParamsPageListProp.iterator();

            if(fvParamsPageListProp.size() > 0)
              {
                // fvStr becomes Java source whose opening quote is written by the emitted line, so
                // this closes the base literal. With base Hello and one plain parameter World the
                // result is Hello"+"\t"+"World", emitted as labelName = "Hello"+"\t"+"World";.
                fvStr += "\"+";

                ClipboardPage paramPage;
                while(paramsIterator.hasNext()) {

                    multipleProperties=true;
                    fvStr +=  "\"\\t\"+";

                    ClipboardProperty paramProp = (ClipboardProperty)paramsIterator.next();
                    paramPage = paramProp.getPageValue();
                    defaultValue = paramPage.getStringIfPresent("pyDefault");

                    // There are three kinds of default. A param. reference becomes a runtime
                    // getParamValue call on the text after its first six characters. A non-literal
                    // containing a dot becomes a marked property reference. Anything else is
                    // quoted.
                    if(defaultValue.contains("param."))
                        fvStr += "tools.getParamValue(\""+StringUtils.escapeIntoJavaString(defaultValue.substring(6))+"\")";
                    else if (!defaultValue.equals("") && !invokeIsLiteral(defaultValue))
                    {
                     int dotIndex = defaultValue.indexOf(".");
                     if(dotIndex != -1){
                        // A reference .Name is written as "^~$CTX$.Name~^" so both output branches
                        // below can rewrite it. The emitted block also registers the property for
                        // change tracking when templating is on and an AJAXTrackID parameter is
                        // set.
                        fvStr += "\"^~$CTX$" + StringUtils.escapeIntoJavaString(defaultValue)+"~^\"";
                        assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() !='N' ){");
                        assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addChangeTrackProperty(\""+StringUtils.escapeIntoJavaString(defaultValue)+"\");");
                        assembler.emitln("try{");
                        assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")) {");
                        assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_fieldValParam = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
                        assembler.emitln("\tct_fieldValParam.trackValueChanges(tools.getProperty(\""+StringUtils.escapeIntoJavaString(defaultValue)+"\"), -1);");
                        assembler.emitln("}}catch(Exception e){}");
                        assembler.emitln("}");

                     }else{
                      fvStr += "\""+StringUtils.escapeIntoJavaString(defaultValue)+"\"";
                    }
                  }
                  else
                    fvStr += "\""+StringUtils.escapeIntoJavaString(defaultValue)+"\"";

                  // Plus signs go only between parameters, so the expression never ends with an
                  // operator.
                  if(paramsIterator.hasNext())
                    fvStr += "+";
                }

                if(!handleNonTempHeader) {
                  assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() !='N' ){");
                  // property references become action tokens in templated UI
                  String tempFvStr = fvStr.replace("$CTX$", "\"+pzAuto.getUIComponentRuntime().generateActionToken(\"").replace("~^", "\")+\"~^");
                  // When multipleProperties is set, fvStr already ends with a closed literal or
                  // call, so no closing quote is added.
                  if(multipleProperties)
                    assembler.emitln("labelName = \"" + tempFvStr + ";");
                  else
                    assembler.emitln("labelName = \"" + tempFvStr + "\";");
                  assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(labelName, \"pyCaption\");");
                  assembler.emitln("}else{");
                  // Outside templating each marker becomes a property read: "^~$CTX$.Name~^" turns
                  // into tools.getProperty(".Name").getStringValue(). The templated line above
                  // instead yields
                  // "^~"+pzAuto.getUIComponentRuntime().generateActionToken(".Name")+"~^", keeping
                  // the markers around the token.
                  assembler.emitASraw("tools.getLocalizedTextForString(\"" + fvName + "\"," + "\"" + fvStr.replace("\"^~$CTX$", "tools.getProperty(\"").replace("~^\"", "\").getStringValue()") + ")");
                  assembler.emitln("}");
                } else {
                  assembler.emitln("labelName = tools.getLocalizedTextForString(\"" + fvName + "\"," + "\"" + fvStr.replace("\"^~$CTX$", "tools.getProperty(\"").replace("~^\"", "\").getStringValue()") + ");");
                }
                // Returning here keeps the built expression out of the literal path below, which
                // treats fvStr as plain text to escape.
                return;
              }
        }
      }

      	StringBuilder fvsbStr = new StringBuilder();
        // A null fvStr yields an empty literal.
        if(fvStr != null)
        {
          String a_tempStrArr[];
          // The split pattern matches the two characters backslash and t, not a tab. Each piece is
          // escaped on its own and the pieces are rejoined with backslash-t, so in "A\tB" that
          // sequence never goes through escapeIntoJavaString. The sequence then reaches the
          // emitted literal as written.
          a_tempStrArr = fvStr.split("\\\\t");
          for(int i=0; i < a_tempStrArr.length; i++){
            a_tempStrArr[i] = StringUtils.escapeIntoJavaString(a_tempStrArr[i]);
          }

          for(int i=0, il=a_tempStrArr.length; i < il; i++){
            if(i>0)
              fvsbStr.append("\\t");
            fvsbStr.append(a_tempStrArr[i]);
          }
        }
      	String newfvStr = fvsbStr.toString();
        // The output has the same two-branch shape as the parameter path, but with one quoted
        // string instead of an expression.
        if(!handleNonTempHeader) {
      		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() !='N' ){");
      		assembler.emitln("labelName =  \"" + newfvStr + "\";");
      		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(labelName, \"pyCaption\");");
      		assembler.emitln("}else{");
      		assembler.emitASraw("tools.getLocalizedTextForString(\"" + fvName + "\"," + "\""+ newfvStr + "\")");
      		assembler.emitln("}");
      	} else {
      		assembler.emitln("labelName =  tools.getLocalizedTextForString(\"" + fvName + "\"," + "\""+ newfvStr + "\");");
      	}
  }

  private final static String[] pzMetadataString = { "pzGenerateFieldValueApi", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEFIELDVALUEAPI #20200312T061421.553 GMT", "08-05-01", "20200319T144505.401 GMT", "Pega-UIEngine", "Final" };

  @Override
public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns metadata entries four and two, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

/**
 * Slot 0 caches the call site. The first call links it through linkerHandle, and a LinkageError is
 * stored so later calls rethrow it without retrying. invokeExact needs the argument and (String)
 * result types to match getFieldDescriptionType exactly, which createCallSite checked. Any
 * Throwable, checked or not, is rethrown unchanged.
 */
private static String invokeGetFieldDescription(String sectionClassName, ClipboardProperty pagesAndClasses,String input) {
		try {
			Linkage linkage = Linkage.cells.get(0);
			if (linkage == null) {
				try {
					final MethodHandle linker = linkerHandle();
					// The linker receives the lookup, the target name, the expected type and two
					// further strings.
					final Object[] a_bsmArgs = new Object[] {
							MethodHandles.lookup(), "pzGetFieldDescription",
							getFieldDescriptionType(), "pega_uiengine_harness",
							"pzGetFieldDescription--(String,ClipboardProperty,String)" };
					linkage = Linkage.keep(0, Linkage.createCallSite(linker, a_bsmArgs), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(0, null, e);
				}
			}
			final CallSite cs = (CallSite) linkage.get();
			final MethodHandle methodHandle = cs.getTarget();
			return (String) methodHandle.invokeExact(sectionClassName, pagesAndClasses,input);
		} catch (Throwable t) {
			throw Linkage.rethrow(t);
		}

  }

  /**
   * Slot 1 holds the static linkFunction handle shared by both call sites. A reflective failure is
   * turned into a LinkageError by failure, so it can be cached like any other error.
   */
  private static MethodHandle linkerHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				final Object a_linkageMethodHandle = MethodHandles.lookup()
						.findStatic(IdyLibraryCallLinkageHandler.class,
								"linkFunction", linkFunctionType());
				linkage = Linkage.keep(1, a_linkageMethodHandle, null);
			} catch (final ReflectiveOperationException e) {
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

/**
 * Must match linkFunction's signature of (Lookup, String, MethodType, Object[]) returning
 * CallSite, or findStatic fails.
 */
private static MethodType linkFunctionType() {
		final Class<?>[] a_linkageTypeParams = new Class<?>[] {
				MethodHandles.Lookup.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(CallSite.class, a_linkageTypeParams);
	}

private static MethodType getFieldDescriptionType() {
    Class<?>[] a_mtceArgs = new Class<?>[] {String.class, ClipboardProperty.class,String.class};
    MethodType a_callerMethodType = MethodType.methodType(String.class, a_mtceArgs);
    return a_callerMethodType;
  }

/**
 * Uses the same lazy pattern as invokeGetFieldDescription, with slot 2. The (boolean) cast keeps
 * the call type at (String)boolean for invokeExact.
 */
private static boolean invokeIsLiteral(String input) {
		try {
			Linkage linkage = Linkage.cells.get(2);
			if (linkage == null) {
				try {
					final MethodHandle linker = linkerHandle();
					final Object[] a_bsmArgs = new Object[] {
							MethodHandles.lookup(), "isLiteral",
							isLiteralType(), "pega_rules_string",
							"isLiteral--(String)" };
					linkage = Linkage.keep(2, Linkage.createCallSite(linker, a_bsmArgs), null);
				} catch (LinkageError e) {
					linkage = Linkage.keep(2, null, e);
				}
			}
			final CallSite cs = (CallSite) linkage.get();
			final MethodHandle methodHandle = cs.getTarget();
			return (boolean) methodHandle.invokeExact(input);
		} catch (final Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

private static MethodType isLiteralType() {
    Class<?>[] a_mtceArgs = new Class<?>[] {String.class};
    MethodType a_callerMethodType = MethodType.methodType(boolean.class, a_mtceArgs);
    return a_callerMethodType;
  }

/**
 * The slots are 0 for the field description call site, 1 for the linker handle and 2 for the
 * isLiteral call site. Each entry holds either a value or the error from linking.
 */
private static final class Linkage {
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
				new Linkage[3]);
		final Object value;
		final LinkageError error;

		Linkage(final Object a_value, final LinkageError a_error) {
			value = a_value;
			error = a_error;
		}

		static Linkage keep(final int a_cell, final Object a_value,
				LinkageError a_error) {
			// compareAndSet keeps only the first entry stored. A thread that loses the race
			// returns the winner's entry, so all callers share one result per slot.
			cells.compareAndSet(a_cell, null, new Linkage(a_value, a_error));
			return cells.get(a_cell);
		}

		Object get() {
			if (error != null) {
				// A cached failure is rethrown on every use.
				throw error;
			}
			return value;
		}

		static Object createCallSite(final MethodHandle a_bootstrapMethod, final Object... a_args) {
			try {
				final Object callSite = a_bootstrapMethod.invokeWithArguments(a_args);
				// Rejects a linker result that is not a CallSite, or whose target type differs
				// from the requested type at index 2. Errors pass through; other throwables become
				// BootstrapMethodError.
				if (callSite instanceof CallSite == false) {
					throw new ClassCastException();
				}
				if (((CallSite) callSite).getTarget().type().equals(a_args[2]) == false) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle taking at least two arguments with a Lookup first. It invokes the
		 * handle and passes the result through an identity handle of the class at index 2, which
		 * casts it to that type.
		 */
		static Object constant(final MethodHandle a_cst, final Object... a_args) {
			try {
				if (a_cst.type().parameterCount() < 2
						|| a_cst.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) a_args[2]).invoke(
						a_cst.invokeWithArguments(a_args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
		 * Otherwise access, method and field lookup failures become their Error counterparts and
		 * anything else becomes IncompatibleClassChangeError, with the original cause attached.
		 */
		static LinkageError failure(ReflectiveOperationException a_exp) {
			if (a_exp.getCause() instanceof LinkageError) {
				return (LinkageError) a_exp.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(a_exp
					.getMessage());
			if (a_exp instanceof IllegalAccessException) {
				err = new IllegalAccessError(a_exp.getMessage());
			}
			if (a_exp instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(a_exp.getMessage());
			}
			if (a_exp instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(a_exp.getMessage());
			}
			err.initCause(a_exp.getCause() == null ? a_exp : a_exp.getCause());
			return err;
		}

		/**
		 * Erasure makes the cast a no-op, so a checked Throwable escapes without a throws clause.
		 * The RuntimeException return type only lets callers write throw Linkage.rethrow(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable a_t)
				throws T {
			// Widen the checked exception to unchecked and throw it
			throw (T) a_t;
		}
	}


}
