package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.EmptyUtils;

/**
 * Provides the Validation for Major skim Inputs.
 */
public final class MajorSkimValidator extends AbstractSkimValidator {

  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MajorSkimValidator.java 0 2019-10-10 14:59:50Z - $");

  /**
   * MajorSkimValidator constructor.
   * @param thread
   */
  public MajorSkimValidator(PRThread thread) {
    // Database lookups go through this thread.
    super(thread);
  }

  /**
   * Validates the Skim Input Composition.
   * Called by MajorSkimInput constructor.
   * 
   * @param input SkimInputComposition
   * @return true after validated
   */
  @Override
  public Boolean validate(SkimInputComposition input) {
    //Call Base validate
    super.validate(input);

    //Validate the Skim Mode
    this.validateSkimMode(input);

    //Validate the Source RuleSet Version
    this.validateMajorRuleSetVersion(input);

    //Validate the Major New RuleSet Version
    this.validateMajorNewRuleSetVersion(input);

    //Validate that the New RuleSet Version already exists
    this.validateNewRuleSetVersionAlreadyExists(input);

    //populate missing patch version.
    this.populateMissingPatchVersionForNewRuleSetVersion(input);

    //Validate whether the rule set version has any checked out rules
    this.validateCheckedOutRuleExists(input);

    return true;
  }

  /**
   * Validates that the selected RuleSetVersion has no Checked Out Rules.
   * 
   * @param input Skim Input composite object.
   */
  private void validateCheckedOutRuleExists(SkimInputComposition input) {
    //Check if the selected RuleSet Version has any checked out Rule.
    RuleMgmtUtils ruleMgmtUtils = ((PegaAPI) thread.getPublicAPI()).getRuleMgmtUtils();
    try {
      // Checks the source version, not the new one; the null third argument is passed as given.
      if (ruleMgmtUtils.isCheckedOutRulesExists(input.getMajorInput().getRuleSetName(), input.getMajorInput()
          .getRuleSetVersion(), null)) {
        throw new PRRuntimeException("Cannot proceed as selected RuleSet Version has Checked Out rules.");
      }
    }
    catch (DatabaseException ex) {
      // Only the message of the cause is kept, not the cause itself.
      throw new PRRuntimeException("exception which checking checkout rule exists:" + ex.getMessage());
    }
  }

  /**
   * Validates that the new RuleSet is already exists or not.
   * @param input Skim Input composite object.
   */
  private void validateNewRuleSetVersionAlreadyExists(SkimInputComposition input) {
    if (this.isRuleSetVersionExists(this.thread, input.getRuleSetName(),
        input.getNewRuleSetVersion() + MISSING_RULESETVERSION_PREFIX_MINOR_PATCH)) {
      throw new IllegalArgumentException("The New RuleSet Version already exists.");
    }
  }

  /**
   * Validates the New RuleSet Version.
   * @param input Skim Input composite object.
   */
  private void validateMajorNewRuleSetVersion(SkimInputComposition input) {
    String newRuleSetVersion = input.getNewRuleSetVersion();
    // Exactly two characters are required, so "2" is rejected as well as "002".
    if(newRuleSetVersion.length() != 2) {
      throw new IllegalArgumentException("New RuleSet Version should not be more than 2 digits.");
    }
    // Throws NumberFormatException on non-digits such as "ab"; the caller turns that into
    // IllegalArgumentException.
    int major = Integer.parseInt(newRuleSetVersion.substring(0, 2));
    // Rejects "00"; "01" through "99" pass.
    if (major < 01 || major > 99) {
      throw new IllegalArgumentException("The New RuleSet Version must be a number between \"01\" and \"99\" ");
    }
  }

  /**
   * Populate missing patch version for the new rule set version
   * @param input Skim Input composite object.
   */
  private void populateMissingPatchVersionForNewRuleSetVersion(SkimInputComposition input) {
    // After validation the length is always 2, so this always pads, e.g. "05" becomes "05-01-01".
    if(input.getNewRuleSetVersion().length() == 2) {
      input.getMajorInput().setNewRuleSetVersion(input.getNewRuleSetVersion()+MISSING_RULESETVERSION_PREFIX_MINOR_PATCH);
    }
  }

  /**
   * Validates the RuleSet Version Input Parameter.
   * @param input Skim Input composite object.
   */
  private void validateMajorRuleSetVersion(SkimInputComposition input) {
    // Presence is checked before the pattern, so null never reaches matches().
    EmptyUtils.validateNotNullOrEmpty(input.getMajorInput().getRuleSetVersion(), "Major RuleSet Version is required.");
    //Validate the Source RuleSet Version
    this.validateRuleSetVersion("Major RuleSet Version", input.getMajorInput().getRuleSetVersion());
  }

  /**
   * Validates the skim Mode parameter.
   * @param input Skim Input composite object.
   */
  private void validateSkimMode(SkimInputComposition input) {
    // Only null is rejected; either enum value is accepted.
    EmptyUtils.validateNotNull(input.getMajorInput().getSkimMode(), "Skim Mode is required.");
  }
}
