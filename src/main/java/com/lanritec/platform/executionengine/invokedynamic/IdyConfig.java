package com.lanritec.platform.executionengine.invokedynamic;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides useful factory methods for creating and configuring instances of
 * IdyClassVisitors, IdyClassWriters, and IdyClassReaders.
 * 
 */
public interface IdyConfig
{
  /** Version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * @param aClassBytecode The class data for which to create a new ClassReader.
   * @return A new ClassReader for aClassBytecode.
   */
  ClassReader newClassReader(byte[] aClassBytecode);

  /**
   * @param aClassReader Used by the ClassWriter to copy the unmodified pool
   *          entries of the input class file.
   * @param aFlags A bit set of the ClassWriter constants.
   * @return A new instance of ClassWriter.
   */
  ClassWriter newClassWriter(
    ClassReader aClassReader,
    int aFlags);

  /**
   * @param aContext The IdyInstrumentationContext used by the newly created
   *          IdyClassVisitor.
   * @param aClassWriter The ClassWriter that will be used as the delegate for
   *          the IdyClassVisitor.
   * @return A new IdyClassVisitor.
   */
  IdyClassVisitor newInvokeDynamicClassVisitor(
          IdyInstrumentationContext aContext,
          ClassWriter aClassWriter);
}
