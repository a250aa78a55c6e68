/*
 * Defines the contract for a rule action that generates ActionMethods, the clipboard property
 * names an action definition uses, and the catalogue of action kinds. Each ActionType pairs a
 * ControlFlowAnalyzer, which classifies a definition as guarded, unguarded or returning, with a
 * display name. The three shared analyzers return a fixed type, while APPEND_AND_MAP_TO inspects
 * the definition's relation. fromActionDefinition maps a definition's action name onto a constant
 * and falls back to SET.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public interface Action {
    String VERSION = ModuleVersion.register("$Id: Action.java 0 2019-10-10 14:59:01Z - $");
    String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    String ACTION_NAME_PROPERTY = "pyActionName";
    String SOURCE_PROPERTY = "pyPropertiesValue";
    String TARGET_PROPERTY = "pyPropertiesName";
    String UPDATEPAGE_RELATIONSHIP_PROPERTY = "pyRelationNameUpdatepage";
    String WHEN_RELATIONSHIP_PROPERTY = "pyRelationNameWhen";
    /**
     * The append-and-map-to and append-to relationships read the same property name.
     */
    String APPENDANDMAPTO_RELATIONSHIP_PROPERTY = "pyRelationNameAppend";
    String SORT_RELATIONSHIP_PROPERTY = "pyRelationNameSort";
    String SORT_ON_PROPERTY_LIST = "pySortActionPropList";
    String SORT_ON_PROPERTY = "pySortActionProp";
    String APPENDTO_RELATIONSHIP_PROPERTY = "pyRelationNameAppend";
    String DISABLED_ACTION_PROPERTY = "pyDisabled";
    /**
     * Errors are reported against the action name property by default.
     */
    String DEFAULT_ERROR_PROPERTY = "pyActionName";
    Action.ControlFlowAnalyzer ALWAYS_UNGUARDED = new Action.ControlFlowAnalyzer() {
        @Override
        public Action.ControlFlowType getType(ClipboardPage aActionDefinition) {
            return Action.ControlFlowType.UNGUARDED;
        }
    };
    Action.ControlFlowAnalyzer ALWAYS_GUARDED = new Action.ControlFlowAnalyzer() {
        @Override
        public Action.ControlFlowType getType(ClipboardPage aActionDefinition) {
            return Action.ControlFlowType.GUARDED;
        }
    };
    Action.ControlFlowAnalyzer ALWAYS_RETURN = new Action.ControlFlowAnalyzer() {
        @Override
        public Action.ControlFlowType getType(ClipboardPage aActionDefinition) {
            return Action.ControlFlowType.RETURN;
        }
    };

    List<ActionMethod> generate();

    public static enum ActionType {
        SET(Action.ALWAYS_UNGUARDED, "Set"),
        REMOVE(Action.ALWAYS_UNGUARDED, "Remove"),
        COMMENT(Action.ALWAYS_UNGUARDED, "Comment"),
        UPDATE_PAGE(Action.ALWAYS_UNGUARDED, "Update Page"),
        WHEN(Action.ALWAYS_GUARDED, "When"),
        OTHERWISE_WHEN(Action.ALWAYS_GUARDED, "Otherwise When"),
        OTHERWISE(Action.ALWAYS_GUARDED, "Otherwise"),
        /**
         * Classified per definition: a NEW_PAGE relation is unguarded and every other relation is
         * guarded.
         */
        APPEND_AND_MAP_TO(new Action.ControlFlowAnalyzer() {
            @Override
            public Action.ControlFlowType getType(ClipboardPage aActionDefinition) {
                return ActionAppendAndMapTo.getRelationFromDefinition(aActionDefinition) == AbstractAppendAction.Relation.NEW_PAGE ? Action.ControlFlowType.UNGUARDED : Action.ControlFlowType.GUARDED;
            }
        }, "Append and Map to"),
        APPEND_TO(Action.ALWAYS_UNGUARDED, "Append to"),
        APPLY_MODEL(Action.ALWAYS_UNGUARDED, "Apply Data Transform"),
        SORT(Action.ALWAYS_UNGUARDED, "Sort"),
        EXIT_FOR_EACH(Action.ALWAYS_RETURN, "Exit For Each"),
        EXIT_MODEL(Action.ALWAYS_RETURN, "Exit Data Transform"),
        FOR_EACH_PAGE_IN(Action.ALWAYS_GUARDED, "For Each Page In");

        private final Action.ControlFlowAnalyzer mControlFlowAnalyzer;
        private final String mActionName;

        private ActionType(Action.ControlFlowAnalyzer aControlFlowAnalyzer, String aActionName) {
            this.mControlFlowAnalyzer = aControlFlowAnalyzer;
            this.mActionName = aActionName;
        }

        /**
         * Looks up a localized label keyed by the constant name, e.g. SORT gives a key ending in
         * "[Embed-ModelParams.pyActionName]SORT"; mActionName is not used here.
         */
        public String getPrettyName(PublicAPI aTools) {
            return aTools.getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[Embed-ModelParams.pyActionName]" + this.name());
        }

        public final String getActionName() {
            return this.mActionName;
        }

        public Action.ControlFlowType getControlFlowType(ClipboardPage aDefinition) {
            return this.mControlFlowAnalyzer.getType(aDefinition);
        }

        public static Action.ActionType safeValueOf(String aName) {
            // Null, empty, or "set" in any casing yields SET; any other name must match a constant
            // exactly or Enum.valueOf throws IllegalArgumentException, e.g. "sort" fails while
            // "SORT" works.
            return aName != null && aName.length() != 0 && !SET.name().equalsIgnoreCase(aName) ? valueOf(aName) : SET;
        }

        public static Action.ActionType fromActionDefinition(ClipboardPage aDefinition) {
            // The stored action name is trimmed first, so surrounding whitespace does not prevent
            // a match.
            return safeValueOf(aDefinition.getString("pyActionName").trim());
        }
    }

    public static enum ControlFlowType {
        GUARDED,
        UNGUARDED,
        RETURN;
    }

    public static enum SortOrder {
        ASCENDING,
        DESCENDING;
    }

    interface ControlFlowAnalyzer {
        Action.ControlFlowType getType(ClipboardPage aActionDefinition);
    }
}
