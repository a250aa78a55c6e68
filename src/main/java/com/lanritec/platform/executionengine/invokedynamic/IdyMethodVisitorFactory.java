package com.lanritec.platform.executionengine.invokedynamic;

import org.objectweb.asm.MethodVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides a standard way to create method visitors for use by IdyClassVisitor
 * and subclasses.
 * 
 */
public interface IdyMethodVisitorFactory
{
  /** Version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Creates a new MethodVisitor.
   *
   * @param aContext The instrumentation context.
   * @param aDelegate The MethodVisitor delegate to use.
   * @return A new MethodVisitor.
   */
  MethodVisitor newMethodVisitor(
    IdyInstrumentationContext aContext,
    MethodVisitor aDelegate);
}
