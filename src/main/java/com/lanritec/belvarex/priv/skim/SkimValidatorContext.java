/*
 * Holds one skim validator chosen by the caller and runs it through execute, which returns
 * whatever that validator's validate returns for the given input.
 */
package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SkimValidatorContext
{
  public static final String VERSION = ModuleVersion.register("$Id: SkimValidatorContext.java 0 2019-10-10 14:59:50Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  private AbstractSkimValidator validationStrategy;

  public SkimValidatorContext(AbstractSkimValidator validationStrategy)
  {
    this.validationStrategy = validationStrategy;
  }

  public Boolean execute(SkimInputComposition skimInput)
  {
    return validationStrategy.validate(skimInput);
  }
}
