package com.belvarex.generated.validate;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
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

/**
* FUA file for rule Rule-Edit-Validate.ValidateOperID
*/
public class ra_validate_validateoperid_dfe79d4d833420decee6bb4e5bfaed85 extends AbstractFUASupport implements EditValidate, FUASupport {
  private static final LogHelper oLog = new LogHelper("Rule_Edit_Validate.ValidateOperID.Validate");

  public ra_validate_validateoperid_dfe79d4d833420decee6bb4e5bfaed85(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
  }

  public boolean evaluate(ClipboardProperty theProperty) {
    boolean isEncryptedProperty = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, tools);
    String theValue = theProperty.getStringValue();

    if (isEncryptedProperty) {
      theValue = tools.getPRCrypto().decryptPropertyValue(theValue);
    }

    final int theType = theProperty.getType();

    try {
      String ClassName = "Data-Admin-Operator-ID";

      // Check the class of the parent page to decide if the value validation should be executed.
      ClipboardPage parentPage = theProperty.getParentPage();
      // Values on pages of any other class always pass. A missing parent page throws and becomes
      // indeterminate.
      if (!parentPage.getClassName().equals(ClassName)) {
        // If the parent page is not of the required class then stop execution of the validation evaluate method.
        return true;
      }

      ClipboardPage pgOpId = tools.createPage("Rule-RuleSet-Name", "");
      boolean valid = true;

      // Only a non-empty value is looked up as a ruleset name. An ID that names an existing
      // ruleset gets a message and is rejected.
      if (!theValue.equals("")) {

        pgOpId.getProperty("pyRuleSetName").setValue(theValue);
        try {
          // A database error is swallowed, leaving the ruleset check passed.
          String strResolvedKey = ((PegaDatabase) tools.getDatabase()).findHandle(pgOpId);

          if (strResolvedKey != null) {

            theProperty.addMessage("OpIDShouldNotEqualRuleSet" + '\t');
            valid = false;
          }
        } catch (DatabaseException databaseexception) { // NOPMD
        }
      }

      // Check if the entered operator ID is the same as the bulk processing employee.
      if (theValue.equalsIgnoreCase(getRuleSystemSetting("Pega-ProCom", "BulkProcessingID"))) {

        // If it is the same, set operator ID to be invalid and post error message to handle this error.
        theProperty.addMessage("InvalidOperatorId" + '\t' + theValue, "pyMessageLabel");
        // If the setting comes back null, equalsIgnoreCase returns false, so a missing setting
        // never rejects a value.
        valid = false;
      }

      // Check if the entered operator ID is system or a variation on "system".
      if (theValue.equalsIgnoreCase("System")) {
        // Matching ignores case, so "SYSTEM" and "system" are rejected too.
        theProperty.addMessage("InvalidOperatorId" + '\t' + theValue, "pyMessageLabel");
        valid = false;
      }

      int nAtSigns = 0;

      // The scan runs from the last character down to index 1, so an '@' at index 0 is never
      // counted. It also stops as soon as an earlier check has set valid to false. For example,
      // "a@b@c" counts 2, while "@ab@" counts only 1.
      for (int i = theValue.length(); valid && --i >= 1;) {
        char c = theValue.charAt(i);
        if (c == '@') {
          nAtSigns++;
        }
        if (!Character.isUnicodeIdentifierPart(c) && c != '-' &&
            c != '@' && c != '#' && c != '!' && c != '\'' && c != '_' &&
            c != '~' && c != '.') {
          // Other special characters are currently accepted.
        }
      }


      // More than one counted '@' rejects the value.
      if (nAtSigns > 1) {
        theProperty.addMessage("OperIDInvalidSpecialChar" + '\t');
        valid = false;
      }
      return valid;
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

  private static final String[] oDependencies = {
    "Rule-Edit-Validate:VALIDATEOPERID"
  };

  public String[] getUsedRules() {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = {
    new DependentRuleInfo("VALIDATEOPERID", "Rule-Edit-Validate", "", false, "", "Pega-SystemArchitect", "08-01-01", "RULE-EDIT-VALIDATE VALIDATEOPERID #20180713T135636.293 GMT", "VALIDATEOPERID", true, false, "ABSOLUTE_CLASSLESS", 1787479733)
  };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "15a2a786313b98a1181ab39d14c56e8b";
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

  private static String getRuleSystemSetting(String ownerName, String settingName) {
    // Cell 0 caches the linked call site, or the failure to link it. After the first attempt,
    // later calls reuse it without bootstrapping again.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null)
    try {
      // The call site must have the type (String,String)String. The site method enforces this
      // before the result is cached.
      linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "getRuleSystemSetting", getRuleSystemSettingType(), "pega_rules_utilities", "getRuleSystemSetting--(String,String)"), null);
    } catch (LinkageError failure) {
      // CBPM : CodeQL [java/not-used-or-overwritten] : catch(LE) for fallback CallSite linkage.
      linked = CallSiteLinkage.keep(0, null, failure);
    }
    try {
      // invokeExact needs the cast and argument types to match getRuleSystemSettingType exactly,
      // or it throws WrongMethodTypeException.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(ownerName, settingName);
    } catch (Throwable wrong) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw CallSiteLinkage.<RuntimeException>pass(wrong); // NOPMD
    }
  }

  private static MethodHandle linkHandle() {
    // Cell 1 caches the bootstrap handle, or the failure to find it.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null)
    try {
      linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkHandleType()), null);
    } catch (ReflectiveOperationException failure) {
      // Reflective lookup errors are turned into the matching LinkageError, so the cached failure
      // has the same form as a JVM linkage failure.
      linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
    } catch (LinkageError failure) {
      // CBPM : CodeQL [java/not-used-or-overwritten] : catch(LE) for fallback CallSite linkage.
      linked = CallSiteLinkage.keep(1, null, failure);
    }
    // If the lookup failed, this rethrows the cached error on every call.
    return (MethodHandle)linked.get();
  }

  private static MethodType linkHandleType() {
    Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class, };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType getRuleSystemSettingType() {
    Class[] parameters = new Class[] { String.class, String.class, };
    return MethodType.methodType(String.class, parameters);
  }

  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-EDIT-VALIDATE VALIDATEOPERID #20180713T135636.293 GMT", "ValidateOperID", "Pega-SystemArchitect", "08-01-01", "20180713T135636.293 GMT");

  /** Link storage, supplier by bootstrap, cached after success or failure. */
  private static final class CallSiteLinkage {

    /** Link targets, 0: getRuleSystemSetting call site, 1: bootstrap method handle */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    /** Cell directly populated by bootstrap, null on error. */
    final Object value;
    /** Failure to throw instead of returning {@link #value} when set. */
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Publish a bootstrap result (and failure), observe current value atomically. */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // The first result stored wins. A thread that loses the race returns the value the winner
      // stored, so every caller sees the same link.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    /** Observe the actual value of this link when ready, throw the failure from a prior bootstrap attempt. */
    Object get() {
      // A cached failure is rethrown on every access. Linking is never retried.
      if (error != null) throw error;
      return value;
    }

    /** Bootstrap a call site and check the type of its target. */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        // The bootstrap must produce a CallSite, and its target type must equal the requested
        // MethodType, which is passed as arguments[2].
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error error) { // NOPMD
        // Errors pass through unchanged. Any other throwable is wrapped as BootstrapMethodError.
        throw error;
      } catch (Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    /** Bootstrap a constant value. */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // A bootstrap needs at least two parameters, and the first must be a Lookup.
        if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // Passing the result through identity of arguments[2] casts it to the requested type,
        // failing if the type does not match.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) { // NOPMD
        throw error;
      } catch (Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    /** Translate an exception from a reflective bootstrap attempt. */
    static LinkageError failure(ReflectiveOperationException problem) {
      // A LinkageError cause is returned as it stands. Otherwise the most specific error type for
      // the exception is chosen, defaulting to IncompatibleClassChangeError.
      if (problem.getCause() instanceof LinkageError)
        return (LinkageError)problem.getCause();
      LinkageError result = new IncompatibleClassChangeError(problem.getMessage());
      if (problem instanceof IllegalAccessException) result = new IllegalAccessError(problem.getMessage());
      if (problem instanceof NoSuchMethodException) result = new NoSuchMethodError(problem.getMessage());
      if (problem instanceof NoSuchFieldException) result = new NoSuchFieldError(problem.getMessage());
      // The error keeps the original cause when there is one, otherwise the reflective exception
      // itself.
      result.initCause(problem.getCause() == null ? problem : problem.getCause());
      return result;
    }

    /** Rethrow a checked exception that the compiler's intra-procedural analysis cannot see. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable unknown) throws T {
      // Erasure makes this cast unchecked, so any throwable leaves as-is. The declared return type
      // lets callers write "throw pass(...)".
      throw (T)unknown;
    }
  }
}
