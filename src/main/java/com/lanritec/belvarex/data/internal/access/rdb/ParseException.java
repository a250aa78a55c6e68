/*
 * A checked exception carrying only a message; SQLParser includes the 1-based position of the
 * opening quote or brace.
 */
package com.lanritec.belvarex.data.internal.access.rdb;

/**
 * A syntax error in user SQL found by SQLParser; the message names the error and its position.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
