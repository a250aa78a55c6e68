/*
 * Emits Java source, through the first-use assembler on the passed page, for a private method
 * Recalculate_circumN. Given a property name or the literal ALL, that method sums configured
 * inputs and writes the total onto the step page. pzRecalculate08_01_01 walks the case
 * definition's calculation list and appends one guarded block per calculation that has a target
 * property. Property names pass through quote and unquote helpers that are bound lazily through
 * method-handle call sites. Each helper owns a slot in a shared cache, and that slot keeps its
 * first binding result, success or error, for all later calls.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzRecalculate_080101__549726256809354749 extends pega_processengine_casetypefua implements Function
{

private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

/**
 * Element 0 must be the PublicAPI and element 1 the assembler context page; a wrong type fails
 * with ClassCastException, and nothing is returned.
 */
public Object invoke(Object[] aArgs) throws Exception
{
  pzRecalculate08_01_01((PublicAPI) aArgs[0],(ClipboardPage) aArgs[1]);
  return null;
}

  /**
   * Generate the Recalculate function that goes into the rule assembly.
   *
   * @param aAssemblerContext [input]the assembler context page
   */
public static final void pzRecalculate08_01_01 (PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    // Get the objects out of the assembler context.
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    JavaGeneratorExtended object = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");

    ClipboardPage pgAssemblerContext = aAssemblerContext.getPage("pyAssemblerContext");
    // The circumstance count comes from the context page; with a count of 2 the suffix is
    // "_circum2" and the emitted method is Recalculate_circum2, so each circumstance gets its own
    // method name.
    int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

    // This is used to come up with a unique function name
    String strCircumSuffix = "_circum" + aCircumstanceCount;

    // From this point to the end of the routine the functionality is in the body of this function.
    // It adds the Recalculate function to the rule assembly for the passed in circumstance rule.

    boolean bEdit = fua.isEditing();
    ClipboardPage pgCaseType = fua.getDefinition();

    String strCircumclass = pgCaseType.getString(".pyCircumstanceType");


    // the first parameter is the property to recompute.
    fua.addCode("	// coverPropName can either be the property name to recompute or the literal ALL which will recompute all expressions\n");
    // addCode appends in call order, so the signature, locals, per-calculation blocks and closing
    // brace must be added in exactly this sequence.
    fua.addCode("	private void Recalculate" + strCircumSuffix + "(String coverPropName)\n");
    fua.addCode("	{\n");
    fua.addCode("		com.lanritec.ibm.icu.math.BigDecimal runningTotal;\n");
    fua.addCode("		com.lanritec.ibm.icu.math.BigDecimal val;\n");
    fua.addCode("		String strClassName;\n");
    fua.addCode("		String strPropertyName;\n");
    fua.addCode("		\n");

    // Now iterate the calculations to generate per property method

    ClipboardProperty calcs = pgCaseType.getProperty(".pyCalculations");
    // Each calculation becomes one guarded block; an empty list yields a method holding only the
    // local declarations.
    for (Iterator itCalcs = calcs.iterator(); itCalcs.hasNext(); )
    {
        ClipboardProperty cpCalc = (ClipboardProperty)itCalcs.next();
	    ClipboardPage pgCalc = cpCalc.getPageValue();


        // Get the cover property, if it's blank we don't have to do anything
        String coverProperty = pgCalc.getString(".pyPropertyToCalculate");
        // A blank target property emits no block, so the emitted method never runs that
        // calculation.
        if (coverProperty.equals(""))
        	continue;

        // The stored name goes through the bound unquote function and loses one leading dot, so a
        // result of ".Total" becomes "Total"; the bare name is used in the emitted comment.
        coverProperty = unquoteFirst(coverProperty);
        if (coverProperty.charAt(0) == '.')
          coverProperty = coverProperty.substring(1);

        fua.addCode("		// Setting cover property: " + coverProperty + "\n");

		// Quoted again because it is spliced straight into the emitted equals and getProperty
		// calls as their argument.
		coverProperty = quoteFirst(coverProperty);

        // The emitted guard runs the block for ALL or for this exact name, so
        // Recalculate_circum2("ALL") runs every block in turn.
        fua.addCode("		if (coverPropName.equals(\"ALL\") || coverPropName.equals(" + coverProperty + "))\n");
        fua.addCode("		{\n");

        // Reset per block so sums never carry from one target into the next; with no inputs the
        // property is set to zero.
        fua.addCode("			runningTotal = new com.lanritec.ibm.icu.math.BigDecimal(0);\n");
        fua.addCode("			\n");

        String strOperation =  pgCalc.getString(".pyOperation");

        // Every input is summed into the running total
    	ClipboardProperty cpInputs = pgCalc.getProperty(".pyInputs");
        for (Iterator itInputs = cpInputs.iterator(); itInputs.hasNext(); )
        {
        	ClipboardProperty cpInput = (ClipboardProperty)itInputs.next();
        	ClipboardPage pgInput = cpInput.getPageValue();

            String strClassName = pgInput.getString(".pyClass");

            String strPropertyName = pgInput.getString(".pyPropertyName");

            // Same unquote and leading-dot strip as the target, then quoted again below for the
            // emitted assignment.
            strPropertyName = unquoteSecond(strPropertyName);
            if (strPropertyName.charAt(0) == '.')
              strPropertyName = strPropertyName.substring(1);

            fua.addCode("			strClassName = " + quoteSecond(strClassName) + ";\n");
            fua.addCode("			strPropertyName = " + quoteThird(strPropertyName) + ";\n");
            // SumChildren, myStepPage, LogTraceEvent and purpose are not declared in the emitted
            // method, so the assembly this code joins must provide them.
            fua.addCode("			val = SumChildren(strClassName, strPropertyName, myStepPage.getString(\".pzInsKey\"));\n");

          	fua.addCode("			if (val == null)\n");
          	// A null sum makes the emitted method throw before the property is written, and later
          	// blocks do not run.
          	fua.addCode("				throw new PRAppRuntimeException(\"Pega-ProCom\", 0, \"couldn't sum on \" + strClassName + \".\" + strPropertyName);\n");

          	fua.addCode("			LogTraceEvent(\"Sum for \" + strClassName + \".\" + strPropertyName + \" is \" + val.toString(), purpose, " + coverProperty + ");\n");

          	fua.addCode("			runningTotal = runningTotal.add(val);\n");
          	fua.addCode("			\n");
        }

		fua.addCode("			// All inputs have been summed, set the property on the cover\n");
		// Written once, after every input is added, so the property never holds a partial sum.
		fua.addCode("			myStepPage.getProperty(" + coverProperty + ").setValue(runningTotal);\n");

		fua.addCode("		}\n");
		fua.addCode("		\n");
      }

	  // Added only after the loop, so all blocks sit inside the one emitted method.
	  fua.addCode("	}\n");
      fua.addCode("	\n");
  }

private static final String[] pzMetadataString =
{
  "pzRecalculate",
  "RULE-UTILITY-FUNCTION CASETYPEFUA PZRECALCULATE #20180713T133137.456 GMT",
  "08-01-01",
  "20180713T133137.456 GMT",
  "Pega-ProcessEngine",
  "Final"
};

public final String[] pzGetMetaData ()
  {return pzMetadataString;}

/**
 * Returns the ruleset and version this unqualified Java function resolves to.
 * The first element is the ruleset, the second is the version.
 * @return The resolution ruleset of this unqualified Java function on the ruleset stack.
 */
public static String[] getRuleSetForUnqualifiedVersion ()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

/**
 * Binds slot 0 to the "unquote" function on first use, then calls it; a LinkageError during
 * binding is cached, so later calls rethrow it instead of retrying.
 */
private static String unquoteFirst(String input) {
    Object self =(String)input;

    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // bind the call site through the library bootstrap method
            linked = Linkage.keep(0, Linkage.site(lookupLinkHandle(),
                MethodHandles.lookup(),
                "unquote",
                stringToStringType(),
                "pega_rules_default",
                "unquote--(String)"), null);
        }
        catch (LinkageError binderror) {
            linked = Linkage.keep(0, null, binderror);
        }
	}

    try {
        // invokeExact needs the exact (String)String shape, hence the cast of the argument back to
        // String and of the result; anything the target throws is rethrown unwrapped.
        return (String) ((CallSite)linked.get()).getTarget().invokeExact(((String)self));
    }
    catch (Throwable ex) {
        throw Linkage.pass(ex);
    }
}
/**
 * Slot 1 holds the static linkFunction handle used as bootstrap for every helper's call site; a
 * reflective lookup failure is turned into a LinkageError and cached like a bind failure.
 */
private static MethodHandle lookupLinkHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
        }
        catch (ReflectiveOperationException binderror) {
            linked = Linkage.keep(1, null, Linkage.failure(binderror));
        }
        catch (LinkageError binderror) {
            linked = Linkage.keep(1, null, binderror);
        }
	}

    return (MethodHandle)linked.get();
}

private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class,
                          MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
}
/**
 * Type requested for every quote and unquote site; site rejects a target of any other type.
 */
private static MethodType stringToStringType() {
    return MethodType.methodType(String.class,
                          String.class);
}

/**
 * Same lazy binding as unquoteFirst, using slot 2 and the "quote" function; the next three helpers
 * repeat the pattern in slots 3, 4 and 5.
 */
private static String quoteFirst(String input) {
    Object self =(String)input;

    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            // bind the call site through the library bootstrap method
            linked = Linkage.keep(2, Linkage.site(lookupLinkHandle(),
                MethodHandles.lookup(),
                "quote",
                stringToStringType(),
                "pega_rules_default",
                "quote--(String)"), null);
        }
        catch (LinkageError binderror) {
            linked = Linkage.keep(2, null, binderror); // cache the result
        }
	}

    try {
        return (String) ((CallSite)linked.get()).getTarget().invokeExact(((String)self));
    }
    catch (Throwable ex) {
        throw Linkage.pass(ex);
    }
}
private static String unquoteSecond(String input) {
    Object self =(String)input;

    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            // bind the call site through the library bootstrap method
            linked = Linkage.keep(3, Linkage.site(lookupLinkHandle(),
                MethodHandles.lookup(),
                "unquote",
                stringToStringType(),
                "pega_rules_default",
                "unquote--(String)"), null);
        }
        catch (LinkageError binderror) {
            linked = Linkage.keep(3, null, binderror); // cache the result
        }
	}

    try {
        return (String) ((CallSite)linked.get()).getTarget().invokeExact(((String)self));
    }
    catch (Throwable ex) {
        throw Linkage.pass(ex);
    }
}

private static String quoteSecond(String input) {
    Object self =(String)input;

    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
        try {
            // bind the call site through the library bootstrap method
            linked = Linkage.keep(4, Linkage.site(lookupLinkHandle(),
                MethodHandles.lookup(),
                "quote",
                stringToStringType(),
                "pega_rules_default",
                "quote--(String)"), null);
        }
        catch (LinkageError binderror) {
            linked = Linkage.keep(4, null, binderror); // cache the result
        }
	}

    try {
        return (String) ((CallSite)linked.get()).getTarget().invokeExact(((String)self));
    }
    catch (Throwable ex) {
        throw Linkage.pass(ex);
    }
}

private static String quoteThird(String input) {
    Object self =(String)input;

    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            // bind the call site through the library bootstrap method
            linked = Linkage.keep(5, Linkage.site(lookupLinkHandle(),
                MethodHandles.lookup(),
                "quote",
                stringToStringType(),
                "pega_rules_default",
                "quote--(String)"), null);
        }
        catch (LinkageError binderror) {
            linked = Linkage.keep(5, null, binderror); // cache the result
        }
	}

    try {
        return (String) ((CallSite)linked.get()).getTarget().invokeExact(((String)self));
    }
    catch (Throwable ex) {
        throw Linkage.pass(ex);
    }
}

/**
 * One binding outcome, a value or a LinkageError, in a six-slot array: 0 unquoteFirst, 1 bootstrap
 * handle, 2 quoteFirst, 3 unquoteSecond, 4 quoteSecond, 5 quoteThird.
 */
private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, so when two threads bind at once the loser's
     * result is dropped and both read back the stored record.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        // the first stored linkage wins
        cells.compareAndSet(cell, null, new Linkage(value, error));

        return cells.get(cell);
    }

    /**
     * A cached failure is thrown on every read, so a slot that failed once keeps failing with the
     * same error object.
     */
    Object get() {
        if (error != null)
            throw this.error;
        return this.value;
    }

    /**
     * keep holds the bootstrap arguments in order: lookup, name, MethodType, then extra strings,
     * so keep[2] is the requested type. Errors pass through as they are; any other throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... keep) {
        try {
            // making bootstrap method call for linking
            Object made = bootstrap.invokeWithArguments(keep);
            if (!(made instanceof CallSite))
                throw new ClassCastException();

            CallSite site = (CallSite) made;

            // the target must have the requested type
            if (!site.getTarget().type().equals(keep[2]))
                throw new WrongMethodTypeException();

            return site;
        }
        catch (Error squashed) {
            throw squashed;
        }
        catch (Throwable squashed) {
            throw new BootstrapMethodError(squashed);
        }
    }

    /**
     * The handle must take at least two parameters with a Lookup first; its result goes through an
     * identity handle of the class in keep[2], which checks and converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... keep) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) keep[2]).invoke(bootstrap.invokeWithArguments(keep));
        }
        catch (Error squashed) {
            throw squashed;
        }
        catch (Throwable squashed) {
            throw new BootstrapMethodError(squashed);
        }
    }

    // maps a reflective lookup failure to the matching linkage error
    static LinkageError failure(ReflectiveOperationException ex) {
        // A LinkageError cause is returned as is; otherwise the exception type picks the error,
        // falling back to IncompatibleClassChangeError, with the cause, or the exception itself,
        // attached.
        if (ex.getCause() instanceof LinkageError)
            return (LinkageError)ex.getCause();

        LinkageError error = new IncompatibleClassChangeError(ex.getMessage());

        if (ex instanceof IllegalAccessException)
            error = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException)
            error = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException)
            error = new NoSuchFieldError(ex.getMessage());

        error.initCause(ex.getCause() == null ? ex : ex.getCause());

        return error;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T
	{
        // T is erased, so the cast checks nothing and checked exceptions escape undeclared; the
        // return type only lets callers write throw Linkage.pass(ex).
        throw (T) ex;
    }
}
}
