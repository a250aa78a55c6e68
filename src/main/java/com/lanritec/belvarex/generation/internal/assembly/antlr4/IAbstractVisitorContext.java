package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Context for a visitor, collecting its error messages.
 */
public interface IAbstractVisitorContext
{
  /**
   * Module version stamp registered when the interface loads.
   */
  static final String VERSION = ModuleVersion.register("$Id: IAbstractVisitorContext.java 161957 2015-11-05 19:02:10Z DevUserA $");

  /**
   * Get all the error messages found in this context.
   */
  public String getErrorMessages();
  
  /**
   * Set context for this visitor to use when visiting
   */
  public void setContext(IAbstractParseContext aContext);
}
