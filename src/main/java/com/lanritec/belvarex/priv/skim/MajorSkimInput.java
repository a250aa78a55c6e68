package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.EmptyUtils;

/**
 * Major skim input composite object.
 */
public final class MajorSkimInput extends BaseSkimInput {

  /**
   * The Module Version
   */
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MajorSkimInput.java 0 2019-10-10 14:59:50Z - $");

  /**
   * The type of Skim Mode.
   */
  public enum SkimMode {
    /**
     * Validation only checks that a mode is given; the value itself is not checked here.
     */
    skimming_prpc, skimming;
  }

  /**
   * The mode of Skim. 
   */
  private final SkimMode skimMode;

  /**
   * The version of the rule set from where new rule set will be branched.
   */
  private final String ruleSetVersion;

  /**
   * SkimValidator Context.
   */
  private static SkimValidatorContext majorValidator;

  /**
   * The skim input composition built by this instance.
   */
  private final SkimInputComposition composition;

  /**
   * MajorSkim Input constructor which initialises the inputs.
   *
   */
  MajorSkimInput(Builder majorSkimInputBuilder) {
    // Fields are copied before the composition is built, so the validator sees the final values.
    this.skimMode = majorSkimInputBuilder.skimMode;
    this.ruleSetVersion = majorSkimInputBuilder.ruleSetVersion;
    this.ruleSetName = majorSkimInputBuilder.ruleSetName;
    // Validation may later replace this with a padded version, e.g. "02" becomes "02-01-01".
    this.newRuleSetVersion = majorSkimInputBuilder.newRuleSetVersion;

    //set the skim Input composition
    skimInput = composition = new SkimInputComposition(majorSkimInputBuilder.sendNewlyGeneratedKeysBack, this);

    //validate
    validate(new MajorSkimValidator(majorSkimInputBuilder.thread), composition);
  }

  /**
   * Gets the Mode of Skim.
   *
   * @return the skimMode
   */
  public SkimMode getSkimMode() {
    return skimMode;
  }

  /**
   * Gets the Source RuleSet Version from which the relevant skim must be done.
   *
   * @return the ruleSetVersion
   */
  public String getRuleSetVersion() {
    return ruleSetVersion;
  }

  /**
   * Inputs are created only through the builder; the constructor is package-private.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for Major Skim Input composition.
   *
   */
  public static final class Builder {
    /**
     * Optional; build() falls back to the current thread when it is null.
     */
    PRThread thread;
    String ruleSetName;
    SkimMode skimMode;
    String ruleSetVersion;
    String newRuleSetVersion;
    boolean sendNewlyGeneratedKeysBack;

    /**
     * Sets the value of skim mode.
     *
     * @param skimMode the skimMode.
     * @return {@link Builder}
     */
    public Builder withSkimMode(SkimMode skimMode) {
      this.skimMode = skimMode;
      return this;
    }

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
     * Sets the value of rule set version.
     *
     * @param ruleSetVersion the RuleSetVersion.
     * @return {@link Builder}
     */
    public Builder withRuleSetVersion(String ruleSetVersion) {
      this.ruleSetVersion = ruleSetVersion;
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
      // Falls back to the thread bound to the current context, so validation has a database to
      // use.
      if(EmptyUtils.isNull(this.thread)) {
        this.thread = ThreadContainer.get();
      }
      // The constructor validates and throws on bad input; the result is read back from the new
      // instance.
      // Returns the composition the constructor just stored; it has already passed validation.
      return new MajorSkimInput(this).composition;
    }
  }
}
