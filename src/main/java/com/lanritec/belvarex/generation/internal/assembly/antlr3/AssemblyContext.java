/*
 * Gathers the scoped, cross-scope, expression, global and parse-context interfaces into one type
 * and adds the page-descriptor, supporting-code, declarative-property and library-call operations
 * that the assembly code uses through a single reference; the semantic fixup, for example, takes
 * this type and reads its flags while walking an expression tree.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ScopedAssemblyContext;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

import java.util.Collection;

/**
 * Master interface for various aspects of the assembler interface.
 */
public abstract interface AssemblyContext extends ScopedAssemblyContext, CrossScopeAssemblyContext, ExpressionAssemblyContext, GlobalAssemblyContext, IAbstractParseContext
{
  /**
   * Like every interface field, this is implicitly public, static and final, so the registration
   * runs once, when the interface is initialized.
   */
  String VERSION = ModuleVersion.register("$Id: AssemblyContext.java 161957 2015-11-05 19:02:10Z DevThree $");

  PageDescriptor getPageDescriptor(String aClassName, boolean aAddReference);
  
  PageDescriptorFactory getPageDescriptorFactory();
  
  boolean getGenerateForCodeBlock();
  
  /**
   * When true, the semantic fixup marks a top-most child reference as an assignment target; in
   * that case the expected-type check that would make it an assignment source is skipped.
   */
  boolean getGenerateLHSForPropertySet();
  
  void setLHS71OptimizedCode(String aLHS71Code);
  
  String getLHS71OptimizedCode();
    
  FUAInstance getFUAInstance();
  
  void noteDeclarativePropertyUsed(String aPropertyName, String aReason);
  
  MultiStepContextAssembler getScopedFUA();

  public String getSupportingCode();
  
  public StringBuilder appendSupportingCode(String aSupportingCode);
  
  public boolean isInliningProbited();
  
  public PRExecProvider getExec();
  
  public Collection doLibraryCall(RulesetContext aRuleset, String aFullName, int callType);
}
