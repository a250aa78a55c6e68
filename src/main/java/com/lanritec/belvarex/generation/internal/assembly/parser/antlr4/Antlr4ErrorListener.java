/*
 * Collects every syntax error reported by the lexer or the parser into one message string and
 * remembers whether any of them came from the parser; the message string and the flag are read
 * afterwards to decide whether generation may go on.
 */
package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Gathers the syntax errors of a parse of an expression (Antlr4Interface puts it on the lexer and
 * the parser in place of the console listener). A token the lexer could not read is skipped and
 * the parse goes on; an error of the parser means the tree cannot be trusted, so no code may be
 * generated from it.
 */
class Antlr4ErrorListener extends BaseErrorListener
{
    private static final String VERSION = ModuleVersion.register("$Id: Antlr4ErrorListener.java 161957 2015-11-05 19:02:10Z SampleUser $");

    /**
     * Null until the first error arrives, which is how getAllMessages tells "no errors" apart from
     * some; neither field is ever reset.
     */
    private StringBuilder mMessages = null;
    private boolean mErrorPreventingCodeGeneration = false;

    @Override
    public void syntaxError(Recognizer<?, ?> aRecognizer, Object aOffendingSymbol, int aLine, int aCharPositionInLine, String aMsg, RecognitionException aException)
    {
        if (mMessages == null) {
            mMessages = new StringBuilder(128);
        } else {
            mMessages.append("; ");
        }
        mMessages.append("line ").append(aLine).append(':').append(aCharPositionInLine).append(' ').append(aMsg);
        // Only the parser sets the flag; lexer errors are recorded but leave it false.
        if (aRecognizer instanceof Parser) {
            mErrorPreventingCodeGeneration = true;
        }
    }

    /** The errors reported so far, or null when there were none. */
    String getAllMessages()
    {
        return mMessages == null ? null : mMessages.toString();
    }

    boolean hasErrorPreventingCodeGeneration()
    {
        return mErrorPreventingCodeGeneration;
    }
}
