/*
 * processNode is recursive and pre-order: each call adds the node's own page first, then descends
 * one level into the children its node type has. The level only feeds the debug log and does not
 * change which pages are added. Every page goes to the one target property given at construction.
 * A node of a type not listed here adds its own page and nothing from below it.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Map;

/**
 * Walks a translated expression's node tree and appends each node's analysis page
 * (PRNodeInfo.generateAnalysisPage: Embed-Translation-Reference, -Function, -Operator, -Constant,
 * -Expression) to the target page list, in the order the nodes appear: a node before its operands,
 * parameters and subscripts. A reference is described by its own page, so its suffixes are not
 * added again; only the expressions inside them (subscripts, page parameters) are walked.
 */
public class Antlr3AnalysisPageGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: Antlr3AnalysisPageGenerator.java $");

  private static final LogHelper oLog = new LogHelper(Antlr3AnalysisPageGenerator.class);

  private final ClipboardProperty mTarget;

  public Antlr3AnalysisPageGenerator(ClipboardProperty aTarget)
  {
    mTarget = aTarget;
  }

  public void processNode(PRNodeInfo aNode, int aLevel)
  {
    // A missing child, such as an unused operand or a null parameter, ends the walk here, so
    // callers pass optional children without checking them.
    if (aNode == null)
      return;
    if (oLog.isDebugEnabled())
      oLog.debug("analysis level " + aLevel + ": " + aNode.getClass().getSimpleName() + " " + aNode.getText());
    ClipboardPage page = aNode.generateAnalysisPage();
    // A node may have no analysis page; its children are still walked.
    if (page != null)
      mTarget.add(page);

    if (aNode instanceof PRExpressionNodeInfo)
    {
      processNode(((PRExpressionNodeInfo) aNode).getSourceNode(), aLevel + 1);
    }
    else if (aNode instanceof PROperatorNodeInfo)
    {
      PROperatorNodeInfo op = (PROperatorNodeInfo) aNode;
      // Unused operand slots are null and return at once; for a + b the order of pages is the
      // operator, then a, then b.
      processNode(op.getOperand1(), aLevel + 1);
      processNode(op.getOperand2(), aLevel + 1);
      processNode(op.getOperand3(), aLevel + 1);
    }
    else if (aNode instanceof PRFunctionNodeInfo)
    {
      List<PRNodeInfo> params = ((PRFunctionNodeInfo) aNode).getActualParameters();
      if (params != null)
      {
        for (PRNodeInfo param : params)
          processNode(param, aLevel + 1);
      }
    }
    else if (aNode instanceof PRReferenceNodeInfo)
    {
      PRReferenceNodeInfo ref = (PRReferenceNodeInfo) aNode;
      processNode(ref.getParameterizedPage(), aLevel + 1);
      // The first element is the reference's own prefix, not a suffix node, so the instanceof test
      // below passes over it.
      List elements = ref.getElementInfo();
      if (elements != null)
      {
        for (Object element : elements)
        {
          if (element instanceof PRSuffixNodeInfo)
            processNode(((PRSuffixNodeInfo) element).getSelectorExpression(), aLevel + 1);
        }
      }
    }
    else if (aNode instanceof PRSuffixNodeInfo)
    {
      processNode(((PRSuffixNodeInfo) aNode).getSelectorExpression(), aLevel + 1);
    }
    else if (aNode instanceof PRPageNodeInfo)
    {
      // Keyed parameters are walked in the map's iteration order.
      Map<String, PRNodeInfo> params = ((PRPageNodeInfo) aNode).getKeyedParams();
      if (params != null)
      {
        for (PRNodeInfo param : params.values())
          processNode(param, aLevel + 1);
      }
    }
    else if (aNode instanceof PRAssignmentNodeInfo)
    {
      PRAssignmentNodeInfo assign = (PRAssignmentNodeInfo) aNode;
      processNode(assign.getTargetReference(), aLevel + 1);
      processNode(assign.getSourceExpression(), aLevel + 1);
    }
    else if (aNode instanceof PRBlockNodeInfo)
    {
      List<PRNodeInfo> body = ((PRBlockNodeInfo) aNode).getBlockBody();
      if (body != null)
      {
        for (PRNodeInfo statement : body)
          processNode(statement, aLevel + 1);
      }
    }
  }
}
