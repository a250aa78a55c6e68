/*
 * Extends a variable description with two rule lists, the rules that compute the variable and the
 * rules that use it, plus an auto-target flag. The network-class constructor of
 * VariableDescription reads these lists and the flag to derive trackability, target status and the
 * bracketed rule-key string, so rules must be added before that copy is made.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.util.collections.ListOfObject;

public class VariableDesignationImpl extends VariableDescription implements IVariableDesignation {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: VariableDesignationImpl.java,v 1.1 2007/02/26 13:36:07 devuser Exp $");

    private final ListOfObject rulesThatCompute;

    private final ListOfObject rulesThatUse;

    private boolean mAutoTarget = false;

    /**
     * Takes the path before the class name, the reverse of the superclass constructor's order, so
     * the super call rearranges the arguments.
     */
    VariableDesignationImpl(PRThread aThread, String aPropertyPath, String aClassName,
                            String aPropertyName, int aFlavor,
                            int aScope, char aEvaluationMode,
                            String aUnmodifiedPath) {
        super(aThread, aClassName, aPropertyName, aPropertyPath, aFlavor, aScope, aEvaluationMode, aUnmodifiedPath);
        this.rulesThatCompute = new ListOfObject();
        this.rulesThatUse = new ListOfObject();
    }

    public ListOfObject getRulesThatCompute() {
        return this.rulesThatCompute;
    }

    public ListOfObject getRulesThatUse() {
        return this.rulesThatUse;
    }

    boolean isAutoTarget() {
        return this.mAutoTarget;
    }

    void setAutoTarget(boolean aAutoTarget) {
        mAutoTarget = aAutoTarget;
    }

    /**
     * Adding a computing rule also marks the variable as a target; adding a using rule changes no
     * flag.
     */
    public void addRuleThatComputes(ChainingRuleDesignation rule) {
        mIsTarget = true;
        this.rulesThatCompute.add(rule);
    }

    public void addRuleThatUses(ChainingRuleDesignation rule) {
        this.rulesThatUse.add(rule);

    }

    /**
     * Overloads rather than overrides Object.equals; the strings are compared with ==, which tests
     * reference identity, and both getPropertyName calls increment access counts.
     */
    public boolean equals(IVariableDesignation vd) {
        return
                this.getFlavor() == vd.getFlavor() &&
                        this.getPropertyPath() == vd.getPropertyPath() &&
                        this.getPropertyName() == vd.getPropertyName() &&
                        this.getClassName() == vd.getClassName();
    }
}
