/*
 * Declares the single callback through which a change to one rule instance, identified by its key,
 * reaches a generated thunk, which answers with the name of a class to invalidate or with null.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Implemented by the generated thunk classes that stand in front of a rule's assembled
 * implementations, so that a change to one rule instance reaches the thunk that selects among its
 * candidates.
 */
public interface ThunkAccess
{
  public static final String VERSION = ModuleVersion.register("$Id: ThunkAccess.java $");

  /**
   * Tells the thunk that the rule instance with this key changed; gives the name of the class to
   * invalidate along with the thunk, or null when there is none.
   */
  public String noteChange(String aInsKey);
}
