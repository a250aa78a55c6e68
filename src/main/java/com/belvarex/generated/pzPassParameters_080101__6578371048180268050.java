/*
 * Generates Java source through the FirstUseAssembler that copies each call parameter of a utility
 * shape into newParamsPage, with one guarded try block for each parameter whose expression
 * translates without unresolved tokens. A parameter counts as OUT when the rule parameter of the
 * same name, compared case-insensitively, has direction OUT. An OUT parameter whose expression
 * starts with a dot is passed as the step page property; every other parameter is passed as the
 * string its generated code yields. unquote and replaceAll are reached through call sites linked
 * lazily by the linkFunction bootstrap, with sites, the bootstrap handle and failures kept in
 * CallSiteLinkage slots.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzPassParameters_080101__6578371048180268050 extends pega_processengine_flowfua implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);



	public pzPassParameters_080101__6578371048180268050(){}





	// Function interface methods
	public Object invoke(final Object[] aArgs) throws Exception
	{
		pzPassParameters08_01_01((FirstUseAssembler) aArgs[0], (ClipboardPage)aArgs[1]);
		return null;
	}



public static final void pzPassParameters08_01_01(FirstUseAssembler fua, ClipboardPage cpUtilityShape)
{
    // Each entry of pyCallParams is a property named after a callee parameter; its string value is
    // the expression to pass.
    Iterator iter = cpUtilityShape.getProperty(".pyCallParams").iterator();
    boolean bOutParam = false;

    while (iter.hasNext())
    {
        ClipboardProperty thisParam = (ClipboardProperty)iter.next();
        // The placeholder entry is skipped and emits no code.
        if (thisParam.getName().equals("pyTempPlaceHolder"))
        {
            continue;
        }
        fua.getDefinition();
        boolean bEditing = fua.isEditing();
        String expression = thisParam.getStringValue();
        // This first translation has no target property or code generator and is used only for its
        // unresolved-token flag.
        boolean bHasUnexpandedTokens = fua.translateExpression(expression, null, null,true).getHasUnresolvedAssemblyError();
        if(!bHasUnexpandedTokens)
        {
            // The first rule parameter whose name matches decides the direction; with no match,
            // the parameter stays not OUT because bOutParam was just reset.
            Iterator iter2 = cpUtilityShape.getProperty(".pzRuleParameters").iterator();
            bOutParam = false;
            while (iter2.hasNext())
            {
                ClipboardProperty clip_parameter = (ClipboardProperty)iter2.next();
                ClipboardPage myParams = clip_parameter.getPageValue();   
                if (myParams.getString("pyParametersParamName").equalsIgnoreCase(thisParam.getName()))
                {
                    if (myParams.getString("pyParametersParamInOut").equalsIgnoreCase("OUT"))
                    {
                        bOutParam = true;
                    }
                    break;
                }
            }

            // The emitted lines assume that newParamsPage, myStepPage, bDraftMode, currentFlow and
            // ProblemFlow exist where the code is inserted.
            fua.addCode("\t\t\n");
            fua.addCode("\t\ttry\n");
            fua.addCode("\t\t{\n");
            // Java code is generated from the original expression, before the unquote and escaping
            // below reshape it for use inside a string literal.
            CodeGenerator theCodeParam= fua.getJavaForExpression(expression, thisParam, fua.getStringCodeGenerator() ,true);
            expression = unquoteSite(expression);
            // Each double quote is replaced with backslash-quote, so the expression can sit inside
            // the emitted myStepPage.getProperty("...") literal.
            expression = replaceAllSite(expression, "\"", "\\\"" );

            // An OUT parameter bound to a dot-reference receives the ClipboardProperty object
            // itself rather than a string value.
            if (bOutParam && expression.startsWith("."))
            {
                fua.addCode("\t\t\tnewParamsPage.putObject(\"" + thisParam.getName() + "\", myStepPage.getProperty(\"" + expression + "\"));\n");
            }
            else
            {
                fua.addCode("\t\t\tnewParamsPage.putString(\"" + thisParam.getName() + "\", " + theCodeParam.getTertiary() + ");\n");
            }
            fua.addCode("\t\t}\n");
            fua.addCode("\t\tcatch (java.lang.IllegalArgumentException e)\n");
            fua.addCode("\t\t{\n");
            // The emitted handler swallows the exception in draft mode; otherwise it reports it
            // through ProblemFlow with the last flow step and returns from the generated method.
            fua.addCode("\t\t\tif (!bDraftMode)\n");
            fua.addCode("\t\t\t{\n");
            fua.addCode("\t\t\t\t// We've got a flow problem; a page could have been passed in when a property was expected.\n");
            fua.addCode("\t\t\t\tProblemFlow(e, currentFlow.getString(\".pyLastFlowStep\"));\n");
            fua.addCode("\t\t\t\treturn;\n");
            fua.addCode("\t\t\t}\n");
            fua.addCode("\t\t}\n");
        }
        else if(bEditing)
        {
            // With unresolved tokens no code is emitted; only while editing is the expression
            // translated again against the parameter and the string generator.
            fua.translateExpression(expression, thisParam, fua.getStringCodeGenerator(), true);
        }
    }
}




	private static final String pzMetadataString[] = {
		/* Rule Name */
		"pzPassParameters", 
		/* REFIO Name */
		"RULE-UTILITY-FUNCTION FLOWFUA PZPASSPARAMETERS--(COM.PEGA.PEGAD49E0D8BA7DC1B37CE1D1C16C838C975 #20180713T133137.804 GMT", 
		/* Version information */
		"08-01-01", 
		/* By-value Timestamp */
		"20180713T133137.804 GMT", 
		/* Classification Ruleset Name */
		"Pega-ProcessEngine", 
		/* Availability */
		"Final"};
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}


/**
 * Slot 0 holds the linked site. A LinkageError raised while linking is stored in the slot, so
 * every later call rethrows that same error instead of retrying.
 */
private static String unquoteSite(String value) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap receives the lookup, the function name, the expected (String)String
            // type and two further strings.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(pzPassParameters_080101__6578371048180268050.bootstrapHandle(), MethodHandles.lookup(), "unquote", pzPassParameters_080101__6578371048180268050.unquoteType(), "pega_rules_default", "unquote--(String)"), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs exactly the (String)String signature, which the String cast and the
         // single String argument supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the bootstrap handle shared by both sites; lookup failures are turned into a
    * LinkageError by failure and cached like a success.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Standard invokedynamic bootstrap shape: lookup, name, method type and extra arguments,
    * returning a CallSite.
    */
   private static MethodType bootstrapType() {
      byte count = 4;
      Class[] parameters = new Class[count];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      parameters[3] = Object[].class;
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType unquoteType() {
      byte count = 1;
      Class[] parameters = new Class[count];
      parameters[0] = String.class;
      return MethodType.methodType(String.class, parameters);
   }

   private static String replaceAllSite(String value, String search, String replacement) {
      // Slot 2 works like slot 0, but for the three-String replaceAll function.
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(pzPassParameters_080101__6578371048180268050.bootstrapHandle(), MethodHandles.lookup(), "replaceAll", pzPassParameters_080101__6578371048180268050.replaceAllType(), "pega_rules_string", "replaceAll--(String,String,String)"), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(value, search, replacement);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType replaceAllType() {
      byte count = 3;
      Class[] parameters = new Class[count];
      parameters[0] = String.class;
      parameters[1] = String.class;
      parameters[2] = String.class;
      return MethodType.methodType(String.class, parameters);
   }

   // Lazily linked call sites and handles, one cell per slot
   private static final class CallSiteLinkage {
      /**
       * Three slots: 0 for unquote, 1 for the bootstrap handle and 2 for replaceAll; a new slot
       * needs a larger array.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      /**
       * Only one of value and error is meaningful: get returns value only when error is null.
       */
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a slot; reading back means a thread that
       * lost the race uses the winner's value or error.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the expected MethodType; the returned site's target type has to equal
       * it exactly.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError, a LinkageError, so the callers cache it.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * A LinkageError cause is returned directly. Otherwise IllegalAccessException becomes
       * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
       * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            // The new error's cause is the original's cause when present, else the original
            // exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable unchecked
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // T is inferred as RuntimeException at each call, so checked throwables escape
         // undeclared; the return type lets callers write throw pass(...) to end the path.
         throw (T)thrown;
      }
   }

}; // End of generated function class.
