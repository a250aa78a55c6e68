/*
 * Describes the stored shape of a decision tree as nested schema types. Logic is the recursive
 * node: its pyLogic list holds child Logic entries, so the top-level pyLogic list is the set of
 * root branches, and each branch can nest further to any depth. AdditionalReturnAction serves both
 * as the per-branch property sets inside Logic and as the tree-level pyPropertySets list. Allowed
 * values, preset properties and feature flags follow the same location-based pattern as the
 * decision table schema, and getters return the location objects themselves, not their contents.
 */
package com.lanritec.platform.coreassemblers.decisiontree;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.GroupLocation;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.coreassemblers.schema.CircumstancedSchema;

/**
 * Data structure for decision tree
 */

@Schema
public class DecisionTreeSchema extends CircumstancedSchema {

    static final private String VERSION = ModuleVersion.register("$Id:$");

    /**
     * One branch of the tree, pairing an expression with an action, a result, child branches and
     * property sets of its own.
     */
    @Schema
    static public class Logic {

        public Logic() {
        }

        /** Expression purpose */

        ValueLocation<String> pyExpressionPurpose;

        /** Expression */

        ValueLocation<String> pyExpression;

        /** Action of the branch */

        ValueLocation<String> pyAction;

        /** The Default Result if the expression is met */

        ValueLocation<String> pyResult;

        /** Nested logic */

        ListLocation<Logic> pyLogic;

        /** Property sets section */

        ListLocation<AdditionalReturnAction> pyPropertySets;

        /**
         * Property sets belonging to this branch only; the tree-level list of the same type is
         * read through getPropertySets on the outer class.
         */
        public ListLocation<AdditionalReturnAction> getPyPropertySets() {
           return pyPropertySets;
        }

        public ValueLocation<String> getExpression() {
            return pyExpression;
        }

        public ValueLocation<String> getExpressionPurpose() {
            return pyExpressionPurpose;
        }

        public ValueLocation<String> getResult() {
            return pyResult;
        }

        /**
         * Returns the child branches; code that walks the whole tree has to recurse through this
         * list, since each child is again a Logic.
         */
        public ListLocation<Logic> getNestedLogic() {
            return pyLogic;
        }

        public ValueLocation<String> getAction() {
            return pyAction;
        }
    }

    /**
     * Holds three flag locations, of which only pyAllowedToEvaluate has a getter here; the other
     * two are reachable only as package-private fields.
     */
    @Schema
    static public class DecisionTreeFeature {
        ValueLocation<String> pyAllowedToEvaluate;
        ValueLocation<String> pyAllowedToChangePropSet;
        ValueLocation<String> pyAllowedToCallDecision;

        public ValueLocation<String> getAllowedToEvaluate() {
            return pyAllowedToEvaluate;
        }

    }

    /** The Decision Tree Allowed Result */

    ValueLocation<String> pyAllowedResultsProperty;

    public ValueLocation<String> getPyAllowedResultsProperty() {
        return pyAllowedResultsProperty;
    }

    /**
     * Holds a property name and value, but only the name has a getter in this class.
     */
    @Schema
    static public class PresetProperty {
        ValueLocation<String> pyPropertiesName;
        ValueLocation<String> pyPropertiesValue;

        public ValueLocation<String> getPropertyName(){ return pyPropertiesName;}
    }

    /** Initial property sets */

    ListLocation<PresetProperty> pyInitialPropSet;

    public ListLocation<PresetProperty> getPyInitialPropSet() {
        return pyInitialPropSet;
    }

    /**
     * Same as the decision table's AllowedValues minus the pz-prefixed flag: a permitted value and
     * its property sets.
     */
    @Schema
    static public class AllowedValues {
        ValueLocation<String> pyAllowedValue;
        ListLocation<PropertySet> pyPropertySet;

        public ValueLocation<String> getAllowedValue() {
            return pyAllowedValue;
        }
        public ListLocation<PropertySet> getPropertySet() {
            return pyPropertySet;
        }
    }


    /** Allowed results */

    ListLocation<AllowedValues> pyAllowedValues;

    public ListLocation<AllowedValues> getAllowedValues() {
        return pyAllowedValues;
    }

    /** List of conditional results */

    ListLocation<Logic> pyLogic;

    /**
     * Returns the root branches of the tree; each root may nest more branches, reached through
     * getNestedLogic.
     */
    public ListLocation<Logic> getLogic() {
        return pyLogic;
    }

    /** The simple result that is returned if no criteria are met */

    ValueLocation<String> pyDefaultReturn;

    public ValueLocation<String> getDefaultReturn() {
        return pyDefaultReturn;
    }

    /** The Default Action if the result is not found */

    ValueLocation<String> pyDefaultAction;

    public ValueLocation<String> getDefaultAction() {
        return pyDefaultAction;
    }

    /** List of Property Sets */

    @Schema
    static public class AdditionalReturnAction {
        /**
         * An expression and its purpose plus a property name/value pair. The getters drop the
         * Expression prefix, so getPropertyValue returns pyExpressionPropertyValue and
         * getPropertyName returns pyExpressionPropertyName.
         */
        ValueLocation<String> pyExpressionPurpose;
        ValueLocation<String> pyExpression;
        ValueLocation<String> pyExpressionPropertyValue;
        ValueLocation<String> pyExpressionPropertyName;

        public ValueLocation<String> getPropertyValue() {
            return pyExpressionPropertyValue;
        }

        public ValueLocation<String> getPropertyName() {
            return pyExpressionPropertyName;
        }

        public ValueLocation<String> getPyExpression() {
            return  pyExpression;
        }

        public ValueLocation<String> getPyExpressionPurpose() {
            return pyExpressionPurpose;
        }

    }

    /**
     * Tree-level property sets, which share the AdditionalReturnAction type with the per-branch
     * lists inside Logic.
     */
    ListLocation<AdditionalReturnAction> pyPropertySets;

    public ListLocation<AdditionalReturnAction> getPropertySets() {
        return pyPropertySets;
    }

    /** Input type of the decision tree */

    ValueLocation<String> pyInputType;

    public ValueLocation<String> getInputType() {
        return pyInputType;
    }

    /** The Default Property of the Decision Tree
     *
     */

    ValueLocation<String> pyDefaultProperty;

    public ValueLocation<String> getDefaultProperty() {
        return pyDefaultProperty;
    }

    /** The redirect rule */

    ValueLocation<String> pyRedirectRule;

    public ValueLocation<String> getRedirectRule() {
        return pyRedirectRule;
    }

    /** Feature restrictions */

    GroupLocation<DecisionTreeFeature> pyDelegatedRestrictions;

    /**
     * Name/value pair used by AllowedValues.pyPropertySet; unlike AdditionalReturnAction it
     * carries no expression.
     */
    @Schema
    static public class PropertySet {
        ValueLocation<String> pyPropertiesName;
        ValueLocation<String> pyPropertiesValue;

        public ValueLocation<String> getPropertiesName() {
            return pyPropertiesName;
        }

        public ValueLocation<String> getPropertiesValue() {
            return pyPropertiesValue;
        }
    }

    ValueLocation<String> pyDecisionTreeName;

    public ValueLocation<String> getDecisionTreeName(){ return pyDecisionTreeName;}

}
