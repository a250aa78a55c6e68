package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import javax.annotation.Nonnull;

/**
 * Provides the basic validation operations of skim over the required parameters(Major and Minor).
 *
 */
public abstract class AbstractSkimValidator {
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: AbstractSkimValidator.java 0 2019-10-10 14:59:50Z - $");
  public static final String PXOBJCLASS = "pxObjClass";
  public static final String RULESETNAME = "pyRuleSetName";
  public static final String RULESETVERSIONID = "pyRuleSetVersionID";
  public static final String RULERULESETNAME = "Rule-RuleSet-Name";
  public static final String RULERULESETVERSION = "Rule-RuleSet-Version";

  /**
   * Two-digit patch segment appended when a version has none.
   */
  public static final String MISSING_RULESETVERSION_PREFIX_PATCH = "-01";
  /**
   * Appends both minor and patch, e.g. "02" + "-01-01" gives "02-01-01".
   */
  public static final String MISSING_RULESETVERSION_PREFIX_MINOR_PATCH = "-01"+MISSING_RULESETVERSION_PREFIX_PATCH;

  /**
   * Two-digit major, then optional two-digit minor and patch segments, e.g. "01-02-03", "01-02" or
   * "01-"; a bare "01" does not match.
   */
  public static final String VALID_RULESETVERSION_REGULAR_EXPRESSION = "^\\d\\d-(\\d\\d(-)?)?((-)?\\d\\d)?$";

  /**
   * Current thread being executed.
   */
  protected PRThread thread;

  /**
   * AbstractSkimValidator constructor.
   *
   * @param thread
   */
  public AbstractSkimValidator(@Nonnull PRThread thread) {
    // Stored as given; database lookups in this class go through it.
    this.thread = thread;
  }

  /**
   * Validates the Skim Input Composition.
   * 
   * @param input Skim Input composite object.
   * @return true after validated
   */
  public Boolean validate(@Nonnull SkimInputComposition input) {
    //Validate the New RuleSet Version
    EmptyUtils.validateNotNullOrEmpty(input.getNewRuleSetVersion(), "New RuleSet Version is required.");
    // Runs after the version check, so a missing version is reported before the database is
    // queried.
    validateRuleSetName(input);

    // Never returns false; every failure is thrown as an exception.
    return true;
  }

  /**
   * Validate RuleSet Name
   *
   * @param input Skim Input composite object.
   */
  private void validateRuleSetName(@Nonnull SkimInputComposition input) {
    EmptyUtils.validateNotNullOrEmpty(input.getRuleSetName(), "RuleSet Name is required.");
    //Valid RuleSet name
    if (!this.isRuleSetNameExists(this.thread, input.getRuleSetName())) {
      throw new IllegalArgumentException("Invalid RuleSet Name specified:[" + input.getRuleSetName() + "]");
    }
  }

  /**
   * Validate RuleSet Version
   *
   * @param name RuleSet Name.
   * @param ruleSetVersion RuleSet Version.
   */
  protected void validateRuleSetVersion(@Nonnull String name, @Nonnull String ruleSetVersion) {
    //Check valid RuleSetVersion Pattern
    boolean isValidVersion = ruleSetVersion.matches(VALID_RULESETVERSION_REGULAR_EXPRESSION);

    // Only the shape is checked here; whether the version exists is checked separately.
    if (!isValidVersion) {
      throw new IllegalArgumentException("Invalid RuleSet Version specified:[" + name + ":" + ruleSetVersion + "]");
    }
  }

  /**
   * Checks whether the RuleSet is valid or not.
   *
   * @param ruleSetName RuleSet Name
   * @return true if the rule set exists else false
   */
  private boolean isRuleSetNameExists(@Nonnull PRThread aThread, @Nonnull String ruleSetName) {
    // Key is the object class plus the rule set name; the open returns null when no such record
    // exists.
    StringMap ruleSetMap = new HashStringMap();
    ruleSetMap.put(PXOBJCLASS, RULERULESETNAME);
    ruleSetMap.put(RULESETNAME, ruleSetName);
    try {
      // The false flag is passed unchanged to the database open.
      ClipboardPage ruleSetPage = aThread.getDatabase().open(ruleSetMap, false);
      if (ruleSetPage != null) {
        return true;
      }
    }
    catch (DatabaseException dex) {
      // Database failures are rethrown unchecked, so they are not mistaken for a missing rule set.
      throw new PRRuntimeException("exception while checking isRuleSetNameExists", dex);
    }
    return false;
  }

  /**
   * Checks whether the RuleSet Version is valid or not.
   *
   * @param ruleSetName RuleSet Name.
   * @param ruleSetVersion RuleSetVersion to be validated.
   * @return true if the rule set exists else false.
   */
  protected boolean isRuleSetVersionExists(@Nonnull PRThread aThread, @Nonnull String ruleSetName, @Nonnull String ruleSetVersion) {
    // Same lookup as for the name, narrowed by the version ID, so the version must match exactly,
    // with all segments.
    StringMap ruleSetVersionMap = new HashStringMap();
    ruleSetVersionMap.putString(PXOBJCLASS, RULERULESETVERSION);
    ruleSetVersionMap.putString(RULESETNAME, ruleSetName);
    ruleSetVersionMap.putString(RULESETVERSIONID, ruleSetVersion);
    try {
      ClipboardPage ruleSetVersionPage = aThread.getDatabase().open(ruleSetVersionMap, false);
      if (ruleSetVersionPage != null) {
        return true;
      }
    }
    catch (DatabaseException dex) {
      // Rethrown unchecked so that a lookup failure is never read as "does not exist".
      throw new PRRuntimeException("exception while checking isRuleSetVersionExists", dex);
    }
    return false;
  }
}
