package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base interface for all intrinsic functions, providing basic callback methods
 */
public interface IIntrinsicFunction
{
  /**
   * Module version stamp registered when the interface loads.
   */
  static final String VERSION = ModuleVersion.register("$Id: IIntrinsicFunction.java 69724 2013-09-24 19:19:02Z DevUserB $");

  /**
   * Checks whether the given function node can be implemented as an intrinsic function.
   * 
   * @param aContext
   *        is the current generation context
   * @param aNode
   *        is the node being considered for intrinsic handling
   * @return if true, signifies the node argument can be implemented as an intrinsic function
   */
  public boolean implementedAsIntrinsic(AssemblyContext aContext, PRFunctionNodeInfo aNode);

  /**
   * Should the standard type promotion be used
   */
  public boolean useStandardTypePromotion();
  
  /**
   * @return whether the node needs custom rendering at the time of code generation
   */
  public boolean hasCustomCodeEmitter();
 
  /**
   * Method to handle custom code generation if requested by the CodeGenerator
   * 
   * @param aCodeBufferManager
   *        signifies the code buffer management system in which to manage buffers on which to generate code
   * @param aNode
   *        signifies the node argument needs custom rendering at the time of code generation
   * @param aFlags
   *        are the code generation flags
   */
  public void emitCode(CodeBufferManager aCodeBufferManager, PRFunctionNodeInfo aNode, int aFlags);
}
