package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The PRErrorNodeInfo class stores information for an expression placeholder added during parsing if an error was
 * encountered.
 */
public class PRErrorNodeInfo extends PRNodeInfo {

    /**
     * The version identifier assigned to this class
     */
    private static final String VERSION = ModuleVersion.register("$Id: PRErrorNodeInfo.java 42614 2012-12-31 15:22:24Z devuser $");

    private String mExpression;

    private String mDefaultMessage;

    private List mErrorList;

    /**
     * Allocate an instance of PRErrorNodeInfo, which represents an expression placeholder which will be added during
     * parsing if an error was encountered.
     * 
     * @param aContext
     *            The AssemblyContext.
     * @param aDefaultMessage
     *            The default message that will be used if an error occurs.
     * @return The PRErrorNodeInfo instance.
     */
    public static PRErrorNodeInfo getInstance(AssemblyContext aContext, String aDefaultMessage) {

        // OBJECT is the fallback when the context has a non-blank expression; a null or blank
        // expression switches it to STRING below.
        TypeCodesJavaImpl fallbackTypeJava = TypeCodesJavaImpl.OBJECT;
        String theExpression = aContext.getExpression();

        if (theExpression == null || theExpression.trim().length() <= 0) {
            // A whitespace-only expression is stored as null, so getExpression never returns blank
            // text.
            theExpression = null;
            fallbackTypeJava = TypeCodesJavaImpl.STRING;
        }

        PRErrorNodeInfo node = new PRErrorNodeInfo();

        // Set variables.

        node.mExpression = theExpression;
        node.mDefaultMessage = aDefaultMessage;
        // The error list is copied, so errors added to the context afterwards do not show up in
        // this node; a null list stays null.
        node.mErrorList = (aContext.getErrorList() == null) ? null : new ArrayList(aContext.getErrorList());

        boolean haveExpectedTypeInfo = aContext.hasExpectedTypeInfo();
        TypeCodesJavaImpl varTypeJava = fallbackTypeJava;
        if (haveExpectedTypeInfo) {
            varTypeJava = aContext.getExpectedJavaType();
        }

        // Note that it is possible for haveExpectedTypeInfo to be set, but for
        // the returned java type to be a null value.
        //
        if ((!haveExpectedTypeInfo) || (varTypeJava == null)) {
            // If the expected type is not known at all, use type clipboard_property.
            varTypeJava = TypeCodesJavaImpl.CLIPBOARD_PROPERTY;
        } else {
            // An expected type of "Unknown" is replaced by our "fallback" Java type.
            if (varTypeJava == TypeCodesJavaImpl.UNKNOWN)
                varTypeJava = fallbackTypeJava;
        }

        // All type fields come from the one chosen Java type: no expected type, or a null one,
        // gives CLIPBOARD_PROPERTY, and UNKNOWN gives the fallback.
        node.setJavaType(varTypeJava);
        node.setPegaType(varTypeJava.getPegaType());
        node.setPromotedJavaType(varTypeJava);
        // Reads back the Pega type just set, so the promoted Pega type always equals the plain
        // one.
        node.setPromotedPegaType(node.getPegaType());
        node.setMode(varTypeJava.getMode());

        return node;

    }

    // ******* PRErrorNodeInfo INSTANCE METHODS *******

    public String getExpression() {
        return mExpression;
    }

    public String getDefaultMessage() {
        return mDefaultMessage;
    }

    public List getErrorList() {
        return mErrorList;
    }

    // No analysis page is produced for an error node.
    @Override
    public ClipboardPage generateAnalysisPage() {
        return null;
    }

    // Return a string representation of the error
    @Override
    public String describe(int aLevel) {
        StringBuilder returnValue = new StringBuilder(256);
        Constants.tabs(returnValue, aLevel);
        returnValue.append("[PRErrorNode] ").append(mDefaultMessage == null ? "" : mDefaultMessage).append("\n");
        return returnValue.toString();
    }

    /**
     * Return a string representation of the error.
     */
    public String toString() {
        StringBuilder returnValue = new StringBuilder(256);
        returnValue.append("[PRErrorNode] ").append(mDefaultMessage == null ? "" : mDefaultMessage).append("\n");

        // Errors are appended after the message with no separator between them.
        if ((mErrorList != null) && (mErrorList.size() > 0)) {
            for (Iterator iterator = mErrorList.iterator(); iterator.hasNext();) {
                returnValue.append(iterator.next());
            }
        }

        return returnValue.toString();
    }

}
