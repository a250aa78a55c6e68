/*
 * Declares the entry points for assembling rules: a logic-line parser and a rule source generator
 * for IL. Its default methods decide whether IL can handle a rule by inspecting the aspect list
 * and scalar fields of the rule page: a when aspect, an automation activity, a decision table or
 * tree, or a data transform model. canILHandleRuleTypeAndAspect combines these checks, and the
 * implementing class passes itself to the IL generator it creates.
 */
package com.lanritec.platform.coreassemblers;

import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface CoreAssemblers {
  static final String VERSION = ModuleVersion.register("$Id:$");
  static final Logger slf4jLog = LoggerFactory.getLogger(CoreAssemblers.class);

  @Deprecated
  public LogicLineParser getLogicLineParser();

  public IRuleSourceGenerator getRuleSourceGeneratorForIL( Pipelines pipeline, PRGenProviderForModules prgenProviderForModules, IExecutable tools );

  /**
   * Reads pxObjClass through getValue(), so the rule page must carry that scalar.
   */
  default boolean isDecisionTableOrTree( List<String> aspects, Page rule )
  {
    return aspects.size() == 1 && aspects.get( 0 ).equalsIgnoreCase( Aspect.Action.toString() ) && ("Rule-Declare-DecisionTable".equalsIgnoreCase( rule.getScalar( "pxObjClass" ).getValue().toString() ) || "Rule-Declare-DecisionTree".equalsIgnoreCase( rule.getScalar( "pxObjClass" ).getValue().toString() ) );
  }

  default boolean isAutomation( List<String> aspects, Page rule )
  {
    // A rule with no pyActivityType scalar is never treated as automation.
    if( rule.getScalar( "pyActivityType" ) != null )
    {
      return aspects.size() == 2 && "AUTOMATION".equalsIgnoreCase( rule.getScalar( "pyActivityType" ).toString() );
    }
    return false;
  }

  /**
   * Each aspect must pass. isAutomation and isDecisionTableOrTree test the whole rule rather than
   * the aspect, so when either holds every aspect passes. Example: ["When", "Action"] on a
   * decision table gives false, because the table check needs exactly one aspect.
   */
  default boolean canILHandleRuleTypeAndAspect( List<String> aspects, Page ruleDefinition, boolean throwException ) throws AssemblyPipelineException
  {
    // An empty aspect list is never accepted, whatever the rule.
    if( aspects.isEmpty() )
    {
      return false;
    }
    for( String aspect : aspects )
    {
      if( "when".equalsIgnoreCase( aspect ) || isAutomation( aspects, ruleDefinition ) || isDecisionTableOrTree( aspects, ruleDefinition ) || isDataTransform( aspect, ruleDefinition ))
      {
        continue;
      }
      // Fails on the first unsupported aspect, either with an exception naming it or with false.
      if( throwException )
      {
        throw new AssemblyPipelineException( "Unsupported Aspect: " + aspect );
      }
      return false;
    }
    // The debug line is written only for rules that pass every check.
    if(slf4jLog.isDebugEnabled())
    {
      slf4jLog.debug(StringUtils.join("In canILHandleRuleTypeAndAspect for ruleKey = ",ruleDefinition.getScalar("pzInsKey")," ruleName = ",ruleDefinition.getScalar("pyRuleName")," pyActivityType = ",ruleDefinition.getScalar("pyActivityType")," pxObjClass = ",ruleDefinition.getScalar("pxObjClass")," Aspects = ",aspects," This rule type is Supported by IL"));
    }
    return true;
  }
  
  /**
   * Matches only the Model aspect on Rule-Obj-Model rules.
   */
  default boolean isDataTransform(String aspect, Page rule)
  {
  	return "Model".equalsIgnoreCase(aspect) && "Rule-Obj-Model".equalsIgnoreCase(rule.getScalar( "pxObjClass" ).getValue().toString());
  }
}
