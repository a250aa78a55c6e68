package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Parse-time context that lets semantics and error handling be reached from the parse.
 */
public interface IAbstractParseContext
{
  static final String VERSION = ModuleVersion.register("$Id: IAbstractParseContext.java 161957 2015-11-05 19:02:10Z DevUserA $");

  /**
   * Provides access to the PR node factory for producing a user function node
   */
  public PRNodeFactory getPRNodeFactory();
  
  /**
   * Add an error message if something has gone wrong
   */
  public void addError(String aError);
  public void addMessage(String aError);

  /**
   * When true, parsing may go on collecting errors, but no code is generated.
   */
  public boolean hasErrorPreventingCodeGeneration();
  public void setErrorPreventingCodeGeneration(boolean aValue);

  /**
   * Apply parse semantics to a function, either a Java library or user function
   * 
   * @param aFunc is the function to apply
   * @return the parsed expression result
   */
  public ParsedExpressionResult applySemantics(IPRNodeInfo aFunc);
 
  /**
   * Indicates whether code is generated for a code block.
   */
  public boolean getGenerateForCodeBlock();

}
