/*
 * Converts the filter logic to postfix with a shunting-yard pass. tokenize splits the text,
 * operands go straight to the output, and operators wait on a stack. An operator is released by a
 * later operator of the same or lower precedence, by a closing parenthesis, or by the end of the
 * input.
 */
package com.lanritec.platform.datastore.query.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Turns the filter logic of a query ("A AND (B OR NOT C)": filter labels joined by AND, OR and
 * NOT, with parentheses) into postfix order ("A", "B", "C", "NOT", "OR", "AND"), in which each
 * operator follows the operands it takes. NOT binds tighter than AND, and AND tighter than OR;
 * operators of one level group from the left. Operators come out in upper case, labels as given.
 */
public class PostFixLogicConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String AND = "AND";
    private static final String OR = "OR";
    private static final String NOT = "NOT";
    private static final String OPEN = "(";
    private static final String CLOSE = ")";

    /**
     * @param aLogic the filter logic
     * @return its tokens in postfix order
     * @throws IllegalArgumentException when the parentheses do not match
     */
    public List<String> getPostfixLogic(String aLogic) {
        List<String> output = new ArrayList<>();
        Deque<String> operators = new ArrayDeque<>();
        for (String token : tokenize(aLogic)) {
            // Operators are matched in any case, so a label spelled and, or or not would be read
            // as an operator.
            String upper = token.toUpperCase(Locale.ROOT);
            if (OPEN.equals(token)) {
                operators.push(OPEN);
            } else if (CLOSE.equals(token)) {
                // Releases every operator back to the matching open parenthesis, which is then
                // dropped. If no open parenthesis is on the stack, the input has a stray closing
                // one.
                while (!operators.isEmpty() && !OPEN.equals(operators.peek())) {
                    output.add(operators.pop());
                }
                if (operators.isEmpty()) {
                    throw new IllegalArgumentException("Unbalanced ')' in filter logic: " + aLogic);
                }
                operators.pop();
            } else if (NOT.equals(upper)) {
                // unary and right-associative: nothing is popped before it
                operators.push(NOT);
            } else if (AND.equals(upper) || OR.equals(upper)) {
                // Operators of equal or higher precedence are popped first, so equal ones group
                // from the left. For example, A AND B OR C gives A, B, AND, C, OR, because OR
                // finds AND (2 ≥ 1) on the stack. A NOT (3) on top is popped too, so NOT A AND B
                // gives A, NOT, B, AND.
                while (!operators.isEmpty() && !OPEN.equals(operators.peek())
                        && precedence(operators.peek()) >= precedence(upper)) {
                    output.add(operators.pop());
                }
                operators.push(upper);
            } else {
                output.add(token);
            }
        }
        // Whatever is left is appended in stack order. An open parenthesis still on the stack here
        // never had a matching closing one.
        while (!operators.isEmpty()) {
            String operator = operators.pop();
            if (OPEN.equals(operator)) {
                throw new IllegalArgumentException("Unbalanced '(' in filter logic: " + aLogic);
            }
            output.add(operator);
        }
        return output;
    }

    /**
     * Never asked about an open parenthesis, because both loops stop at one first. OR and any
     * other text get 1.
     */
    private static int precedence(String aOperator) {
        switch (aOperator) {
            case NOT:
                return 3;
            case AND:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Splits at white space and around parentheses.
     */
    private static List<String> tokenize(String aLogic) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // A parenthesis ends a token even without spaces; for example, A AND(B) gives A, AND, (,
        // B, ). Runs of white space produce no empty tokens. Null logic throws a
        // NullPointerException here.
        for (char c : aLogic.toCharArray()) {
            if (Character.isWhitespace(c) || c == '(' || c == ')') {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
