/*
 * Leaf node holding a literal: its text, plus a constant form from which the Pega type, Java type
 * and mode are copied when the node is built. Nodes come from getInstance, which also creates the
 * shared CONSTANT_TRUE and CONSTANT_FALSE, and static blocks then set their promoted types from
 * the true/false Pega type. toString, describe and generateAnalysisPage render the node for
 * debugging and analysis.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A leaf node in the Abstract Syntax Tree. It represents a constant.
 * 
 * 
 */
public class PRConstantNodeInfo extends PRNodeInfo {
    private static final String VERSION = ModuleVersion.register("$Id: PRConstantNodeInfo.java 161957 2015-11-05 19:02:10Z DeveloperSix $");

    private TypeCodesConstantForm mConstantForm;

    private PRConstantNodeInfo() {
    }

    /**
     * Resets the base state and then drops the form, so an initialized node has no form until
     * getInstance sets one.
     */
    @Override
    public void initialize() {
        super.initialize();
        mConstantForm = null;
    }

    /**
     * Always builds a fresh node, because ni starts null. aForm must be non-null since its types
     * are read at once, and the mode comes from the Java type set just before it, so that order
     * must hold.
     */
    public static PRConstantNodeInfo getInstance(TypeCodesConstantForm aForm, String aValue) {
        PRConstantNodeInfo ni = null;

        if (ni == null) {
            ni = new PRConstantNodeInfo();
            ni.initialize();
        }

        ni.mConstantForm = aForm;
        ni.setText(aValue);

        ni.setPegaType(ni.mConstantForm.getPegaType());
        ni.setJavaType(ni.mConstantForm.getJavaType());
        ni.setMode(ni.getJavaType().getMode());

        return ni;
    }

    /**
     * Each static block runs right after the field above it is assigned, so both shared constants
     * have promoted types before any other class can use them.
     */
    public static final PRConstantNodeInfo CONSTANT_TRUE = getInstance(TypeCodesConstantForm.TRUE, "true");
    static {
        CONSTANT_TRUE.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
    }
    public static final PRConstantNodeInfo CONSTANT_FALSE = getInstance(TypeCodesConstantForm.FALSE, "false");
    static {
        CONSTANT_FALSE.setPromotedTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
    }

    public TypeCodesConstantForm getConstantForm() {
        return mConstantForm;
    }

    @Override
    public String toString(int aLevel) {
        StringBuilder returnValue = new StringBuilder();

        Constants.tabs(returnValue, aLevel);

        returnValue.append("PRConstantNode - ").append(mConstantForm == null ? "" : mConstantForm.getName())
                .append("\n");

        returnValue.append(super.toString(aLevel));

        return returnValue.toString();
    }

    @Override
    public String toString() {
        return " Text = " + getText() + " Pega type = " + getPegaType() + " Java data type = " + getJavaType();
    }

    @Override
    public String describe(int aLevel) {
        StringBuilder returnValue;

        returnValue = new StringBuilder(256);
        Constants.tabs(returnValue, aLevel);
        returnValue.append("[PRConstantNode] ").append(mConstantForm == null ? "" : mConstantForm.getName())
                .append(" -> ").append(getText()).append("\n");

        return returnValue.toString();
    }

    @Override
    public ClipboardPage generateAnalysisPage() {
        ClipboardPage cpInfo = ClipboardPageFactory.acquire();
        // Marks the page as a constant translation entry and stores the literal text; the form and
        // types are not copied onto it.
        cpInfo.putString("pxObjClass", "Embed-Translation-Constant");
        cpInfo.putString("pyText", getText());
        return cpInfo;
    }
}
