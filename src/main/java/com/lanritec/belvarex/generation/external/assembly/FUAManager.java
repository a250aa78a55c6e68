/*
 * Declares the manager an assembler reaches through AssemblerBase.getManager. It takes code and
 * imports from callers, exposes a CodeBuffer, and notes instance, property, class and additional
 * dependencies. It also keeps the step-page stack and known pages, registers trace info IDs, and
 * holds generated-method maps keyed by String. Because it extends PageDescriptorFactory, an
 * implementation must provide that interface's members as well.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.Set;

public interface FUAManager extends PageDescriptorFactory
{
  static final String VERSION = ModuleVersion.register("$Id: FUAManager.java 162823 2015-11-11 20:22:54Z DevUserD $");

  public void initialize(IExecutable basis, String referenceId);
  public void addImport(String className, boolean isStatic) ;
  /**
   * Unlike the assembler's addCode forms, these take the calling Assembler explicitly and an
   * isEvaluate flag after the method name.
   */
  public void addCode(Assembler caller, ExpressionMap codeToAppend, String ruleMethod, boolean isEvaluate) throws FirstUseAssemblerException;
  public void addCode(Assembler caller, ExpressionMap codeToAppend, String ruleMethod, boolean isEvaluate, PageDescriptor page) throws FirstUseAssemblerException;
  public StringBuffer addCode(String codeToAppend);
  public StringBuffer addToSupport(String codeToAppend);
  public void focusOnSupport();
  public void restoreFocus();
  /**
   * Returns the CodeBuffer subtype, which declares mark, acceptToMark and rejectToMark;
   * AssemblerBase.getCodeBuffer returns only ICodeBuffer.
   */
  public CodeBuffer getCodeBuffer();
  public void noteInstanceUsed( StringMap keys, ClassDefinition classDef );
  public void noteInstanceUsed( StringMap keys, ClassDefinition classDef, PageDescriptor page );
  public void noteInstanceUsed( RuleDependencyInformation ruleInfo );
  /**
   * Here the class comes first and the property second, the reverse of
   * AssemblerBase.notePropertyUsed. Both are Strings, so a swap compiles.
   * noteDeclarativePropertyUsed below also takes a className as its second argument, where the
   * assembler's form takes a page context.
   */
  public void notePropertyUsed( String className, String property );
  public void notePropertyUsed( String className, String property, PageDescriptor pageDesc );
  public void noteDeclarativePropertyUsed( String property, String className );
  public void noteAdditionalDependency( String key );
  public void noteClassDependence( String item );
  public String getRuleList(boolean onlyDiagnostic, Assembler caller);
  public String getRuleListDiagnostic(Assembler caller) ;
  public String getAppliesToClassName( String rs );
  public String getUsedRuleSet( String ruleClasses );
  public void generateUsedRuleSet( String targetClass );
  public PALStatisticValue getPALStat( PALStatistic stat );
  public PageDescriptor getStepPage();
  public Map getKnownPages();
  public PageDescriptor getPrimaryPage();
  public PageDescriptor getPageForAssembly();
  /**
   * The boolean here is named isDefinition, while AssemblerBase.pushStepPage with a descriptor
   * names its boolean addPage.
   */
  public void pushStepPage(PageDescriptor descriptor, boolean isDefinition);
  public void popStepPage();
  public String getEvaluateMethodName() ;
  public void setEvaluateMethodName(String newName);
  public boolean isRuntime();
  public String getUniqueID( String prefix );
  public String getTraceInfoIDForKey(String key);
  public String registerTraceInfoID(RuleTraceInfo info);
  public Map<String, RuleTraceInfo> getRuleTraceInfo();
  public RulesetContext getEditContext();
  public IPRThread getThread();
  /**
   * Both maps are keyed by String but hold different nested types of Assembler: RuntimeMethod for
   * generated methods and GeneratedMethod for includes.
   */
  public Map<String, Assembler.RuntimeMethod> getGeneratedMethodMap();
  public Map<String, Assembler.GeneratedMethod> getGeneratedIncludeMap();
  public void summarizeGeneratedMethods( String ruleList );
  public Set<String> getImports() ;
  public String getJavaName();
  public void setDependencyTracker(DependencyTracker dependencyTracker);
  public DependencyTracker getDependencyTracker();

  /**
   * A third noteInstanceUsed form that takes a DependentRuleInfo where the other forms take a
   * ClassDefinition.
   */
  public void noteInstanceUsed( StringMap keys, DependentRuleInfo depRule, PageDescriptor page );
  public boolean isRuleTenantSpecific(ClipboardPage def);
  public boolean applyJavaRestrictions(ClipboardPage def);

}
