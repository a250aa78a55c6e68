package com.lanritec.platform.executionengine.vtable;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;

import java.util.List;

/**
 * Provides aspects for a rule given a class definition and a thread
 */
public interface RuleAspectProvider {

  /**
   *
   *  Gets the aspects for the given class.
   *  @param oThr PRThread context.
   *  @param classDef just the class definition.
   *  @return the aspects of the class
   *  @throws FirstUseAssemblerException some retrieval fails.
   */

  public List<String> getAspectsForClass(PRThread oThr, ClassDefinition classDef)
      throws FirstUseAssemblerException;
}
