/*
 * Each constant holds one fixed message, and toString returns that message instead of the
 * constant's name, so printing or concatenating a constant gives its text.
 */
package com.lanritec.platform.coreassemblers.when;

/**
 * The errors a when rule's conditions and logic line are checked for, each with the message
 * registered against the rule.
 */
public enum WhenConstant {
    LogicLineInvalid("The logic line is not a valid expression of condition labels"),
    ConditionValue1Blank("The condition has no value"),
    InvalidLabelName("The condition label is not a valid label name"),
    DuplicateLabelDeclaration("The condition label is declared more than once"),
    LabelNotDefined("A label of the logic line is not defined by a condition, or a condition's label is not used in the logic line");

    private final String mMessage;

    WhenConstant(String aMessage) {
        mMessage = aMessage;
    }

    /**
     * name() still gives the constant's identifier, which valueOf needs for a lookup.
     */
    @Override
    public String toString() {
        return mMessage;
    }
}
