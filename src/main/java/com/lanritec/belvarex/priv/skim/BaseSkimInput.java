package com.lanritec.belvarex.priv.skim;

public class BaseSkimInput {
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: BaseSkimInput.java 0 2019-10-10 14:59:50Z - $");
  /**
   * Marker text for an empty value in output; it is not used by the code here.
   */
  protected static final String BLANK = "<BLANK>";
  protected String ruleSetName;
  /**
   * The Ending Version of the Skimmed Rules.
   */
  protected String newRuleSetVersion;
  /**
   * Static and shared: each build overwrites it, so build() returns the composition of its own
   * instance instead.
   */
  protected static SkimInputComposition skimInput;

  public void setNewRuleSetVersion(String newRuleSetVersion) {
    this.newRuleSetVersion = newRuleSetVersion;
  }

  /**
   * Gets the RuleSet Name.
   *
   * @return the ruleSetName
   */
  public String getRuleSetName() {
    return ruleSetName;
  }

  /**
   * Gets the Ending/New Version of the Skimmed Rules.
   *
   * @return the newRuleSetVersion
   */
  public String getNewRuleSetVersion() {
    return newRuleSetVersion;
  }

  /**
   * Every validation failure, checked or not, becomes an IllegalArgumentException that includes
   * the full input text.
   */
  protected void validate(AbstractSkimValidator skimValidator, SkimInputComposition skimInput) {
    try {
      skimValidator.validate(skimInput);
    }
    catch (Exception ex) {
      // Appends the whole input to the message so that the failing values can be seen.
      throw new IllegalArgumentException(ex.getMessage() + "  " + skimInput.toString());
    }
  }
}
