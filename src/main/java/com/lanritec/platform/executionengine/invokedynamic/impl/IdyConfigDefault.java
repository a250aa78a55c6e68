/*
 * Supplies the ASM objects for one instrumentation pass: a ClassReader over the input bytes, an
 * IdyClassWriter built from that reader, and an IdyClassVisitorDefault that sends its output to
 * that writer.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyClassVisitor;
import com.lanritec.platform.executionengine.invokedynamic.IdyConfig;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;

/**
 * Default implementation of IdyConfig.
 * 
 */
public class IdyConfigDefault
  implements IdyConfig
{
  /** Version */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // inherit javadoc
  @Override
  public ClassReader newClassReader(byte[] aClassBytecode)
  {
    return new ClassReader(aClassBytecode);
  }

  // inherit javadoc
  @Override
  public ClassWriter newClassWriter(ClassReader aClassReader, int aFlags)
  {
    // The aFlags argument is not used; every writer recomputes frames and maximum stack and
    // locals, and frame computation relies on the writer's getCommonSuperClass to merge types.
    return new IdyClassWriter(aClassReader, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
  }

  // inherit javadoc
  @Override
  public IdyClassVisitor newInvokeDynamicClassVisitor(
    IdyInstrumentationContext aContext,
    ClassWriter aClassWriter)
  {
    return new IdyClassVisitorDefault(aContext, aClassWriter);
  }
}
