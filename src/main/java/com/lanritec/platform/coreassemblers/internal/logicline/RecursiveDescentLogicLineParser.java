/*
 * Turns a token list into an AST in which OR binds loosest, AND tighter and NOT tightest. build
 * runs OrExpression, which calls AndExpression, then unaryExpression, then factor. These methods
 * share two fields: symbol holds the last token read and root holds the most recently built
 * subtree, and each level reads root right after the call below it returns. Each label is replaced
 * by its condition text from the conditions map and wrapped as a true/false translatable
 * expression, and every node carries the given valueLocation.
 */
package com.lanritec.platform.coreassemblers.internal.logicline;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.coreassemblers.when.LogicLineResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to parse when condition into an AST expression
 */
public class RecursiveDescentLogicLineParser {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private LogicLineResult logicLineResult;
    private String symbol;
    private ASTExpression root;
    private Map<String,String> conditions;
    private Iterator<String> itr;
    private ValueLocation valueLocation;


    private static final String OR = "||";
    private static final String AND = "&&";
    private static final String NOT = "!";
    private static final String LEFT_PARENTHESIS = "(";
    private static final Set<String> BINARIES = new HashSet<>(Arrays.asList(OR, AND));
    private static final Set<String> UNARIES = new HashSet<>(Arrays.asList(NOT));


    /**
     * Constructor for RecursiveDescentLogicLineParser
     *
     * @param logicLineResult expression to be parsed
     * @param conditions      map of label to expression
     * @param valueLocation location used for the created AST nodes
     */
    public RecursiveDescentLogicLineParser(LogicLineResult logicLineResult, Map<String, String> conditions, ValueLocation valueLocation) {
        this.logicLineResult = logicLineResult;
        this.conditions = conditions;
        this.valueLocation = valueLocation;
    }

    /**
     * Builds the AST expression
     *
     * @return the converted AST expression
     */
    public ASTExpression build() {
        // Creates a fresh iterator for each call; an empty token list makes the first next() in
        // factor throw NoSuchElementException.
        itr = logicLineResult.getTokens().iterator();
        OrExpression();
        return root;
    }

    private void OrExpression() {
        AndExpression();
        // factor leaves the token after an operand in symbol, so this loop sees '||' without
        // reading further; 'A || B || C' builds OR(OR(A, B), C).
        while (OR.equals(symbol)) {
            ASTExpression left = root;
            AndExpression();
            ASTExpression right = root;
            root = new ASTBinaryOperation(this.valueLocation, left, right, ASTBinaryOperation.ASTBinaryOperator.OR);
        }
    }

    private void AndExpression() {
        unaryExpression();
        while (AND.equals(symbol)) {
            ASTExpression left = root;
            unaryExpression();
            ASTExpression right = root;
            root = new ASTBinaryOperation(this.valueLocation, left, right, ASTBinaryOperation.ASTBinaryOperator.AND);
        }
    }

    private void unaryExpression() {
        factor();
        // The NOT token has already been read by factor, so the operand (itself possibly negated) is read next and wrapped.
        while (NOT.equals(symbol)) {
            unaryExpression();
            ASTExpression unary = root;
            root = new ASTUnaryOperation(unary, ASTUnaryOperation.ASTUnaryOperator.NOT, this.valueLocation);
        }
    }

    private void factor() {
        symbol = itr.next();
        // For '(', the inner OrExpression ends with ')' already read into symbol by the last
        // operand's lookahead, so the next() here reads the token after the closing parenthesis.
        if (LEFT_PARENTHESIS.equals(symbol)) {
            OrExpression();
            if (itr.hasNext()) {
                symbol = itr.next();
                if (UNARIES.contains(symbol)) {
                    throw new UnsupportedOperationException("Invalid condition used in Logic Line : " + symbol);
                }
            }
            return;
        }
        // An operator token leaves root unchanged; for '!', the caller's loop then parses the
        // operand.
        if (UNARIES.contains(symbol) || BINARIES.contains(symbol)) {
            return;
        }
        // Map.get yields null for a label with no entry, and that null becomes the node's text.
        String label = conditions.get(symbol);
        root = new ASTTranslatableExpression(this.valueLocation, label, new ASTScalarType(ILScalar.TRUEFALSE));
        // Reading ahead here lets the enclosing loops test the following operator; a '!' directly
        // after an operand is rejected, as in the tokens A, !, B.
        if (itr.hasNext()) {
            symbol = itr.next();
            if (UNARIES.contains(symbol)) {
                throw new UnsupportedOperationException("Invalid condition used in Logic Line : " + symbol);
            }
        }
    }
}
