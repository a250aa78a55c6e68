package com.lanritec.platform.executionengine.vtable;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;

/**
 * Common interface to specify operations on a vtable 'sub-cache'
 */
public interface VirtualTableAssemblies {

  /**
   * Invalidates the 'sub-cache' of assembles for the specified rule, if such exists
   */
  int invalidateAssemblyForRule(String ruleClassName, IPRThread ipt)
      throws DatabaseException;

  /**
   * Statically assembles a rule
   */
  JavaCompilationResults staticallyAssembleRule(IExecutable oThr, StringMap paramsMap,
      String aMode, ClipboardPage queryPage, ClassNameGenerationResult unused)
      throws FirstUseAssemblerException;

}
