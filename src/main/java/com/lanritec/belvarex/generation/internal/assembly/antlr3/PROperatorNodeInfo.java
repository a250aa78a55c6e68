/*
 * Models an operator node in the expression tree: it holds the operator text and up to three
 * operand nodes, and works out the node's type from its operands. Both factory methods fill in the
 * operands and then, given a non-null AssemblyContext, call applyTypePromotions. That method picks
 * its branch by which operands are set: conditional "?:" when operand 3 is present, binary when
 * operand 2 is, and unary when only operand 1 is. Types move from the operands into this node
 * through the PRNodeInfo setters, and type errors go to the context instead of being thrown.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores information about rule language operators.
 */
public class PROperatorNodeInfo extends PRNodeInfo
{
  private static final String VERSION =
          ModuleVersion.register("$Id: PROperatorNodeInfo.java 43581 2013-01-13 23:00:34Z AlexMorgan $");

  // List of numeric types in ascending precedence.
  // If two of these types meet in a conditional operation, the lower
  // precedence type is promoted to the higher precedence type.
  public static final List oNumericPromotions;

  /**
   * A type's rank is its index here: INT is 0, DOUBLE is 1 and BIG_DECIMAL is 2. Any type not in
   * the list gets -1 from indexOf, so it never takes part in numeric promotion.
   */
  static
  {
    oNumericPromotions = new ArrayList(3);
    oNumericPromotions.add(TypeCodesJavaImpl.INT);
    oNumericPromotions.add(TypeCodesJavaImpl.DOUBLE);
    oNumericPromotions.add(TypeCodesJavaImpl.BIG_DECIMAL);
  }

  private String mOperatorText;
  private PRNodeInfo mOperand1;
  private PRNodeInfo mOperand2;
  private PRNodeInfo mOperand3;

  @Override
  public void initialize()
  {
    super.initialize();
    mOperatorText = null;
    mOperand1 = null;
    mOperand2 = null;
    mOperand3 = null;
  }

  private PROperatorNodeInfo()
  {
    // hide the constructor
  }

  /**
   * Builds a binary node, or a unary one when aSecondOperand is null. initialize leaves operand 3
   * null, so applyTypePromotions never takes the conditional branch for nodes made here.
   */
  public static PROperatorNodeInfo getInstance(PRNodeInfo aFirstOperand, PRNodeInfo aSecondOperand,
    String aOperationText, String aOperatorText, AssemblyContext aContext)
  {
    PROperatorNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PROperatorNodeInfo();
      ni.initialize();
    }
    ni.setText(aOperationText);
    ni.mOperatorText = aOperatorText;
    ni.mOperand1 = aFirstOperand;
    ni.mOperand2 = aSecondOperand;

    if (aContext != null)
    {
      ni.applyTypePromotions(aContext);
    }
    return ni;
  }

  /**
   * Builds the "?:" node. All three operands are dereferenced, so none may be null.
   */
  public static PROperatorNodeInfo getInstance(PRNodeInfo aFirstOperand, PRNodeInfo aSecondOperand,
    PRNodeInfo aThirdOperand, String aOperationText, AssemblyContext aContext)
  {
    PROperatorNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PROperatorNodeInfo();
    }
    ni.setText(aOperationText);
    ni.mOperatorText = "?:";
    ni.mOperand1 = aFirstOperand;
    ni.mOperand2 = aSecondOperand;
    ni.mOperand3 = aThirdOperand;
    // Every branch of a conditional must yield a plain value, whatever form the operand nodes had
    // been given before.
    aFirstOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
    aSecondOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);
    aThirdOperand.setValueForm(TypeCodesValueForm.VFORM_VALUE);

    if (aContext != null)
    {
      ni.applyTypePromotions(aContext);
    }
    // The condition operand is always typed as true/false
    aFirstOperand.setTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
    // This runs after applyTypePromotions, which reads only operands 2 and 3, so the condition's
    // typing cannot affect the result type.
    aFirstOperand.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
    return ni;
  }

  public String getOperatorText()
  {
    return mOperatorText;
  }

  public PRNodeInfo getOperand1()
  {
    return mOperand1;
  }

  public PRNodeInfo getOperand2()
  {
    return mOperand2;
  }

  public PRNodeInfo getOperand3()
  {
    return mOperand3;
  }

  @Override
  public String toString(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder();
    Constants.tabs(returnValue, aLevel);
    returnValue.append("PROperatorNode - ").append("\n");
    returnValue.append(super.toString(aLevel));
    return returnValue.toString();
  }

  @Override
  public String toString()
  {
    // A short form for logs; use toString(int) or describe for the full field dump or the operand
    // tree.
    return " op: " + mOperatorText + " Promoted Java type: " + getPromotedJavaType();
  }

  @Override
  public String describe(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder(256);
    Constants.tabs(returnValue, aLevel);

    returnValue.append("[PROperatorNode] ").append(mOperatorText).append("\n");

    if (mOperand1 != null)
    {
      // Each operand recurses with one more indent level, so nested operators show up as an
      // indented tree.
      returnValue.append(mOperand1.describe(aLevel + 1));
    }

    if (mOperand2 != null)
    {
      returnValue.append(mOperand2.describe(aLevel + 1));
    }

    if (mOperand3 != null)
    {
      returnValue.append(mOperand3.describe(aLevel + 1));
    }

    return returnValue.toString();
  }

  @Override
  public ClipboardPage generateAnalysisPage()
  {
    // Only the operator text goes onto the analysis page; the operands and types are not recorded.
    ClipboardPage cpInfo = ClipboardPageFactory.acquire();
    cpInfo.putString("pxObjClass", "Embed-Translation-Operator");
    cpInfo.putString(".pyOperator", mOperatorText);
    return cpInfo;
  }

  public void applyTypePromotions(AssemblyContext aContext)
  {
    if (aContext != null)
    {
      if (mOperand3 != null)
      {
        TypeCodesPegaImpl secondOperandPegaType = mOperand2.getPegaType();
        TypeCodesPegaImpl thirdOperandPegaType = mOperand3.getPegaType();

        TypeCodesJavaImpl secondOperandJavaType = mOperand2.getJavaType();
        TypeCodesJavaImpl thirdOperandJavaType = mOperand3.getJavaType();

        // By default each branch keeps its own type as its promoted type, and the node takes its
        // type from operand 2.
        mOperand2.setPromotedJavaType(secondOperandJavaType);
        mOperand2.setPromotedPegaType(secondOperandPegaType);
        mOperand3.setPromotedJavaType(thirdOperandJavaType);
        mOperand3.setPromotedPegaType(thirdOperandPegaType);
        setJavaType(secondOperandJavaType);
        setPegaType(secondOperandPegaType);

        // Example: an INT branch and a DOUBLE branch give ranks 0 and 1, so promoteTo is 1 and
        // both branches and the node become DOUBLE. Equal ranks, or a branch that is not numeric,
        // leave the types as they are.
        int op2rank = oNumericPromotions.indexOf(secondOperandJavaType);
        int op3rank = oNumericPromotions.indexOf(thirdOperandJavaType);

        if (op2rank != op3rank && op2rank >= 0 && op3rank >= 0)
        {
          int promoteTo = Math.max(op2rank, op3rank);
          TypeCodesJavaImpl promotedType = (TypeCodesJavaImpl) oNumericPromotions.get(promoteTo);
          secondOperandJavaType = promotedType;
          thirdOperandJavaType = promotedType;
          mOperand2.setJavaType(promotedType);
          mOperand2.setPromotedJavaType(promotedType);
          mOperand3.setJavaType(promotedType);
          mOperand3.setPromotedJavaType(promotedType);
          setJavaType(promotedType);
        }

        // Types that still differ after promotion, such as a number against a string, are reported
        // and turn the node UNKNOWN.
        if (secondOperandJavaType != thirdOperandJavaType)
        {
          aContext.addError("PegaEL-InvalidExpression\t" + "Error: The second and the third operands " +
            "for the \"?:\" operator should be of same type");
          setTypesFromPegaType(TypeCodesPegaImpl.UNKNOWN);
        }
      }
      else if (mOperand2 != null)
      {
        // checkOperation returns null when the operands fit the operator. Otherwise its message is
        // reported with a tab and the operator text appended, and only the Pega type is reset to
        // UNKNOWN.
        String errorMessages = TypeOperations.checkOperation(this, mOperand1, mOperand2, mOperatorText);
        if (errorMessages != null)
        {
          aContext.addError(errorMessages + "\t" + mOperatorText);
          setPegaType(TypeCodesPegaImpl.UNKNOWN);
        }
      }
      else if (mOperand1 != null)
      {
        // Logical not forces boolean typing on both the operand and the result. Every other unary
        // operator passes the operand's type through unchanged.
        if ("!".equals(mOperatorText))
        {
          mOperand1.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
          setTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
          setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
        }
        else
        {
          mOperand1.setPromotedPegaType(mOperand1.getPegaType());
          mOperand1.setPromotedJavaType(mOperand1.getJavaType());
          setPegaType(mOperand1.getPegaType());
          setJavaType(mOperand1.getJavaType());
          setPromotedPegaType(mOperand1.getPegaType());
          setPromotedJavaType(mOperand1.getJavaType());
        }

      }
    }
  }


  /**
   * The setters below do not rerun applyTypePromotions, so the types stay as they were until it is
   * called again.
   */
  public void setOperatorText(String aOperatorText)
  {
    mOperatorText = aOperatorText;
  }


  public void setOperand1(PRNodeInfo aOperand1)
  {
    mOperand1 = aOperand1;
  }


  public void setOperand2(PRNodeInfo aOperand2)
  {
    mOperand2 = aOperand2;
  }


  public void setOperand3(PRNodeInfo aOperand3)
  {
    mOperand3 = aOperand3;
  }

}
