package com.lanritec.belvarex.exec.external.basic.dictionary;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * implemented by classes that can be applied to each declared class in
 * the system
 *
  */
public interface EngineClassDefinitionVisitor {
  /**
   * Visitor applied to each declared class during an enumeration.
   */
  public static final String VERSION = ModuleVersion.register
    ("$Id: EngineClassDefinitionVisitor.java 179957 2016-03-04 08:43:20Z DevUserE $");

  /**
   * visit a class.
   * @param aClassDefinition - the current class definition being processed
   * @return if return true caller shouldn't continue enumeration.
   */
  public boolean visit (EngineClassDefinition.I aClassDefinition);

}
