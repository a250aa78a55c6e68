package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.EmptyUtils;

/**
 * Minor skim input composite object.
 */
public final class MinorSkimInput extends BaseSkimInput {
  /**
   * The Module Version
   */
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MinorSkimInput.java 0 2019-10-10 14:59:50Z - $");

  /**
   * The Source Ending RuleSet Version for the skimming.
   */
  private final String ruleSetEndingVersion;

  /**
   * The Source Starting RuleSet Version for the skimming.
   */
  private final String ruleSetStartingVersion;

  /**
   * SkimValidator Context.
   */
  private static SkimValidatorContext context;

  /**
   * The skim input composition built by this instance.
   */
  private final SkimInputComposition composition;

  /**
   * Minor skim Input constructor.
   * 
   * @param minorSkimInputBuilder MinorSkimInput Builder object.
   */
  MinorSkimInput(Builder minorSkimInputBuilder) {
    // All fields are set before the composition is built, so validation sees them.
    this.ruleSetName = minorSkimInputBuilder.ruleSetName;
    this.newRuleSetVersion = minorSkimInputBuilder.newRuleSetVersion;
    this.ruleSetEndingVersion = minorSkimInputBuilder.ruleSetEndingVersion;
    this.ruleSetStartingVersion = minorSkimInputBuilder.ruleSetStartingVersion;

    //set the skim Input composition instance to super.
    skimInput = composition = new SkimInputComposition(minorSkimInputBuilder.sendNewlyGeneratedKeysBack, this);

    //validate
    validate(new MinorSkimValidator(minorSkimInputBuilder.thread), composition);
  }

  /**
   * Gets the Source Starting RuleSet Version from which the relevant
   * skim must be done.
   *
   * @return the ruleSetStartingVersion
   */
  public String getRuleSetStartingVersion() {
    return ruleSetStartingVersion;
  }

  /**
   * Gets the Source Ending RuleSet Version from which the relevant skim must be done.
   *
   * @return the ruleSetEndingVersion
   */
  public String getRuleSetEndingVersion() {
    return ruleSetEndingVersion;
  }

  /**
   * Inputs are created only through the builder; the constructor is package-private.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for Minor Skim Input composition.
   *
   */
  public static final class Builder {
    /**
     * Optional; build() falls back to the current thread when it is null.
     */
    PRThread thread;
    String ruleSetName;
    String newRuleSetVersion;
    /**
     * Not checked by the base validation; any range checks are done by MinorSkimValidator.
     */
    String ruleSetEndingVersion;
    String ruleSetStartingVersion;
    boolean sendNewlyGeneratedKeysBack;

    /**
     * Sets the value of rule set name.
     *
     * @param ruleSetName the RuleSetName.
     * @return {@link Builder}
     */
    public Builder withRuleSetName(String ruleSetName) {
      this.ruleSetName = ruleSetName;
      return this;
    }

    /**
     * Sets the value of new rule set version.
     *
     * @param newRuleSetVersion the NewRuleSetVersion.
     * @return {@link Builder}
     */
    public Builder withNewRuleSetVersion(String newRuleSetVersion) {
      this.newRuleSetVersion = newRuleSetVersion;
      return this;
    }

    /**
     * Sets the value of end rule set version.
     *
     * @param ruleSetEndingVersion the EndingRuleSetVersion.
     * @return {@link Builder}
     */
    public Builder withEndingRuleSetVersion(String ruleSetEndingVersion) {
      this.ruleSetEndingVersion = ruleSetEndingVersion;
      return this;
    }

    /**
     * Sets the value of starting rule set version.
     *
     * @param ruleSetStartingVersion the StartingRuleSetVersion.
     * @return {@link Builder}
     */
    public Builder withStartingRuleSetVersion(String ruleSetStartingVersion) {
      this.ruleSetStartingVersion = ruleSetStartingVersion;
      return this;
    }

    /**
     * Sets the boolean flag value of send newly generated keys back.
     *
     * @param sendNewlyGeneratedKeysBack the sendNewlyGeneratedKeysBack.
     * @return {@link Builder}
     */
    public Builder sendNewlyGeneratedKeysBack(boolean sendNewlyGeneratedKeysBack) {
      this.sendNewlyGeneratedKeysBack = sendNewlyGeneratedKeysBack;
      return this;
    }

    public Builder withThread(PRThread thread) {
      this.thread = thread;
      return this;
    }

    /**
     * Creates {@link SkimInputComposition} object.
     *
     * @return {@link SkimInputComposition}
     */
    public SkimInputComposition build() {
      // Uses the thread bound to the current context, so the validator has a database to use.
      if(EmptyUtils.isNull(this.thread)) {
        this.thread = ThreadContainer.get();
      }
      // The constructor validates and throws on bad input; the result is read back from the new
      // instance.
      return new MinorSkimInput(this).composition;
    }
  }
}
