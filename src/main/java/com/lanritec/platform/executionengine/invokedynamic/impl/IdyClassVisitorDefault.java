package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.ClassVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyClassVisitor;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;

/**
 * A default implementation of IdyClassVisitor that creates its method
 * visitors through an IdyMethodVisitorFactoryImpl.
 * 
 */
public class IdyClassVisitorDefault
  extends IdyClassVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Creates a new IdyClassVisitorDefault instance.
   *
   * @param aInstrumentationContext The instrumentation context.
   * @param aDelegate The ClassVisitor's delegate to use.
   */
  public IdyClassVisitorDefault(
    IdyInstrumentationContext aInstrumentationContext,
    ClassVisitor aDelegate)
  {
    // A fresh IdyMethodVisitorFactoryImpl is created for every class visitor, so factories are not
    // shared between instances.
    super(aInstrumentationContext, new IdyMethodVisitorFactoryImpl(), aDelegate);
  }
}
