package com.lanritec.platform.executionengine.vtable.asm;

/**
 * This class is responsible for instantiating right implementations of ClassNameInputs
 * interface.
 */
@Deprecated
public interface ClassNameGeneratorFactory
{

  /**
   * Constructs the ClassNameInputs reflecting incoming arguments
   *
   * @param aCodeBufferBuffer   Java code buffer of generated class
   * @param aRootJavaClassName  Java class name of rule that code corresponds to
   * @param aRuleSetListHash    Ruleset hash used during assembly
   * @param aPackageQualifierName  Package identifier suffix used during assembly
   * @param aIstransient        {@code true} if the java code is to be treated as a transient (non-DB) artifact, or {@code false otherwise}
   *
   * @return An implementation of ClassNameInputs with requested data
   */
  public ClassNameInputs createStandardInputs(StringBuffer aCodeBufferBuffer, String aRootJavaClassName, String aRuleSetListHash, String aPackageQualifierName,
                                              boolean aIstransient);

  /**
   * Constructs the ClassNameInputs reflecting incoming arguments for HTML rules
   *
   * @param aInstanceName   Name of the java instance that class is derived from
   * @param aChecksum       Checksum value used to compare the java instances
   * @param aHashFromAssembler Hash produced by assembler specific to IFormatter assembly
   * @param aAspect         Javascript vs HTML type generation
   * @param aPackageQualifierName  Package identifier suffix used during assembly
   * @param aIstransient    {@code true} if the java code is to be treated as a transient (non-DB) artifact, or {@code false otherwise}
   *
   * @return An implementation of ClassNameInputs with requested data
   */
  public ClassNameInputs createInputsForHTML(String aInstanceName, int aChecksum, String aHashFromAssembler, String aAspect,
                                             String aPackageQualifierName, boolean aIstransient);

}
