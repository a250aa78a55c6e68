/*
 * Generates Java source for an update-page step that applies a set of property updates to a target
 * page, optionally taking values from a source page. generate reads the relation, target and
 * source text, records validation messages, and builds a map of named references. The assembler
 * turns that map into a scoped context provider. Code is emitted between the provider's open and
 * close: lookups of the TARGET and SOURCE contexts, a trace prolog, a call to the update method
 * built by ActionMethodCollection, and an epilog. That collection is returned in a one-element
 * list.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionUpdatePage extends AbstractAction implements Action {

    private static final String VERSION = ModuleVersion
            .register("$Id: ActionUpdatePage.java 93988 2014-06-17 07:35:04Z builduser $");

    /**
     * Parsed from pyRelationNameUpdatepage: empty text yields BLANK, and any other text must match
     * a constant name or valueOf throws.
     */
    public enum Relation {
        BLANK, WITH_VALUES_FROM
    }

    public ActionUpdatePage(ModelAssembler aAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction) {
        super(aAssembler, aAPage, aActionIndex, aParentAction);
    }

    @Override
    public List<ActionMethod> generate() {
        String relationshipString = mPage.getProperty("pyRelationNameUpdatepage").getStringValue().trim();
        Relation relationship = Relation.BLANK;
        if (relationshipString.length() > 0) {
            relationship = Relation.valueOf(relationshipString);
        }

        ClipboardPropertyAPI newTargetProp = (ClipboardPropertyAPI) mPage.getProperty("pyPropertiesName");
        ClipboardPropertyAPI newSourceProp = (ClipboardPropertyAPI) mPage.getProperty("pyPropertiesValue");
        String newTargetPageName = newTargetProp.getStringValue().trim();
        String newSourcePageName = newSourceProp.getStringValue().trim();

        // Blank means empty after trimming, or an empty quoted literal made of two double quotes.
        boolean isNewSourcePageNameBlank = newSourcePageName.equals("") || newSourcePageName.equals("\"\"");
        boolean isNewTargetPageNameBlank = newTargetPageName.equals("") || newTargetPageName.equals("\"\"");

        // If target is not a compound name, then it must refer to a Top-level page.
        if (!newTargetPageName.contains(".") && !AssemblerHelperImpl.isReferenceATopLevelPage(newTargetProp, mAssembler)) {
            newTargetProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]Invalid-PageReference");
        }

        // The Update Page action has two references that it needs Target and Source
        Map<String, ClipboardProperty> newContext = new HashMap<String, ClipboardProperty>(2);
        // If the target page name is blank, we need an error message.
        if (!isNewTargetPageNameBlank) {

            // Map keys name the scoped contexts the generated code fetches later. When not
            // editing, a blank target is left out of the map and generation still proceeds.
            newContext.put("TARGET", newTargetProp);
        } else if (mAssembler.isEditing()) {
            newTargetProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");

            return Collections.emptyList();
        }

        // If the relationship is with values from, then the source must have a value
        if (relationship.equals(Relation.WITH_VALUES_FROM)) {

            // The append keyword is rejected for a source in any mode, ending generation with an
            // empty list.
            if (newSourcePageName.contains("<APPEND>")) {
                newSourceProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidUpdatePg-MayNotUseAPPENDKeyword");

                return Collections.emptyList();
            }

            // If source is not a compound name, then it must refer to a Top-level
            // page.
            if (!newSourcePageName.contains(".") && !AssemblerHelperImpl.isReferenceATopLevelPage(newSourceProp, mAssembler)) {
                newSourceProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]Invalid-PageReference");
            }

            if (!isNewSourcePageNameBlank) {
                newContext.put("SOURCE", newSourceProp);
            } else if (mAssembler.isEditing()) {
                newSourceProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidSource-MayNotBeBlank");

                return Collections.emptyList();
            }
        }
        // The read-only declarative page check runs only while editing and, like the top-level
        // check, adds a message without stopping.
        if (mAssembler.isEditing()) {
            if (AssemblerHelperImpl.isReadOnlyDeclarativePageReference(mAssembler, newTargetPageName)) {
                newTargetProp.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeDeclarativePage");
            }
        }

        MultiStepContextAssembler.ScopedContextProvider provider =
                mAssembler.createScopedContextProviderFromExpressions(newContext);
        // Close is added in the finally so the emitted open and close stay paired even if
        // generation below throws or returns.
        mAssembler.addCode(provider.open());
        try {

            String traceStepMethod = ActionType.UPDATE_PAGE.getActionName();
            String target_context_var = mAssembler.getUniqueID("target_context");
            // Fetches the scoped context by the same name used as a map key above.
            mAssembler.addCode("ClipboardPage " + target_context_var + " = pega.getScopedStepContext(\"" +
                    "TARGET" + "\");");

            // Stays null for BLANK, and the prolog and epilog then receive null as the source.
            String source_context_var = null;

            if (relationship.equals(Relation.WITH_VALUES_FROM)) {

                source_context_var = mAssembler.getUniqueID("source_context");
                mAssembler.addCode("ClipboardPage " + source_context_var + " = pega.getScopedStepContext(\"" +
                        "SOURCE" + "\");");
            }

            AssemblerHelperImpl.addModelActionProlog(mAssembler, mActionIndex, traceStepMethod, source_context_var,
                    target_context_var);

            // The update method is built from the step's .pyProperties with the provider's context
            // classes, so its code sees the same TARGET and SOURCE types.
            ActionMethodCollection updateMethod =
                    new ActionMethodCollection(mAssembler, Action.ActionType.UPDATE_PAGE, mPage.getProperty(".pyProperties"),
                            "updatePage", Collections.EMPTY_MAP, provider.getContextClasses(), false, this);

            mAssembler.addCode(updateMethod.generateMethodCallStatement());

            AssemblerHelperImpl.addModelActionEpilog(mAssembler, mActionIndex, traceStepMethod, source_context_var,
                    target_context_var);

            // Returning the collection hands the update method to the caller; only its call
            // statement was emitted inline here.
            return Collections.singletonList((ActionMethod) updateMethod);
        } finally {
            mAssembler.addCode(provider.close());
        }

    }
}
