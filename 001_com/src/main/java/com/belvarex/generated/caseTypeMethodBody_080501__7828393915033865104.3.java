package com.belvarex.generated;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class caseTypeMethodBody_080501__7828393915033865104 extends pega_processengine_casetypefua implements Function {

	/**
	 * Runs the linked "quote" target from pega_rules_default on one String and returns its result,
	 * linking it on the first call that finds cell 29 empty.
	 */
	private static String site$28(String input) {
		Linkage$ cell = Linkage$.cells.get(29);
		// Two threads that both see an empty cell can each link and store; nothing here takes a
		// lock, so the cell ends with whichever keep call runs last.
		if (cell == null) {
			LinkageError fault = null;
			try {
				// The cell index for each site is one more than the number in the method name
				// (site$28 uses 29), and each site owns its own index; reusing an index would hand
				// one site another site's linked target.
				cell = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				// A link failure is stored in the same cell instead of being thrown here, so the
				// lookup is not retried on later calls; whatever the stored cell yields is what
				// the call below then uses.
				cell = Linkage$.keep(29, null, error);
			}
		}
		try {
			// invokeExact matches the call type exactly, so the single-String argument and the
			// cast to String must stay in step with type$1(); a wider or narrower static type here
			// fails at call time rather than converting.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			// Every Throwable from the linked target, checked ones included, is routed through
			// Linkage$.pass, which this method rethrows; the method therefore never returns
			// normally after the target fails.
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Links pzPageNameClean from pega_processengine_workutilities through cell 30 and returns its
	 * String result; site$33 and site$41 do the same through cells 34 and 42.
	 */
	private static String site$29(PublicAPI api, String pageName) {
		Linkage$ cell = Linkage$.cells.get(30);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(30, null, error);
			}
		}
		try {
			// Argument order is (PublicAPI, String), matching the
			// pzPageNameClean--(PublicAPI,String) key and type$3().
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(api, pageName);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Builds the void (ClipboardProperty, String, String, PublicAPI, ClipboardPage) shape used by
	 * the pzPropagatePropCode sites; the element order must match the argument order passed to
	 * invokeExact in site$30, site$31, site$32 and site$34.
	 */
	private static MethodType type$5() {
		Class<?>[] types = new Class[5];
		types[0] = ClipboardProperty.class;
		types[1] = String.class;
		types[2] = String.class;
		types[3] = PublicAPI.class;
		types[4] = ClipboardPage.class;
		MethodType type = MethodType.methodType(void.class, types);
		return type;
	}

	/**
	 * Links pzPropagatePropCode from pega_processengine_casetypefua through cell 31. site$31,
	 * site$32 and site$34 link the same target through cells 32, 33 and 35, so each call point
	 * keeps its own linkage and failure state.
	 */
	private static void site$30(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(31);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(31, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$31(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(32);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(32, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$32(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(33);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(33, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$33(PublicAPI api, String pageName) {
		Linkage$ cell = Linkage$.cells.get(34);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(34, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(api, pageName);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$34(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(35);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(35, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$35(String input) {
		Linkage$ cell = Linkage$.cells.get(36);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(36, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$36(String input) {
		Linkage$ cell = Linkage$.cells.get(37);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(37, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$37(String input) {
		Linkage$ cell = Linkage$.cells.get(38);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(38, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$38(String input) {
		Linkage$ cell = Linkage$.cells.get(39);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(39, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$39(String input) {
		Linkage$ cell = Linkage$.cells.get(40);
		if (cell == null) {
			LinkageError fault = null;
			try {
				// Same shape as the quote sites but bound to quoteAndEscape, a different target;
				// site$39 and site$40 use cells 40 and 41 for it.
				cell = Linkage$.keep(40, Linkage$.site(handle$0(), MethodHandles.lookup(), "quoteAndEscape", type$1(), "pega_rules_default", "quoteAndEscape--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(40, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$40(String input) {
		Linkage$ cell = Linkage$.cells.get(41);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(41, Linkage$.site(handle$0(), MethodHandles.lookup(), "quoteAndEscape", type$1(), "pega_rules_default", "quoteAndEscape--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(41, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$41(PublicAPI api, String pageName) {
		Linkage$ cell = Linkage$.cells.get(42);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(42, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(42, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(api, pageName);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Builds the void (ClipboardPage, String, ParameterPage) shape that the callActivity sites
	 * pass to the linker; the order must match the three arguments given to invokeExact.
	 */
	private static MethodType type$6() {
		Class<?>[] types = new Class[3];
		types[0] = ClipboardPage.class;
		types[1] = String.class;
		types[2] = ParameterPage.class;
		MethodType type = MethodType.methodType(void.class, types);
		return type;
	}

	/**
	 * Links callActivity from pega_rules_utilities through cell 43. site$43 to site$47 do the same
	 * through cells 44 to 48, one cell per call point.
	 */
	private static void site$42(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(43);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(43, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(43, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$43(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(44);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(44, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(44, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$44(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(45);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(45, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(45, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$45(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(46);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(46, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(46, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$46(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(47);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(47, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(47, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static void site$47(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(48);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(48, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(48, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * site$48 to site$55 repeat the quote linkage through cells 49 to 56; each keeps its own cell,
	 * so one failed link leaves the others untouched.
	 */
	private static String site$48(String input) {
		Linkage$ cell = Linkage$.cells.get(49);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(49, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(49, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$49(String input) {
		Linkage$ cell = Linkage$.cells.get(50);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(50, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(50, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$50(String input) {
		Linkage$ cell = Linkage$.cells.get(51);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(51, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(51, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$51(String input) {
		Linkage$ cell = Linkage$.cells.get(52);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(52, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(52, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$52(String input) {
		Linkage$ cell = Linkage$.cells.get(53);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(53, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(53, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$53(String input) {
		Linkage$ cell = Linkage$.cells.get(54);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(54, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(54, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$54(String input) {
		Linkage$ cell = Linkage$.cells.get(55);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(55, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(55, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static String site$55(String input) {
		Linkage$ cell = Linkage$.cells.get(56);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(56, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(56, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

}
