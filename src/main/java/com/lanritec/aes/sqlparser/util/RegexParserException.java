/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.lanritec.aes.sqlparser.util;

/**
 * Thrown when the regular-expression parser cannot recognise a statement.
 */
public class RegexParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegexParserException(String message) {
        super(message);
    }
}
