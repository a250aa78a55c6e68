/*
 * Produces a rule's Java source and can also compile it. generate checks the rule type and aspects
 * with CoreAssemblers, turns the first aspect name into an Aspect constant and asks the pipeline
 * for edit-time Java. compile runs generate, hands the class name and code to the generation
 * provider on the executable's thread, and turns a failed compilation into an
 * AssemblyPipelineException. The four collaborators are set once in the constructor and never
 * replaced.
 */
package com.lanritec.platform.coreassemblers;

import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.AssemblyResult;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.List;

/**
 * Generates and compiles a rule's Java through the IL pipeline, for the rule types and aspects the
 * core assemblers can handle. The rule is generated for its first aspect, as edited (not inlined).
 */
public class ILRuleSourceGenerator implements IRuleSourceGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Pipelines pipeline;

  private final PRGenProviderForModules genProvider;

  private final IExecutable executable;

  private final CoreAssemblers coreAssemblers;

  public ILRuleSourceGenerator(Pipelines pipeline, PRGenProviderForModules genProvider, IExecutable executable, CoreAssemblers coreAssemblers) {
    this.pipeline = pipeline;
    this.genProvider = genProvider;
    this.executable = executable;
    this.coreAssemblers = coreAssemblers;
  }

  /**
   * @param page the rule
   * @param aspects the aspects the rule's class is assembled for
   */
  @Override
  public AssemblyResult generate(Page page, List<String> aspects) throws AssemblyPipelineException {
    // Throws for a rule type or aspect the IL pipeline does not handle.
    coreAssemblers.canILHandleRuleTypeAndAspect(aspects, page, true);
    Aspect aspect;
    try {
      // valueOf matches the exact constant name, so a differently cased name becomes the exception
      // below. If the check above lets them through, a null name throws NullPointerException and
      // an empty list throws IndexOutOfBoundsException, and neither is caught here.
      aspect = Aspect.valueOf(aspects.get(0));
    } catch (IllegalArgumentException e) {
      throw new AssemblyPipelineException("Unsupported Aspect: " + aspects.get(0), e);
    }
    // Only the first aspect reaches the pipeline; any others are seen only by the check above.
    return pipeline.generateJavaForEditTime(page, aspect, false);
  }

  /**
   * Generates the rule and compiles its class; compiler errors are thrown with their messages.
   */
  @Override
  public AssemblyResult compile(Page page, List<String> aspects) throws AssemblyPipelineException {
    AssemblyResult result = generate(page, aspects);
    JavaCompilationResults compilation = genProvider.getCompilationResult(result.getFullyQualifiedClassName(), result.getCode(),
        executable.getThread(), false);
    // On failure the message ends with the compiler's messages, or with nothing after "failed: "
    // when there are none. The cause is the compiler's exception, or null when there is none.
    if (!compilation.is(JavaCompilationResults.JavaCompilationStatus.SUCCESS)) {
      String messages = compilation.getMessages().orElse("");
      throw new AssemblyPipelineException("Compilation of " + result.getFullyQualifiedClassName() + " failed: " + messages,
          compilation.getException().orElse(null));
    }
    return result;
  }
}
