/*
 * Declares the single callback a code generation strategy implements to render a node's expression
 * through a buffer manager, given an int conversion selector.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface ICodeGenStrategy {

  public static final String VERSION =
	  ModuleVersion.register("$Id: ICodeGenStrategy.java 69724 2013-09-24 19:19:02Z SamRivera $"); //$NON-NLS-1$

  public void renderExpression(CodeBufferManager head_bufmgr, PRNodeInfo node, int conversion);
  
}
