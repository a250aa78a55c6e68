package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A general method interface (we're using the term method to refer to any assembled code block, whether in a separate
 * member function or to activity code)
 * 
 */

public interface IMethod
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id: IMethod.java 162788 2015-11-11 18:23:07Z CaseyReed $" ); //$NON-NLS-1$

  /**
   * Analyzes (while generating) the input parameter declaration of a method and produces a comment line for the method
   * header. This is called when all Parameter definitions are known.
   * 
   * @param theBuf
   */
  public void setParameterDeclaration( String theBuf );

  /**
   * This performs method-level 1-time steps required for external entry
   */
  public void declareExternalEntry();

  /**
   * Deals with modifying the methods code body for an external parameter.
   * 
   * @param typeName
   * @param paramName
   * @param value
   */
  public void declareExternalParameter( String typeName, String paramName, String value );
}
