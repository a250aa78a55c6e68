/*
 * Produces the Java boolean expression for one when rule, computes it once in the constructor, and
 * returns it from getJava. The handler supplies inline Java unless the engine selects
 * virtual-table dispatch for stream when rules. In that case, the expression calls invokeWhenRule
 * by name at runtime.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class WhenRule implements IBooleanPart
{
  /** version id **/
  private static final String VERSION = ModuleVersion.register("$Id: WhenRule.java 53365 2013-04-29 13:10:42Z DevUserE $"); //$NON-NLS-1$

  /**
   * loghelper
   */
  private static final LogHelper oLog = new LogHelper(WhenRule.class);

  private final String mRuleName;
  private final String mGeneratedJava;
  
  public WhenRule(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler, String aRuleName)
  {

    mRuleName = aRuleName;
    // This runs before getJavaForWhenRule. Its result decides whether the assembler's normalized
    // pages and classes are cleared after the inline Java is built.
    boolean resetPagesAndClassesList = aHandler.clearAssemblerPagesAndClassesAndResetToWhenPagesAndClasses(aRuleName);

    String sInlineJava = null;
    if(!PREngineProvider.getGen().useVTableFor("Stream", "When"))
    {
      sInlineJava = aHandler.getJavaForWhenRule(mRuleName);
    }
    
    if(resetPagesAndClassesList)
    {
      aAssembler.clearNormalizedPagesAndClasses();
    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("before --> " + aRuleName); //$NON-NLS-1$
      oLog.debug("after --> " + sInlineJava); //$NON-NLS-1$
    }

    // Without inline Java, invoke the when rule at runtime
    if(sInlineJava == null)
    {
      // When inlining was skipped or the handler returned null, the rule is called at runtime. For
      // example, rule "IsNew" becomes invokeWhenRule(tools, "IsNew").
      mGeneratedJava = "invokeWhenRule(tools, \"" + mRuleName + "\")"; //$NON-NLS-1$ //$NON-NLS-2$   
    }
    else
    {
      mGeneratedJava = sInlineJava;
    }
  }

  @Override
  public String getJava()
  {
    return mGeneratedJava;
  }
}
