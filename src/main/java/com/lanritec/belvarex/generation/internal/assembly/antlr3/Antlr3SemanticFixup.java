package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.ConversionUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Antlr3SemanticFixup {
	private static final String VERSION = ModuleVersion
			.register("$Id: Antlr3SemanticFixup.java 72808 2013-10-31 14:22:33Z DevTwo $");

	private static final LogHelper oLog = new LogHelper(Antlr3SemanticFixup.class);

	private static final LogHelper oExtraDepLog = new LogHelper("ExtraDepAdded");

	private AssemblyContext mContext;
	private Stack mExpressionStack;
	private boolean mDebug;

	private Antlr3SemanticFixup() {
	}

	Antlr3SemanticFixup(AssemblyContext aContext) {
		mContext = aContext;
		mExpressionStack = new Stack();
		mDebug = oLog.isDebugEnabled();
	}

	/**
	 * Marks the child reference of the top expression, and then runs the fixup walk only if the
	 * context reports no errors.
	 */
	public static void postProcessTopMostExpression(PRExpressionNodeInfo aExprNode, PRNodeInfo aChildNode,
			AssemblyContext aContext) {
		if ((aContext != null) && (aChildNode instanceof PRReferenceNodeInfo)) {
			PRReferenceNodeInfo childReference = (PRReferenceNodeInfo) aChildNode;

			childReference.setIsTopMostExpression(true);

			// if aContext.getGenerateLHSForPropertySet() is true, we need to due some post processing... so that the optimzed generator can pick up the code path to generate code for LHS
			if (aContext.getGenerateLHSForPropertySet()) {
				childReference.setAssignmentTarget(true);
			} else if (aContext.hasExpectedTypeInfo()) {
				childReference.setAssignmentSource(true);
			}
			// Set the flag for UseIfPresent of ClipboardPage properties
			childReference.setUseIfPresent(aContext.getExpectedUseIfPresent());

			// Ref Name Only can have values such as Primary, param etc.. Handle that case.
			if (aContext.getRefNameOnly()) {
				List infoList = childReference.getElementInfo();
				// Assumes a non-empty element list when it is not null.
				PRNodeInfo prefixInfo = (null == infoList) ? null : (PRNodeInfo) infoList.get(0);
				String prefix = (prefixInfo == null) ? "" : prefixInfo.getText();
				// Param and local references keep their value form; every other prefix marks the
				// expression and all reference elements as name-only.
				if (!(prefix.equalsIgnoreCase("param") || prefix.equalsIgnoreCase("local"))) {
					aExprNode.setValueForm(TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY);
					Antlr3SemanticFixup.markRefNameOnlyNodes(childReference, infoList);
				}
			}
		} // context is non-null and child is a ref

		if (aContext != null && !aContext.hasErrors()) {
			// If there are no errors while processing the expression transformer, process the semantic Fixup
			Antlr3SemanticFixup fixup = new Antlr3SemanticFixup(aContext);
			fixup.processNode(aExprNode, 0);

		}
	}

	private static void markRefNameOnlyNodes(PRNodeInfo aRefNodeInfo, List aElementList) {
		aRefNodeInfo.setValueForm(TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY);
		if (aElementList != null) {
			int len = aElementList.size();
			for (int idx = 0; idx < len; idx++) {
				PRNodeInfo info = (PRNodeInfo) aElementList.get(idx);
				info.setValueForm(TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY);
			}
		}
	}

	/**
	 * Dispatches on runtime type; node types not listed, including page nodes, are ignored here.
	 */
	private void processNode(PRNodeInfo aNode, int aLevel) {
		if (aNode instanceof PRConstantNodeInfo)
			processNode((PRConstantNodeInfo) aNode, aLevel);
		else if (aNode instanceof PRExpressionNodeInfo)
			processNode((PRExpressionNodeInfo) aNode, aLevel);
		else if (aNode instanceof PRFunctionNodeInfo)
			processNode((PRFunctionNodeInfo) aNode, aLevel);
		else if (aNode instanceof PROperatorNodeInfo)
			processNode((PROperatorNodeInfo) aNode, aLevel);
		else if (aNode instanceof PRReferenceNodeInfo)
			processNode((PRReferenceNodeInfo) aNode, aLevel);
		else if (aNode instanceof PRSuffixNodeInfo)
			processNode((PRSuffixNodeInfo) aNode, aLevel);
		else if (aNode instanceof PRAssignmentNodeInfo)
			processNode((PRAssignmentNodeInfo) aNode, aLevel);
		else if (aNode instanceof PRBlockNodeInfo)
			processNode((PRBlockNodeInfo) aNode, aLevel);
	}

	// Try to resolve the implicit conversions to object.
	private void processNodeWithConversions(PRNodeInfo aNodeWithRequiredType, PRNodeInfo aNodeToProcess, int aLevel) {
		String conversionCode = null;
		boolean isValueLike = aNodeWithRequiredType.getValueForm().isValueLikeOrParam();

		if (aNodeToProcess instanceof PRReferenceNodeInfo) {
			List elementList = ((PRReferenceNodeInfo) aNodeToProcess).getElementInfo();
			// Unlike postProcessTopMostExpression, this assumes a non-null element list.
			PRNodeInfo prefixInfo = (PRNodeInfo) elementList.get(0);
			String prefix = (prefixInfo == null) ? "" : prefixInfo.getText();

			// reference nodes with parameters have a special conversion code
			if (prefix.equalsIgnoreCase("param")) {
				conversionCode = ConversionUtility.identifyParamConversionCode(aNodeWithRequiredType);
			} else if (prefix.equalsIgnoreCase("local")) {
				conversionCode = ConversionUtility.identifyExpressionConversionCode(aNodeWithRequiredType);
			} else { // all other references use simple conversion
				if (elementList.size() > 1) { // Suppress conversions for single tokens.
					conversionCode = ConversionUtility.identifyReferenceConversionCode(aNodeWithRequiredType,
							aNodeToProcess);
				}
			}
		} else { // all other nodes use expression conversion
			conversionCode = ConversionUtility.identifyExpressionConversionCode(aNodeWithRequiredType);
		}
		// The conversion code is computed for every node but applied only when the required-type
		// node is value-like or a parameter.
		if (isValueLike) { // Only value-like elements are converted.
			if (conversionCode != null) // Found a conversion.
				aNodeToProcess.setConversionName(conversionCode);
			else if (aNodeToProcess instanceof PRConstantNodeInfo) {
				// value-like constants promote to the same type as
				// their neighboring elements.
				aNodeToProcess.setPromotedJavaType(aNodeWithRequiredType.getPromotedJavaType());
			}

		}
		processNode(aNodeToProcess, aLevel);

	}

	private void processNode(PRConstantNodeInfo aNode, int aLevel) {
	}

	private void processNode(PRExpressionNodeInfo aNode, int aLevel) {
		// The pushed node is what nested references read through peek as their calling expression
		// for the expected Java type.
		mExpressionStack.push(aNode);

		PRNodeInfo sourceNode = aNode.getSourceNode();
		String unaryOp = aNode.getUnaryOp();

		if ("-".equals(unaryOp)) {
			// Unary operators recurse without conversion; only the plain (non-unary) expression
			// applies conversions against itself.
			processNode(sourceNode, aLevel + 1);
		} else if ("!".equals(unaryOp)) {
			processNode(sourceNode, aLevel + 1);
		} else if ("+".equals(unaryOp)) {
			processNode(sourceNode, aLevel + 1);
		} else // process expressions with conversions
		{
			processNodeWithConversions(aNode, sourceNode, aLevel + 1);
		}

		mExpressionStack.pop();
	}

	private void processNode(PRFunctionNodeInfo aNode, int aLevel) {
		PRNodeInfo rewrite = aNode.getIntrinsicRewrite();
		if (rewrite == null) {
			List args = aNode.getActualParameters();
			if (args != null) {
				int len = args.size();
				for (int idx = 0; idx < len; idx++) {
					PRNodeInfo info = (PRNodeInfo) args.get(idx);
					processNode(info, aLevel + 1);
				}
			}
		} else {
			processNode(rewrite, aLevel + 1);
		}
	}

	private void processNode(PROperatorNodeInfo aNode, int aLevel) {
		if (aNode.getOperand3() != null) {
			// ternary: the condition is processed with the operator on the stack
			mExpressionStack.push(aNode);
			// Only the condition sees the operator as its calling expression; the two branches see
			// the enclosing expression.
			processNode(aNode.getOperand1(), aLevel + 1);
			mExpressionStack.pop();

			processNode(aNode.getOperand2(), aLevel + 1);

			processNode(aNode.getOperand3(), aLevel + 1);

		} else if (aNode.getOperand2() != null) {
			processNodeAsOperand(aNode.getOperand1(), aLevel + 1);
			processNodeAsOperand(aNode.getOperand2(), aLevel + 1);
		} else if (aNode.getOperand1() != null) {
			processNodeAsOperand(aNode.getOperand1(), aLevel + 1);
		}
	}

	private void processNodeAsOperand(PRNodeInfo aNode, int aLevel) {
		// Each operand is its own required-type node and is on the stack while it is processed.
		mExpressionStack.push(aNode);

		processNodeWithConversions(aNode, aNode, aLevel);

		mExpressionStack.pop();

	}

	private void processNode(PRPageNodeInfo aNode, int aLevel) {
		Map<String, PRNodeInfo> keys = aNode.getKeyedParams();

		if (keys != null) {
			Iterator<String> keyNames = keys.keySet().iterator();
			while (keyNames.hasNext()) {
				String key = keyNames.next();
				PRNodeInfo expr = keys.get(key);
				processNode(expr, aLevel + 1);
			}
		}
	}

	private void processNode(PRReferenceNodeInfo aNode, int aLevel) {
		if (aNode.getPegaType() != TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION) {
			List elements = aNode.getElementInfo();
			if (elements != null) {
				// If a parameterized page is associated with this, will add
				// there.
				if (aNode.getParameterizedPage() != null) {
					processNode(aNode.getParameterizedPage(), aLevel);
				}
				int len = elements.size();
				boolean prefixOnly = (len == 1);
				boolean refNameOnly = aNode.getValueForm() == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY;

				PRReferenceNodeInfo prefixNode = (PRReferenceNodeInfo) elements.get(0);

				String prefixString = prefixNode.getText();
				boolean isTopMostExpression = aNode.isTopMostExpression();

				// Assumes an enclosing push; the stack must not be empty, since peek on an empty
				// Stack throws EmptyStackException.
				PRNodeInfo callingExpression = (PRNodeInfo) mExpressionStack.peek();
				TypeCodesJavaImpl expectedJavaType = null;

				if (callingExpression != null) {
					expectedJavaType = callingExpression.getPromotedJavaType();
				}

				if (expectedJavaType == null) {
					expectedJavaType = aNode.getPromotedJavaType();
				}

				// here we mutate the node Java Type as per the parent expression node.
				if ((callingExpression instanceof PRExpressionNodeInfo) && (expectedJavaType != aNode.getPromotedJavaType())) {
					aNode.setPromotedJavaType(expectedJavaType);
				}

				// If the reference is used as an assignment source or is not the top most expression,
				// and its expected type is a simple scalar, mark it to ignore declaratives on get
				// and to skip auto-populate where the property allows it.
				if (((aNode.isAssignmentSource()) || (!isTopMostExpression))) {
					if (expectedJavaType != null && expectedJavaType.isSimpleScalar()) {
						if (aNode.propertyIsIgnoredByDeclarativesOnGet()) {
							aNode.setReferenceIsPropertyThatCanIgnoreDeclarativesOnGet(true);
						}
						if (aNode.propertyIsIgnoredByAutoPopulate()) {
							aNode.setSkipAutoPopulate(true);
						}
					}
				}

				// Will not prepend/append, e.g., for "<current>".
				boolean useTrailingQuote = true;

				if ("<current>".equals(prefixString)) {
					useTrailingQuote = false;
				} else if ("local".equalsIgnoreCase(prefixString)) {
					useTrailingQuote = false;
				} else if ("param".equalsIgnoreCase(prefixString)) {
					// nothing special to do for resolving param path
				}
				else if (prefixOnly && isPrefixOnlyKeyword(prefixString)) {
					useTrailingQuote = false;
				} else if (prefixOnly && aNode.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE) {
					aNode.setValueForm(TypeCodesValueForm.VFORM_PEGA_PAGE_REFERENCE);
				}

				// Process the remaining reference elements.
				for (int idx = 1; idx < len; idx++) {
					PRNodeInfo info = (PRNodeInfo) elements.get(idx);
					processNode(info, aLevel + 1);
				}

				// Declarative usage is noted only for references that are neither name-only nor
				// one of the prefixes that clear useTrailingQuote.
				if (useTrailingQuote) {
					if (!refNameOnly) {
						if (aNode.referenceIsPropertyThatCanIgnoreDeclarativesOnGet()) {
							mContext.lazilyNoteDeclarativePropertyUsed(aNode.getPropertyName(), "Will");
						}
					}
				}
			}
		}
	}

	private void processNode(PRSuffixNodeInfo aNode, int aLevel) {
		switch (aNode.getSelectorType()) {
		case 5: { // object selector
			processNode(aNode.getSelectorExpression(), aLevel + 1);
			// The selector is processed first and then forced to int, overriding any type the
			// processing set.
			aNode.getSelectorExpression().setPromotedJavaType(TypeCodesJavaImpl.INT);
			aNode.getSelectorExpression().setPromotedPegaType(TypeCodesPegaImpl.INTEGER);
			break;
		}

		case 6: { // object selector, no further processing required
			processNode(aNode.getSelectorExpression(), aLevel + 1);
			break;
		}
		}
	}

	/**
	 * Case-insensitive; only meaningful for a reference that is its single element.
	 */
	private boolean isPrefixOnlyKeyword(String aPrefixStr) {
		boolean isKeyword = false;
		if (aPrefixStr.equalsIgnoreCase("mysteppage") || aPrefixStr.equalsIgnoreCase("steppage")) {
			isKeyword = true;
		} else if (aPrefixStr.equalsIgnoreCase("primary")) {
			isKeyword = true;
		} else if (aPrefixStr.equalsIgnoreCase("this") || aPrefixStr.equalsIgnoreCase("tools")) {
			isKeyword = true;
		} else if (aPrefixStr.equalsIgnoreCase("null")) {
			isKeyword = true;
		}
		return isKeyword;
	}

	private void processNode(PRAssignmentNodeInfo aNode, int aLevel) {
		PRNodeInfo lhs = aNode.getTargetReference();
		PRNodeInfo rhs = aNode.getSourceExpression();

		// LHS is processed before RHS, using the LHS as the required type for the RHS conversions.
		processNode(lhs, aLevel + 1);
		processNodeWithConversions(lhs, rhs, aLevel + 1);
	}

	private void processNode(PRBlockNodeInfo aNode, int aLevel) {
		List<PRNodeInfo> bodyStatements = aNode.getBlockBody();

		if ((bodyStatements != null) && (bodyStatements.size() > 0)) {
			for (PRNodeInfo stmt : bodyStatements) {
				processNode(stmt, aLevel + 1);
			}
		}
	}
}
