/*
 * generate and compile both run assemble; they differ only in whether the Java compiler runs and
 * its outcome is checked. assemble builds a first-use assembler for the step page's rule and
 * writes a package line and the assembler's code into one buffer, tracking library function calls
 * meanwhile. It then passes the code to FUAManagerImpl for compiling and formatting. The result
 * names the class by its qualified name in the temporary package and carries the formatted source.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.AssemblyResult;

import java.util.List;

/**
 * The first-use assembler's rule source generation (for the rules and aspects the IL pipeline
 * does not handle): the rule on the executable's step page is assembled for its first aspect
 * into a temporary class, as the rule form's "check Java" and "show Java" do. compile also runs
 * the Java compiler over the source: a full compile for sections whose controls the virtual
 * table assembles, a syntax check otherwise; compiler messages land on the rule page and make
 * compile throw.
 */
public class RuleSourceGenerator implements IRuleSourceGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleSourceGenerator.java $");

  private static final LogHelper oLog = new LogHelper(RuleSourceGenerator.class);

  private final IExecutable mContext;

  private final HTMLControlAssemblyHelper mAssemblyHelper;

  private final boolean mUseLocatePages;

  public RuleSourceGenerator(IExecutable aContext, HTMLControlAssemblyHelper aAssemblyHelper, boolean aUseLocatePages)
  {
    mContext = aContext;
    mAssemblyHelper = aAssemblyHelper;
    mUseLocatePages = aUseLocatePages;
  }

  /**
   * @param p the rule (the executable's step page, as a page)
   * @param aspects the aspects of the rule's class; the first is generated (none: the class's default)
   */
  @Override
  public AssemblyResult generate(Page p, List<String> aspects) throws AssemblyPipelineException
  {
    return assemble(aspects, false);
  }

  @Override
  public AssemblyResult compile(Page p, List<String> aspects) throws AssemblyPipelineException
  {
    return assemble(aspects, true);
  }

  private AssemblyResult assemble(List<String> aAspects, boolean aCompile) throws AssemblyPipelineException
  {
    ClipboardPage rule = mContext.getStepPage();
    // A null or empty list gives a null aspect; for the list [A, B] only A is used.
    String aspect = (aAspects == null || aAspects.isEmpty()) ? null : aAspects.get(0);
    Assembler fua = FUAManagerImpl.createAssembler(aspect, mContext, rule, false);
    fua.setLocatePageSupported(mUseLocatePages);

    // This is only the initial capacity; the buffer grows as the code needs.
    StringBuffer code = new StringBuffer(60 * 1024);
    try
    {
      // Tracking is stopped in the finally block, so a failed assembly does not leave it running.
      LibraryRuntime.getInstance().startTrackingFunctionCallsForThisAssembly();
      // The package line comes first, so the class sits in the temporary package that the result
      // names.
      code.append("package ").append(FUAManagerImpl.TEMPORARY_PACKAGE_PATH).append(";\n\n");
      fua.getCode(code);
    }
    catch (FirstUseAssemblerException e)
    {
      // The failure is recorded on the rule page against .pyJavaStream first; the pipeline
      // exception that follows keeps the original exception as its cause.
      rule.addMessage("FirstUseAssembler\t" + e.getMessage(), ".pyJavaStream");
      throw new AssemblyPipelineException("Assembly of " + rule.getString("pzInsKey") + " failed: " + e.getMessage(), e);
    }
    finally
    {
      LibraryRuntime.getInstance().stopTrackingFunctionCallsForThisAssembly();
    }

    // The generated class name is read from the assembler's manager once the code has been built.
    String className = ((FUAManagerImpl) fua.getManager()).mJavaName;
    boolean htmlControls = mAssemblyHelper.isHtmlControlAssembly(mContext, rule);
    String source = FUAManagerImpl.compileAndFormatSource(mContext, aCompile, false, className, code.toString(), htmlControls);
    if (aCompile)
    {
      // a failed compile leaves the source on .pyJavaStream and the compiler log as a message
      if (rule.getString(".pyJavaStream").length() > 0)
        throw new AssemblyPipelineException("Compilation of " + className + " failed: " + rule.getMessagesAll(), null);
      // Only a compile that succeeded gets here, so the old class is dropped and the section
      // re-assembled only for new code that compiles.
      if (htmlControls)
        mAssemblyHelper.noteSectionCompiled(rule, className);
    }
    if (oLog.isDebugEnabled())
      oLog.debug("Generated " + FUAManagerImpl.TEMPORARY_PACKAGE_PATH + "." + className + " for " + rule.getString("pzInsKey"));
    // The last two parts of the result are left null.
    return new AssemblyResult(FUAManagerImpl.TEMPORARY_PACKAGE_PATH + "." + className, source, null, null);
  }
}
