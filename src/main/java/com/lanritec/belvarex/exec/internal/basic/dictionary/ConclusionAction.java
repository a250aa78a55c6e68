/*
 * Declares a single callback that takes a Conclusion subtype and returns a result of whatever type
 * the caller picks.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

public interface ConclusionAction<R,T extends Conclusion>
{
  static final String VERSION = ModuleVersion.register("$Id: ConclusionAction.java 0 2019-10-10 14:58:58Z - $");

  public R action(T aT);
}
