/*
 * Implements PRNodeFactory by handing each request to the static getInstance factory of the
 * matching antlr3 node class. Interface-typed arguments are cast down to the concrete classes
 * these factories take (PRNodeInfo, AssemblyContext, PRPageNodeInfo, PRReferenceNodeInfo), so
 * passing another implementation fails with ClassCastException. Constant forms are mapped to
 * TypeCodesConstantForm first. Suffix creation turns an integer aid-insert selector into a simple
 * selector before building. Keyword nodes are built with their constructor directly.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.PRNodeFactory;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.PRKeywordNodeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

public class PRNodeFactoryImpl
  implements PRNodeFactory
{
  /**
   * Registers this class's version string with ModuleVersion when the class is loaded.
   */
  private final static String VERSION = ModuleVersion.register( "$Id$" );
     
  @Override
  public IPRNodeInfo createAssignmentNodeInfo(String aAssignmentContext, IPRNodeInfo aTargetReference, IPRNodeInfo aSourceExpression)
  {
    // Both node arguments must be PRNodeInfo instances or null, or the cast throws.
    return PRAssignmentNodeInfo.getInstance(aAssignmentContext,(PRNodeInfo)aTargetReference,(PRNodeInfo)aSourceExpression);
  }

  @Override
  public IPRNodeInfo createBlockNodeInfo(String aSourceContext, String aTargetContext, List<IPRNodeInfo> aBlockBody)
  {
    return PRBlockNodeInfo.getInstance(aSourceContext, aTargetContext, aBlockBody);
  }

  @Override
  public IPRNodeInfo createConstantNodeInfo(IPRNodeInfo.ConstantType aForm, String aValue)
  {
    // Maps the interface's ConstantType onto the TypeCodesConstantForm value that
    // PRConstantNodeInfo expects.
    return PRConstantNodeInfo.getInstance(TypeCodesConstantForm.getInstanceFor(aForm),aValue);
  }

  /**
   * @see com.lanritec.belvarex.generation.internal.assembly.antlr4.PRNodeFactory#createOperatorNodeInfo(com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo, com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo, java.lang.String, java.lang.String, com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext)
   *
   * The two-operand operator node case.
   */
  @Override
  public IPRNodeInfo createOperatorNodeInfo(IPRNodeInfo aFirstOperand, IPRNodeInfo aSecondOperand,
                                            String aOperationText, String aOperatorText, IAbstractParseContext aContext)
  {
    // The context must be an AssemblyContext; any other IAbstractParseContext fails the cast.
    return PROperatorNodeInfo.getInstance((PRNodeInfo) aFirstOperand, (PRNodeInfo) aSecondOperand,
                                          aOperationText, aOperatorText, (AssemblyContext) aContext);
  }

  /**
   * @see com.lanritec.belvarex.generation.internal.assembly.antlr4.PRNodeFactory#createOperatorNodeInfo(com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo, com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo, com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo, java.lang.String, com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext)
   *
   * The three-operand operator node case.
   */
  @Override
  public IPRNodeInfo createOperatorNodeInfo(IPRNodeInfo aFirstOperand, IPRNodeInfo aSecondOperand, IPRNodeInfo aThirdOperand,
                                            String aOperationText, IAbstractParseContext aContext)
  {
    return PROperatorNodeInfo.getInstance((PRNodeInfo) aFirstOperand, (PRNodeInfo) aSecondOperand, (PRNodeInfo) aThirdOperand,
                                          aOperationText, (AssemblyContext) aContext);
  }

  /**
   * @see com.lanritec.belvarex.generation.internal.assembly.antlr4.PRNodeFactory#createFunctionNodeInfo(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.StringBuffer, java.util.List)
   */
  @Override
  public IPRNodeInfo createFunctionNodeInfo(String aInvocationPrefix, String aRuleSet, String aLibrary, String aFunctionName, StringBuffer aParameterString, List<IPRNodeInfo> aActualParameters)
  {
    // PRFunctionNodeInfo stores this same list as both the formal and the actual parameters of the
    // new node.
    return PRFunctionNodeInfo.getInstance(aInvocationPrefix, aRuleSet, aLibrary, aFunctionName, aParameterString, aActualParameters);
  }

  @Override
  public IPRNodeInfo createPageNodeInfo(String aName, Map<String,IPRNodeInfo> aKeyedParams)
  {
    return PRPageNodeInfo.getInstance(aName,aKeyedParams);
  }

  @Override
  public IPRNodeInfo createReferenceNodeInfo(String aText)
  {
    return PRReferenceNodeInfo.getInstance(aText);
  }

  @Override
  public IPRNodeInfo createReferenceNodeInfo(String aText, List<IPRNodeInfo> aElements, List<String> aReferences, IPRNodeInfo aParameterizedPage)
  {
    // The parameterized page must be a PRPageNodeInfo or null; a null passes the cast unchanged.
    return PRReferenceNodeInfo.getInstance(aText, aElements, aReferences, (PRPageNodeInfo)aParameterizedPage);
  }

  @Override
  public IPRNodeInfo createSuffixNodeInfo(String aName)
  {
    return PRSuffixNodeInfo.getInstance(aName);
  }

  @Override
  public IPRNodeInfo createSuffixNodeInfo(String aName,
                                                     String aText,
                                                     IPRNodeInfo.SelectorType aSelectorKind,
                                                     String aSelectorValue,
                                                     IPRNodeInfo aSelectorNode)
  {
    // Works on local copies so the rewrite below changes only what is passed on, never the
    // caller's arguments.
    IPRNodeInfo.SelectorType kind = aSelectorKind;
    String value = aSelectorValue;
    PRNodeInfo node = (PRNodeInfo)aSelectorNode;

                                    // The next case merits a little explanation.  In
                                    //  the case of an aid-insert, normally the aid is
                                    //  a simple reference; but we want to permit the
                                    //  special case of a numeric constant -- 1, for
                                    //  example -- to represent a simple reference (1)

    if ( kind == IPRNodeInfo.SelectorType.SELECTOR_AID_INSERT )
    {
      // Only constant selector nodes are examined; any other node type keeps the aid-insert kind
      // and its node.
      if ( node instanceof PRConstantNodeInfo )
      {
        if ( ((PRConstantNodeInfo)node).getConstantForm() == TypeCodesConstantForm.INTEGER )
        {
          // For an integer constant with text "1", the kind becomes simple, the constant's text is
          // appended to the selector value, and the node is dropped so the string alone carries
          // the selector.
          kind = IPRNodeInfo.SelectorType.SELECTOR_AID_SIMPLE;    // Change the
          value = aSelectorValue + node.getText();                //  integer to a simple reference
          node = null;
        }
        else
        {
          // Non-integer constants stay aid-insert and keep their node for PRSuffixNodeInfo.
          kind = IPRNodeInfo.SelectorType.SELECTOR_AID_INSERT;    // Reset in case we tripped constant case
        }
      }
    }

    // Selector kinds other than aid-insert reach this call with their kind, value and node
    // unchanged.
    return PRSuffixNodeInfo.getInstance(
                          aName,
                          aText,
                          kind,
                          value,
                          node);
  }

  @Override
  public IPRNodeInfo createKeywordNodeInfo(String aKeyword, String aKeywordParam,IPRNodeInfo aReferenceParam,
                                                        IPRNodeInfo aQualReference, String aReferenceString)
  {
    // Both reference arguments must be PRReferenceNodeInfo instances or null; unlike the other
    // methods, this builds the node with new.
    return new PRKeywordNodeInfo(aKeyword, aKeywordParam, (PRReferenceNodeInfo) aReferenceParam,
                                  (PRReferenceNodeInfo) aQualReference,aReferenceString);
  }
  
  
}
