/*
 * Checks a minor skim input before it runs: validate calls the inherited checks, then checks the
 * starting, ending and new versions in a fixed order, and lastly asks the rule management
 * utilities about checked-out rules in the range. Versions are strings of two-digit fields joined
 * by hyphens, so characters 0-1 hold the major field and characters 3-4 the minor field. The
 * checks written here throw rather than return false, and one step rewrites the new version on the
 * input.
 */
package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.EmptyUtils;

public final class MinorSkimValidator extends AbstractSkimValidator
{
  public static final String VERSION = ModuleVersion.register("$Id: MinorSkimValidator.java 0 2019-10-10 14:59:50Z - $");

  public MinorSkimValidator(PRThread thread)
  {
    super(thread);
  }

  /**
   * Returns true once no step has thrown. The format checks come before the substring comparisons,
   * the patch field is filled in before the ordering checks, and the database query runs only
   * after every string check passes.
   */
  public Boolean validate(SkimInputComposition input)
  {
    super.validate(input);
    validateMinorRuleSetStartingVersionShouldNotBeNullOrEmpty(input);
    validateMinorRuleSetEndingVersionShouldNotBeNullOrEmpty(input);
    validateMinorNewRuleSetVersion(input);
    populateMissingPatchVersionForNewRuleSetVersion(input);
    validateMinorRuleSetStartingCannotBeGreaterThanEndingRuleSetVersion(input);
    validateMinorRuleSetStartingEndingMajorVersionsShouldBeSame(input);
    validateNewRuleSetVersionShouldBeGreaterThanEndingRuleSetVersion(input);
    validateNewRuleSetMajorVersionShouldBeSameAsStartingEndingRuleSetMajorVersion(input);
    validateNewRuleSetMinorVersionCannotBeLessThanEndingRuleSetMinorVersion(input);
    validateCheckedOutRuleExists(input);
    return true;
  }

  /**
   * A DatabaseException from the query is rethrown as a PRRuntimeException that carries the rule
   * set name and the original message.
   */
  private void validateCheckedOutRuleExists(SkimInputComposition input) {
    RuleMgmtUtils ruleMgmtUtils = ((PegaAPI)thread.getPublicAPI()).getRuleMgmtUtils();
    try {
      if (ruleMgmtUtils.isCheckedOutRulesExists(input.getMinorInput().getRuleSetName(), input.getMinorInput().getRuleSetStartingVersion(), input.getMinorInput().getRuleSetEndingVersion())) {
        throw new PRRuntimeException("Cannot proceed as selected RuleSet Version has Checked Out rules.");
      }
    } catch (DatabaseException ex) {
      throw new PRRuntimeException("exception which checking checkedout rule exists for the ruleset [" + input.getMinorInput().getRuleSetName() + "]" + ex.getMessage());
    }
  }

  private void populateMissingPatchVersionForNewRuleSetVersion(SkimInputComposition input)
  {
    // Five characters means the dd-dd form, so 01-03 becomes 01-03-01. The value is written to the
    // minor input, which getNewRuleSetVersion reads for a minor composition, so the later checks
    // see eight characters.
    if (input.getNewRuleSetVersion().length() == 5)
      input.getMinorInput().setNewRuleSetVersion(input.getNewRuleSetVersion() + "-01");
  }

  private void validateNewRuleSetMinorVersionCannotBeLessThanEndingRuleSetMinorVersion(SkimInputComposition input)
  {
    // Compares the minor fields only. For example, new 01-04-01 against ending 01-03-10 compares
    // 04 with 03 and passes.
    if (EmptyUtils.isLessThan(input.getNewRuleSetVersion().substring(3, 5), input.getMinorInput().getRuleSetEndingVersion().substring(3, 5)))
      throw new IllegalArgumentException("The New RuleSet Minor Version cannot be less than the Ending RuleSet Minor Version.");
  }

  private void validateNewRuleSetMajorVersionShouldBeSameAsStartingEndingRuleSetMajorVersion(SkimInputComposition input)
  {
    // The starting major stands for both, because the previous check already made the starting and
    // ending majors equal.
    if (!input.getNewRuleSetVersion().substring(0, 2).equals(input.getMinorInput().getRuleSetStartingVersion().substring(0, 2)))
      throw new IllegalArgumentException("The New RuleSet Major Version must be same as the Starting/Ending RuleSet Major Version.");
  }

  private void validateNewRuleSetVersionShouldBeGreaterThanEndingRuleSetVersion(SkimInputComposition input)
  {
    // A plain string comparison orders these versions because every field has two digits. New
    // 01-02-01 against ending 01-02-05 gives a negative result and is rejected, and an equal
    // version is rejected too.
    if (input.getNewRuleSetVersion().compareTo(input.getMinorInput().getRuleSetEndingVersion()) <= 0)
      throw new IllegalArgumentException("The New RuleSet Version must be greater than the Ending RuleSet Version.");
  }

  private void validateMinorRuleSetStartingEndingMajorVersionsShouldBeSame(SkimInputComposition input)
  {
    if (!input.getMinorInput().getRuleSetStartingVersion().substring(0, 2).equals(input.getMinorInput().getRuleSetEndingVersion().substring(0, 2)))
      throw new IllegalArgumentException("The Starting/Ending RuleSet versions must be the same Major versions.");
  }

  private void validateMinorRuleSetStartingCannotBeGreaterThanEndingRuleSetVersion(SkimInputComposition input)
  {
    // Equal starting and ending versions pass.
    if (input.getMinorInput().getRuleSetStartingVersion().compareTo(input.getMinorInput().getRuleSetEndingVersion()) > 0)
      throw new IllegalArgumentException("The Starting RuleSet Version cannot be greater than the Ending RuleSet Version.");
  }

  private void validateMinorRuleSetEndingVersionShouldNotBeNullOrEmpty(SkimInputComposition input)
  {
    EmptyUtils.validateNotNullOrEmpty(input.getMinorInput().getRuleSetEndingVersion(), "Ending RuleSet Version is required.");
    validateRuleSetVersion("Ending RuleSet Version", input.getMinorInput().getRuleSetEndingVersion());
  }

  private void validateMinorRuleSetStartingVersionShouldNotBeNullOrEmpty(SkimInputComposition input)
  {
    EmptyUtils.validateNotNullOrEmpty(input.getMinorInput().getRuleSetStartingVersion(), "Starting RuleSet Version is required.");
    validateRuleSetVersion("Starting RuleSet Version", input.getMinorInput().getRuleSetStartingVersion());
  }

  private void validateMinorNewRuleSetVersion(SkimInputComposition skimInput)
  {
    String newRuleSetVersion = skimInput.getNewRuleSetVersion();
    // Accepts forms such as 01-02 and 01-02-03; the short form gets its patch field later in
    // validate.
    boolean isValidVersion = newRuleSetVersion.matches("^\\d\\d-(\\d\\d(-)?)?((-)?\\d\\d)?$");
    if (!isValidVersion)
      throw new IllegalArgumentException("The New RuleSet Version must be four or six digits in the format dd-dd or dd-dd-dd.");
    validateRuleSetVersion("New RuleSet Version", skimInput.getNewRuleSetVersion());
  }
}
