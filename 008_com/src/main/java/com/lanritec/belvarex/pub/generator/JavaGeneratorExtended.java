package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * By casting a JavaGenerator to a JavaGeneratorExtended, more direct access to ExpressionMaps is possible for many
 * methods.
 *  
 *
 */
public interface JavaGeneratorExtended extends JavaGenerator
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id: JavaGeneratorExtended.java 69724 2013-09-24 19:19:02Z RobinHale $" ); //$NON-NLS-1$ //$NON-NLS-1$

  /**
   * These setters fix the names used in generated code for the pages-and-classes, parameters and
   * local parameters objects.
   */
  void setPagesAndClassesName( String szPagesAndClassesName );

  void setParametersName( String szParametersName );

  void setLocalParametersName( String szLocalParametersName );

  /**
   * Sets the class that getDefinedPrimaryPageClass reports afterwards.
   */
  void setDefinedPrimaryPageClass( String theClassName );
}
