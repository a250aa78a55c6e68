package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Generates code for a static content reference.
 */
public interface IStaticContentAssembly
{
  /**
   * Registers this file's revision string with ModuleVersion; the trailing duplicate NON-NLS
   * marker has no effect.
   */
  String VERSION = ModuleVersion.register( "$Id: IStaticContentAssembly.java 69724 2013-09-24 19:19:02Z RobinHale $" ); //$NON-NLS-1$ //$NON-NLS-1$

  /**
   * The setters below configure one static content reference and are expected to be called before
   * emitContent.
   */
  void setApp( String app );
  
  void setPath( String to );
  
  void setMoveToEnd( boolean end );
  
  /**
   * Bundles and files are added one at a time, so a reference can accumulate several of each
   * before emission.
   */
  void addBundle( String content );

  void addFile( String constant );

  /**
   * Writes code for everything set and added so far; getStaticVar names the static variable it
   * produces.
   */
  void emitContent();

  void setPrefixURL( String prefixURL );

  /**
   * Returns the static variable generated in the assembly java class.
   */
  public String getStaticVar();
}
