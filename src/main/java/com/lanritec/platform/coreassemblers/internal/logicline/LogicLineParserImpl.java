/*
 * Tokenizes a logic line, checks that its operators and operands fit together, and returns the
 * tokens and the labels it found. parseExpression upper-cases the input and then calls parseE
 * repeatedly. parseE pulls tokens through peekToken and consumeToken and keeps mExprPendingCount
 * as the number of complete operands waiting to be combined; a well-formed line must leave exactly
 * one. The words AND, OR and NOT become the tokens &&, || and !, and any token that starts with a
 * letter or digit is recorded as a label. validateLabel reuses the same lexer to check a single
 * label name. Scan state lives in instance fields that each public call sets up before use, so
 * calls on one instance must not overlap, and parse errors are thrown as
 * UnsupportedOperationException.
 */
package com.lanritec.platform.coreassemblers.internal.logicline;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.coreassemblers.when.LogicLineResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs parsing and basic validation of logic lines.
 * It produces a list of the labels referenced in the expression so they can be validated.
 */
public class LogicLineParserImpl implements LogicLineParser {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String EOF = "\0";
    private static final char EOF_CHAR = '\0';

    // scan position stuff
    private int mPos;
    private char[] mExpression;

    //  parsed tokens and labels
    private List<String> mTokens;
    private List<String> mLabels;

    //  position and text of next token
    private int mNextTokenStart;
    /**
     * Lookahead token: null means none has been read yet; peekToken fills it and consumeToken
     * clears it.
     */
    private String mNextToken;
    private StringBuilder mBuf;

    // number of parsed pending expressions
    private int mExprPendingCount;


    /**
     * Produces a parse result which includes the tokens and labels of the specified expression.
     *
     * @param aExpression a logic expression
     * @return the result of the parser including the label(s) found in the expression.
     */
    @Override
    public LogicLineResult parseExpression(String aExpression) {
        mPos = 0;
        mExprPendingCount = 0;
        mNextToken = null;
        // Upper-casing first lets and/or/not be written in any case, and the recorded labels come
        // back in upper case.
        mExpression = aExpression.trim().toUpperCase().toCharArray();
        mTokens = new ArrayList<>();
        mLabels = new ArrayList<>();
        mBuf = new StringBuilder();
        // An empty or whitespace-only line is accepted and yields empty token and label lists.
        if (mExpression.length > 0) {
            while (peekToken() != EOF_CHAR) {
                parseE();
            }
            // Example: 'A B' leaves two pending operands and fails here, while 'A && B' ends with
            // exactly one.
            if (mExprPendingCount != 1) {
                parseError("Improperly formed expression", (String) null);
            }
        }
        return new LogicLineResult(mLabels, mTokens);
    }

    /**
     * Validates the specified label
     *
     * @param aLabel a label to be used as a literal proposition
     * @return true if the specified label is valid
     */
    @Override
    public boolean validateLabel(String aLabel) {
        mPos = 0;
        mExpression = aLabel.trim().toUpperCase().toCharArray();
        mBuf = new StringBuilder();
        if (mExpression.length > 0) {
            if (mPos < mExpression.length) {
                mNextTokenStart = mPos;
                // The first character must be a letter or digit. lexID then consumes the rest of
                // the run, and if it returns an operator token (for AND, OR or NOT), the label is
                // a reserved word.
                char ch = mExpression[mPos++];
                if (isLetterOrDigit(ch)) {
                    if (!isLetterOrDigit(lexID(ch).charAt(0))) {
                        parseError("is a reserved word", (String) null);
                    }
                } else {
                    parseError("begins with invalid character", (String) null);
                }
            }

            // Anything left after the run is rejected: for 'A-B', lexing stops at '-' and leaves
            // mPos at 1 of 3.
            if (mPos < mExpression.length) {
                parseError("ends with invalid character(s)", (String) null);
            }
        } else {
            parseError("no label supplied", (String) null);
        }

        // An invalid label never returns false; it always ends in a thrown exception.
        return true;
    }

    // E -> E1 E1 ...
    private void parseE() {
        // Each call parses one operand or operator form and, unless it threw, adds one to the
        // pending count at the end.
        boolean foundExpr = true;
        char ch = peekToken();
        if (isLetterOrDigit(ch)) {
            consumeToken();
        } else if (ch == '!') {
            consumeToken();

            // '!' takes one operand: parseE adds it, consumeE removes it, and the final pushE puts
            // back the negated result.
            parseE();
            consumeE("Expression following '!'");
        } else if (ch == '(') {
            consumeToken();
            char nch = peekToken();
            if (nch == ')') {
                parseError("Missing expression, found '()'", (String) null);
            } else {
                // Everything up to ')' is parsed in a loop. After ')' the count equals the count
                // after the enclosed content, because consumeE and pushE cancel.
                while (nch != ')' && nch != EOF_CHAR) {
                    parseE();
                    nch = peekToken();
                }
                if (nch == ')') {
                    consumeToken();
                    consumeE("Missing expression within '()'");
                } else
                    parseError("Missing ')'", (char) nch);
            }
        } else if (ch == '&' || ch == '|') {
            // A binary operator needs a left operand already pending. It parses one right operand
            // and consumes two, so for 'A && B' the count goes 1, 2, 0, and then 1 after pushE.
            if (haveE()) {
                consumeToken();

                parseE();
                consumeE("expected 'expr " + ch + ch + " expr'");
                consumeE("expected 'expr " + ch + ch + " expr'");

            } else {
                parseError("Missing expression before '" + ch + ch + "'", (String) null);
            }
        } else if (ch == EOF_CHAR) {
            foundExpr = false;
            parseError("Missing expression", ch);
        } else {
            parseError("Unexpected token", ch);
        }

        if (foundExpr) {
            pushE();
        }
    }

    private void parseError(String aExpected, char aFound) {
        String found = (EOF_CHAR == aFound ? "end of expression" : String.valueOf(aFound));
        parseError(aExpected, found);
    }

    /**
     * The message reports mNextTokenStart, the start of the most recently lexed token, along with
     * the whole upper-cased expression.
     */
    private void parseError(String aExpected, String aFound) {
        throw new UnsupportedOperationException("Parse error " + aExpected
                + (aFound == null ? "" : " found '" + aFound + "'")
                + " at position " + mNextTokenStart + "\n" + String.valueOf(mExpression));
    }

    private void pushE() {
        mExprPendingCount++;
    }

    private boolean haveE() {
        return mExprPendingCount > 0;
    }

    private void consumeE(String aMessage) {
        if (mExprPendingCount > 0) {
            mExprPendingCount--;
        } else {
            parseError(aMessage, (String) null);
        }
    }

    // consumes the peeked token
    private void consumeToken() {
        // Tokens are appended in order, and any token starting with a letter or digit is also a
        // label, so 'A && A' records A twice.
        if (mNextToken != null) {
            mTokens.add(mNextToken);
            if (isLetterOrDigit(mNextToken.charAt(0)))
                mLabels.add(mNextToken);
        } else {
            parseError("No token to consume...", (String) null);
        }
        mNextToken = null;
    }

    private char peekToken() {
        if (mNextToken == null) {
            mNextToken = nextToken();
        }
        // Returns only the token's first character, which is enough to tell labels, operators,
        // parentheses and the end marker apart.
        return mNextToken.charAt(0);
    }

    /**
     * Skips whitespace and returns the next token, or EOF once the input is exhausted. A real NUL
     * character in the input is neither whitespace nor a known symbol, so it is rejected rather
     * than mistaken for the end.
     */
    private String nextToken() {
        char ch;
        String token = EOF;
        while (mPos < mExpression.length) {
            mNextTokenStart = mPos;
            ch = mExpression[mPos++];
            if (Character.isWhitespace(ch)) {
                continue;
            }

            if (isLetterOrDigit(ch)) {
                token = lexID(ch);
            } else {
                switch (ch) {
                    case '!':
                    case '(':
                    case ')':
                        token = String.valueOf(ch);
                        break;
                    case '&':
                    case '|':
                        token = lexTwoCharLogicalOp(ch);
                        break;
                    default:
                        parseError("Invalid character '" + ch + "'", (String) null);
                        break;
                }
            }
            break;
        }
        return token;
    }

    // text such as ABC01A, AND, OR, NOT
    private String lexID(char aCH) {
        String token = null;
        char ch = aCH;
        mBuf.setLength(0);
        mBuf.append(ch);
        while (mPos < mExpression.length) {
            ch = mExpression[mPos++];
            // After the first character, '$' and '_' are also allowed, so 'A_1$' lexes as one
            // token.
            if (isLetterOrDigit(ch) || ch == '$' || ch == '_') {
                mBuf.append(ch);
            } else {
                mPos--;
                break;
            }
        }

        token = mBuf.toString();
        if ("AND".equals(token))
            token = "&&";
        else if ("OR".equals(token))
            token = "||";
        else if ("NOT".equals(token))
            token = "!";
        else
            verifyDoesNotContainReservedWord(token);
        return token;
    }

    // logical operators
    private String lexTwoCharLogicalOp(char aCH) {
        String token = null;
        // Only a doubled character forms an operator; '&|' or a trailing '&' fails.
        char nextCH = mPos < mExpression.length ? mExpression[mPos++] : EOF_CHAR;
        if (nextCH == aCH) {
            if (aCH == '&') {
                token = "&&";
            } else if (aCH == '|') {
                token = "||";
            }
        }
        if (token == null) {
            mPos--;
            parseError("Invalid logical operator beginning with '" + aCH + "'", (String) null);
        }
        return token;
    }

    /**
     * Rejects identifiers that start or end with AND, OR or NOT without being exactly that word.
     * For example, 'ANDREW' starts with AND, and 'COLOR' has OR at index 3, which equals its
     * length minus 2.
     */
    private void verifyDoesNotContainReservedWord(String aToken) {
        int ucLen = aToken.length();
        int posAND = aToken.indexOf("AND");
        int posOR = aToken.indexOf("OR");
        int posNOT = aToken.indexOf("NOT");
        if (posAND != -1 && ucLen != 3 && (posAND == 0 || posAND == (ucLen - 3))) {
            parseError("begins/ends with reserved word 'AND'", (String) null);
        } else if (posOR != -1 && ucLen != 2 && (posOR == 0 || posOR == (ucLen - 2))) {
            parseError("begins/ends with reserved word 'OR'", (String) null);
        } else if (posNOT != -1 && ucLen != 3 && (posNOT == 0 || posNOT == (ucLen - 3))) {
            parseError("begins/ends with reserved word 'NOT'", (String) null);
        }
    }

    /**
     * Accepts ASCII upper-case letters and digits only; lower case never reaches here because the
     * input is upper-cased first.
     */
    private boolean isLetterOrDigit(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

}
