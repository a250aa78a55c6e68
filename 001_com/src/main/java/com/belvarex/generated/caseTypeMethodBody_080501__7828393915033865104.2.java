package com.belvarex.generated;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

public class caseTypeMethodBody_080501__7828393915033865104 extends pega_processengine_casetypefua implements Function
{
	/**
	 * Slots 2 and 4 are read by getRuleSetForUnqualifiedVersion, so the order of these entries
	 * must not change.
	 */
	private static final String[] pzMetadataString = {"caseTypeMethodBody", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODBODY #20200325T130221.184 GMT", "08-05-01", "20200529T114047.010 GMT", "Pega-ProcessEngine", "Final"};

	@Override
	public final String[] pzGetMetaData()
	{
		// This returns the shared array itself, not a copy, so a caller that writes into it
		// changes the metadata for every later caller.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// This builds a new two-element array on each call, holding entry 4 first and entry 2
		// second.
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

	// Links the library call site on first use and caches it, or the linkage error, in its cell.
	private static String site$0(String value)
	{
		// Each linked method owns one fixed cell index, and no two may share one. Index 1 belongs
		// to handle$0, so the call sites use 0 and 2 through 28.
		Linkage$ linked = Linkage$.cells.get(0);
		// No lock is taken here, so two threads can both find the cell empty and both run the
		// linking step.
		if (linked == null) {
			try {
				// The name and type$1() passed here must agree with the signature string and with
				// the exact cast and arguments used at the invokeExact call below.
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				// Only a LinkageError is stored in the cell. Any other exception thrown while
				// linking is not caught here, leaves the cell empty, and linking is tried again on
				// the next call.
				linked = Linkage$.keep(0, null, e);
			}
		}
		try {
			// invokeExact demands that the static types at this call match the call site's type
			// exactly. Dropping the (String) cast or widening the argument's type makes the call
			// fail at run time with a WrongMethodTypeException.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			// Every Throwable from the target, checked or not, goes through Linkage$.pass, and
			// this method throws whatever pass returns.
			throw Linkage$.pass(e);
		}
	}

	/**
	 * This is the one bootstrap handle that every call site in this class links through, and it is
	 * cached in cell 1.
	 */
	private static MethodHandle handle$0()
	{
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				// The lookup type has to match linkFunction's declared parameters and return type,
				// or findStatic throws instead of returning a handle.
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
			} catch (ReflectiveOperationException e) {
				// A ReflectiveOperationException is converted by Linkage$.failure before it is
				// stored, while a LinkageError is stored as it is.
				linked = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError e) {
				linked = Linkage$.keep(1, null, e);
			}
		}
		// The cast assumes this cell only ever receives a MethodHandle or the stored error.
		return (MethodHandle)linked.get();
	}

	private static MethodType type$0()
	{
		// This is the usual invokedynamic bootstrap shape: a lookup, a name and a type, followed
		// by any extra arguments. Here the extra arguments are the library name and the signature
		// string.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType type$1()
	{
		Class<?>[] parameters = {String.class};
		// The quote and unquote sites share this type: one String in and one String out.
		return MethodType.methodType(String.class, parameters);
	}

	private static String site$1(String value)
	{
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(2, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$2(String value)
	{
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(3, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * The return type is the raw ArrayList, which matches type$2 exactly as invokeExact requires.
	 */
	private static ArrayList site$3(String first, String second, ClipboardProperty property)
	{
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				// The signature string lists three parameters in the same order as type$2 and as
				// the arguments passed to invokeExact below.
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "findInPageList", type$2(), "pega_rules_utilities", "findInPageList--(String,String,ClipboardProperty)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(4, null, e);
			}
		}
		try {
			return (ArrayList)((CallSite)linked.get()).getTarget().invokeExact(first, second, property);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static MethodType type$2()
	{
		Class<?>[] parameters = {String.class, String.class, ClipboardProperty.class};
		// If this return type is changed, the cast at the findInPageList call site has to change
		// with it.
		return MethodType.methodType(ArrayList.class, parameters);
	}

	private static String site$4(String value)
	{
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(5, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$5(String value)
	{
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(6, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$6(String value)
	{
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(7, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$7(String value)
	{
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(8, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * tools is passed through to the library function as the first argument, ahead of the page
	 * name.
	 */
	private static String site$8(PublicAPI tools, String pageName)
	{
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				// The parameter order in this signature string, PublicAPI and then String, matches
				// type$3.
				linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(9, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(tools, pageName);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static MethodType type$3()
	{
		// The PublicAPI parameter comes first here to match the order of arguments at the
		// pzPageNameClean call site.
		Class<?>[] parameters = {PublicAPI.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String site$9(String value)
	{
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(10, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$10(String value)
	{
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				// unquote is linked with the same type$1 as quote. Only the function name and the
				// signature string differ.
				linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(11, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$11(String value)
	{
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(12, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$12(String value)
	{
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(13, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$13(String value)
	{
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(14, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$14(String value)
	{
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(15, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$15(String value)
	{
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(16, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$16(String value)
	{
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(17, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * The three arguments are handed on in this order to the replaceAll library function.
	 */
	private static String site$17(String source, String target, String replacement)
	{
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try {
				// This site shares type$4 with the other replaceAll site, but it keeps a separate
				// cell, cell 18, so each one is linked on its own.
				linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "replaceAll", type$4(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(18, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(source, target, replacement);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static MethodType type$4()
	{
		// Three String parameters and a String result. Both replaceAll sites depend on this exact
		// shape.
		Class<?>[] parameters = {String.class, String.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String site$18(String value)
	{
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(19, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$19(String source, String target, String replacement)
	{
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "replaceAll", type$4(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(20, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(source, target, replacement);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * This and the remaining quote sites repeat the same pattern as site$0, each with the next
	 * free cell index. Any new site needs an index not already in use.
	 */
	private static String site$20(String value)
	{
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(21, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$21(String value)
	{
		Linkage$ linked = Linkage$.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(22, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$22(String value)
	{
		Linkage$ linked = Linkage$.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(23, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$23(String value)
	{
		Linkage$ linked = Linkage$.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(24, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$24(String value)
	{
		Linkage$ linked = Linkage$.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(25, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$25(String value)
	{
		Linkage$ linked = Linkage$.cells.get(26);
		if (linked == null) {
			try {
				linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(26, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$26(String value)
	{
		Linkage$ linked = Linkage$.cells.get(27);
		if (linked == null) {
			try {
				linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(27, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	private static String site$27(String value)
	{
		Linkage$ linked = Linkage$.cells.get(28);
		if (linked == null) {
			try {
				linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(28, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

}
