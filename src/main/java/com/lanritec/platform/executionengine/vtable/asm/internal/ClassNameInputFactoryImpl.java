/*
 * Builds ClassNameInputs objects for the assembly class-name generator. Standard inputs pass the
 * code buffer, root class name, ruleset hash and package qualifier straight into
 * StandardClassNameInputs. HTML inputs also receive the injected generation provider, which
 * HTMLControlClassNameInputs uses to fix namespace characters in the timestamp it adds to
 * transient suffixes. Each call returns a new inputs object, and the factory holds no state except
 * that provider.
 */
package com.lanritec.platform.executionengine.vtable.asm.internal;

import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;

import javax.inject.Inject;

/**
 * Concrete implementation of ClassNameGeneratorFactory that directly crafts
 * various ClassNameInput artifacts as needed
 */
public class ClassNameInputFactoryImpl implements ClassNameGeneratorFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * Kept only so it can be handed to each HTML inputs object; standard inputs never use it.
   */
  private final PRGenProviderForModules genProviderForModules;

  /**
   *
   * @param genProviderForModules  Rules Generation provider passed on to the HTML class name inputs
   */
  @Inject
  public ClassNameInputFactoryImpl(PRGenProviderForModules genProviderForModules) {
    this.genProviderForModules = genProviderForModules;
  }

  @Override
  public ClassNameInputs createStandardInputs(final StringBuffer aCodeBufferBuffer, final String aRootJavaClassName,
                                  final String aRuleSetListHash, String aPackageQualifierName,
                                  final boolean aIstransient) {
    // The package prefix is later taken from a leading "package " statement in the code buffer,
    // and the ruleset hash becomes the class name suffix.
    return new StandardClassNameInputs(aCodeBufferBuffer,
                               aRootJavaClassName,
                               aRuleSetListHash,
                               aPackageQualifierName,
                               aIstransient);
  }

  /**
   * @see com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory#createInputsForHTML(java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  @Override
  public ClassNameInputs createInputsForHTML(String aInstanceName,
                                 int aChecksum,
                                 String aHashFromAssembler,
                                 String aAspect,
                                 String aPackageQualifierName,
                                 boolean aIstransient) {
    // The checksum is stored as its absolute value. The prefix joins the aspect and instance name
    // with a tab, which the generator turns into an underscore.
    return new HTMLControlClassNameInputs(genProviderForModules,
                            aInstanceName,
                            aChecksum,
                            aHashFromAssembler,
                            aAspect,
                            aPackageQualifierName,
                            aIstransient);
  }
}
