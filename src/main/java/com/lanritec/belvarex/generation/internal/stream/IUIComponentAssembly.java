package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>The class will be responsible for display/behavior rendering of the specific component in the correct mode.</p>
 * 
 */

public interface IUIComponentAssembly {
  String VERSION = ModuleVersion.register("$Id: IUIComponentAssembly.java 162365 2015-11-09 11:51:04Z DevUserTwo $");

  /**
   * Implementations render their component and return the result; UIAssembly.assembleControl
   * passes this value straight back to its caller.
   */
  String doAssembly();
}
