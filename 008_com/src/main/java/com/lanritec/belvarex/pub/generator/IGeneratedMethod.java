package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An interface for methods belonging to a JavaGenerator
 * 
 */
public interface IGeneratedMethod extends IMethod
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id: IGeneratedMethod.java 162823 2015-11-11 20:22:54Z CaseyReed $" ); //$NON-NLS-1$

  /**
   * The body of the method should be appended to the buffer returned by this method. The buffer marked by
   * insertMethodName() is only a placer in the body
   * 
   * @param theBuf
   * @return StringBuffer
   */
  public StringBuffer put( String theBuf );

  /**
   * Used at the beginning of the creation of a method, such as analyzing a rule. The argument is a local buffer which
   * holds the method's signature, so that the signature can be completed depending on its code body.
   * 
   * @param theBuf
   */
  public void insertMethodName( StringBuffer theBuf );

  /**
   * This method cleans up a method after the body code generation is complete
   */
  public String close();
}
