/*
 * Decides whether a string looks like a property reference. After trimming, it must be non-empty,
 * not wrapped in matching double or single quotes and not accepted by the library checks isInteger
 * or isDouble, and it must contain a dot but no at sign. The two checks are reached through call
 * sites linked on first use and cached per class in LinkageCell slots. linkerHandle supplies the
 * bootstrap, and LinkageCell.site builds and checks each site.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzisReference_080101_295489091355823091 extends pega_uiengine_pznavigation implements Function {
   private static final LogHelper oLog = new LogHelper(pega_uiengine_pznavigation.class);

   public Object invoke(Object[] aArgs) throws Exception {
      // A null string fails on trim in the static method, and the boolean result is boxed for the
      // caller.
      boolean pzReturnValue = pzisReference08_01_01((java.lang.String)aArgs[0]);
      return Boolean.valueOf(pzReturnValue);
   }

   public static final boolean pzisReference08_01_01(java.lang.String strInput) {
      strInput = strInput.trim();
      int len = strInput.length();
      if(len == 0) {
         return false;
      } else if(strInput.charAt(0) == 34 && strInput.charAt(len - 1) == 34) {
         return false;
      } else if(strInput.charAt(0) == 39 && strInput.charAt(len - 1) == 39) {
         return false;
      } else if(isIntegerCall(strInput)) {
         return false;
      } else if(isDoubleCall(strInput)) {
         return false;
      } else if(strInput.indexOf(46) == -1) {
         return false;
      } else if(strInput.indexOf(64) != -1) {
         return false;
      } else {
         return true;
      }
   }

   private static final String[] pzMetadataString = new String[]{"pzisReference", "RULE-UTILITY-FUNCTION PZNAVIGATION PZISREFERENCE #20180713T133347.956 GMT", "08-01-01", "20180713T133347.956 GMT", "Pega-UIEngine", "Final"};

   public final String[] pzGetMetaData() {
      return pzMetadataString;
   }

   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{pzMetadataString[4], pzMetadataString[2]};
   }

   // Links the library function isInteger once and then calls it through the cached call site
   private static boolean isIntegerCall(String input) {
      // Slot 0 caches the isInteger call site. A LinkageError from site or from linkerHandle is
      // cached instead, so later calls rethrow it without relinking.
      pzisReference_080101_295489091355823091.LinkageCell linked = pzisReference_080101_295489091355823091.LinkageCell.cells.get(0);
      if(linked == null) {
         try {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(0, pzisReference_080101_295489091355823091.LinkageCell.site(linkerHandle(), MethodHandles.lookup(), "isInteger", stringToBooleanType(), "pega_rules_string", "isInteger--(String)"), (LinkageError)null);
         } catch (LinkageError error) {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires exactly (String)boolean, which site checked when linking. Errors
         // from the target go up unchanged through pass.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(input);
      } catch (Throwable thrown) {
         throw pzisReference_080101_295489091355823091.LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle linkerHandle() {
      // Slot 1 caches the handle of linkFunction, which both call sites use as their bootstrap.
      // failure turns a reflective exception into a LinkageError so that it can be cached.
      pzisReference_080101_295489091355823091.LinkageCell linked = pzisReference_080101_295489091355823091.LinkageCell.cells.get(1);
      if(linked == null) {
         try {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(1, (Object)null, pzisReference_080101_295489091355823091.LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkFunctionType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
   }

   private static MethodType stringToBooleanType() {
      return MethodType.methodType(Boolean.TYPE, new Class[]{String.class});
   }

   // Links the library function isDouble once and then calls it through the cached call site
   private static boolean isDoubleCall(String input) {
      // Mirrors isIntegerCall, using slot 2 and the name isDouble.
      pzisReference_080101_295489091355823091.LinkageCell linked = pzisReference_080101_295489091355823091.LinkageCell.cells.get(2);
      if(linked == null) {
         try {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(2, pzisReference_080101_295489091355823091.LinkageCell.site(linkerHandle(), MethodHandles.lookup(), "isDouble", stringToBooleanType(), "pega_rules_string", "isDouble--(String)"), (LinkageError)null);
         } catch (LinkageError error) {
            linked = pzisReference_080101_295489091355823091.LinkageCell.keep(2, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(input);
      } catch (Throwable thrown) {
         throw pzisReference_080101_295489091355823091.LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   // Caches a linked value or the linkage error per slot; the first stored result wins
   private static final class LinkageCell {
      /**
       * The slots are 0 for the isInteger site, 1 for the linker handle and 2 for the isDouble
       * site. Racing threads may each link a slot, but compareAndSet keeps the first stored result
       * and keep hands that one to all of them.
       */
      static final AtomicReferenceArray<pzisReference_080101_295489091355823091.LinkageCell> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static pzisReference_080101_295489091355823091.LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new pzisReference_080101_295489091355823091.LinkageCell(value, error));
         return (pzisReference_080101_295489091355823091.LinkageCell)cells.get(cell);
      }

      Object get() {
         // A cached error is rethrown as the same instance each time.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            // arguments[2] is the requested type. A non-CallSite result or a mismatched target
            // type raises an exception that the second catch wraps in BootstrapMethodError, while
            // Errors from the bootstrap pass through.
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException e) {
         // Maps the reflective exception to the matching LinkageError subclass, falling back to
         // IncompatibleClassChangeError, and sets its cause to the original cause or else the
         // exception itself. A cause that already is a LinkageError is returned as is.
         if(e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if(e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if(e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause(e.getCause() == null?e:e.getCause());
            return error;
         }
      }

      // Rethrows any throwable without declaring it
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         // Erasure makes the cast unchecked, so checked throwables leave unchanged. The return
         // type lets callers write throw pass(...).
         throw (T)e;
      }
   }
}
