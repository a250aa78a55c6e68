package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generates code that passes a functional test case rule as JSON
 * in a parameter
 */
public class RuleTestFunctionalCaseAssembler extends AnnotatedAssemblerSkeleton {
	/** Module version string */
	public static final String VERSION = ModuleVersion.register("$Id: RuleTestFunctionalCaseAssembler.java 0 2019-10-10 14:59:01Z - $");

	public RuleTestFunctionalCaseAssembler(FirstUseAssembler aFUA) {
		super(aFUA);
	}

	/**
	 * Creates java code representing the activity main logic block.
	 * 
	 * @param aCircumstanceCount
	 *            number of circumstance (not used)
	 * 
	 * @see com.lanritec.belvarex.exec.internal.rules.AnnotatedAssemblerSkeleton#methodBody(int)
	 */
	@Override
	public void methodBody(int aCircumstanceCount) {
		// The definition page is passed whole as JSON, escaped into a Java string literal. Quotes
		// and newlines in the rule data therefore cannot break the generated code.
		ClipboardPage testCaseRuleXML = getDefinition();

		// Pass the test case JSON as the pxTestCaseJson parameter
		addCode("tools.putParamValue(\"pxTestCaseJson\", \"").append(StringUtils.escapeIntoJavaString(testCaseRuleXML.getJSON(false))).append("\");");
	}
}
