package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for generating the code of an activity step method.
 */
public interface ExecuteStepMethod {

  static final String VERSION = ModuleVersion.register( "$Id: ExecuteStepMethod.java 0 2019-10-10 14:59:01Z - $" );
  static final String COPYRIGHT =	"Copyright (c) 2003  Example Corp.";
  /**
   * Emits the generated code for one activity step from the given assembler context.
   */
  void executeActivityMethod( ActivityAssemblerContext context );
}
