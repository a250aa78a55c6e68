package com.lanritec.platform.executionengine.vtable.asm;

/**
 * This interface defines the set of fields should be used for and are
 * provided to generate package and class names for aggregate or single
 * generated artifacts in the rules engine
 */
@Deprecated
public interface ClassNameInputs
{

  /**
   * This method provides the class name prefix portion that contributes to
   * crafting the JChar name for related artifact
   *
   */
  public String getClassNamePrefix();

  /**
   * This method provides the class name suffix portion that contributes to
   * crafting the JChar name for related artifact
   *
   */
  public String getClassNameSuffix();

  /**
   * This method provides the package prefix information that contributes
   * to the fully qualified assembly package for generated artifacts
   *
   */
  public String getPackagePrefix();

  /**
   * This method provides the package suffix information that contributes
   * to the fully qualified assembly package for generated artifacts
   *
   */
  public String getPackageSuffix();

  /**
   * This method tells whether the generated class is a transient artifact
   */
  public boolean isTransient();

}
