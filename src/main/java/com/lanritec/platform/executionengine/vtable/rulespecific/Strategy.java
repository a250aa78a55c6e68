/*
 * Registry that pairs each object class name with the strategy instance handling it and a flag for
 * customized data access.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

/**
 * Groups the rule-specific behavior of virtual tables by object class.
 */
public enum Strategy {
    /**
     * Each constant creates its strategy once, when the enum loads, and every lookup shares that
     * instance; none of the strategy classes has instance fields.
     */
    RULE_DECLARE_EXPRESSIONS("Rule-Declare-Expressions", true, new RDESpecificStrategy()),
    RULE_HTML_PROPERTY("Rule-HTML-Property", true, new HTMLPropertySpecificStrategy()),
    RULE_OBJ_MODEL("Rule-Obj-Model", false, new ModelSpecificStategy()),
    RULE_PARSE_XML("Rule-Parse-XML", false, new ModelSpecificStategy()),
    GENERIC(null, false, new GenericStrategy()),

    ;

    private final String objClass;
    /**
     * True only for the two classes whose strategies replace the query template.
     */
    private final boolean daoCustomized;
    private final RuleSpecificStrategy strategy;

    Strategy(String objClass, boolean daoCustomized, RuleSpecificStrategy strategy) {
        this.objClass = objClass;
        this.daoCustomized = daoCustomized;
        this.strategy = strategy;
    }

    public String getObjClassName() {
        return objClass;
    }

    public boolean isDaoCustomized() {
        return daoCustomized;
    }

    public RuleSpecificStrategy getStrategy() {
        return strategy;
    }
}
