/*
 * Declares the construction methods a parser uses to build tree nodes, with one method or overload
 * per node kind. Every method returns the common IPRNodeInfo type, so callers need not know which
 * concrete classes an implementation creates.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import java.util.List;
import java.util.Map;

public interface PRNodeFactory {

	IPRNodeInfo createAssignmentNodeInfo(final String aTargetContext, final IPRNodeInfo aTarget, final IPRNodeInfo aSource);

	IPRNodeInfo createBlockNodeInfo(String aDecl, final String aContext, final List<IPRNodeInfo> aBody);

	IPRNodeInfo createConstantNodeInfo(final IPRNodeInfo.ConstantType aType, final String aText);

	/**
	 * Two-operand form. The overload below takes a third, center operand and has no type string.
	 */
	IPRNodeInfo createOperatorNodeInfo(final IPRNodeInfo aLeft,
			final IPRNodeInfo aRight, final String aText, final String aType, final IAbstractParseContext aParseContext);

	IPRNodeInfo createOperatorNodeInfo(final IPRNodeInfo aLeft, final IPRNodeInfo aCenter, final IPRNodeInfo aRight, final String aText, final IAbstractParseContext aParseContext);

	IPRNodeInfo createFunctionNodeInfo(final String aLibName, final String aFuncName, final String aTemplate, final String aReturnType, final StringBuffer aCode, final List<IPRNodeInfo> aArgs);

	IPRNodeInfo createPageNodeInfo(final String className, final Map<String, IPRNodeInfo> map);

	IPRNodeInfo createReferenceNodeInfo(String aText);

	/**
	 * Full reference form: besides the text it takes element nodes, index strings and a
	 * template-name node. The one-argument overload above takes only the text.
	 */
	IPRNodeInfo createReferenceNodeInfo(String aText, List<IPRNodeInfo> aElementInfo, List<String> aIndexStrings, IPRNodeInfo aTemplateName);

	IPRNodeInfo createSuffixNodeInfo(String aName);

	IPRNodeInfo createSuffixNodeInfo(String aSuffixName, String aSelectFunc, IPRNodeInfo.SelectorType aSelType, String aAltRetVal, IPRNodeInfo  aDefVal);

	IPRNodeInfo createKeywordNodeInfo(String aKey, String aValue, IPRNodeInfo aValueExpression, IPRNodeInfo aContextReference, String aCodeGenHint);
}
