/*
 * Decides whether a clipboard property passes by handing the property itself to the library
 * function pzBranchNameValidation, which is linked at run time through a call site rather than
 * called directly. evaluate delegates to checkBranchName. On first use, checkBranchName asks
 * linkFunctionHandle for the bootstrap handle and builds the call site with it. Both are cached in
 * the static cells of CallLinkage, so all instances and threads share one linkage. A failed
 * linkage is cached too and rethrown on every later call.
 */
package com.belvarex.generated.validate;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.EditValidate;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ra_validate_branchname_e4e9542dbcaeee39e7e3ee23329f6e92 extends AbstractFUASupport implements EditValidate, FUASupport {
   private static final LogHelper oLog = new LogHelper("Rule_Edit_Validate.BranchName.Validate");

   /**
    * Both inherited fields receive the same context object, so tools and pega refer to one API
    * instance.
    */
   public ra_validate_branchname_e4e9542dbcaeee39e7e3ee23329f6e92(PegaAPI aContext) {
      this.tools = aContext;
      this.pega = aContext;
   }

   public boolean evaluate(ClipboardProperty theProperty) {
      boolean isEncryptedProperty = this.tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, this.tools);
      String theValue = theProperty.getStringValue();
      if(isEncryptedProperty) {
         theValue = this.tools.getPRCrypto().decryptPropertyValue(theValue);
      }

      theProperty.getType();

      // SecurityException is rethrown as is so the broad Throwable catch cannot wrap it; anything
      // else, including a cached LinkageError from the call site, surfaces as
      // IndeterminateConditionalException.
      try {
         return checkBranchName(theProperty);
      } catch (SecurityException se) {
         throw se;
      } catch (Throwable aThrown) {
         throw new IndeterminateConditionalException(aThrown);
      }
   }

   public void fuaInit() {
   }

   public void fuaDestroy() {
   }

   private static final String[] oDependencies = new String[]{"Rule-Edit-Validate:BRANCHNAME"};

   public String[] getUsedRules() {
      return oDependencies;
   }

   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("BRANCHNAME", "Rule-Edit-Validate", "", false, "", "Pega-SystemArchitect", "08-01-01", "RULE-EDIT-VALIDATE BRANCHNAME #20180713T135636.184 GMT", "BRANCHNAME", true, false, "ABSOLUTE_CLASSLESS", -2131688121)};

   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   public static String getFUAContentHash() {
      return "6e3e4e74f157b538202dae3fb5c83b65";
   }

   public String getDefinitionAppliesToClass() {
      return "";
   }

   public String getAspect() {
      return "Validate";
   }

   public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return oTraceInfo_0;
   }

   /**
    * Builds a fresh two-element array on each call: rule set name at index 0 and its version at
    * index 1, both read from oTraceInfo_0.
    */
   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
   }

   // Calls the library function pzBranchNameValidation through a lazily linked call site.
   private static boolean checkBranchName(ClipboardProperty property) {
      // Cell 0 caches the call site; a null cell means no thread has finished linking it yet.
      CallLinkage linked = CallLinkage.cells.get(0);
      if(linked == null) {
         try {
            // linkFunctionHandle is evaluated first, as an argument, so cell 1 is filled before
            // cell 0. keep stores the new site only if the cell is still empty and returns
            // whatever the cell holds, so a racing thread that got there first wins.
            linked = CallLinkage.keep(0, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzBranchNameValidation", branchNameValidationType(), "pega_rulesengine_utilities", "pzBranchNameValidation--(ClipboardProperty)"), null);
         } catch (LinkageError error) {
            // A BootstrapMethodError from site, or any other linkage error, is cached so later
            // calls rethrow it instead of retrying.
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // get throws the cached error if linking failed. invokeExact needs the target to be
         // exactly (ClipboardProperty)boolean, which site has already checked.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(property);
      } catch (Throwable thrown) {
         // pass rethrows the throwable unchanged even if it is checked; it never returns, so the
         // throw only satisfies the compiler.
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle linkFunctionHandle() {
      // Cell 1 caches the bootstrap handle for IdyLibraryCallLinkageHandler.linkFunction, found
      // once by findStatic.
      CallLinkage linked = CallLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
         } catch (ReflectiveOperationException error) {
            // failure turns a reflective exception into the matching LinkageError, so both failure
            // branches cache the same kind of error.
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkFunctionType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType branchNameValidationType() {
      // Must equal the type used by the invokeExact call in checkBranchName; site compares the
      // target's type against this value.
      Class<?>[] parameters = new Class<?>[]{ClipboardProperty.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-EDIT-VALIDATE BRANCHNAME #20180713T135636.184 GMT", "BranchName", "Pega-SystemArchitect", "08-01-01", "20180713T135636.184 GMT");

   // Holds per cell either the linked value or the linkage error that occurred while linking it.
   private static final class CallLinkage {
      /**
       * Cell 0 holds the call site and cell 1 the bootstrap handle; each is written at most once,
       * by compareAndSet from null.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // Once linking has failed, the same error instance is thrown on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name, type, then extras, so arguments[2] is the requested
            // MethodType.
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap whose first parameter is a Lookup and that takes at least
            // two parameters. Invoking the identity handle for the class in arguments[2] converts
            // the result to that class or throws.
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         // A cause that is already a LinkageError is returned as is. Otherwise the error follows
         // the exception type: a NoSuchMethodException from findStatic becomes a NoSuchMethodError
         // with the same message, and unlisted kinds fall back to IncompatibleClassChangeError.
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

            // Chains the original cause when present, else the reflective exception itself.
            error.initCause(e.getCause() == null?e:e.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T)e;
      }
   }
}
