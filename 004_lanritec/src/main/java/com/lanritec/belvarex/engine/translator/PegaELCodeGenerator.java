/*
 * Turns an annotated expression tree into Java source text, appending each piece to the single
 * buffer mCodeGenerated as the tree is walked. Each rule method checks the node type, walks that
 * node's children, and sets _retTree to the node's next sibling so the caller can resume there.
 * Type and value information stored on the nodes decides the output form. For example, BIG_DECIMAL
 * and STRING comparisons become compareTo or equals calls, BigDecimal constants are wrapped, and
 * value-like operands are surrounded by conversion code. The walker keeps two pieces of shared
 * state: the output buffer and oContext, which is captured by the first expression() call.
 * reference() and operand handling dereference oContext, so an expression() call with a non-null
 * context has to come first. When a rule fails, reportError records it, the walk moves on to the
 * next sibling, and any text already emitted stays in the buffer.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.NoViableAltException;
import com.lanritec.antlr.RecognitionException;
import com.lanritec.antlr.TreeParser;
import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Every node this walker visits is cast to PRAbstractSyntaxTree to reach its PRNodeInfo, so a tree
 * that mixes in plain AST nodes fails with ClassCastException. Every rule follows the same order:
 * map ASTNULL to null, match the node, walk its children, then jump back to the node and take its
 * sibling.
 */
public class PegaELCodeGenerator extends TreeParser implements PegaELCodeGeneratorTokenTypes {

    /**
     * Installs the static name table into the inherited tokenNames field, indexed by token type
     * value.
     */
    public PegaELCodeGenerator() {
        tokenNames = _tokenNames;
    }

    // Set by the first expression() call and reused for the rest of code generation.
    protected TranslatorContext oContext;
    /**
     * A single logger is shared by all instances and used only to trace reference and suffix
     * matching at info level.
     */
    private static final LogHelper oLog;

    static {
        oLog = new LogHelper(PegaELCodeGenerator.class);
    }

    /**
     * Returns the live output buffer itself rather than a snapshot, so any later rule calls on
     * this instance keep appending to the object the caller already holds.
     */
    public StringBuffer getCodeGenerated() {
        return mCodeGenerated;
    }

    /**
     * Emits one EXPRESSION node. It picks a conversion-code pair from the node's info based on
     * what kind of reference or expression the node holds. It then dispatches on the first child's
     * token type, and when the node is value-like it places the child's code between the pair's
     * prepend and append parts.
     */
    public final void expression(AST _t, TranslatorContext aContext) throws RecognitionException {
        AST expression_AST_in = _t == ASTNULL ? null : _t;

        try {
            // Only the first non-null context is kept. Nested calls from operators, unary
            // expressions, parameters and selectors pass null, and that must not clear it.
            if (oContext == null)
                oContext = aContext;
            String conversionCode[] = null;

            PRNodeInfo exprInfo;
            PRAbstractSyntaxTree exprNode = (PRAbstractSyntaxTree) expression_AST_in;

            exprInfo = exprNode.getPRNodeInfo();
            // Conversion code is always looked up, but it is written out only when the value form
            // is value-like or a parameter.
            boolean isValueLike = exprInfo.getValueForm().isValueLikeOrParam();

            // Unlike the switch below, which goes by token type, the reference test here compares
            // the first child's text with the string REFERENCE.
            String nodeType = expression_AST_in.getFirstChild().getText();
            boolean isReference = (nodeType.equals("REFERENCE"));
            if (isReference) {
                // For a reference, the first grandchild is the prefix node, and the text on its
                // info chooses which conversion applies.
                PRAbstractSyntaxTree firstNode = (PRAbstractSyntaxTree) expression_AST_in.getFirstChild().getFirstChild();

                PRNodeInfo prefixInfo = (PRNodeInfo) firstNode.getPRNodeInfo();
                String prefix = prefixInfo.getText();

                // The prefixes param and local, compared without regard to case, get parameter and
                // plain expression conversion. Any other prefix goes through reference conversion,
                // which also needs the FUA from oContext.
                if (prefix.equalsIgnoreCase("param")) {
                    conversionCode = TranslatorUtil.getParamConversionCode(exprInfo);
                } else if (prefix.equalsIgnoreCase("local")) {
                    conversionCode = TranslatorUtil.getExpressionConversionCode(exprInfo);
                } else {
                    // Marking for names only happens only when this call's own context asks for
                    // it, not the stored oContext, and only for references that are neither param
                    // nor local.
                    if (aContext != null && aContext.getRefNameOnly()) {
                        AntlrHelper.markRefNameOnlyNodes(aContext, exprNode);
                    }
                    conversionCode = TranslatorUtil.getReferenceConversionCode(exprInfo, oContext.getFUA());
                }
            } else
                conversionCode = TranslatorUtil.getExpressionConversionCode(exprInfo);

            // Prepend code is written before the child's code, so together with the append step
            // after the switch it surrounds exactly this expression's output.
            if (isValueLike) {
                StringBuffer stringbuffer = mCodeGenerated;
                String s = conversionCode[PREPEND_CODE];
                stringbuffer.append(s);
            }
            // After the match, the walk descends to the single child. An empty expression turns
            // into ASTNULL, which no case matches, so it raises NoViableAltException.
            match(_t, EXPRESSION);
            _t = _t.getFirstChild();
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case NORMAL_FUNCTION_INVOCATION:
            case NAMESPACE_QUALIFIED_FUNCTION_INVOCATION:
            case DEPRECATED_METHOD_INVOCATION:
                function(_t);
                _t = _retTree;
                break;

            case REFERENCE:
                // A null list makes reference() create a fresh one. Passing the EXPRESSION node
                // along lets prefix code generation see the enclosing expression.
                reference(_t, null, expression_AST_in, aContext);
                _t = _retTree;
                break;

            case UNARY_EXPRESSION:
                unary_expression(_t);
                _t = _retTree;
                break;

            case CONSTANT:
                constant(_t);
                _t = _retTree;
                break;

            case ASSIGN:
            case PLUS_ASSIGN:
            case MINUS_ASSIGN:
            case STAR_ASSIGN:
            case DIV_ASSIGN:
            case MOD_ASSIGN:
            case QUESTION:
            case LOR:
            case LAND:
            case EQUAL_IGNORE_CASE:
            case NOT_EQUAL:
            case EQUAL:
            case LT:
            case GT:
            case LE:
            case GE:
            case PLUS:
            case MINUS:
            case STAR:
            case DIV:
            case MOD:
            case LNOT:
                operator_rooted_tree(_t);
                _t = _retTree;
                break;

            default:
                throw new NoViableAltException(_t);
            }
            // Resuming from the saved EXPRESSION node rather than from the child's _retTree
            // ensures the caller continues right after this expression, wherever the child walk
            // ended.
            _t = expression_AST_in;
            _t = _t.getNextSibling();
            if (isValueLike) {
                StringBuffer stringbuffer1 = mCodeGenerated;
                String s1 = conversionCode[APPEND_CODE];
                stringbuffer1.append(s1);
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Emits a reference as prefix code, a dot delimiter, the suffix, and for REFERENCE-text nodes
     * a closing quote. refList collects pieces as the walk goes. A nested reference inside a
     * prefix shares the same list, so element 0 is the prefix string recorded by the innermost
     * prefix.
     */
    public final void reference(AST _t, List refList, AST expression, TranslatorContext aContext) throws RecognitionException {
        AST reference_AST_in = _t != ASTNULL ? _t : null;
        AST prefixNode = null;
        try {
            oLog.info("Matching reference");
            // Top-level callers pass null and get a fresh list. Nested calls from prefix() pass
            // their own list so that entries build up in one place.
            if (refList == null)
                refList = new ArrayList();

            // Declarative rules may replace the whole reference with aggregate code; when the
            // helper reports it handled the node, nothing else is emitted and _retTree is set to
            // the reference's next sibling.
            if (oContext.getFUA().isDeclarativeRule() || oContext.getFUA().isDeclarativeInvoked())
                if (AntlrHelper.generateReferenceForAggregate(mCodeGenerated, (PRAbstractSyntaxTree) reference_AST_in, oContext)) {
                    _retTree = reference_AST_in.getNextSibling();
                    return;
                }

            match(_t, REFERENCE);
            _t = _t.getFirstChild();
            // The prefix node is kept so that, after prefix() returns, its children can show
            // whether prefix code is needed.
            prefixNode = _t != ASTNULL ? _t : null;
            prefix(_t, refList, expression, aContext);
            _t = _retTree;
            // Every successful branch of prefix() adds at least one entry (an identifier, an
            // angular identifier, a nested reference's own prefix, or the empty-prefix entry), so
            // index 0 exists unless prefix() failed.
            String prefixStr = (String) refList.get(0);
            String fullStr = ((PRNodeInfo) ((PRAbstractSyntaxTree) (reference_AST_in)).getPRNodeInfo()).getText();
            boolean needPrefixCode = false;
            // Prefix code is skipped only when the prefix node's first child has the text CHILD
            // REFERENCE. A prefix with no children, or with an IDENT child, always gets prefix
            // code.
            if (prefixNode.getNumberOfChildren() == 0)
                needPrefixCode = true;
            else {
                String aStrprefixInfo = prefixNode.getFirstChild().getText();
                if (!aStrprefixInfo.equals("CHILD REFERENCE"))
                    needPrefixCode = true;
            }
            if (needPrefixCode) {
                // The final flag tells the helper whether this call came with a caller context.
                // Calls coming through operator operands always pass null here, so the flag is
                // false for them.
                String prefixCode = AntlrHelper.generateReferencePrefixCode((PRAbstractSyntaxTree) reference_AST_in, prefixStr, fullStr, oContext, (PRAbstractSyntaxTree) expression, aContext != null);
                mCodeGenerated.append(prefixCode);
            }
            prefixStr = (String) refList.get(0);
            // The dot delimiter goes after the prefix code and before any suffix text, so these
            // calls must stay in this order.
            AntlrHelper.generateReferenceDelimiterDot(mCodeGenerated, prefixStr, fullStr);

            // suffix() gets the whole reference's node info, not the suffix node's, because
            // angular-bracket selectors are resolved against the full reference.
            suffix(_t, refList, ((PRAbstractSyntaxTree) (reference_AST_in)).getPRNodeInfo());
            _t = _retTree;
            _t = reference_AST_in;
            _t = _t.getNextSibling();
            // The closing quote is added only when the reference node's text is exactly REFERENCE,
            // and it comes after everything the suffix emitted.
            if (reference_AST_in.getText().equals("REFERENCE"))
                AntlrHelper.generateReferenceDelimiterQuote((PRAbstractSyntaxTree) reference_AST_in, mCodeGenerated, prefixStr, fullStr);
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Emits one operator node. The first operand's promoted Java type decides the form for the
     * whole node. BIG_DECIMAL and STRING comparisons use compareTo, BOOLEAN, INT and DOUBLE use
     * native operators, and other types fall back to equals for equality tests.
     */
    public final void operator_rooted_tree(AST _t) throws RecognitionException {
        AST operator_rooted_tree_AST_in = _t == ASTNULL ? null : _t;
        try {
            // Every operator except the one whose text is "=" is wrapped in parentheses. The
            // matching close is appended after the switch.
            if (!operator_rooted_tree_AST_in.getText().equals("=")) {
                mCodeGenerated.append("(");
            }
            AST aOperatortree = operator_rooted_tree_AST_in.getFirstChild();
            // Only the first child's promoted type is read. For example, a BIG_DECIMAL first
            // operand compared with anything produces a compareTo form, and it also makes
            // arithmetic append an extra closing parenthesis.
            TypeCodesJava oOperatortreeType = ((PRAbstractSyntaxTree) aOperatortree).getPRNodeInfo().getPromotedJavaType();
            boolean bigDecimalPresent = oOperatortreeType == TypeCodesJava.BIG_DECIMAL;
            boolean useCompareTo = bigDecimalPresent || oOperatortreeType == TypeCodesJava.STRING;
            boolean isTypeBID = oOperatortreeType == TypeCodesJava.BOOLEAN || oOperatortreeType == TypeCodesJava.INT || oOperatortreeType == TypeCodesJava.DOUBLE;
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            // This case walks only the first child and appends no operator text and no parentheses
            // of its own.
            case ASSIGN:
                match(_t, ASSIGN);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                break;

            // Compound assignments emit the operator ahead of their single operand
            case PLUS_ASSIGN:
            case MINUS_ASSIGN:
            case STAR_ASSIGN:
            case DIV_ASSIGN:
            case MOD_ASSIGN:
                match(_t, _t.getType());
                _t = _t.getFirstChild();
                // For compound assignments the node text comes first and then the one operand. For
                // example, node text += gives "( += x)", with the surrounding parentheses added by
                // this method.
                mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                operand_of_the_operator_rooted_tree(_t);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                break;

            // The ternary's three children are walked as full EXPRESSION nodes through
            // expression(), not as bare operands. With node text ? the output is "(c ? a : b)",
            // with c, a and b standing for each child's code.
            case QUESTION: {
                match(_t, QUESTION);
                _t = _t.getFirstChild();
                expression(_t, null);
                AST aOprTree = _retTree;
                mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                expression(aOprTree, null);
                aOprTree = _retTree;
                mCodeGenerated.append(" : ");
                expression(aOprTree, null);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                break;
            }

            // All three logical kinds are walked as two operands with the node text between them.
            // If a second child is absent, the operand rule gets null, records an error in
            // oContext and emits nothing for it.
            case LOR:
            case LAND:
            case LNOT: {
                match(_t, _t.getType());
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                break;
            }

            // For STRING and STRING_BUFFER operands the output is "(a.equalsIgnoreCase(b))". The
            // closing parenthesis is written after the second operand, under the same type test.
            case EQUAL_IGNORE_CASE: {
                match(_t, EQUAL_IGNORE_CASE);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (oOperatortreeType == TypeCodesJava.STRING || oOperatortreeType == TypeCodesJava.STRING_BUFFER)
                    mCodeGenerated.append(".equalsIgnoreCase(");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (oOperatortreeType == TypeCodesJava.STRING || oOperatortreeType == TypeCodesJava.STRING_BUFFER)
                    mCodeGenerated.append(")");
                break;
            }

            // Not-equal has three output forms. BOOLEAN, INT and DOUBLE give "(a != b)" using the
            // node text. BIG_DECIMAL and STRING give "(a.compareTo(b) != 0 )". Any other type
            // gives "(!(a.equals(b)))", where the negation opens before the first operand.
            case NOT_EQUAL: {
                match(_t, NOT_EQUAL);
                _t = _t.getFirstChild();
                if (!isTypeBID && !useCompareTo)
                    mCodeGenerated.append("!(");
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (isTypeBID)
                    mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                else if (useCompareTo)
                    mCodeGenerated.append(".compareTo(");
                else
                    mCodeGenerated.append(".equals(");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (!isTypeBID) {
                    if (useCompareTo)
                        mCodeGenerated.append(") != 0 ");
                    else
                        mCodeGenerated.append("))");
                }
                break;
            }

            // Equality follows the same three forms without the negation: "(a == b)" from the node
            // text, "(a.compareTo(b) == 0 )", or "(a.equals(b))".
            case EQUAL: {
                match(_t, EQUAL);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (isTypeBID)
                    mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                else if (useCompareTo)
                    mCodeGenerated.append(".compareTo(");
                else
                    mCodeGenerated.append(".equals(");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (!isTypeBID) {
                    if (useCompareTo)
                        mCodeGenerated.append(") == 0 ");
                    else
                        mCodeGenerated.append(")");
                }
                break;
            }

            // Ordering comparisons use either compareTo or the node text as a native operator. For
            // example, BIG_DECIMAL gives "(a.compareTo(b) < 0 )", while INT gives "(a < b)". The
            // same shape is repeated for GT, LE and GE with their own sign.
            case LT: {
                match(_t, LT);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (useCompareTo)
                    mCodeGenerated.append(".compareTo(");
                else
                    mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (useCompareTo)
                    mCodeGenerated.append(") < 0 ");
                break;
            }

            // Same layout as LT, closing with "> 0" in the compareTo form.
            case GT: {
                match(_t, GT);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (useCompareTo)
                    mCodeGenerated.append(".compareTo(");
                else
                    mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (useCompareTo)
                    mCodeGenerated.append(") > 0 ");
                break;
            }

            // Same layout as LT, closing with "<= 0" in the compareTo form.
            case LE: {
                match(_t, LE);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (useCompareTo)
                    mCodeGenerated.append(".compareTo(");
                else
                    mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (useCompareTo)
                    mCodeGenerated.append(") <= 0 ");
                break;
            }

            // Same layout as LT, closing with ">= 0" in the compareTo form.
            case GE: {
                match(_t, GE);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (useCompareTo)
                    mCodeGenerated.append(".compareTo(");
                else
                    mCodeGenerated.append(" ").append(operator_rooted_tree_AST_in.getText()).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (useCompareTo)
                    mCodeGenerated.append(") >= 0 ");
                break;
            }

            // The operator text comes from TranslatorUtil and goes between the operands. For
            // BIG_DECIMAL an extra ')' follows the second operand, so the operator code has to
            // leave exactly one parenthesis open for the output to balance.
            case PLUS: {
                match(_t, PLUS);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                mCodeGenerated.append(" ").append(TranslatorUtil.getOperatorCode(PLUS, operator_rooted_tree_AST_in)).append(' ');
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (bigDecimalPresent)
                    mCodeGenerated.append(')');
                break;
            }

            case MINUS: {
                match(_t, MINUS);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                mCodeGenerated.append(" ").append(TranslatorUtil.getOperatorCode(MINUS, operator_rooted_tree_AST_in)).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (bigDecimalPresent)
                    mCodeGenerated.append(")");
                break;
            }

            case STAR: {
                match(_t, STAR);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                mCodeGenerated.append(" ").append(TranslatorUtil.getOperatorCode(STAR, operator_rooted_tree_AST_in)).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (bigDecimalPresent)
                    mCodeGenerated.append(")");
                break;
            }

            // BigDecimal division is emitted as a call taking both operands as arguments
            case DIV: {
                // For BIG_DECIMAL the operator code goes before the first operand and a comma
                // separates the operands, giving " op a,b)". Any other type gives "a op b".
                match(_t, DIV);
                _t = _t.getFirstChild();
                if (bigDecimalPresent)
                    mCodeGenerated.append(" ").append(TranslatorUtil.getOperatorCode(DIV, operator_rooted_tree_AST_in)).append(" ");
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                if (bigDecimalPresent)
                    mCodeGenerated.append(",");
                else
                    mCodeGenerated.append(" ").append(TranslatorUtil.getOperatorCode(DIV, operator_rooted_tree_AST_in)).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (bigDecimalPresent)
                    mCodeGenerated.append(")");
                break;
            }

            // Same layout as PLUS, including the extra ')' for BIG_DECIMAL.
            case MOD: {
                match(_t, MOD);
                _t = _t.getFirstChild();
                operand_of_the_operator_rooted_tree(_t);
                AST aOperand2tree = _retTree;
                mCodeGenerated.append(" ").append(TranslatorUtil.getOperatorCode(MOD, operator_rooted_tree_AST_in)).append(" ");
                operand_of_the_operator_rooted_tree(aOperand2tree);
                _t = operator_rooted_tree_AST_in;
                _t = _t.getNextSibling();
                if (bigDecimalPresent)
                    mCodeGenerated.append(")");
                break;
            }

            default:
                throw new NoViableAltException(_t);
            }
            // Closes the parenthesis opened at the top for every operator except "=".
            if (!operator_rooted_tree_AST_in.getText().equals("=")) {
                mCodeGenerated.append(")");
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Emits a constant's literal text, read from its first child before the match. When the
     * promoted type is BIG_DECIMAL, the text is wrapped. For example, NUMBER 5 becomes "new
     * BigDecimal(5)" and NUM_DOUBLE 2.5 becomes "BigDecimal.valueOf(2.5)". Other types are emitted
     * exactly as written.
     */
    public final void constant(AST _t) throws RecognitionException {
        AST constant_AST_in = _t == ASTNULL ? null : _t;
        try {
            PRAbstractSyntaxTree constantNode = (PRAbstractSyntaxTree) (constant_AST_in);
            String constantText = constantNode.getFirstChild().getText();
            TypeCodesJava oJavaType = constantNode.getPRNodeInfo().getPromotedJavaType();
            boolean bigDecimalPresent = oJavaType == TypeCodesJava.BIG_DECIMAL;
            // This default wrapper applies to any BIG_DECIMAL constant that no case below
            // replaces, including string, char and datetime tokens.
            String bdPrefix = "new BigDecimal(";

            match(_t, CONSTANT);
            _t = _t.getFirstChild();
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case UNQUOTED_STRING:
                match(_t, UNQUOTED_STRING);
                _t = _t.getNextSibling();
                break;

            case 21: // "true"
                match(_t, 21);
                _t = _t.getNextSibling();
                break;

            case 22: // "false"
                match(_t, 22);
                _t = _t.getNextSibling();
                break;

            case NUMBER:
                match(_t, NUMBER);
                _t = _t.getNextSibling();
                // Only the exact texts 0, 1 and 10 switch to the shared constants. The text is
                // emptied and the prefix opens a parenthesis, so 0 gives "(BigDecimal.ZERO)",
                // while 00 or 1.0 still gives "new BigDecimal(...)".
                if (bigDecimalPresent)
                    if (constantText.equals("0")) {
                        constantText = "";
                        bdPrefix = "(BigDecimal.ZERO";
                    } else if (constantText.equals("1")) {
                        constantText = "";
                        bdPrefix = "(BigDecimal.ONE";
                    } else if (constantText.equals("10")) {
                        constantText = "";
                        bdPrefix = "(BigDecimal.TEN";
                    }
                break;

            case CHAR_LITERAL:
                match(_t, CHAR_LITERAL);
                _t = _t.getNextSibling();
                break;

            case STRING_LITERAL:
                match(_t, STRING_LITERAL);
                _t = _t.getNextSibling();
                break;

            case NUM_FLOAT:
                match(_t, NUM_FLOAT);
                _t = _t.getNextSibling();
                // Float, long and double literals use valueOf instead of the constructor. This
                // prefix only has an effect when the promoted type is BIG_DECIMAL.
                bdPrefix = "BigDecimal.valueOf(";
                break;

            case NUM_LONG:
                match(_t, NUM_LONG);
                _t = _t.getNextSibling();
                bdPrefix = "BigDecimal.valueOf(";
                break;

            case NUM_DOUBLE:
                match(_t, NUM_DOUBLE);
                _t = _t.getNextSibling();
                bdPrefix = "BigDecimal.valueOf(";
                break;

            case DATETIME:
                match(_t, DATETIME);
                _t = _t.getNextSibling();
                break;

            default:
                throw new NoViableAltException(_t);
            }
            // All output is written after the switch, so every branch shares one place that emits
            // the text and adds the optional wrapper.
            _t = constant_AST_in;
            _t = _t.getNextSibling();
            if (bigDecimalPresent)
                mCodeGenerated.append(bdPrefix);
            mCodeGenerated.append(constantText);
            if (bigDecimalPresent)
                mCodeGenerated.append(")");
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Sends each of the three invocation kinds to its own rule. All of them write the call head
     * through AntlrHelper and then walk an EXPRESSION_LIST through parameters().
     */
    public final void function(AST _t) throws RecognitionException {
        try {
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case NORMAL_FUNCTION_INVOCATION:
                normal_invocation(_t);
                _t = _retTree;
                break;

            case NAMESPACE_QUALIFIED_FUNCTION_INVOCATION:
                namespace_qualified_invocation(_t);
                _t = _retTree;
                break;

            case DEPRECATED_METHOD_INVOCATION:
                deprecated_invocation(_t);
                _t = _retTree;
                break;

            default:
                throw new NoViableAltException(_t);
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Surrounds the operand with parentheses and a sign. Minus gives "(-x)", or "(x.negate())"
     * when the node's own (not promoted) Java type is BIG_DECIMAL. Plus gives "(x)". Not puts the
     * node's text before the operand. The sibling after the sign is walked through expression(),
     * so it has to be an EXPRESSION node.
     */
    public final void unary_expression(AST _t) throws RecognitionException {
        AST unary_expression_AST_in = _t == ASTNULL ? null : _t;

        AST minusNode = null;
        try {
            String preString = "";
            String postString = "";

            PRAbstractSyntaxTree unary_exprNode = (PRAbstractSyntaxTree) unary_expression_AST_in;

            PRNodeInfo unary_exprInfo = unary_exprNode.getPRNodeInfo();

            TypeCodesJava javaType = unary_exprInfo.getJavaType();
            boolean isDecimal = javaType == TypeCodesJava.BIG_DECIMAL;

            match(_t, UNARY_EXPRESSION);
            _t = _t.getFirstChild();
            if (_t == null)
                _t = ASTNULL;

            switch (_t.getType()) {
            case PLUS:
                match(_t, PLUS);
                _t = _t.getNextSibling();
                break;
            case MINUS:
                minusNode = _t == ASTNULL ? null : _t;
                match(_t, MINUS);

                _t = _t.getNextSibling();
                preString = minusNode.getText();

                // BigDecimal cannot use the unary minus operator
                if (isDecimal) {
                    preString = "";
                    postString = ".negate()";
                }
                break;
            case LNOT:
                AST notNode = _t == ASTNULL ? null : _t;
                match(_t, LNOT);
                _t = _t.getNextSibling();
                preString = notNode.getText();
                break;
            default:
                throw new NoViableAltException(_t);
            }

            // Order matters here: the opening parenthesis and any sign go before the operand,
            // while postString (empty or ".negate()") and the closing parenthesis go after it.
            mCodeGenerated.append("(").append(preString);

            expression(_t, null);
            _t = unary_expression_AST_in;
            _t = _t.getNextSibling();

            mCodeGenerated.append(postString).append(")");

        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    public final void normal_invocation(AST _t) throws RecognitionException {
        AST normal_invocation_AST_in = _t == ASTNULL ? null : _t;

        AST functioname = null;
        try {
            // Only normal invocations pass the real function name, read from FUNCTION_NAME's first
            // child, to parameters(), so only they can trigger the if, and, or and java handling.
            match(_t, NORMAL_FUNCTION_INVOCATION);
            _t = _t.getFirstChild();
            functioname = _t;

            match(_t, FUNCTION_NAME);
            _t = _t.getNextSibling();
            // The call head is written before any argument is walked. The arguments then follow,
            // and " )" closes the call.
            AntlrHelper.generateFunctionCall(mCodeGenerated, (PRAbstractSyntaxTree) normal_invocation_AST_in);
            parameters(_t, functioname.getFirstChild().getText());
            _t = _retTree;
            _t = normal_invocation_AST_in;
            _t = _t.getNextSibling();
            mCodeGenerated.append(" )");
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * The node must be NAMESPACE followed by FUNCTION_NAME, then the argument list. The empty name
     * makes parameters() separate every argument with " ," and trim the last one.
     */
    public final void namespace_qualified_invocation(AST _t) throws RecognitionException {
        AST namspace_qualified_invocation_AST_in = _t == ASTNULL ? null : _t;

        try {
            match(_t, NAMESPACE_QUALIFIED_FUNCTION_INVOCATION);
            _t = _t.getFirstChild();
            match(_t, NAMESPACE);
            _t = _t.getNextSibling();
            match(_t, FUNCTION_NAME);
            _t = _t.getNextSibling();
            AntlrHelper.generateFunctionCall(mCodeGenerated, (PRAbstractSyntaxTree) namspace_qualified_invocation_AST_in);
            parameters(_t, "");
            _t = _retTree;
            _t = namspace_qualified_invocation_AST_in;
            _t = _t.getNextSibling();
            mCodeGenerated.append(" )");
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Has the same node layout as the namespace-qualified form. The closing parenthesis has no
     * leading space, and any comma left at the very end of the buffer is removed first.
     */
    public final void deprecated_invocation(AST _t) throws RecognitionException {
        AST deprecated_invocation_AST_in = _t == ASTNULL ? null : _t;

        try {
            match(_t, DEPRECATED_METHOD_INVOCATION);
            _t = _t.getFirstChild();
            match(_t, NAMESPACE);
            _t = _t.getNextSibling();
            match(_t, FUNCTION_NAME);
            _t = _t.getNextSibling();
            AntlrHelper.generateFunctionCall(mCodeGenerated, (PRAbstractSyntaxTree) deprecated_invocation_AST_in);
            parameters(_t, "");
            _t = _retTree;
            _t = deprecated_invocation_AST_in;
            _t = _t.getNextSibling();
            // charAt assumes the buffer is not empty at this point. It is only a final comma, with
            // nothing after it, that gets dropped.
            char lastChar = mCodeGenerated.charAt(mCodeGenerated.length() - 1);
            if (lastChar == ',')
                mCodeGenerated.deleteCharAt(mCodeGenerated.length() - 1);

            mCodeGenerated.append(")");
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Walks each EXPRESSION argument in order, and paramNo counts those already seen. The function
     * name chooses the separators: if gives "c ? a : b", and/or give "a && b && c" or "a || b ||
     * c", and java rewrites its literal first. Any other name is cleared to empty on the first
     * argument, so every argument is then followed by " ,".
     */
    public final void parameters(AST _t, String funcName) throws RecognitionException {
        AST parameters_AST_in = (_t == ASTNULL) ? null : _t;
        int paramNo = 0;

        try {
            match(_t, EXPRESSION_LIST);
            _t = _t.getFirstChild();
            if (_t == null)
                _t = ASTNULL;

            // The loop stops at the first child that is not an EXPRESSION, or at the end of the
            // list, where a null child is read as ASTNULL.
            while (((AST) (_t != null ? _t : ASTNULL)).getType() == EXPRESSION) {
                // if/and/or are rendered as Java operators between their arguments
                if (funcName.equalsIgnoreCase("if")) {
                    switch (paramNo) {
                    // For if, separators are written before the second and third arguments. A
                    // fourth or later argument gets no separator.
                    case 1:
                        mCodeGenerated.append(" ? ");
                        break;

                    case 2:
                        mCodeGenerated.append(" : ");
                        break;

                    default:
                        break;
                    }
                } else if (funcName.equalsIgnoreCase("and")) {
                    if (paramNo != 0)
                        mCodeGenerated.append(" && ");
                } else if (funcName.equalsIgnoreCase("or")) {
                    if (paramNo != 0)
                        mCodeGenerated.append(" || ");
                } else if (funcName.equalsIgnoreCase("java")) {
                    // Strip the surrounding quotes from the embedded Java source
                    String javaCode = parameters_AST_in.getFirstChild().getFirstChild().getFirstChild().getText();
                    javaCode = javaCode.substring(1, javaCode.length() - 1);
                    String ppStr = PRPreprocessor.postProcess(javaCode);
                    // The processed text is written back into the tree so that the ordinary
                    // argument walk below emits it without its quotes.
                    parameters_AST_in.getFirstChild().getFirstChild().getFirstChild().setText(ppStr);
                } else
                    funcName = "";
                paramNo++;
                expression(_t, null);
                _t = _retTree;
                // Only the generic case adds separators after arguments. if, and, or and java keep
                // their names and never reach this branch.
                if (funcName.equals(""))
                    mCodeGenerated.append(" ,");
            }

            _t = parameters_AST_in;
            _t = _t.getNextSibling();
            // Drop the trailing " ," left after the last argument
            if (mCodeGenerated.toString().lastIndexOf(",") == (mCodeGenerated.toString().trim().length() - 1)) {
                // Example: "f(a ,b ," first loses its last comma to become "f(a ,b ", then loses
                // its last space to become "f(a ,b". The test also passes when only whitespace
                // follows that last comma.
                mCodeGenerated.deleteCharAt(mCodeGenerated.toString().lastIndexOf(","));
                mCodeGenerated.deleteCharAt(mCodeGenerated.toString().lastIndexOf(" "));
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Reads one of four prefix forms: empty, nested reference, identifier, or angular-bracket
     * identifier. It records the prefix string in aRefList and attaches a PRReferenceNodeInfo to
     * the PREFIX node. A nested reference provides its own node's info instead of a new instance.
     */
    public final void prefix(AST _t, List aRefList, AST expression, TranslatorContext aContext) throws RecognitionException {
        AST prefix_AST_in = _t == ASTNULL ? null : _t;
        AST referenceAST = null;
        AST aidAST = null;
        AST identAST = null;

        try {
            match(_t, PREFIX);
            _t = _t.getFirstChild();
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case NULL_TREE_LOOKAHEAD:
                break;

            case REFERENCE:
                referenceAST = _t == ASTNULL ? null : _t;
                reference(_t, aRefList, expression, aContext);
                _t = _retTree;
                break;

            case IDENT:
                identAST = _t;
                match(_t, IDENT);
                _t = _t.getNextSibling();
                // The identifier text is recorded in the list right away. The angular form is
                // recorded only after angular_bracketed_identifier has collapsed it, so "<", abc,
                // ">" is stored as <abc>.
                aRefList.add(identAST.getText());
                break;

            case LT:
                aidAST = _t == ASTNULL ? null : _t;
                angular_bracketed_identifier(_t);
                _t = _retTree;
                break;

            default:
                throw new NoViableAltException(_t);
            }
            _t = prefix_AST_in;
            _t = _t.getNextSibling();

            PRReferenceNodeInfo aPrefixNodeInfo = null;

            if (identAST != null) {
                String aPrefixStr = identAST.getText();
                aPrefixNodeInfo = PRReferenceNodeInfo.getInstance(aPrefixStr);
            } else {
                if (aidAST != null) {
                    aRefList.add(aidAST.getText());
                    String aPrefixStr = aidAST.getText();
                    aPrefixNodeInfo = PRReferenceNodeInfo.getInstance(aPrefixStr);
                } else {
                    if (referenceAST != null) {
                        // The nested reference's info is cast to PRReferenceNodeInfo, so a
                        // reference node carrying any other info type fails here.
                        aPrefixNodeInfo = (PRReferenceNodeInfo) ((PRAbstractSyntaxTree) (referenceAST)).getPRNodeInfo();
                    } else { // empty prefix
                        aPrefixNodeInfo = PRReferenceNodeInfo.getInstance("");
                        aRefList.add("");
                    }
                }
            }
            ((PRAbstractSyntaxTree) (prefix_AST_in)).setPRNodeInfo(aPrefixNodeInfo);
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Emits and records a suffix, which is either an IDENT or a NAME followed by a SELECTOR. A
     * selector writes name( ... ). Selectors that are not treated as optional are spliced into the
     * quoted reference as `" + expr + "`, giving for example `Items(" + x + ")`. Afterwards one
     * normalised entry is added to refList and a PRReferenceNodeInfo for the suffix text is
     * attached to the SUFFIX node.
     */
    public final void suffix(AST _t, List refList, PRNodeInfo aNodeInfo) throws RecognitionException {
        AST suffix_AST_in = _t == ASTNULL ? null : _t;
        AST nameAST = null;
        AST selectorAST = null;
        AST expressionAST = null;
        AST aidAST = null;
        AST constantAST = null;
        AST identAST = null;
        try {
            boolean bIsOptSelector = false;
            match(_t, SUFFIX);
            _t = _t.getFirstChild();
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case NULL_TREE_LOOKAHEAD:
                break;

            case NAME:
                nameAST = _t;
                match(_t, NAME);
                _t = _t.getNextSibling();
                if (_t == null)
                    _t = ASTNULL;

                switch (_t.getType()) {
                case NULL_TREE_LOOKAHEAD:
                    break;

                case SELECTOR: {
                    selectorAST = _t == ASTNULL ? null : _t;
                    match(_t, SELECTOR);
                    _t = _t.getFirstChild();

                    String suffixText = nameAST.getFirstChild().getText();

                    mCodeGenerated.append(suffixText).append('(');

                    if (((PRAbstractSyntaxTree) (selectorAST)).getNumberOfChildren() > 0) {
                        // Constant and <append>/<prepend>/<last> selectors are emitted as they are;
                        // any other selector is concatenated into the quoted reference
                        String fragmentText = selectorAST.getFirstChild().getText();
                        if ("CONSTANT".equals(fragmentText))
                            bIsOptSelector = true;
                        else if (fragmentText.startsWith("<"))
                            if ("<append>".equals(fragmentText) || "<prepend>".equals(fragmentText) || "<last>".equals(fragmentText))
                                bIsOptSelector = true;
                        if (!bIsOptSelector)
                            mCodeGenerated.append("\" + ");
                    }
                    if (_t == null)
                        _t = ASTNULL;
                    switch (_t.getType()) {
                    case NULL_TREE_LOOKAHEAD:
                        break;

                    case EXPRESSION:
                        expressionAST = _t == ASTNULL ? null : _t;
                        expression(_t, null);
                        _t = _retTree;
                        break;

                    case CONSTANT:
                        constantAST = _t == ASTNULL ? null : _t;
                        constant(_t);
                        _t = _retTree;
                        break;

                    case LT:
                        aidAST = _t == ASTNULL ? null : _t;
                        angular_bracketed_identifier(_t);
                        _t = _retTree;

                        // For an angular-bracket selector, the helper writes its code from the
                        // whole reference's info and the collapsed text. An optional EXPRESSION
                        // may follow it.
                        AntlrHelper.generateReferenceForSuffixAID(this.oContext, mCodeGenerated, aNodeInfo, aidAST.getText());

                        if (_t == null)
                            _t = ASTNULL;
                        switch (_t.getType()) {
                        case NULL_TREE_LOOKAHEAD:
                            break;

                        case EXPRESSION:
                            expression(_t, null);
                            _t = _retTree;
                            break;

                        default:
                            throw new NoViableAltException(_t);
                        }
                        break;

                    default:
                        throw new NoViableAltException(_t);
                    }
                    _t = selectorAST;
                    _t = _t.getNextSibling();
                    break;
                }

                default:
                    throw new NoViableAltException(_t);
                }

                // This closes the concatenation opened above, under the same condition, and then
                // closes the name's parenthesis whenever a selector was present.
                if (selectorAST != null && ((PRAbstractSyntaxTree) (selectorAST)).getNumberOfChildren() > 0 && !bIsOptSelector)
                    mCodeGenerated.append(" + \"");
                if (selectorAST != null)
                    mCodeGenerated.append(")");
                break;

            case IDENT:
                identAST = _t;
                match(_t, IDENT);
                _t = _t.getNextSibling();
                mCodeGenerated.append(identAST.getText());
                break;

            default:
                throw new NoViableAltException(_t);
            }
            _t = suffix_AST_in;
            _t = _t.getNextSibling();

            StringBuffer refList_str = StringBufferFactory.acquire(128);
            StringBuffer suffix_str = StringBufferFactory.acquire(128);
            PRReferenceNodeInfo suffixNodeInfo = null;
            if (nameAST != null) {
                if (nameAST != null) {
                    String name_text = nameAST.getFirstChild().getText();
                    refList_str.append(name_text);
                    suffix_str.append(name_text);
                }

                // The refList entry reduces subscripts to a standard form by type. A TEXT
                // subscript becomes Name(pzPRNodeUtil_IsGroupSubscript), an INTEGER one becomes
                // Name(1), and any other type leaves just Name. The suffix text, by contrast,
                // keeps the expression's own text appended directly.
                if (expressionAST != null) {
                    PRNodeInfo expressionNodeInfo = ((PRAbstractSyntaxTree) (expressionAST)).getPRNodeInfo();
                    TypeCodesPega exp_pegaType = ((PRExpressionNodeInfo) expressionNodeInfo).getPegaType();

                    if (exp_pegaType == TypeCodesPega.TEXT) {
                        refList_str.append('(');
                        refList_str.append("pzPRNodeUtil_IsGroupSubscript");
                        refList_str.append(')');
                    } else if (exp_pegaType == TypeCodesPega.INTEGER) {
                        refList_str.append("(1)");
                    }
                    suffix_str.append(expressionNodeInfo.getText());
                } else if (aidAST != null) {
                    refList_str.append("(").append(aidAST.getText()).append(")");
                    suffix_str.append("(").append(aidAST.getText()).append(")");
                } else if (constantAST != null) {
                    refList_str.append("(").append(constantAST.getFirstChild().getText()).append(")");
                    if (constantAST.getType() == UNQUOTED_STRING) {
                        refList_str.append("A");
                    } else if (constantAST.getType() == NUMBER) {
                        refList_str.append("1");
                    }

                    suffix_str.append("(").append(constantAST.getFirstChild().getText()).append(")");
                } else if (identAST == null) {
                    refList_str.append("()");
                    suffix_str.append("()");
                }
                // substring produces a separate String before both buffers are handed back to
                // StringBufferFactory below. Each suffix adds exactly one entry to refList.
                refList.add(refList_str.substring(0, refList_str.length()));
            } else if (identAST != null) {
                if (oLog.isInfoEnabled()) {
                    oLog.info((new StringBuffer()).append("Matched the suffix ").append(identAST.getText()).toString());
                }
                refList.add(identAST.getText());
                suffix_str.append(identAST.getText());
            }
            // The node info is built from suffix_str, which holds the name with its selector text,
            // or the bare identifier.
            suffixNodeInfo = PRReferenceNodeInfo.getInstance(suffix_str.substring(0, suffix_str.length()));

            // release created objs
            StringBufferFactory.release(refList_str);
            StringBufferFactory.release(suffix_str);

            ((PRAbstractSyntaxTree) (suffix_AST_in)).setPRNodeInfo(suffixNodeInfo);

        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Matches LT, IDENT and GT as three siblings rather than as children, and joins their trimmed
     * texts into the first node. For example, "<", abc and ">" become <abc> on the LT node, and
     * the other two are blanked. _retTree ends up at the node after GT.
     */
    public final void angular_bracketed_identifier(AST _t) throws RecognitionException {
        AST angular_bracketed_identifier_AST_in = _t == ASTNULL ? null : _t;
        AST lt = null;
        AST ident = null;
        AST gt = null;
        try {
            lt = _t;
            match(_t, LT);
            _t = _t.getNextSibling();
            ident = _t;
            match(_t, IDENT);
            _t = _t.getNextSibling();
            gt = _t;
            match(_t, GT);
            _t = _t.getNextSibling();
            // Collapse "<", identifier and ">" into the text of the first node
            StringBuffer aid = StringBufferFactory.acquire(128);
            aid.append(lt.getText().trim());
            if (ident != null) {
                aid.append(ident.getText().trim());
                ident.setText("");
            }
            if (gt != null) {
                aid.append(gt.getText().trim());
                gt.setText("");
            }
            angular_bracketed_identifier_AST_in.setText(aid.substring(0, aid.length()));
            StringBufferFactory.release(aid);
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Handles an operand the same way expression() does, but works on the operand node itself
     * instead of a child. It tests the node's own text for REFERENCE and never sets oContext or
     * marks nodes for names only. It passes a null context to reference(), so prefix code always
     * receives a false caller-context flag.
     */
    public final void operand_of_the_operator_rooted_tree(AST _t) throws RecognitionException {
        AST operand_of_the_operator_rooted_tree_AST_in = _t == ASTNULL ? null : _t;
        try {
            // Both a null operand and ASTNULL arrive here as null. The error is recorded and the
            // method returns before _retTree is assigned, so _retTree keeps the value left by the
            // previous rule.
            if (operand_of_the_operator_rooted_tree_AST_in == null) {
                oContext.addError("Encountered a null or blank operand while parsing expression");
                return;
            }

            boolean isValueLike;

            PRAbstractSyntaxTree exprNode = (PRAbstractSyntaxTree) operand_of_the_operator_rooted_tree_AST_in;

            PRNodeInfo exprInfo = exprNode.getPRNodeInfo();

            isValueLike = exprInfo.getValueForm().isValueLikeOrParam();

            String conversionCode[] = null;

            String nodeType = operand_of_the_operator_rooted_tree_AST_in.getText();
            boolean isReference = (nodeType.equals("REFERENCE"));
            if (isReference) {
                PRAbstractSyntaxTree firstNode = (PRAbstractSyntaxTree) operand_of_the_operator_rooted_tree_AST_in.getFirstChild();

                PRNodeInfo prefixInfo = (PRNodeInfo) firstNode.getPRNodeInfo();
                String prefix = prefixInfo.getText();

                if (prefix.equalsIgnoreCase("param")) {
                    conversionCode = TranslatorUtil.getParamConversionCode(exprInfo);
                } else if (prefix.equalsIgnoreCase("local")) {
                    conversionCode = TranslatorUtil.getExpressionConversionCode(exprInfo);
                } else {
                    conversionCode = TranslatorUtil.getReferenceConversionCode(exprInfo, oContext.getFUA());
                }
            } else
                conversionCode = TranslatorUtil.getExpressionConversionCode(exprInfo);

            if (isValueLike) {
                StringBuffer stringbuffer = mCodeGenerated;
                String s = conversionCode[PREPEND_CODE];
                stringbuffer.append(s);
            }

            if (_t == null)
                _t = ASTNULL;

            switch (_t.getType()) {
            case NORMAL_FUNCTION_INVOCATION:
            case NAMESPACE_QUALIFIED_FUNCTION_INVOCATION:
            case DEPRECATED_METHOD_INVOCATION:
                function(_t);
                _t = _retTree;
                break;
            case REFERENCE:
                reference(_t, null, operand_of_the_operator_rooted_tree_AST_in, null);
                _t = _retTree;
                break;

            case UNARY_EXPRESSION:
                unary_expression(_t);
                _t = _retTree;
                break;

            case CONSTANT:
                constant(_t);
                _t = _retTree;
                break;

            case ASSIGN:
            case PLUS_ASSIGN:
            case MINUS_ASSIGN:
            case STAR_ASSIGN:
            case DIV_ASSIGN:
            case MOD_ASSIGN:
            case QUESTION:
            case LOR:
            case LAND:
            case EQUAL_IGNORE_CASE:
            case NOT_EQUAL:
            case EQUAL:
            case LT:
            case GT:
            case LE:
            case GE:
            case PLUS:
            case MINUS:
            case STAR:
            case DIV:
            case MOD:
            case LNOT:
                operator_rooted_tree(_t);
                _t = _retTree;
                break;

            default:
                throw new NoViableAltException(_t);
            }

            if (isValueLike) {
                StringBuffer stringbuffer1 = mCodeGenerated;
                String s1 = conversionCode[APPEND_CODE];
                stringbuffer1.append(s1);
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            if (_t != null) {
                _t = _t.getNextSibling();
            }
        }
        _retTree = _t;
    }

    /**
     * Indexes into the two-element array from TranslatorUtil: element 0 is written before an
     * operand's code and element 1 after it.
     */
    private static final int PREPEND_CODE = 0;
    private static final int APPEND_CODE = 1;
    /**
     * All rules append to this one public buffer, starting with a capacity of 2048 that grows as
     * needed. Nothing in this class resets it, so a second walk on the same instance appends after
     * the first walk's output.
     */
    public StringBuffer mCodeGenerated = new StringBuffer(2048);
    /**
     * Names are listed by token type value. The literal types 21 and 22 that constant() matches by
     * number are at those positions here.
     */
    public static final String _tokenNames[] = { "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "EXPRESSION", "EXPRESSION_LIST", "NORMAL_FUNCTION_INVOCATION", "NAMESPACE_QUALIFIED_FUNCTION_INVOCATION", "NAMESPACE",
            "REFERENCE", "SELECTOR", "PREFIX", "SUFFIX", "NAME", "FUNCTION_NAME", "RULESET", "LIBRARY", "DEPRECATED_METHOD_INVOCATION", "UNARY_EXPRESSION", "CONSTANT", "UNQUOTED_STRING", "\"true\"",
            "\"false\"", "COMMA", "ASSIGN", "PLUS_ASSIGN", "MINUS_ASSIGN", "STAR_ASSIGN", "DIV_ASSIGN", "MOD_ASSIGN", "QUESTION", "COLON", "LOR", "LAND", "EQUAL_IGNORE_CASE", "NOT_EQUAL", "NOT_EQUAL_CARET",
            "NOT_EQUAL_ANGULAR", "EQUAL", "LT", "GT", "LE", "GE", "PLUS", "MINUS", "STAR", "DIV", "MOD", "LNOT", "LPAREN", "RPAREN", "AT", "IDENT", "LIB", "DOT", "NUMBER", "CHAR_LITERAL",
            "STRING_LITERAL", "NUM_FLOAT", "NUM_LONG", "NUM_DOUBLE", "DATETIME", "LBRACK", "RBRACK", "LCURLY", "RCURLY", "SEMI", "WS", "ESC", "EXPONENT", "FLOAT_SUFFIX" };

}
