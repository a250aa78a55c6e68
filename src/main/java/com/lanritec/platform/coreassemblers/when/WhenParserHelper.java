/*
 * Checks a When rule's condition rows and logic line, then keeps the parsed logic line and a
 * label-to-expression map for WhenParser. validate works in stages: validateCondition checks each
 * row, then the logic line is parsed with LogicLineParserImpl, then validateLabelsInLogicLine
 * matches the labels in the logic line against those defined by rows. Each problem is registered
 * on the condition list with an empty first argument and a WhenConstant message, and checking goes
 * on, so one pass can report several errors. The two fields are set only after the rows pass and
 * are never cleared, so reusing one instance can leave results from an earlier call.
 */
package com.lanritec.platform.coreassemblers.when;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.coreassemblers.internal.logicline.LogicLineParserImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WhenParserHelper {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A label holding any of these characters gets InvalidLabelName before the parser's own label
     * check is tried.
     */
    private static final char[] INVALID_CHAR_IN_LABELS = new char[]{
            '@', '#', '%', '^', '&', '*', '-', '~', '!', '?'
    };

    private LogicLineResult logicLineResult;
    private Map<String, String> expressionMap;

    public LogicLineResult getLogicLineResult() {
        return logicLineResult;
    }

    public Map<String, String> getExpressionMap() {
        return expressionMap;
    }

    /**
     * Returns false if any row is invalid, the logic line fails to parse, or its labels do not
     * match the rows; the logic line is not parsed at all unless the rows pass.
     */
    public boolean validate(ValueLocation<WhenSchema> schema) {
        ListLocation<WhenSchema.Condition> condition = schema.value().getCondition();

        boolean isValid = validateCondition(condition);
        if (isValid) {
            String pyLogic = schema.value().getLogic().value();
            try {
                // Parse failure shows up as UnsupportedOperationException; when that happens
                // expressionMap is not assigned in this call.
                this.logicLineResult = new LogicLineParserImpl().parseExpression(pyLogic);
                this.expressionMap = extractExpressionMap(condition);
                // Labels from the logic line go into a set, so a label repeated there counts once;
                // they are compared against the upper-cased keys of the expression map.
                isValid = validateLabelsInLogicLine(this.expressionMap, new HashSet<String>(this.logicLineResult.getLabels()), condition);
            } catch (UnsupportedOperationException e) {
                isValid = false;
                condition.registerError("", WhenConstant.LogicLineInvalid.toString());
            }
        }
        return isValid;
    }

    /**
     * Once isValid turns false, later rows still get the character and duplicate checks but skip
     * validateLabel, because that call sits behind the isValid test.
     */
    private boolean validateCondition(ListLocation<WhenSchema.Condition> condition) {
        boolean isValid = true;
        boolean isConditionBlank = false;
        Set<String> allLabels = new HashSet<String>();

        for (int i = 0; i < condition.value().size(); i++) {
            ValueLocation<WhenSchema.Condition> c = condition.value().get(i);
            String conditionValue1 = c.value().getConditionValue1().value();
            // A blank value1 makes the result false and skips every label check for that row, so
            // its label is not counted toward duplicates.
            if (conditionValue1 == null || conditionValue1.isEmpty()) {
                isConditionBlank = true;
                condition.registerError("", WhenConstant.ConditionValue1Blank.toString());
            } else {
                String conditionLabel = c.value().getConditionLabel().value();
                // Missing labels, and labels starting with "//" (commented out), skip every label check.
                if (conditionLabel == null || conditionLabel.startsWith("//")) {
                    continue;
                }
                // The break stops at the first bad character, so this loop adds at most one
                // InvalidLabelName error per label.
                for (int j = 0; j < INVALID_CHAR_IN_LABELS.length; j++) {
                    if (conditionLabel.indexOf(INVALID_CHAR_IN_LABELS[j]) >= 0) {
                        isValid = false;
                        condition.registerError("", WhenConstant.InvalidLabelName.toString());
                        break;
                    }
                }
                if (isValid) {
                    isValid = new LogicLineParserImpl().validateLabel(conditionLabel);
                    if (!isValid) {
                        condition.registerError("", WhenConstant.InvalidLabelName.toString());
                    }
                }
                // The duplicate check compares upper-cased labels, matching the keys built by
                // extractExpressionMap, so "a" and "A" count as duplicates.
                if (allLabels.contains(conditionLabel.toUpperCase())) {
                    isValid = false;
                    condition.registerError("", WhenConstant.DuplicateLabelDeclaration.toString());
                } else {
                    allLabels.add(conditionLabel.toUpperCase());
                }
            }
        }
        // Example: rows labelled A and a give DuplicateLabelDeclaration and false; a row with an
        // empty value1 gives false even when every label is fine.
        return isValid && !isConditionBlank;
    }

    /**
     * Keeps only rows whose class is Embed-WhenConditions; here a label containing "//" anywhere
     * is skipped, whereas validateCondition only skips labels that start with it.
     */
    private Map<String, String> extractExpressionMap(ListLocation<WhenSchema.Condition> condition) {
        Map<String, String> result = new HashMap<String, String>();

        for (int i = 0; i < condition.value().size(); i++) {
            ValueLocation<WhenSchema.Condition> c = condition.value().get(i);
            if(!"Embed-WhenConditions".equals(c.value().getObjClass().value())) {
                continue;
            }

            String conditionLabel = c.value().getConditionLabel().value();
            if(conditionLabel == null || conditionLabel.contains("//")) {
                continue;
            }
            String conditionFieldName = c.value().getConditionFieldName().value();
            String conditionOperation = c.value().getConditionOperation().value();
            String conditionValue1 = c.value().getConditionValue1().value();

            String conditionExpression;
            // Example: field "true", operation "=", value "X" gives just "X"; field ".Age",
            // operation ">", value "18" gives ".Age>18".
            if("true".equals(conditionFieldName) && "=".equals(conditionOperation)) {
                conditionExpression = conditionValue1;
            } else {
                conditionExpression = conditionFieldName + conditionOperation + conditionValue1;
            }
            // Keys are upper-cased, so labels differing only in case would share a key;
            // validateCondition reports such duplicates before this map is built.
            result.put(conditionLabel.toUpperCase(), conditionExpression);
        }
        return result;
    }

    /**
     * Adds LabelNotDefined once for each logic-line label missing from the map, and with the same
     * message once for each defined label absent from the logic line; for example, rows A and B
     * with logic "A" give one error, for B.
     */
    private boolean validateLabelsInLogicLine(Map<String, String> conditions, Set<String> labelsUsedInLogicLine, ListLocation<WhenSchema.Condition> condition) {
        boolean isValid = true;
        Set<String> definedLabels = conditions.keySet();

        if (!allLabelsAreDefined(definedLabels, labelsUsedInLogicLine)) {
            for (String label : labelsUsedInLogicLine) {
                if (!definedLabels.contains(label)) {
                    isValid = false;
                    condition.registerError("", WhenConstant.LabelNotDefined.toString());
                }
            }
        }
        if (!allDefinedLabelsAreUsed(definedLabels, labelsUsedInLogicLine)) {
            for (String label : definedLabels) {
                if (!labelsUsedInLogicLine.contains(label)) {
                    isValid = false;
                    condition.registerError("", WhenConstant.LabelNotDefined.toString());
                }
            }
        }
        return isValid;
    }

    /**
     * This and allLabelsAreDefined are plain containment tests, used above so the per-label scans
     * run only when a mismatch exists.
     */
    private static boolean allDefinedLabelsAreUsed(Set<String> definedLabels, Set<String> labelsUsedInLogicLine) {
        return labelsUsedInLogicLine.containsAll(definedLabels);
    }

    private static boolean allLabelsAreDefined(Set<String> definedLabels, Set<String> labelsUsedInLogicLine) {
        return definedLabels.containsAll(labelsUsedInLogicLine);
    }
}
