/*
 * Checks a property's string value by calling the library function ValidateUnicodeIdentifier,
 * linked at run time through a call site. evaluate first decrypts the value when the security
 * policy engine marks the property as encrypted, then passes the value with true as the second
 * argument. When the result is false, it adds the InvalidJavaIdentifier message to the property.
 * The bootstrap handle and the call site are each looked up once and kept in the two static cells
 * of CallLinkage, shared by all instances. A linkage failure is kept as well and rethrown on each
 * later call, which evaluate reports as IndeterminateConditionalException.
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

public class ra_validate_javaidentifier_681a954c4400b24504038f3eec31771d extends AbstractFUASupport implements EditValidate, FUASupport {
   private static final LogHelper oLog = new LogHelper("Rule_Edit_Validate.JavaIdentifier.Validate");

   public ra_validate_javaidentifier_681a954c4400b24504038f3eec31771d(PegaAPI aContext) {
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

      try {
         // The decrypted text, not the property, goes to the library function; true fills the
         // boolean parameter of its (String,boolean) signature.
         boolean bVal = validateIdentifier(theValue, true);
         if(!bVal) {
            // Added only when the check fails, so a passing value leaves the property's messages
            // unchanged.
            theProperty.addMessage("InvalidJavaIdentifier");
         }

         return bVal;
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

   private static final String[] oDependencies = new String[]{"Rule-Edit-Validate:JAVAIDENTIFIER"};

   public String[] getUsedRules() {
      return oDependencies;
   }

   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("JAVAIDENTIFIER", "Rule-Edit-Validate", "", false, "", "Pega-UIEngine", "08-01-01", "RULE-EDIT-VALIDATE JAVAIDENTIFIER #20180713T133222.627 GMT", "JAVAIDENTIFIER", true, false, "ABSOLUTE_CLASSLESS", -1486603454)};

   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   public static String getFUAContentHash() {
      return "f01e7ff61b9b4655b9f2b0e7f9ec569f";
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

   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
   }

   // Calls the library function ValidateUnicodeIdentifier through a lazily linked call site.
   private static boolean validateIdentifier(String text, boolean strict) {
      // Cell 0 holds the call site; cell 1, filled by linkFunctionHandle, holds the bootstrap
      // handle.
      CallLinkage linked = CallLinkage.cells.get(0);
      if(linked == null) {
         try {
            // linkFunctionHandle runs first, as an argument, so the bootstrap is resolved before
            // the site is built. keep stores the site only if cell 0 is still empty and returns
            // what the cell holds, so racing threads end up sharing one site.
            linked = CallLinkage.keep(0, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ValidateUnicodeIdentifier", identifierValidationType(), "pega_rules_default", "ValidateUnicodeIdentifier--(String,boolean)"), null);
         } catch (LinkageError error) {
            // A linking failure, including the BootstrapMethodError thrown by site, is cached so
            // later calls rethrow it rather than retry.
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // The call's symbolic type is (String,boolean)boolean, which invokeExact requires the
         // target to have exactly; site has already compared the two.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text, strict);
      } catch (Throwable thrown) {
         // pass lets a checked throwable out unchanged without a throws clause; it never returns.
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle linkFunctionHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
         } catch (ReflectiveOperationException error) {
            // failure converts the reflective exception to a LinkageError, so both failure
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

   private static MethodType identifierValidationType() {
      // Must stay identical to the invokeExact call's type in validateIdentifier; a primitive
      // boolean here against a Boolean there would not match.
      Class<?>[] parameters = new Class<?>[]{String.class, Boolean.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-EDIT-VALIDATE JAVAIDENTIFIER #20180713T133222.627 GMT", "JavaIdentifier", "Pega-UIEngine", "08-01-01", "20180713T133222.627 GMT");

   // Holds per cell either the linked value or the linkage error that occurred while linking it.
   private static final class CallLinkage {
      /**
       * Each cell is written once, by compareAndSet from null: 0 for the call site, 1 for the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // If another thread stored first, this thread's value or error is dropped and the stored
         // one is returned.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // Every later call throws this same error instance.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            // arguments[2] is the requested MethodType, since the arguments are lookup, name,
            // type, then extras. A target of any other type, even (Object,boolean)boolean, is
            // rejected.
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
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Only a bootstrap with a leading Lookup and at least two parameters is accepted.
               // Invoking the identity handle for arguments[2] converts the result to that class
               // or throws, and the throw is wrapped in BootstrapMethodError.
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
         // A LinkageError cause is reused. Otherwise IllegalAccessException becomes
         // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         // IncompatibleClassChangeError, each keeping the message.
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

            // Chains the original cause, or the exception itself when it has none.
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
