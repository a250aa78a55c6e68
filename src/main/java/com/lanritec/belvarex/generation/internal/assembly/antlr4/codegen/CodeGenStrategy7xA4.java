package com.lanritec.belvarex.generation.internal.assembly.antlr4.codegen;

import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.RuleAssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeGenStrategy7xPR;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Code generation strategy that adds scoped-context handling and special page-to-page and
 * property-to-property assignment paths on top of CodeGenStrategy7xPR.
 */
public class CodeGenStrategy7xA4 extends CodeGenStrategy7xPR {
	private static final String VERSION = ModuleVersion.register("$Id: CodeGenStrategy7xA4.java 74100 2013-11-18 13:58:05Z CoreyBelhumeur $");
	private static final LogHelper oLog = new LogHelper(CodeGenStrategy7xA4.class);

	public CodeGenStrategy7xA4(AssemblyContext aContext) {
		super(aContext);
	}

	/**
	 * Takes advantage of scoped references.
	 *
	 */
	@Override
	protected void processNode(final CodeBufferManager aCode, final PRAssignmentNodeInfo aNode, final int aLevel) {
		// Setting optimization code to null because optimization code can be set by the children of this node. Its use for this node should be independent of its children.
		mContext.setLHS71OptimizedCode(null);
		PRNodeInfo lhs = aNode.getTargetReference();
		PRNodeInfo rhs = aNode.getSourceExpression();
		String lhsScope	= aNode.getTargetContextName();
		String rhsScope = aNode.getSourceContextName();
		MultiStepContextAssembler scopedFUA = mContext.getScopedFUA();
		MultiStepContextAssembler.ScopedContextSwitcher switcher = null;
		// A side counts as scoped only if it names a scope, a scoped assembler exists, and the FUA
		// instance can resolve that scope name.
		boolean isLHSScoped = lhsScope != null && scopedFUA != null && mContext.getFUAInstance().getScopedContext(lhsScope) != null;
		boolean isRHSScoped = rhsScope != null && scopedFUA != null && mContext.getFUAInstance().getScopedContext(rhsScope) != null;
		boolean scoped = isRHSScoped || isLHSScoped;
		CodeBufferManager bufmgr = new CodeBufferManager(TypeCodesJavaImpl.STRING);
		TypeCodesValueForm rhsValueForm = rhs.getValueForm();
		TypeCodesJavaImpl rhsTypeJava = rhs.getPromotedJavaType();
		TypeCodesJavaImpl lhsTypeJava = lhs.getPromotedJavaType();

		// A property reference on the RHS is held as a ClipboardProperty. An unknown or missing
		// type falls back to Object, so the variable declaration below always has a type.
		if (rhsValueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
			rhsTypeJava = TypeCodesJavaImpl.CLIPBOARD_PROPERTY;
		} else {
			if (rhsTypeJava == null || rhsTypeJava == TypeCodesJavaImpl.UNKNOWN) {
				rhsTypeJava = TypeCodesJavaImpl.OBJECT;
			}
		}

		// we will need to introduce a variable to hold the value of the right hand side,
		// if it can't be assigned directly, so we do that if the RHS is a page or a (complex) scoped.
		boolean mustHaveRHSVariable = scoped;

		boolean isPageToPage = false;
		boolean isPropToProp = false;
		// Page-to-page needs the LHS rules type '?', an LHS typed as property or page, and an RHS
		// whose raw Java type is page.
		if ((lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PROPERTY || lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PAGE) &&
				rhs.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE &&
				lhs.getPromotedPegaType().getRulesType() == '?') {
			isPageToPage = true;
			try {
				// throw exception to get stack trace
				oLog.infoForced("[CodeGenStrategy7xA4] Setting ispagetopage true for expression  %s", aNode);
				// The exception is thrown and caught at once only so the error log records a stack
				// trace for this case.
				throw new Exception();
			} catch (Exception ex) {
				oLog.error("[CodeGenStrategy7xA4] Setting ispagetopage true and need stack trace", ex);
			}
			mustHaveRHSVariable = true;
		} else if (lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PROPERTY && rhs.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
			isPropToProp = true;
			mustHaveRHSVariable = true;
		}
		String srcVar = null;

		boolean bypassRHSEval = false;

		// Blank constants are only inlined when the target is not a local reference, or when it is
		// a String or StringBuffer local.
		if ((lhs.getValueForm() != TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE) ||
				(lhsTypeJava == TypeCodesJavaImpl.STRING_BUFFER || lhsTypeJava == TypeCodesJavaImpl.STRING)) {
			PRConstantNodeInfo	constant = null;

			if (rhs instanceof PRConstantNodeInfo) {
				constant = (PRConstantNodeInfo) rhs;
			} else if (rhs instanceof PRExpressionNodeInfo) {
				if (((PRExpressionNodeInfo)rhs).getSourceNode() instanceof PRConstantNodeInfo) {
					constant = (PRConstantNodeInfo) ((PRExpressionNodeInfo)rhs).getSourceNode();
				}
			}
			if (constant != null) {
				// handle empty string in initialization
				boolean isBlankString = false;
				String text = constant.getText();

				// Null, whitespace-only and literal "" text are all normalised to the Java literal
				// "". RHS evaluation is skipped only when the promoted LHS type is String.
				if ((text == null) || (text.trim().length() == 0) ||
						("\"\"".equals(text))) {
					isBlankString = true;
					text = "\"\"";
				}

				if (isBlankString) {
					TypeCodesJavaImpl promotedType = lhs.getPromotedJavaType();
					if (promotedType == TypeCodesJavaImpl.STRING) {
						bypassRHSEval = true;
					}
				}
				if (bypassRHSEval) {
					srcVar = text;
				}
			}
		}

		if (!bypassRHSEval) {

			CodeBufferManager	rhsbufmgr = new CodeBufferManager(TypeCodesJavaImpl.STRING);

			// we don't need to do this if, for instance the rhs is a scoped context reference on page scope

			if (mustHaveRHSVariable) {
				srcVar = mContext.getUniqueID("pzSourceVar");
			}

			// For scoped assignments the variable is declared before the switcher opens, so it is
			// still in scope after the switcher closes. That is why the declaration is left out at
			// line 340 in that case.
			if (scoped) {
				bufmgr.append(rhsTypeJava.getDeclaration()).append(" ").append(srcVar).append(" = ").append(rhsTypeJava.getDefault()).append(";\n");
			}

			if (isRHSScoped) {
				// pushScopeAsStep may fail. The result replaces the flag so that the finally block
				// pops only what was actually pushed.
				isRHSScoped = scopedFUA.pushScopeAsStep(rhsScope, true);
			}
			try {
				// The RHS is generated before the switcher opens, so it is built in the outer
				// context. Only the assignment to srcVar is emitted inside the scope.
				processNode(rhsbufmgr, rhs, aLevel+1);
				if (isRHSScoped) {
					String scopeClass = mContext.getFUAInstance().getStepPage().getClassName();
					String saveExpression = mContext.getExpression();
					// The switcher reads the current expression, so it is set to the scope class
					// for the open() call and then restored.
					mContext.setExpression(scopeClass);

					switcher = ((RuleAssemblyContext)mContext).getScopedContextSwitcher();

					bufmgr.append(switcher.open());
					mContext.setExpression(saveExpression);
				}

				if (mustHaveRHSVariable) {

					if (!scoped) {
						bufmgr.append(rhsTypeJava.getDeclaration()).append(" ");
					}
					bufmgr.append(srcVar).append(" = ");

					bufmgr.append(rhsbufmgr.getRHSExpression());

					bufmgr.append(";\n");
				} else {
					// if we don't need the varable, then get the value from the rhs buffer manager
					srcVar = rhsbufmgr.getRHSExpression();
				}
			} finally {
				// close() and popStepPage always run if the push succeeded, even when RHS
				// generation throws, so the scope stack stays balanced.
				if (isRHSScoped) {
					bufmgr.append(switcher.close());
					scopedFUA.popStepPage();
				}
			}
		}

		CodeBufferManager	lhsbufmgr = new CodeBufferManager(TypeCodesJavaImpl.STRING);

		if (isLHSScoped) {
			isLHSScoped	= scopedFUA.pushScopeAsStep(lhsScope, true);
			if (isLHSScoped) {
				String scopeClass = mContext.getFUAInstance().getStepPage().getClassName();
				String saveExpression = mContext.getExpression();
				mContext.setExpression(scopeClass);

				switcher = ((RuleAssemblyContext)mContext).getScopedContextSwitcher();

				bufmgr.append(switcher.open());
				mContext.setExpression(saveExpression);
			}
		}

		try {
			processNode(lhsbufmgr, lhs, aLevel+1);

			// special case for page to page assignment
			if (isPageToPage) {
				String lhsVar = mContext.getUniqueID("pzTargetVar");

				// must emit any pending first. Otherwise anything under lhsVar will come out late in java source
				bufmgr.emitBufferContent();

				// we do this in a new sub-buffer. Since the lookup expressions of the sub-buffer would get added to use part
				// of this sub-buffer, lhsVar is not defined. There are 2 ways to fix this; 1 to just move the lookup expressions
				// up to the top of the parent-buffer or to create a sub-buffer for the page expression and have it be hoisted. then
				// this "create page" statement could be as well
				bufmgr.pushNewBuffer(lhsVar, lhsTypeJava);
				bufmgr.append(lhsbufmgr.getRHSExpression());
				bufmgr.popBuffer();

				bufmgr.append(lhsVar);
				// The target page is replaced in place with the source page contents. srcVar is
				// always a variable here, because mustHaveRHSVariable was set for this case.
				bufmgr.append(".getPageValue().replace(").append(srcVar).append(".getPageValue());");
			} else if (isPropToProp) {

				String lhsVar = mContext.getUniqueID("pzTargetVar");

				bufmgr.emitBufferContent();

				// we do this in a new sub-buffer. Since the lookup expressions of the sub-buffer would get added to use part
				// of this sub-buffer, lhsVar is not defined. There are 2 ways to fix this; 1 to just move the lookup expressions
				// up to the top of the parent-buffer or to create a sub-buffer for the page expression and have it be hoisted. then
				// this "create page" statement could be as well
				bufmgr.pushNewBuffer(lhsVar, lhsTypeJava);
				bufmgr.append(lhsbufmgr.getRHSExpression());
				bufmgr.popBuffer();

				bufmgr.append(lhsVar);
				bufmgr.append(".setValue(").append(srcVar).append(");");
			} else {

				StringBuilder lhsSetMethod = new StringBuilder(512);

				// Optimised LHS code, when a child produced some, takes priority over the plain
				// LHS expression. It was cleared at entry so that a previous node's value cannot
				// leak into this one.
				String lhscode = mContext.getLHS71OptimizedCode();
				if(lhscode==null){
					lhscode = lhsbufmgr.getRHSExpression();
				}
				lhsSetMethod.append(lhscode);

				// srcVar will be \"\" when the curVal is empty string in case of for each
				if ("\"\"".equals(srcVar) || srcVar.length() == 0 || "".equals(srcVar)) {
					srcVar = "\"\"";
				}
				// Only the first "<$value$>" is replaced, because the helper substitutes a single
				// occurrence.
				lhsSetMethod = replace(lhsSetMethod,"<$value$>", srcVar);

				String doValidate = "false";
				// Validation is requested only when the node asks for it, and never for page-mode
				// properties.
				if (aNode.isValidateAfterAssignment() && ( lhs.getPropertyInfo() == null || !lhs.getPropertyInfo().isModePage())) {
					doValidate = "true";
				}
				lhsSetMethod = replace(lhsSetMethod, "<$validate$>", doValidate);
				bufmgr.append(lhsSetMethod);

				// End the statement with a new line
				if (isLHSScoped) {
					bufmgr.append("\n");
				}
			}
		} finally {
			if (isLHSScoped) {
				bufmgr.append(switcher.close());
				scopedFUA.popStepPage();
			}
		}

		aCode.append("// LHS: ").append(lhs.getText()).append("\n");
		aCode.append("// RHS: ").append(rhs.getText()).append("\n");
		aCode.append(mContext.getSupportingCode());
		// The assignment is finalised only after both scopes are closed. Its hoisted lookups are
		// appended after the supporting code.
		bufmgr.popBufferAsStatement();
		aCode.append(bufmgr.getLookupExpressions());
		// Setting optimization code to null again to avoid any optimization code matching with the optimization code of the sibling
		mContext.setLHS71OptimizedCode(null);
	}

	/**
	* Processes the BLOCK statement in the assemble tree
	* @param aCode the buffer that will have the code snippet
	* @param aNode the block node type to be processed
	* @param aLevel the stack level of the recurrsion call.  Used to
	*        include the correct indentation.
	 */
	@Override
	protected void processNode(final CodeBufferManager aCode, final PRBlockNodeInfo aNode, final int aLevel) {
		// Always false, so the block is never wrapped in braces. Declarations made in the body
		// stay visible to the statements that follow.
		boolean useBracesAroundBlocks = false;

		if (useBracesAroundBlocks) {
			aCode.append("{\n");
		}

		Map<String, String> varToPageMap = aNode.getVarToPageMap();
		if (varToPageMap != null) {
			// Each mapped variable is bound to its page before the body runs. The class name is
			// passed only when the page has a descriptor, otherwise null.
			for (String varName : varToPageMap.keySet()) {
				String pageName = varToPageMap.get(varName);
				// generate pega.findPageWithException("page", "pageClass") if the page has a descriptor,
				// pega.findPageWithException("page", null) otherwise
				PageDescriptor pageDescriptor = mContext.getPageDescriptor(pageName, false);
				String className = null;
				if (pageDescriptor != null) {
					className = pageDescriptor.getClassName();
				}
				aCode.append("ClipboardPage ").append(varName).append(" = pega.findPageWithException(\"").append(pageName);
				if (className == null) {
					aCode.append("\", null);\n");
				} else {
					aCode.append("\", \"").append(className).append("\");\n");
				}
			}
		}


		List<PRNodeInfo> bodyStatements = aNode.getBlockBody();
		if (bodyStatements != null && bodyStatements.size() > 0) {
			for (PRNodeInfo stmt : bodyStatements) {
				processNode(aCode, stmt, aLevel+1);
			}
		}
		if (useBracesAroundBlocks) {
			aCode.append("}\n");
		}
	}

	/**
	 * Replaces only the first occurrence of source. The builder is changed in place and also
	 * returned.
	 */
	private static StringBuilder replace(StringBuilder base, String source, String target) {
		int begin = base.indexOf(source);
		if (begin >= 0) {
			int end = begin + source.length();
			base.replace(begin, end, target);
		}
		return base;
	}

	@Override
	protected void handleLocalAssignment(CodeBufferManager aCode, final PRReferenceNodeInfo aNode, final int aLevel) {
		// Index 1 of the element list must hold a PRSuffixNodeInfo naming the local. A shorter
		// list throws.
		PRSuffixNodeInfo info = (PRSuffixNodeInfo)(aNode.getElementInfo().get(1));
		aCode.append(info.getSuffixName());

		TypeCodesJavaImpl paramType = aNode.getPromotedJavaType();

		if (paramType == TypeCodesJavaImpl.STRING_BUFFER) {
			// A StringBuffer local is appended to rather than reassigned. The "<$value$>"
			// placeholder is filled in later by the assignment handler.
			aCode.append(".append(").append("<$value$>").append(");\n");
		} else if (paramType == TypeCodesJavaImpl.CLIPBOARD_PAGE) {
			aCode.append(" = tools.getThread().createPage(").append("<$value$>").append(", \"\");\n");
		} else {
			aCode.append(" = <$value$>;");
		}
	}

	@Override
	protected void handleParamAssignment(CodeBufferManager aCode, final PRReferenceNodeInfo aNode, final int aLevel) {
		PRSuffixNodeInfo info = (PRSuffixNodeInfo)(aNode.getElementInfo().get(1));
		TypeCodesPegaImpl pegaType = aNode.getPromotedPegaType();
		// A missing Pega type defaults to PropertyInfo.TYPE_TEXT.
		String piName = pegaType == null ? "PropertyInfo.TYPE_TEXT" : pegaType.getPropertyInfoName();
		aCode.append("tools.putParamValue(").append(StringUtils.quote(info.getSuffixName())).append(", ").append(piName).append(", ").append("<$value$>").append(");");
	}

}
