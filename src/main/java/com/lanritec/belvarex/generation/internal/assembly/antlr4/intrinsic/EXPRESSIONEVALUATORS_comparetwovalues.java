package com.lanritec.belvarex.generation.internal.assembly.antlr4.intrinsic;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesConstantForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * Intrinsic implementation of the compareTwoValues function. For some cases, we can simply turn the
 * function call into a simple operation to compare the two values.
 *
 */
public class EXPRESSIONEVALUATORS_comparetwovalues implements IIntrinsicFunction
{
	private static final String	VERSION		= ModuleVersion.register("$Id: EXPRESSIONEVALUATORS_comparetwovalues.java 182149 2016-03-16 17:06:05Z ChrisLee $");
	private static final LogHelper oLog		= new LogHelper(EXPRESSIONEVALUATORS_comparetwovalues.class);

	/*
	 * (non-Javadoc)
	 *
	 * @see com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction#implementedAsIntrinsic(com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext,
	 * com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo)
	 */
	@Override
	public boolean implementedAsIntrinsic(final AssemblyContext aContext, final PRFunctionNodeInfo aNode)
	{
		if (!"pega-rules".equalsIgnoreCase(aNode.getRuleSet()))
		{
			return false;
		}

		List<PRNodeInfo> actualParameters = aNode.getActualParameters();

		// Only the three-argument form (value, operator, value) is considered for the inline
		// rewrite.
		if (actualParameters != null && actualParameters.size() == 3)
		{
			// Second parameter has to be reference to a constant (function parameters may be
			// wrapped in PRExpressionNodeInfo).
			PRConstantNodeInfo operator = extractConstantNode(actualParameters.get(1));

			// We need to extract the operator from the representation that the parser
			// stored it in (as a quoted string).
			FUAUtil.C2VOp opEnum = null;
			if (operator != null && operator.getConstantForm() == TypeCodesConstantForm.QUOTED_STRING)
			{
				// The operator text is stored quoted by the parser, so it is unquoted before
				// lookup; an unknown operator gives null.
				opEnum = FUAUtil.C2VOp.getOperatorFor(StringUtils.unquote(operator.getText()));
			}

			// Without a recognized constant operator, the normal function call is left unchanged.
			if (opEnum == null)
			{
				return false;
			}

			// Inspect the types of the two parameters to see if we can rewrite this as
			// a single operation. The base java types are compared, and the numeric
			// promotion rules are applied only if we rewrite the code.
			TypeCodesJavaImpl javaType1 = actualParameters.get(0).getJavaType();
			TypeCodesJavaImpl javaType2 = actualParameters.get(2).getJavaType();
			TypeCodesPegaImpl pegaType1 = actualParameters.get(0).getPegaType();
			TypeCodesPegaImpl pegaType2 = actualParameters.get(2).getPegaType();

			boolean rewriteExpression = false;
			// A rewrite needs all four type codes to be number-like and both Java types to match.
			if (javaType1.isNumberLike() && javaType2.isNumberLike() && pegaType1.isNumberLike() && pegaType2.isNumberLike())
			{
				if (javaType1 == javaType2)
				{
					rewriteExpression = true;
				}

				// Don't rewrite as an operation if either value is a primitive double.
				if (javaType1 == TypeCodesJavaImpl.DOUBLE || javaType2 == TypeCodesJavaImpl.DOUBLE)
				{
					rewriteExpression = false;
				}

			}

			if (rewriteExpression)
			{
				// We did some type promotion for the parameters on the function, so now
				// fold that promotion into the expression that we build to use instead.
				PROperatorNodeInfo opNode = PROperatorNodeInfo.getInstance(actualParameters.get(0), actualParameters.get(2), "", opEnum.getOperatorText(), aContext);
				// Promotion must be applied to the new operator node before it is copied down into
				// the value nodes.
				opNode.applyTypePromotions(aContext);

				// Push all of the promotion info from our child parameters into
				// their actual value children, since their parent expression nodes
				// will be going away.
				propagatePromotions(actualParameters.get(0));
				propagatePromotions(actualParameters.get(2));

				aNode.setIntrinsicRewrite(opNode);

				return true;
			}
			else
			{
				// Fall back to the standard library function call, passing the operator
				// as the enum constant.
				aNode.setFullyQualifiedMethodName("FUAUtil.compareTwoValues");
				// Reached only when opEnum is non-null, which needs operator to be non-null, so
				// operator is never null here.
				operator.setText("FUAUtil.C2VOp." + opEnum.name());
				return false;
			}
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction#hasCustomCodeEmitter
	 * ()
	 */
	@Override
	public boolean hasCustomCodeEmitter()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction#emitCode(com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager,
	 * com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo, int)
	 */
	@Override
	public void emitCode(final CodeBufferManager aCode, final PRFunctionNodeInfo aNode, final int aLevel)
	{
		// no custom code emitter is used for this function.
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction#useStandardTypePromotion()
	 */
	@Override
	public boolean useStandardTypePromotion()
	{
		// We don't want to use the standard type promotion mechanism here.
		return false;
	}

	/*
	 * Extract a constant node representation from a parameter. If this node isn't a constant node,
	 * then this function returns null.
	 */
	protected PRConstantNodeInfo extractConstantNode(final PRNodeInfo aNode)
	{
		if (aNode instanceof PRConstantNodeInfo)
		{
			return (PRConstantNodeInfo) aNode;
		}

		// Constant nodes are sometimes wrapped in PRExpressionNodeInfo, such as when they
		// are done as parameters to a function (as they are here).
		if (aNode instanceof PRExpressionNodeInfo)
		{
			PRNodeInfo child = ((PRExpressionNodeInfo) aNode).getSourceNode();
			// Recursion unwraps any depth of nested expression wrappers until a constant or
			// another node type is found.
			return extractConstantNode(child);
		}

		return null;
	}

	/*
	 * Move promoted type information on an expression value into the child value of that
	 * expression. If the value is not a child of a PRExpressionNodeInfo, this does nothing.
	 */
	protected void propagatePromotions(final PRNodeInfo aNode)
	{
		if (aNode instanceof PRExpressionNodeInfo)
		{
			PRNodeInfo actualValueInfo = ((PRExpressionNodeInfo) aNode).getSourceNode();
			actualValueInfo.setPromotedPegaType(aNode.getPromotedPegaType());
			actualValueInfo.setPromotedJavaType(aNode.getPromotedJavaType());

			// some changes to the value form may be needed depending on the promoted type
			if (actualValueInfo.getPromotedJavaType() != TypeCodesJavaImpl.CLIPBOARD_PROPERTY)
			{
				// pages keep a page reference form; everything else becomes a plain value
				if (actualValueInfo.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE && actualValueInfo.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
				{
					actualValueInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
				}
				else
				{
					actualValueInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
				}
			}
		}
	}

}
