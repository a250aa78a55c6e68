/*
 * Writes Java source lines that declare and fill a section's header title, picking the expression
 * from the section page's pyTitle and pyTitleType values, the localize flag and the bDesignMode
 * parameter. invoke unpacks an argument array and hands it to the static emitter. The emitter gets
 * its assembler from the pyGenJava page and gathers flags from helper calls. Each helper links its
 * target lazily through a method handle and keeps the result in one shared table of nine
 * CallSiteLinkage cells. The emitted lines must come in order: valueString (when a key branch
 * runs), the reference and type locals, the opening of the l_sectionTitle assignment, the
 * expression that closes it, and then the templating guard.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateHeaderTitle_080101_324075581450216017 
extends pega_uiengine_harness implements Function
{
    /**
     * The logger is keyed to the parent class, so its output is filed under pega_uiengine_harness
     * and not under this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    /**
     * Expects exactly three arguments in this order: section page, Boolean localize flag and
     * generation page. A null second element fails when it is unboxed to boolean. The method
     * always returns null because its output goes to the assembler.
     */
    public Object invoke(Object[] aArgs)
        throws Exception
    {
        pzGenerateHeaderTitle08_01_01 ( (ClipboardPage)aArgs[0] , (Boolean)aArgs[1] , (ClipboardPage)aArgs[2] );
        return null;
    }

    /*
    * Emits the Java source that computes the section header title into the assembly stream.
    */

    static public final void pzGenerateHeaderTitle08_01_01 ( ClipboardPage pg_thisSection, boolean bLocalize, ClipboardPage pyGenJava) 
    {
        // The thread's PublicAPI is used for the parameter reads below and is also passed to the
        // field value validators.
        PRThread thrHandle = ThreadContainer.get();
               
        PublicAPI tools = thrHandle.getPublicAPI ();

        // The assembler stays null when pyGenJava is null. Every emit below goes through it, so
        // callers must pass a page whose pyFUAInstance holds an IAssemblyStreamSupport.
        IAssemblyStreamSupport assembler = null;
        if (pyGenJava != null)
        {
            assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        }
        
        // Both values are plain strings. The type is later compared against the exact texts
        // "Property" and "Field Value".
        String sectionTitle = pg_thisSection.getProperty ( "pyTitle" ).getStringValue ();
        String sectionTitleType = pg_thisSection.getProperty ( "pyTitleType" ).getStringValue ();

        
     /*
     =============================================================================================================
        
        FLAGS FOR FINDING OUT WHAT TYPE OF TITLE THIS IS, IN ORDER TO DECIDE FOR FURTHER ANALYSIS
        bIsLiteral - TELLS US THE TITLE STRING IS LITERAL OR NOT
        bParam - TELLS US THE STRING HAS A PARAMETER FORMAT?
        isNotJSP - TELLS US THE STRING IS NOT A REFERENCE TO A JSP PAGE? 
        hasAmpersand  - DOES THE STRING HAVE A & IN IT?
        isSpace - IS THE LABEL ACTUALLY SPACE?
     =====================================================================================
     */

        String l_sectionTitle = sectionTitle;

        // Each flag comes from a helper that links its target the first time it is called and
        // reuses that link afterwards.
        boolean bIsLiteral=isLiteral(l_sectionTitle);
        boolean bParam=isParam(l_sectionTitle) ;
        boolean isNotJSP=isNotJSP(l_sectionTitle) ;
        boolean hasAmpersand= l_sectionTitle.indexOf("&")>-1;
        // Treats a title of "&nbsp;" or "" as empty, so neither one gets a key generated for it.
        boolean isSpace= l_sectionTitle.equals("&nbsp;") || l_sectionTitle.equals("");

        // Only the exact text "true" enables design mode, and that mode is what triggers the field
        // value validation further down.
        boolean bDesignMode = tools.getParamValue("bDesignMode").equals("true");
        // The two key flags exclude each other: both need a literal, non-JSP, non-blank title that
        // contains an ampersand, and the remaining terms are exact negations. For example, "&Save"
        // that is neither a parameter nor localized sets bGetAKeyGen, while the same title with
        // bLocalize true sets bGetAKeyRun.
        boolean bGetAKeyGen =   bIsLiteral &&  isNotJSP && ! bParam && !bLocalize  && hasAmpersand && ! isSpace ;
        boolean bGetAKeyRun =   bIsLiteral &&  isNotJSP && ( bParam || bLocalize) && hasAmpersand && ! isSpace ;
        
        // Only the bGetAKeyGen branch changes this value. Later checks treat an empty result as a
        // failed lookup.
        String valueString="";
        
        if (bGetAKeyGen)
        {
        /*
        ==============================================================================================
        *
        *  VALUE STRING IS READ FROM PARAM pzULabel AFTER CALLING GENAKEY ON THE LITERAL
        ===============================================================================================
        */

             genAKey(l_sectionTitle);        // GENERATE AKEY IF STRING HAS AMPERSAND
             // pzULabel is read straight after genAKey, so the value comes at emit time from the
             // call just made.
             valueString=tools.getParamValue ( "pzULabel" );
             // Newlines are removed so the emitted string literal stays on one source line.
             assembler.emitln("String valueString=\"" +valueString.replaceAll("\n", "")+ "\";");
        }
        else if (bGetAKeyRun)
        {
        /*
        ============================================================================================
        THE GENERATED CODE CALLS GENAKEY AT RUN TIME AND READS THE LABEL FROM PARAM pzULabel
        =============================================================================================
        */
             assembler.emitln("pega_uiengine_harness.pzGenAKey(\"" +l_sectionTitle+ "\");");
             // The emitted line reads pzULabel at run time, so the generated scope must already
             // have a variable named tools.
             assembler.emitln("String valueString=tools.getParamValue(\"pzULabel\");" );

        }

     /*
     -----------------------------------------------------------------------------------------
     CREATE LOCAL VARIABLES TO CARRY THE REFERENCE AND THE TYPE OF THE TITLE, IN CASE ITS DIRECTLY BOUND TO A PROPERTY 
     ---------------------------------------------------------------------------------------------------
     */

        assembler.emitln("String l_sectionTitleReference=" + "\"\"" +";");
        // These two locals are always declared, whatever the title type. Only the Property branch
        // gives them values.
        assembler.emitln("String l_sectionTitleType=" + "\"\"" +";");


//      WRITE OUT THE TITLE TO THE JAVA CODE
         
        if (isNotJSP)
        {
            // emit adds no line end, which leaves the assignment open. One of the branches below
            // must finish it with an expression ending in a semicolon.
            assembler.emit("String l_sectionTitle=" );
        }
        else
        {
            // For a JSP reference the variable is fully declared here, and the title is written
            // later by generateJSPFragment.
            assembler.emitln("String l_sectionTitle=" + "\"\"" +";");
        }

        
      // The title is non-empty and not a JSP reference, so the assignment opened above gets its
      // right-hand side from this block.
      if ( ! sectionTitle.equals("") && isNotJSP)
      {
         // For a Property title, sectionTitle holds a property reference. The generated code reads
         // its value at run time and passes it through crossScriptingFilter.
         if ( "Property".equals(sectionTitleType) ) 
         {
             if (bLocalize) 
             {
                assembler.emitln("StringUtils.crossScriptingFilter(tools.getLocalizedTextForParameterizedString(\"pyCaption\",tools.getProperty(\"" + sectionTitle + "\").getStringValue()));");
             }
             else 
             {
                assembler.emitln("StringUtils.crossScriptingFilter(tools.getProperty(\"" + sectionTitle + "\").getStringValue());");
             }
             // The reference is taken from the same property at run time, so the generated locals
             // describe the bound property.
             assembler.emitln(" l_sectionTitleReference=pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""+ sectionTitle + "\").getReference(),\"\",false);");
             assembler.emitln("l_sectionTitleType=\"Property\";");
         }
         else 
         {
             if ( "Field Value".equals(sectionTitleType) )  
             {
                 if (bLocalize) 
                 {
             
                    // Validation runs only in design mode and only for literal titles. Its result
                    // does not change what is emitted.
                    if ( bDesignMode && sectionTitle.length() > 0 && isLiteralFieldValue (sectionTitle) ) 
                    {
                        validateFieldValue (".pyCaption",sectionTitle,pg_thisSection,tools);       // VALIDATE THE FIELD VALUE FOR THE LITERAL
                    }
                    assembler.emitln("StringUtils.crossScriptingFilter(tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"" + sectionTitle + "\"));" );
                 }
                 else 
                 {
                    assembler.emitln("\"" + sectionTitle  + "\";" );         // FIELD VALUE PUT AS LITERAL TEXT
                 }
             }                    // END FIELD VALUE CASE

             else
             {
                 // This path uses the valueString variable declared in the generated code by the
                 // bGetAKeyGen or bGetAKeyRun branch above; the two must stay in step.
                 if ((bGetAKeyRun && !bLocalize) || (bGetAKeyGen && valueString != null && !valueString.equals("")))
                 {
                    // LITERAL IS PROCESSED WITH GET A KEY AND NOT LOCALIZED SO USE THE VALUE STRING CARRIED OVER FROM PREVIOUS LOGIC
                    assembler.emitln( "valueString;" );
                 }
                 else
                 {
                    // This point is reached by a title that is neither a Property nor a Field
                    // Value and did not use the valueString path. For example, a localized literal
                    // with no ampersand ends up here.
                    if (bLocalize)
                    {
                    
                        if ( bDesignMode && sectionTitle.length() > 0 && isLiteralTitle (sectionTitle) ) 
                        {
                            validateFieldValueForTitle (".pyCaption",sectionTitle,pg_thisSection,tools);       // VALIDATE THE FIELD VALUE FOR THE LITERAL
                        }
                        assembler.emitln("tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"" + sectionTitle + "\");" );
                    }
                    else
                    {
                        // The title is escaped into Java string form after its newlines are
                        // removed, so quotes or backslashes in it still produce a valid literal.
                        assembler.emitln("\"" + com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(sectionTitle.replaceAll("\n", ""))  + "\";" );
                    }
                 }
              }
         }
      }   // END TITLE WRITTEN TO THE JAVA CODE

      else if ( bGetAKeyGen && valueString != null  && !valueString.equals(""))       
     {                                //ONLY IF GENAKEY SUCCESS, THEN FALLBACK TO VALUE STRING
        // This emits the valueString variable, which exists in the generated code only if the
        // bGetAKeyGen branch declared it.
        assembler.emitln( "valueString;" );
     }
     else
     {
        // An empty non-JSP title is completed with an empty string. For a JSP reference nothing is
        // emitted here, because its declaration already ended.
        if ( isNotJSP)                                                             // NOT A JSP REFERENCE: EMPTY TITLE
        {
           assembler.emitln( "\"\";");
        }
        }
      
        // Both paths open the same guard on getTemplatingUIStatus and then close it with a brace.
        // The JSP path writes the raw title as a JSP fragment, and the other path outputs the
        // computed l_sectionTitle through emitAS.
        if ( ! isNotJSP) 
        {
           assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y'){").increaseIndent();
           assembler.generateJSPFragment ( l_sectionTitle );

           assembler.emitln("}");
        }

	else {
	   assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y'){").increaseIndent();

	   assembler.emitAS("l_sectionTitle");

            assembler.emitln("}");
	}


    }

	/**
	 * Metadata entries are read by position: index 2 and index 4 feed
	 * getRuleSetForUnqualifiedVersion.
	 */
	private static final String [] pzMetadataString = {
	"pzGenerateHeaderTitle",
	"RULE-UTILITY-FUNCTION HARNESS PZGENERATEHEADERTITLE #20180713T133339.778 GMT",
	"08-01-01",
	"20180713T133339.778 GMT",
	"Pega-UIEngine",
	"Final"
	};
	public final String [] pzGetMetaData()
	{
		// Returns the same array instance on every call, not a copy.
		return pzMetadataString;
	}
	
	//
	// Rule Set : Version pairs that this rule is valid for unqualified references
	//
	public static String [] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element pair on each call: the ruleset name from index 4, followed by
		// the version from index 2.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

	/**
	 * Links to and invokes isLiteral of pega_rules_string.
	 */
	private static boolean isLiteral(String title) {
		// Cell 0 is null until the first call. Linking then goes through the bootstrap handle with
		// a lookup, target name, method type, holder class name and signature text. A LinkageError
		// is stored in the cell as well, so later calls rethrow the same error instead of linking
		// again.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(),
						"isLiteral", booleanStringType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call's static type to match booleanStringType exactly. The
			// boolean cast and the String argument provide that match.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(title);
		} catch (Throwable thrown) {
			// pass rethrows the throwable unchanged, which lets checked exceptions from the target
			// leave this method without being declared.
			throw CallSiteLinkage.pass(thrown);
		}
	}
	
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that every helper shares, so linkFunction is looked
        // up at most once successfully.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
                                linkFunctionType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into a matching LinkageError, so the cell always
                // holds either a handle or an Error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        // get rethrows a stored linking error, so each later helper call fails in the same way.
        return (MethodHandle) linked.get();
    }

    private static MethodType linkFunctionType() {
        // The bootstrap signature: a lookup, a name, a method type and extra arguments, returning
        // a CallSite.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class,
                Object[].class });
    }

    private static MethodType booleanStringType() {
        return MethodType.methodType(boolean.class, new Class[] { String.class });
    }

	/**
	 * Links to and invokes IsParam of pega_procom_harness.
	 */
	private static boolean isParam(String title) {
		// Cell 2 is used by this helper alone. It follows the same link-once pattern as isLiteral.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(),
						"IsParam", booleanStringType(), "pega_procom_harness", "IsParam--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(title);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Links to and invokes IsNotJSP of pega_procom_harness.
	 */
	private static boolean isNotJSP(String title) {
		// Cell 3 caches this link. The result decides whether the title is emitted as an
		// expression or as a JSP fragment.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(),
						"IsNotJSP", booleanStringType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(title);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Links to and invokes pzGenAKey of pega_uiengine_harness.
	 */
	private static void genAKey(String label) {
		// Cell 4 holds a void String target, so the linked type must match voidStringType.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(),
						"pzGenAKey", voidStringType(), "pega_uiengine_harness", "pzGenAKey--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(label);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType voidStringType() {
		return MethodType.methodType(void.class, new Class[] { String.class });
	}

	/**
	 * Links to and invokes isLiteral of pega_rules_string.
	 */
	private static boolean isLiteralFieldValue(String title) {
		// This links the same target as isLiteral but keeps it in its own cell 5, so that target
		// is linked separately for each cell.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(),
						"isLiteral", booleanStringType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(title);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Links to and invokes pzValidateFieldValue of pega_uiengine_pzcontrol.
	 */
	private static void validateFieldValue(String propertyName, String fieldValue, ClipboardPage page, PublicAPI tools) {
		// Cell 6 links a four-argument void target. The argument order must match
		// validateFieldValueType.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6,
						CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "pzValidateFieldValue",
								validateFieldValueType(), "pega_uiengine_pzcontrol",
								"pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(propertyName, fieldValue, page, tools);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType validateFieldValueType() {
		return MethodType.methodType(void.class,
				new Class[] { String.class, String.class, ClipboardPage.class, PublicAPI.class });
	}

	/**
	 * Links to and invokes isLiteral of pega_rules_string.
	 */
	private static boolean isLiteralTitle(String title) {
		// Cell 7 is a third separate link to the same isLiteral target.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(),
						"isLiteral", booleanStringType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(title);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Links to and invokes pzValidateFieldValue of pega_uiengine_pzcontrol.
	 */
	private static void validateFieldValueForTitle(String propertyName, String fieldValue, ClipboardPage page, PublicAPI tools) {
		// Cell 8 links the same validator as cell 6, but the two cells are cached independently.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8,
						CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "pzValidateFieldValue",
								validateFieldValueType(), "pega_uiengine_pzcontrol",
								"pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(propertyName, fieldValue, page, tools);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Each of the nine cells holds either a linked value or the LinkageError raised while linking
	 * it, indexed 0 to 8 by the helpers above.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

		final Object value;

		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;

			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet only writes a cell that is still null, so each cell is set at most
			// once. If two threads race, both get whichever entry was stored first.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));

			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A stored error is thrown every time instead of a value.
				throw error;
			}

			return value;
		}

		/**
		 * arguments[2] is the method type the caller expects. The result must be a CallSite whose
		 * target has exactly that type. Errors pass through unchanged, and any other throwable is
		 * wrapped in a BootstrapMethodError.
		 */
		static Object linkSite(MethodHandle bootstrap, Object... arguments) {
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

		static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters and start with a Lookup. Its
				// result is then passed through identity on the class in arguments[2], which
				// checks the value's type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A cause that is already a LinkageError is returned as it is. Otherwise
			// IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
			// NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
			// IncompatibleClassChangeError.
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

			// The new error's cause is the original cause, or the exception itself when it has no
			// cause.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

			return error;
		}

		/**
		 * The generic cast is erased, so any throwable is rethrown unwrapped and the method never
		 * returns. Callers write "throw pass(...)" so the compiler sees that the path ends.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
