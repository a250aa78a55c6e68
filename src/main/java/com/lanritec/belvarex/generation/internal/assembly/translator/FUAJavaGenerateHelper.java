package com.lanritec.belvarex.generation.internal.assembly.translator;

import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.ExpressionParserConfig;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

import java.util.List;
import java.util.Map;

/**
 * A helper class for {@link FirstUseAssembler} implementations to invoke in
 * order to translate Pega Rules expressions into Java.
 *
 * <p>
 * This class does nothing special, it merely redirects writers of
 * FirstUseAssembler implementations to the appropriate method in the
 * {@link TranslatorHarness}.
 * </p>
 */
public class FUAJavaGenerateHelper {

	/**
	 * Version identifier for this class.
	 */
	static private final String VERSION = ModuleVersion
			.register("$Id: FUAJavaGenerateHelper.java 159798 2015-10-22 15:59:27Z DevUser $");

	/**
	 * Disallow instantiation; all methods are static.
	 */
	private FUAJavaGenerateHelper() {
	}

	/**
	 * Converts the PRPC expression into Java code. This version of the method
	 * passes no expected output type.
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression.
	 * 
	 */
	public static GeneratedCode getJavaForExpression(String aExpression,
			ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank) {
		// A null expected type means the translation makes no assumption about the result type;
		// linked references are off in this overload.
		return getJavaForExpression(aExpression, aProp, null, aFUA,
				aProcessBlank, null);
	}

	/**
	 * Converts the PRPC expression into Java code. This version of the method
	 * may support reference to linked properties defined in current Reql, for
	 * example, ".pxLinkedTo" and ".pxLinkedFrom".
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aSupportLinkedReference
	 *            If true, supports reference to linked properties defined in
	 *            Reql.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression.
	 * 
	 */
	public static GeneratedCode getJavaForExpression(String aExpression,
			ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank, boolean aSupportLinkedReference) {
		return getJavaForExpression(aExpression, aProp, null, aFUA,
				aProcessBlank, null, aSupportLinkedReference);
	}

	/**
	 * Reads the PRPC expression and wraps it so that it will return a
	 * java.lang.String
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression, typed as a String.
	 * 
	 */
	public static GeneratedCode getStringForExpression(String aExpression,
			ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank) {
		return getStringForExpression(aExpression, aProp, aFUA, aProcessBlank,
				false);
	}

	/**
	 * Reads the PRPC expression and wraps it so that it will return a
	 * java.lang.String. This version of the method may support reference to
	 * linked properties defined in current Reql, for example, ".pxLinkedTo" and
	 * ".pxLinkedFrom".
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aSupportLinkedReference
	 *            If true, supports reference to linked properties defined in
	 *            Reql.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression, typed as a String.
	 * 
	 */
	public static GeneratedCode getStringForExpression(String aExpression,
			ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank, boolean aSupportLinkedReference) {
		// The String-typed instance tells the translator to wrap the result so it evaluates to a
		// java.lang.String.
		GeneratedCode expGenCode = GeneratedCodeImpl.getStringTypeInstance();
		return getJavaForExpression(aExpression, aProp, expGenCode, aFUA,
				aProcessBlank, null, aSupportLinkedReference);
	}

	/**
	 * Reads the PRPC expression and wraps it so that it will return a boolean
	 * value.
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression, typed as a boolean.
	 * 
	 */
	public static CodeGenerator getBooleanForExpression(String aExpression,
			ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank) {
		return getBooleanForExpression(aExpression, aProp, aFUA, aProcessBlank,
				false);
	}

	/**
	 * Reads the PRPC expression and wraps it so that it will return a boolean
	 * value. This version of the method supports reference to linked properties
	 * defined in Reql, for example, ".pxLinkedTo" and ".pxLinkedFrom".
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aSupportLinkedReference
	 *            If true, supports reference to linked properties defined in
	 *            Reql.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression, typed as a boolean.
	 * 
	 */
	public static CodeGenerator getBooleanForExpression(String aExpression,
			ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank, boolean aSupportLinkedReference) {
		// The boolean-typed instance asks for a result that evaluates to a boolean.
		GeneratedCode expGenCode = GeneratedCodeImpl.getBooleanTypeInstance();

		return getJavaForExpression(aExpression, aProp, expGenCode, aFUA,
				aProcessBlank, null, aSupportLinkedReference);
	}

	/**
	 * Reads the PRPC expression and translates it to a boolean value stored
	 * into a variable. Linked references are always supported.
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression, typed as a boolean held in a variable.
	 * 
	 */
	public static CodeGenerator getBooleanForExpressionWithVariable(
			String aExpression, ClipboardProperty aProp, FirstUseAssembler aFUA,
			boolean aProcessBlank) {

		// This variant stores the boolean in a variable and always passes true for linked
		// references, whatever the caller wants.
		GeneratedCode expGenCode = GeneratedCodeImpl
				.getBooleanTypeWithVariableInstance();

		return getJavaForExpression(aExpression, aProp, expGenCode, aFUA,
				aProcessBlank, null, true);
	}

	/**
	 * Converts the PRPC expression into Java code. Writes an
	 * "// Expression: " comment line followed by the primary translated code
	 * to the supplied FirstUseAssembler.
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aExpectedTypeInfo
	 *            A code generator instance for the expected result of this
	 *            expression or null if the expectation is unknown.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aAnalysisTarget
	 *            The property used as the target of analysis, or null.
	 * @param aSupportLinkedReference
	 *            If true, supports reference to linked properties defined in
	 *            Reql.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression.
	 * 
	 */
	public static GeneratedCodeImpl getJavaForExpression(String aExpression,
			ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
			FirstUseAssembler aFUA, boolean aProcessBlank,
			ClipboardProperty aAnalysisTarget, boolean aSupportLinkedReference) {

		// The comment line naming the source expression is written before translation, so it
		// appears in the assembled output even when translation adds its own setup code to the
		// assembler.
		aFUA.addCode("// Expression: ").append(aExpression == null ? null
				: aExpression.replace('\n', ' ').replace('\r', ' ')).append('\n');
		GeneratedCodeImpl theCode = translateExpression(aExpression, aProp,
				aExpectedTypeInfo, aFUA, aProcessBlank, aAnalysisTarget,
				aSupportLinkedReference);

		// Only the primary code is written here; the returned object still carries everything else
		// the translation produced, and callers read that from the return value.
		String primary = theCode.getPrimary();
		// The primary code follows the comment directly, so callers must not write to aFUA between
		// these calls if the comment is to stay next to its code.
		aFUA.addCode(primary);

		return theCode;
	}

	/**
	 * Converts the PRPC expression into Java code without support for linked
	 * references.
	 * 
	 * @param aExpression
	 *            An Pega Rules expression to convert to Java.
	 * @param aProp
	 *            The {@link ClipboardProperty} to use for source page context
	 *            based property references.
	 * @param aExpectedTypeInfo
	 *            A code generator instance for the expected result of this
	 *            expression or null if the expectation is unknown.
	 * @param aFUA
	 *            A {@link FirstUseAssembler} to write the Java to and obtain
	 *            context for the generation (such as parameter definitions and
	 *            step page indexes).
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aAnalysisTarget
	 *            The property used as the target of analysis, or null.
	 * @return The generated code containing the Java equivalent of the Pega
	 *         Rules expression.
	 * 
	 */
	public static GeneratedCodeImpl getJavaForExpression(String aExpression,
			ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
			FirstUseAssembler aFUA, boolean aProcessBlank,
			ClipboardProperty aAnalysisTarget) {
		return getJavaForExpression(aExpression, aProp, aExpectedTypeInfo,
				aFUA, aProcessBlank, aAnalysisTarget, false);
	}

	/**
	 * Converts (translates) a Pega Rules expression (such as found in a When)
	 * into Java code, without support for linked references.
	 * 
	 * @param aExpression
	 *            The Pega Rules expression to convert.
	 * @param aProp
	 *            The Pega Rules property currently in context.
	 * @param aExpectedTypeInfo
	 *            The referring code generator's expectation of the result. If
	 *            null, no expectation is given and the result is assumed to be
	 *            any type.
	 * @param aFUA
	 *            Any context assembler whose results should be augmented with
	 *            results of the translation of this expression.
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aAnalysisTarget
	 *            The property used as the target of analysis, or null.
	 * @return The Java equivalent of the Pega Rules when.
	 * 
	 */
	public static GeneratedCodeImpl translateExpression(String aExpression,
			ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
			FirstUseAssembler aFUA, boolean aProcessBlank,
			ClipboardProperty aAnalysisTarget) {
		return translateExpression(aExpression, aProp, aExpectedTypeInfo, aFUA,
				aProcessBlank, aAnalysisTarget, false);
	}

	/**
	 * Converts (translates) a Pega Rules expression (such as found in a When)
	 * into Java code.
	 * 
	 * @param aExpression
	 *            The Pega Rules expression to convert.
	 * @param aProp
	 *            The Pega Rules property currently in context.
	 * @param aExpectedTypeInfo
	 *            The referring code generator's expectation of the result. If
	 *            null, no expectation is given and the result is assumed to be
	 *            any type.
	 * @param aFUA
	 *            Any context assembler whose results should be augmented with
	 *            results of the translation of this expression.
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @param aAnalysisTarget
	 *            The property used as the target of analysis, or null.
	 * @param aSupportLinkedReference
	 *            If true, supports reference to linked properties defined in
	 *            Reql.
	 * @return The Java equivalent of the Pega Rules when.
	 * 
	 */
	public static GeneratedCodeImpl translateExpression(String aExpression,
			ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
			FirstUseAssembler aFUA, boolean aProcessBlank,
			ClipboardProperty aAnalysisTarget, boolean aSupportLinkedReference) {
		// The final false marks a plain expression; editExpression passes true through the same
		// dispatch for edit expressions.
		return TranslatorHarness.translateExpressionDispatch(aExpression,
				aProp, aExpectedTypeInfo, aFUA, aProcessBlank, aAnalysisTarget,
				aSupportLinkedReference, false);
	}

	/**
	 * Translates an edit expression (found in field value conditional controls)
	 * to a type appropriate to the consuming rule for that expression.
	 * 
	 * @param aExpression
	 *            A String representing a Pega Rules edit expression.
	 * @param aExpectedTypeInfo
	 *            The generated code type to emit to.
	 * @param aProp
	 *            The property in context for evaluation of the data relative to
	 *            a primary page (window primary page, repeat iterator page).
	 * @param aFUA
	 *            The FirstUseAssembler that will contain the context in which
	 *            the edit expression is to be generated.
	 * @param aProcessBlank
	 *            Whether a blank expression is still translated.
	 * @return A GeneratedCodeImpl instance representing the translated Java.
	 */
	public static GeneratedCodeImpl editExpression(String aExpression,
			ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
			FirstUseAssembler aFUA, boolean aProcessBlank,
			ClipboardProperty aAnalysisTarget, boolean aSupportLinkedReference) {
		// Identical to translateExpression except for the edit-expression flag passed as true.
		return TranslatorHarness.translateExpressionDispatch(aExpression,
				aProp, aExpectedTypeInfo, aFUA, aProcessBlank, aAnalysisTarget,
				aSupportLinkedReference, true);
	}

	/**
	 * Converts the PRPC expression into intermediate nodes, with support for
	 * linked references.
	 *
	 * @param aExpression An Pega Rules expression to convert to Java.
	 * @param aProp The {@link ClipboardProperty} to use for source page context based
	 *          property references.
	 * @param aExpectedTypeInfo A code generator instance for the expected result of
	 *      this expression or null if the expectation is unknown.
	 * @param aFUA A {@link FirstUseAssembler} to write the Java to and obtain context
	 *             for the generation (such as parameter definitions and step page
	 *             indexes).
	 * @param aProcessBlank Whether a blank expression is still translated.
	 * @param aExprParserConfig Helps to decide what antlr version parser should use
	 * @return An ILNode representing the Java expression equivalent of the Pega Rules expression.
	 * @throws ConfigurationParserException rule configuration exception
	 * @throws ILGenerationException IL-nodes generation exception
	 */
	public static ILNode translateExpressionToIL(String aExpression, ClipboardProperty aProp,
			CodeGenerator aExpectedTypeInfo, FirstUseAssembler aFUA,
			boolean aProcessBlank, ExpressionParserConfig aExprParserConfig) 
			throws ConfigurationParserException, ILGenerationException {
		// Linked references are always enabled in this overload.
		return translateExpressionToIL(aExpression, aProp, aExpectedTypeInfo, aFUA, 
				aProcessBlank, true, aExprParserConfig);
	}

	/**
	 * Converts the PRPC expression into intermediate nodes.
	 *
	 * @param aExpression An Pega Rules expression to convert to Java.
	 * @param aProp The {@link ClipboardProperty} to use for source page context based
	 *          property references.
	 * @param aExpectedTypeInfo A code generator instance for the expected result of
	 *      this expression or null if the expectation is unknown.
	 * @param aFUA A {@link FirstUseAssembler} to write the Java to and obtain context for
	 *             the generation (such as parameter definitions and step page indexes).
	 * @param aProcessBlank Whether a blank expression is still translated.
	 * @param aSupportLinkedReference If true, supports reference to linked properties
	 *                                defined in Reql.
	 * @param aExprParserConfig Helps to decide what antlr version parser should use
	 * @return An ILNode representing the Java expression equivalent of the Pega Rules expression.
	 * @throws ConfigurationParserException rule configuration exception
	 * @throws ILGenerationException IL-nodes generation exception
	 */
	public static ILNode translateExpressionToIL(String aExpression, ClipboardProperty aProp,
			CodeGenerator aExpectedTypeInfo, FirstUseAssembler aFUA, boolean aProcessBlank,
			boolean aSupportLinkedReference, ExpressionParserConfig aExprParserConfig) 
					throws ConfigurationParserException, ILGenerationException {
		// The false flag selects ordinary expression translation rather than edit-expression
		// handling.
		return TranslatorHarness.translateExpressionToILDispatch(aExpression, aProp, aExpectedTypeInfo, 
				aFUA, aProcessBlank, aSupportLinkedReference, false, aExprParserConfig);
	}

	/**
	 * Translates an edit expression (found in field value conditional controls) into
	 * intermediate nodes.
	 * @param aExpression A String representing a Pega Rules edit expression.
	 * @param aExpectedTypeInfo The generated code type to emit to.
	 * @param aProp The property in context for evaluation of the data relative to a
	 *     primary page (window primary page, repeat iterator page).
	 * @param aFUA The FirstUseAssembler that will contain the context in which the edit
	 *     expression is to be generated.
	 * @param aProcessBlank Whether a blank expression is still translated.
	 * @param aSupportLinkedReference If true, supports reference to linked properties
	 *                                defined in Reql.
	 * @param aExprParserConfig Helps to decide what antlr version parser should use
	 * @return An ILNode representing the translated Java.
	 * @throws ConfigurationParserException rule configuration exception
	 * @throws ILGenerationException IL-nodes generation exception
	 */
	public static ILNode editExpressionToIL(String aExpression, ClipboardProperty aProp,
			CodeGenerator aExpectedTypeInfo, FirstUseAssembler aFUA, boolean aProcessBlank,
			boolean aSupportLinkedReference, ExpressionParserConfig aExprParserConfig) 
			throws ConfigurationParserException, ILGenerationException {
		// The true flag selects edit-expression handling in the IL dispatch.
		return TranslatorHarness.translateExpressionToILDispatch(aExpression, aProp, aExpectedTypeInfo, 
				aFUA, aProcessBlank, aSupportLinkedReference, true, aExprParserConfig);
	}

	/**
	 * Converts a Pega Rules code block (code with multiple statements, such as found in a Map
	 * Value record) into Java source.
	 * 
	 * @param aCodeBlock A String representing the code block to translate.
	 * @param actionPagesForErrorMessages A Map of Action names to Pages to resolve language
	 *   errors.
	 * @param aFUA The FirstUseAssembler that will contain the context in which
	 *   the edit expression is to be generated.
	 * @param aSupportLinkedReference If the expression supports reference to linked
	 *   properties defined in Reql (true) or not (false).
	 * @param aErrorList List for containing formatted error messages.
	 * @return A String representing the Java source code which evaluates to the same value
	 *   as the supplied code block.
	 */
	public static String translateCodeBlock(String aCodeBlock, Map<String, ClipboardPage> actionPagesForErrorMessages,
			FirstUseAssembler aFUA, boolean aSupportLinkedReference, List<String> aErrorList) {
		return TranslatorHarness.translateCodeBlockDispatch(aCodeBlock, actionPagesForErrorMessages, aFUA,
				aSupportLinkedReference, aErrorList);
	}

	/**
	 * Converts a Pega Rules code block (code with multiple statements, such as found in a Map Value record) into
	 * intermediate nodes.
	 * 
	 * @param aCodeBlock A String representing the code block to translate.
	 * @param actionPagesForErrorMessages A Map of Action names to Pages to resolve language errors.
	 * @param aFUA The FirstUseAssembler that will contain the context in which the edit expression is to be generated.
	 * @param aSupportLinkedReference If the expression supports reference to linked properties defined in Reql (true) or
	 *          not (false).
	 * @param aErrorList List for containing formatted error messages.
	 * @param aExprParserConfig Helps to decide what antlr version parser should use
	 * @return An ILNode representing the Java source code which evaluates to the same value as the supplied code block.
	 * @throws ILGenerationException IL-nodes generation exception
	 * @throws ConfigurationParserException rule configuration exception
	 */
	public static ILNode translateCodeBlockIL(String aCodeBlock, Map<String, ClipboardPage> actionPagesForErrorMessages,
			FirstUseAssembler aFUA, boolean aSupportLinkedReference, List<String> aErrorList,
			ExpressionParserConfig aExprParserConfig) throws ILGenerationException, ConfigurationParserException {
		return TranslatorHarness.translateCodeBlockILDispatch(aCodeBlock, actionPagesForErrorMessages, aFUA,
				aSupportLinkedReference, aErrorList, aExprParserConfig);
	}

	/**
	 * Takes a string and reformats it so that it can be written out into the assembled
	 * Java source as a Java string: it escapes quotes, backslashes and line breaks.
	 *
	 * @param aExpression An Pega Rules expression; quotes already preceded by a
	 *                    backslash are left as they are.
	 * @return The supplied expression, suitable for writing to FirstUseAssembler.
	 */
	public static String formatAsJavaString(String aExpression) {
		// Process the string received from upstream to make it compile-friendly.
		StringBuilder fixMessage = StringBuilderFactory.acquire(aExpression
				.length() + 16);
		// The 16 spare characters in the initial capacity cover a few added backslashes; more
		// quotes than that only make the builder grow. A null expression throws before any builder
		// is acquired.
		char[] msgChars = aExpression.toCharArray();
		for (int idx = 0; idx < msgChars.length; ++idx) {
			char ch = msgChars[idx];
			if (ch == '\"') {
				// A quote is escaped unless the character just before it is a backslash, so input
				// already escaped is not escaped twice; for example, a"b becomes a\"b while a\"b
				// is left as it is.
				if ((idx > 0 && msgChars[idx - 1] != '\\') || idx == 0)
					fixMessage.append("\\\"");
				else
					fixMessage.append("\"");
			} else if (ch == '\\') {
				// A backslash before a quote stays single, as the quote rule above relies on it.
				if (idx + 1 < msgChars.length && msgChars[idx + 1] == '\"')
					fixMessage.append('\\');
				else
					fixMessage.append("\\\\");
			} else if (ch == '\n')
				fixMessage.append("\\n");
			else if (ch == '\r')
				fixMessage.append("\\r");
			else
				fixMessage.append(ch);
		}

		// The result must be copied out before the builder is released, because the released
		// builder can be handed out again and overwritten.
		String result = fixMessage.substring(0, fixMessage.length());
		// Every acquire is matched by this release; an exception thrown inside the loop would skip
		// it, since there is no finally block.
		StringBuilderFactory.release(fixMessage);
		return result;
	}

	/**
	 * Takes a string and reformats it so that it can be written out into the assembled
	 * Java source as a Java string which is safe for HTML rendering.
	 *
	 * @param aExpression An Pega Rules expression; quotes already preceded by a
	 *                    backslash are left as they are.
	 * @return The supplied expression, suitable for writing to FirstUseAssembler.
	 */
	public static String formatAsJavaAndHTMLString(String aExpression) {
		// Process the string received from upstream to make it compile-friendly.
		StringBuilder fixMessage = StringBuilderFactory.acquire(aExpression
				.length() + 64);
		// The 64 spare characters allow for a handful of entity replacements, each of which adds
		// up to four characters, as & becomes &amp;.
		char[] msgChars = aExpression.toCharArray();
		for (int idx = 0; idx < msgChars.length; ++idx) {
			char ch = msgChars[idx];
			switch (ch) {
			case '\"':
				// The same escaping rule for quotes as in formatAsJavaString: only quotes not
				// already preceded by a backslash get one added.
				if ((idx > 0 && msgChars[idx - 1] != '\\') || idx == 0)
					fixMessage.append("\\\"");
				else
					fixMessage.append("\"");
				break;
			// The HTML replacements are single-pass per character, so a bare ampersand becomes
			// &amp; but an existing entity such as &lt; is escaped again to &amp;lt;.
			case '<':
				fixMessage.append("&lt;");
				break;
			case '>':
				fixMessage.append("&gt;");
				break;
			case '&':
				fixMessage.append("&amp;");
				break;
			default:
				fixMessage.append(ch);
			}
		}

		// Copy first, then release, for the same reason as in formatAsJavaString.
		String result = fixMessage.substring(0, fixMessage.length());
		StringBuilderFactory.release(fixMessage);
		return result;
	}
}
