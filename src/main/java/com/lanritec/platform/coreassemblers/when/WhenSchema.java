/*
 * Describes the When rule schema: on top of the applied-schema fields it holds the condition rows,
 * the logic line text and a block name, which WhenParser uses as the rule name when pyRuleName is
 * null. Each Condition row carries a class, label, field name, operation and first value, which
 * WhenParserHelper joins into the expression stored under the row's label.
 */
package com.lanritec.platform.coreassemblers.when;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.coreassemblers.schema.AppliedSchema;

@Schema
public class WhenSchema extends AppliedSchema {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ListLocation<Condition> pyCondition;
    /**
     * Every label used in this text must be defined by a row, and every label kept in the
     * expression map must appear here.
     */
    private ValueLocation<String> pyLogic;
    private ValueLocation<String> pyBlockName;

    public ListLocation<Condition> getCondition() {
        return pyCondition;
    }

    public ValueLocation<String> getLogic() {
        return pyLogic;
    }

    public ValueLocation<String> getBlockName() {
        return pyBlockName;
    }

    @Schema
    public static class Condition {

        /**
         * Rows whose class is not Embed-WhenConditions are left out of the expression map but
         * still go through validateCondition.
         */
        private ValueLocation<String> pxObjClass;
        private ValueLocation<String> pyConditionValue1;
        private ValueLocation<String> pyConditionLabel;
        private ValueLocation<String> pyConditionFieldName;
        private ValueLocation<String> pyConditionOperation;

        public ValueLocation<String> getObjClass() {
            return pxObjClass;
        }

        public ValueLocation<String> getConditionValue1() {
            return pyConditionValue1;
        }

        public ValueLocation<String> getConditionLabel() {
            return pyConditionLabel;
        }

        public ValueLocation<String> getConditionFieldName() {
            return pyConditionFieldName;
        }

        public ValueLocation<String> getConditionOperation() {
            return pyConditionOperation;
        }

    }
}
