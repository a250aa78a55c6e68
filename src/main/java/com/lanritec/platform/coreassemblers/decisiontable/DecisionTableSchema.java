/*
 * Describes the stored shape of a decision table as a tree of schema types. The table holds
 * columns, result strings, allowed values, preset property sets and one group of feature flags,
 * and each column holds its own conditions plus per-row OR alternatives. Fields are location
 * objects: ValueLocation for one value, ListLocation for repeated entries and GroupLocation for
 * one nested group. Getters return those objects rather than their contents. Only getConditions
 * inspects what a location holds; every other getter passes its field through unchanged, null
 * included.
 */
package com.lanritec.platform.coreassemblers.decisiontable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.GroupLocation;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.coreassemblers.schema.CircumstancedSchema;

/**
 * Data structure for decision table
 */

@Schema
public class DecisionTableSchema extends CircumstancedSchema {

    /**
     * Runs ModuleVersion.register once, during class initialization, and keeps the returned string
     * in this constant.
     */
    static final private String VERSION = ModuleVersion.register("$Id:$");

    /**
     * One condition column of the table: the column-wide settings sit in single-value locations,
     * while pyCondition and pyOrConditions hold the per-row entries.
     */
    @Schema
    static public class Column {

        /**
         * Assigns none of the location fields, so each one stays null until something sets it.
         */
        public Column() {
        }

        /** Data type of the column */

        ValueLocation<String> pyColumnDataType;

        /** Default operator of the column */

        ValueLocation<String> pyDefaultOperator;

        /**
         * The range and access settings are String locations, and nothing in this class turns them
         * into booleans or numbers, so readers must interpret the text themselves.
         */
        ValueLocation<String> pyUseRangeMax;

        ValueLocation<String> pyHasAccess;

        ValueLocation<String> pyUseRange;

        /** Property evaluated by the column */

        ValueLocation<String> pyProperty;

        /** Conditions of the column */

        ListLocation<String> pyCondition;

        /** Rows specification with more conditions */

        ListLocation<OrCondition> pyOrConditions;

        public ValueLocation<String> getColumnDataType() {
            return pyColumnDataType;
        }

        public ValueLocation<String> getDefaultOperator() {
            return pyDefaultOperator;
        }

        public ValueLocation<String> getUseRangeMax() {
            return pyUseRangeMax;
        }

        public ValueLocation<String> getHasAccess(){ return pyHasAccess;}

        public ValueLocation<String> getUseRange(){ return pyUseRange;}

        public ValueLocation<String> getProperty(){ return pyProperty; }

        /**
         * Unlike the other getters, this one checks the location's content and throws
         * UnsupportedOperationException when value() returns null. If the pyCondition field itself
         * is null, the value() call fails with a NullPointerException first.
         */
        public ListLocation<String> getConditions() {
            if (pyCondition.value() == null ) {
                throw new UnsupportedOperationException("pyCondition not present");
            }
            return pyCondition;
        }

        public ListLocation<OrCondition> getOrConditions() {
            return pyOrConditions;
        }
    }


    /** Contain OR conditions for each row */

    @Schema
    static public class OrCondition {

        public OrCondition() {
        }

        /** Rownum defines row number used in correspondence with OrCondition */

        ValueLocation<String> pyRowNum;

        /**
         * Alternative condition strings for the single row named by pyRowNum, which is kept as
         * text rather than as a number.
         */
        ListLocation<String> pyOrCondition;

        public ValueLocation<String> getRowNum(){ return pyRowNum;}

        public ListLocation<String> getOrCondition() {
           return pyOrCondition;
        }
    }

    /**
     * One permitted result value together with the property sets listed for it; the pz-prefixed
     * flag is a String location like the rest, not a boolean.
     */
    @Schema
    static public class AllowedValues {

        ValueLocation<String> pzIsAllowedResultsPropSetExist;

        ValueLocation<String> pyAllowedValue;

        ListLocation<PropertySet> pyPropertySet;

        public ValueLocation<String> getIsAllowedResultsPropSetExist(){ return pzIsAllowedResultsPropSetExist;}

        public ValueLocation<String> getAllowedValue() {
            return pyAllowedValue;
        }

        public ListLocation<PropertySet> getPropertySet() {
            return pyPropertySet;
        }

    }

    /**
     * A name/value pair for a property to set, with the expression-builder text stored beside it.
     */
    @Schema
    static public class PropertySet {

        ValueLocation<String> pyExpressionBuilder;

        ValueLocation<String> pyPropertiesName;

        ValueLocation<String> pyPropertiesValue;

        public ValueLocation<String> getExpressionBuilder() {
            return pyExpressionBuilder;
        }

        public ValueLocation<String> getPropertiesName() {
            return pyPropertiesName;
        }

        public ValueLocation<String> getPropertiesValue() {
            return pyPropertiesValue;
        }

    }

    /**
     * The feature flags can be read two ways: the fields are public, and each one also has a
     * getter that returns the same location object, so both routes give identical results.
     */
    @Schema
    static public class Features {
        public ValueLocation<String> pyAllowedToChangeRows;
        public ValueLocation<String> pyAllowedToChangeColumns;
        public ValueLocation<String> pyAllowedToChangePropSets;
        public ValueLocation<String> pyAllowedToReturnValues;
        public ValueLocation<String> pyAllowedToBuildExpressions;
        public ValueLocation<String> pyEvaluateAllRows;

        public ValueLocation<String> getAllowedToChangeRows() {
            return pyAllowedToChangeRows;
        }

        public ValueLocation<String> getAllowedToChangeColumns() {
            return pyAllowedToChangeColumns;
        }

        public ValueLocation<String> getAllowedToChangePropSets() {
            return pyAllowedToChangePropSets;
        }

        public ValueLocation<String> getAllowedToReturnValues() {
            return pyAllowedToReturnValues;
        }

        /**
         * The singular method name returns the plural-named pyAllowedToBuildExpressions field.
         */
        public ValueLocation<String> getAllowedToBuildExpression() {
            return pyAllowedToBuildExpressions;
        }

        public ValueLocation<String> getEvaluateAllRows() {
            return pyEvaluateAllRows;
        }

    }

    @Schema
    static public class PropertyColumn {

        public ValueLocation<String> pyProperty;

        public ValueLocation<String> getpropertyColumnProperty() {
            return pyProperty;
        }

    }

    /**
     * Same name/value shape as PropertySet but without expression-builder text; the table's
     * initial property sets use it.
     */
    @Schema
    static public class PresetProperty {
        public ValueLocation<String> pyPropertiesName;
        public ValueLocation<String> pyPropertiesValue;

        public ValueLocation<String> getPropertiesName() {
            return pyPropertiesName;
        }

        public ValueLocation<String> getPropertiesValue() {
            return pyPropertiesValue;
        }

    }


    /** Column list */

    ListLocation<Column> pyColumns;

    public ListLocation<Column> getColumns() {
        return pyColumns;
    }

    /** List of conditional results */

    ListLocation<String> pyResults;

    /**
     * Conditional results are plain strings in a list; nothing in this class ties an entry to a
     * column or row by index.
     */
    public ListLocation<String> getResults() {
        return pyResults;
    }


    /** The simple result that is returned if no criteria are met */

    ValueLocation<String> pyDefaultResult;

    public ValueLocation<String> getDefaultResult() {
        return pyDefaultResult;
    }

    /** The redirect rule */

    ValueLocation<String> pyRedirectRule;

    public ValueLocation<String> getRedirectRule() {
        return pyRedirectRule;
    }

    /** Feature restrictions */

    GroupLocation<Features> pyDelegatedRestrictions;

    /**
     * The feature flags live in pyDelegatedRestrictions, a single GroupLocation rather than a
     * list, and this getter is named for what the group holds rather than for the field.
     */
    public GroupLocation<Features> getFeatures() {
        return pyDelegatedRestrictions;
    }


    /** The property columns */

    ListLocation<PropertyColumn> pyPropertyColumns;

    public ListLocation<PropertyColumn> getPropertyColumns() {
        return pyPropertyColumns;
    }


    ListLocation<AllowedValues> pyAllowedValues;

    public ListLocation<AllowedValues> getAllowedValues() {
        return pyAllowedValues;
    }

    /** Property for allowed results */

    ValueLocation<String> pyAllowedResultsProperty;

    public ValueLocation<String> getAllowedResultsProperty() {
        return pyAllowedResultsProperty;
    }

    /** The Default Action if the result is not found */

    ValueLocation<String> pyDefaultAction;

    public ValueLocation<String> getDefaultAction() {
        return pyDefaultAction;
    }

    /**  List of Initial Property Sets */

    ListLocation<PresetProperty> pyInitialPropSet;

    public ListLocation<PresetProperty> getInitialPropSets() {
        return pyInitialPropSet;
    }

}
