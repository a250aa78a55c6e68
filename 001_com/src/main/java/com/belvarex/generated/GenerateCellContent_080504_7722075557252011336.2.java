package com.belvarex.generated;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Each site$ method wraps one linked library call; the bootstrap handle and every call site are
 * cached in numbered Linkage$ slots.
 */
public class GenerateCellContent_080504_7722075557252011336 extends com.belvarex.generated.pega_uiengine_harness implements Function{

    /**
     * Positions in this array are read by index in getRuleSetForUnqualifiedVersion, so entries
     * must keep their order.
     */
    private final static String[] pzMetadataString = {"GenerateCellContent", "RULE-UTILITY-FUNCTION HARNESS GENERATECELLCONTENT--(CLIPBOARDP5D6D7F3B008E0E7A7CAF87FF7A199E1A #20201223T121553.178 GMT", "08-05-04", "20201223T121553.178 GMT", "Pega-UIEngine", "Final"};

    @Override
    public final String[] pzGetMetaData() {
        // The shared metadata array itself is returned rather than a copy, so a caller that writes
        // into it alters what every later caller sees.
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Indexes 4 and 2 of the metadata array are returned in that order, so reordering
        // pzMetadataString changes this result.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    // Each call site is linked lazily on first use and cached in its own slot; a linkage failure is cached too.
    private static String site$0(final String value) {
        // Slot numbers are fixed per call site: slot 0 here, slot 1 for the bootstrap handle, and
        // slots 2 to 24 for site$1 to site$23. Two methods must never share a slot, or one would
        // invoke the other's target with the wrong type.
        Linkage$ cell$0 = Linkage$.cells.get(0);
        if (cell$0 == null) {
            try {
                // The last two arguments name the library and the signature key of the function
                // being linked; the type passed in must agree with the invokeExact call below.
                cell$0 = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzNormalizeKey", type$1(), "pega_uiengine_grid", "pzNormalizeKey--(String)"), null);
            } catch (final LinkageError error) {
                // A LinkageError raised while binding is kept in slot 0 in place of a call site,
                // so the next call reads the stored cell rather than repeating a failed link.
                cell$0 = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to match the call site's type exactly, which
            // is why the result is cast to String here and the argument is declared as String; a
            // wider or narrower type throws WrongMethodTypeException at run time.
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            // Every Throwable from the call target is funnelled through Linkage$.pass, so this
            // method declares no checked exceptions even though invokeExact is declared to throw
            // Throwable.
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 holds the shared bootstrap handle, separate from the call-site slots, so it is
        // looked up at most once per successful link.
        Linkage$ cell$0 = Linkage$.cells.get(1);
        if (cell$0 == null) {
            try {
                // The bootstrap handle must have exactly the shape built by type$0, (Lookup,
                // String, MethodType, Object[]) returning CallSite; if linkFunction is missing or
                // has another shape, findStatic throws and that failure is what this slot keeps.
                cell$0 = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
            } catch (final ReflectiveOperationException error) {
                // ReflectiveOperationException is checked, so it is converted through
                // Linkage$.failure before being kept; LinkageError below is kept as it is.
                cell$0 = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(1, null, error);
            }
        }
        // Every site$ method calls this first, so a failed lookup here surfaces in each of them
        // while their own slots are being linked.
        return (MethodHandle)cell$0.get();
    }

    private static MethodType type$0() {
        // Parameter order matters: the lookup, the function name, the call-site type and the extra
        // arguments, in the order linkFunction receives them.
        final Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType type$1() {
        // type$1 serves every call site taking one String and returning a String; changing it
        // changes both site$0 and site$2.
        final Class<?>[] params = {String.class};
        return MethodType.methodType(String.class, params);
    }

    private static boolean site$1(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(2);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsParam", type$2(), "pega_procom_harness", "IsParam--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(2, null, error);
            }
        }
        try {
            // The primitive boolean cast is needed for invokeExact; casting to Boolean would not
            // match the call-site type.
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        // Shared by the one-String boolean sites site$1, site$16, site$17 and site$19.
        final Class<?>[] params = {String.class};
        return MethodType.methodType(boolean.class, params);
    }

    private static String site$2(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(3);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCSSAddpx", type$1(), "pega_uiengine_pzcssengine", "pzCSSAddpx--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Links the page-taking function through type$3, which returns String.
     */
    private static String site$3(final ClipboardPage value) {
        Linkage$ cell$0 = Linkage$.cells.get(4);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateTourID", type$3(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        final Class<?>[] params = {ClipboardPage.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * The result is cast to ClipboardPage to match type$4 exactly.
     */
    private static ClipboardPage site$4(final ClipboardProperty value) {
        Linkage$ cell$0 = Linkage$.cells.get(5);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCheckAutoGenControl", type$4(), "pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (ClipboardPage)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$4() {
        final Class<?>[] params = {ClipboardProperty.class};
        return MethodType.methodType(ClipboardPage.class, params);
    }

    /**
     * site$5, site$6, site$13, site$14 and site$20 to site$22 all link the same function with the
     * same type but keep separate slots, so each call site is linked and cached on its own.
     */
    private static void site$5(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(6);
        if (cell$0 == null) {
            try {
                // This key matches the one in the other GenerateClientWhenDiv sites; the type
                // given here must stay type$5 in all of them.
                cell$0 = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(6, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        // Eight parameters in this exact order; every GenerateClientWhenDiv site passes its
        // arguments as v1 to v8 in this order.
        final Class<?>[] params = {StringBuffer.class, String.class, String.class, boolean.class, boolean.class, String.class, ClipboardPage.class, ClipboardPage.class};
        return MethodType.methodType(void.class, params);
    }

    private static void site$6(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(7);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$7(final StringBuffer v1, final ClipboardProperty v2, final String v3, final ClipboardPage v4) {
        Linkage$ cell$0 = Linkage$.cells.get(8);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateAdvParam", type$6(), "pega_uiengine_harness", "pzGenerateAdvParam--(StringBuffebb4b81978f9741756ab5a646f96af1c6"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(8, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$6() {
        final Class<?>[] params = {StringBuffer.class, ClipboardProperty.class, String.class, ClipboardPage.class};
        return MethodType.methodType(void.class, params);
    }

    private static void site$8(final StringBuffer v1, final ClipboardProperty v2, final boolean v3) {
        Linkage$ cell$0 = Linkage$.cells.get(9);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateSectionPropertyParams", type$7(), "pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(9, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$7() {
        final Class<?>[] params = {StringBuffer.class, ClipboardProperty.class, boolean.class};
        return MethodType.methodType(void.class, params);
    }

    private static String site$9(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(10);
        if (cell$0 == null) {
            try {
                // site$9 to site$12 link the same function and type in slots 10 to 13; they differ
                // only by slot.
                cell$0 = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$8() {
        // Four Strings, a boolean, a String, then a page, matching the v1 to v7 order of the
        // pzGenerateInclude sites.
        final Class<?>[] params = {String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class};
        return MethodType.methodType(String.class, params);
    }

    private static String site$10(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(11);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static String site$11(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(12);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static String site$12(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(13);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$13(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(14);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(14, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$14(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(15);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(15, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * The int parameter must stay a primitive int; boxing it would change the type and break
     * invokeExact.
     */
    private static StringBuffer site$15(final ClipboardProperty v1, final String v2, final boolean v3, final int v4, final boolean v5, final ClipboardPage v6) {
        Linkage$ cell$0 = Linkage$.cells.get(16);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateButton", type$9(), "pega_uiengine_harness", "GenerateButton--(ClipboardProper85e474fba26ce48ccbdb02e40864c5ef"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (StringBuffer)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$9() {
        // This type returns StringBuffer, so the result of site$15 is cast to StringBuffer rather
        // than String.
        final Class<?>[] params = {ClipboardProperty.class, String.class, boolean.class, int.class, boolean.class, ClipboardPage.class};
        return MethodType.methodType(StringBuffer.class, params);
    }

    private static boolean site$16(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(17);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$2(), "pega_procom_harness", "IsNotJSP--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static boolean site$17(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(18);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$2(), "pega_rules_string", "isLiteral--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Unlike the other sites, this one also passes a PublicAPI, which type$10 lists last.
     */
    private static void site$18(final String v1, final String v2, final ClipboardPage v3, final PublicAPI v4) {
        Linkage$ cell$0 = Linkage$.cells.get(19);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$10(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(19, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$10() {
        final Class<?>[] params = {String.class, String.class, ClipboardPage.class, PublicAPI.class};
        return MethodType.methodType(void.class, params);
    }

    private static boolean site$19(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(20);
        if (cell$0 == null) {
            try {
                // Same function and type as site$1, but kept in slot 20, so the two are linked and
                // can fail separately.
                cell$0 = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsParam", type$2(), "pega_procom_harness", "IsParam--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$20(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(21);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(21, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$21(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(22);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(22, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$22(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(23);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(23, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static String site$23(final ClipboardPage v1, final String v2) {
        Linkage$ cell$0 = Linkage$.cells.get(24);
        if (cell$0 == null) {
            try {
                // Slot 24 is the highest used here; a new call site needs a fresh slot number that
                // no other method uses.
                cell$0 = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateAutomationID", type$11(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

}
