/*
 * Declares helper operations that act for an assembler passed in as a FirstUseAssembler argument.
 * They check activity, model and agent instances, process scalar parameters into a caller's
 * StringBuffer, and translate expressions into GeneratedCode or into an ILNode tree. They also
 * produce IL or JSON for a definition and aspect, and track which rule types are inlined or
 * already assembled. Most methods take the assembler explicitly on each call, so a call works with
 * whichever assembler the caller passes.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface FUAHelper
{
  static final String VERSION = ModuleVersion.register("$Id: FUAHelper.java 91122 2014-05-28 12:39:10Z DevUserC $");

  /**
   * This is a compile-time constant String, so its characters are copied into each class that
   * reads it, and a change takes effect there only after those classes are recompiled. The
   * interface does not say whether getOverriddenBelvaRexKeyDelimiter returns this same value.
   */
  static final String OVERRIDDENPEGARULES_KEY_DELIMITER = "#^$";

  public ClipboardPage checkActivityInstance( String name,
                                              String appliesTo,
                                              String unqualifiedClassName,
                                              ClipboardProperty parameters,
                                              FirstUseAssembler fua );

  public void processScalarParameters( ClipboardPage methodEntry,
                                       boolean hasIndirectParameters,
                                       StringBuffer code,
                                       ClipboardProperty dest,
                                       Map kPagesAndClasses,
                                       FirstUseAssembler fua );

  /**
   * This overload adds a leading methodTypeKey and a ParameterPropertyType and otherwise takes the
   * same arguments in the same order. kPagesAndClasses is a raw Map, so its keys and values are
   * untyped.
   */
  public void processScalarParameters( String methodTypeKey,
                                       ClipboardPage methodEntry,
                                       boolean hasIndirectParameters,
                                       StringBuffer code,
                                       ClipboardProperty dest,
                                       ParameterPropertyType propertyType,
                                       Map kPagesAndClasses,
                                       FirstUseAssembler fua );

  public void checkAndCopyPagesAndClasses( ClipboardPage defModel,
                                           String tolower );

  public GeneratedCode translateExpression( String pegaCode,
                                            ClipboardProperty param,
                                            GeneratedCode expr,
                                            FirstUseAssembler fua,
                                            boolean mustExist );

  /**
   * Takes the same parameters as translateExpression but returns an ILNode, and declares
   * ConfigurationParserException and ILGenerationException, which translateExpression does not.
   */
  public ILNode translateExpressionToIL( String pegaCode,
                                              ClipboardProperty param,
                                              GeneratedCode expr,
                                              FirstUseAssembler fua,
                                              boolean mustExist ) throws ConfigurationParserException, ILGenerationException;

  public ILNode getIL( ClipboardPage def, Aspect target );

  /**
   * Takes the same definition page and Aspect as getIL but returns a String instead of an ILNode.
   */
  public String getJSON( ClipboardPage def, Aspect target );

  public GeneratedCode getStringForExpression( String pegaCode,
                                               ClipboardProperty param,
                                               FirstUseAssembler fua,
                                               boolean mustExist );
  public Collection<String> getInlinedRulesTypes();
  /**
   * The inlined types come back as a Collection and the assembled types as a Set; only the
   * assembled set has a reset method.
   */
  public Set<String> getAssembledRuleTypes();
  public void resetAssembledRuleTypes();
  public String getOverriddenBelvaRexKeyDelimiter();
  public boolean isInlinedRuleType( String key );
  /**
   * Takes the assembler first and returns a ClipboardPage, whereas
   * AssemblerBase.checkModelInstance takes no assembler and returns a boolean.
   */
  public ClipboardPage checkModelInstance( FirstUseAssembler fua, String key, String appliesTo,String unqualifiedClassName,                                           ClipboardProperty dest );
  public String getFamilyKeyFromInsKey( ClassDefinition classDef, String appliesTo, String objName);
  public String getFamilyName(StringMap keys);
  public boolean checkAgentInstance( FirstUseAssembler fua,String key,String appliesTo, ClipboardProperty systemMessages, ClipboardProperty parameters);
  public boolean isRuleAssemblySensitiveToPropertyChanges(String rule);
  public boolean isAllowPropertyTypeChange();


  /**
   * A nested enum is implicitly static, so it is named as FUAHelper.ParameterPropertyType without
   * any instance; it supplies the propertyType argument of the longer processScalarParameters
   * overload.
   */
  public static enum ParameterPropertyType {
    PAGE_LIST_OF_METHOD_PARAM,
    PAGE_PY_STEPS_CALL_PARAMS
  }

}
