package com.belvarex.generated;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GridHeaderElements_080501__9025165184222836138 extends pega_uiengine_harness implements Function {
  /**
   * Each site$ method links its own cell on first call and then invokes the cached target with
   * invokeExact, so its argument and return types must match the linked type exactly.
   */
  private static void site$23(ClipboardPage p0, ClipboardPage p1, String p2, String p3, ClipboardPage p4) {
    // Cell numbers are one more than the site number here and must stay unique per site, since a
    // shared cell would hand one site another's target.
    Linkage$ linked = Linkage$.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      } catch (LinkageError error) {
        // A failed link is stored like a success, so later calls rethrow the same LinkageError
        // from get() instead of running the bootstrap again.
        linked = Linkage$.keep(24, null, error);
      }
    }

    // Any throwable from the target, checked or not, is rethrown as it is, so callers see the
    // called function's own exception.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$24(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(25, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$25(String p0) {
    Linkage$ linked = Linkage$.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(26, null, error);
      }
    }

    try {
      // The cast to boolean is part of the exact call type; without it invokeExact would expect an
      // Object return and throw WrongMethodTypeException.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$26(ClipboardPage p0, ClipboardPage p1, String p2, String p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(27, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$27(String p0) {
    Linkage$ linked = Linkage$.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(28, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$28(ClipboardPage p0, ClipboardPage p1, String p2, String p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(29, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$29(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(30, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$30(String p0) {
    Linkage$ linked = Linkage$.cells.get(31);
    if (linked == null) {
      try {
        // The same helper signature type$6 serves both isLiteral and IsNotJSP, since both take a
        // String and return a boolean.
        linked = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$6(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(31, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$31(String p0) {
    Linkage$ linked = Linkage$.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(32, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$32(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(33, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static boolean site$33(String p0) {
    Linkage$ linked = Linkage$.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$6(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(34, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static String site$34(boolean p0, boolean p1, ClipboardPage p2) {
    Linkage$ linked = Linkage$.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzIncludeHeaderIcon", type$10(), "pega_uiengine_harness", "pzIncludeHeaderIcon--(boolean,boolean,ClipboardPage)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(35, null, error);
      }
    }

    try {
      // The String cast fixes the exact return type that invokeExact checks against the linked
      // type.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for sites taking two booleans and a ClipboardPage and returning a String; it must
   * match the site$34 signature exactly.
   */
  private static MethodType type$10() {
    Class[] parameters = new Class[]{Boolean.TYPE, Boolean.TYPE, ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static void site$35(StringBuffer p0, boolean p1, boolean p2, boolean p3) {
    Linkage$ linked = Linkage$.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "HeaderIcon", type$11(), "pega_uiengine_harness", "HeaderIcon--(StringBuffer,boolean,boolean,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(36, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for a void call taking a StringBuffer and three booleans, as used by site$35.
   */
  private static MethodType type$11() {
    Class[] parameters = new Class[]{StringBuffer.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static String site$36(String p0) {
    Linkage$ linked = Linkage$.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCSSAddpx", type$12(), "pega_uiengine_pzcssengine", "pzCSSAddpx--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(37, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for a String in and a String out, as used by site$36.
   */
  private static MethodType type$12() {
    Class[] parameters = new Class[]{String.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String site$37(ClipboardPage p0) {
    Linkage$ linked = Linkage$.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateTourID", type$13(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(38, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for a ClipboardPage in and a String out, as used by site$37.
   */
  private static MethodType type$13() {
    Class[] parameters = new Class[]{ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static void site$38(StringBuffer p0, String p1, String p2, boolean p3, boolean p4, String p5, ClipboardPage p6, ClipboardPage p7) {
    Linkage$ linked = Linkage$.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$14(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(39, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4, p5, p6, p7);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for the eight-argument void call in site$38; order and primitive booleans must match
   * the call exactly.
   */
  private static MethodType type$14() {
    Class[] parameters = new Class[]{StringBuffer.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static void site$39(StringBuffer p0, ClipboardPage p1, boolean p2, boolean p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage$.keep(40, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateImageInclude", type$15(), "pega_uiengine_harness", "pzGenerateImageInclude--(StringBaa1f49b73d7108056dc1a58de40ca5cf"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(40, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for the five-argument void call in site$39.
   */
  private static MethodType type$15() {
    Class[] parameters = new Class[]{StringBuffer.class, ClipboardPage.class, Boolean.TYPE, Boolean.TYPE, ClipboardPage.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static StringBuffer site$40(ClipboardProperty p0, String p1, boolean p2, int p3, boolean p4) {
    Linkage$ linked = Linkage$.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage$.keep(41, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateButton", type$16(), "pega_uiengine_harness", "GenerateButton--(ClipboardProperty,String,boolean,int,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(41, null, error);
      }
    }

    try {
      return (StringBuffer)((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for site$40, returning a StringBuffer; the int parameter is a primitive, so a boxed
   * Integer would not match.
   */
  private static MethodType type$16() {
    Class[] parameters = new Class[]{ClipboardProperty.class, String.class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE};
    return MethodType.methodType(StringBuffer.class, parameters);
  }

  private static void site$41(StringBuffer p0, ClipboardProperty p1, boolean p2, boolean p3, ClipboardPage p4, boolean p5) {
    Linkage$ linked = Linkage$.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage$.keep(42, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldInclude", type$17(), "pega_uiengine_harness", "pzGenerateFieldInclude--(StringBbd8f732babcd720e2bb3546738d8ea9b"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(42, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4, p5);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Call type for the six-argument void call in site$41.
   */
  private static MethodType type$17() {
    Class[] parameters = new Class[]{StringBuffer.class, ClipboardProperty.class, Boolean.TYPE, Boolean.TYPE, ClipboardPage.class, Boolean.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static boolean site$42(String p0) {
    Linkage$ linked = Linkage$.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage$.keep(43, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(43, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static void site$43(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage$.keep(44, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(44, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * One cached linkage result per call site, held in a fixed table shared by all site$ methods of
   * this class. Each entry holds either the linked call site or the error from linking it, never
   * replaced once set.
   */
  private static final class Linkage$ {
    /**
     * The size is 45, so only cell indexes 0 to 44 can be used; a larger index throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(45);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first stored entry wins: if two threads link the same cell at once, the loser's
      // new entry is dropped and both go on with whatever is in the cell, so a slot never changes
      // once it is filled.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      // Re-reading the cell, rather than returning the new entry, is what makes every caller see
      // the one winning entry even when its own compareAndSet failed.
      return cells.get(cell);
    }

    /**
     * Rethrows the stored link error on every use, so a site that failed to link keeps failing the
     * same way.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Runs the bootstrap with the lookup, name, type and extra arguments as given, and checks the
     * result before it is cached.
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
        // Errors such as LinkageError pass through unchanged so that the callers' catch of
        // LinkageError can cache them; only checked or runtime throwables are wrapped.
        throw error;
      } catch (Throwable thrown) {
        // BootstrapMethodError is itself a LinkageError, so a wrapped failure is also caught and
        // cached by the calling site.
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Resolves a constant through the bootstrap; the bootstrap must take at least two parameters
     * with a Lookup first, or linking fails at once with BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          // Passing the result through identity of the requested class casts it to that class, so
          // a value of the wrong type fails here rather than at its use.
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError, so lookup problems surface the way a
     * failed direct call would.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      // An existing LinkageError cause is returned as is instead of being wrapped a second time.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        // IncompatibleClassChangeError is the fallback; the checks below replace it for the three
        // exception types that have a closer error.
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

        // The cause is the underlying exception when there is one, else the reflective exception
        // itself, so the chain never ends on a null cause.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast lets checked exceptions from invokeExact escape the site methods
      // unwrapped; the declared RuntimeException return exists only so callers can write throw.
      throw (T) thrown;
    }
  }
}
