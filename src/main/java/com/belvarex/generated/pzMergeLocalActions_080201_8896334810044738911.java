/*
 * Removes duplicate local actions from the tail of an assignment's action list. When the default
 * action is a local action, it then passes the surviving position to pxSetDefaultFlowAction. Only
 * the unbroken run of LocalAction and LocalCase entries at the end of .pyAssignActions is scanned,
 * from last to first. An entry whose label and name pair was already seen later in the list is
 * removed from the clipboard, so the last occurrence of each pair survives. invoke passes the
 * caller's PublicAPI through as the second argument.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class pzMergeLocalActions_080201_8896334810044738911 extends pega_processengine_flowutilities implements Function {
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowutilities.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        pzMergeLocalActions08_02_01((ClipboardPage)aArgs[0], (PublicAPI)aArgs[1]);
        return null;
    }

    /**
     * Changes newAssignPage in place; nothing is returned.
     */
    public static final void pzMergeLocalActions08_02_01(ClipboardPage newAssignPage, PublicAPI tools) {
        ClipboardPage tempAssignPage = tools.createPage("Assign-", "");
        tempAssignPage.getProperty(".pyAssignActions");
        ClipboardProperty cpAssignActions = newAssignPage.getProperty(".pyAssignActions");
        // The index is 1-based; a value of zero or below means no default action, which leaves the
        // type as FlowAction and the flag false.
        int defaultIndex = newAssignPage.getProperty(".pyDefaultActionIndex").toInteger();
        String defaultActionType = "FlowAction";
        boolean isDefaultActionLA = false;
        if(defaultIndex > 0) {
            defaultActionType = cpAssignActions.getPageValue(defaultIndex).getString(".pyActionType");
            cpAssignActions.getPageValue(defaultIndex).getString(".pyActionName");
            // Only LocalAction counts here; a default of type LocalCase leaves the flag false.
            if(defaultActionType.equals("LocalAction")) {
                isDefaultActionLA = true;
            }
        }

        int assignActionLength = cpAssignActions.size();
        HashMap<String, Set<String>> actionLabelSet = new HashMap<>();
        ClipboardPage currentAssignPage = null;
        int localActionCtr = -1;

        // Walk the trailing local actions from the end, removing duplicates by label and name
        for(int i = assignActionLength; i > 0; --i) {
            ClipboardPage pgAssignAction = cpAssignActions.getPageValue(i);
            String strActionType = pgAssignAction.getString(".pyActionType");
            if(!strActionType.equals("LocalAction") && !strActionType.equals("LocalCase")) {
                break;
            }

            String strActionLabel = pgAssignAction.getString(".pyActionLabel");
            String strActionName = pgAssignAction.getString(".pyActionName");
            // Labels map to the set of names seen with them, so two entries are duplicates only
            // when both label and name match; the same label with a different name is kept.
            Set<String> valSet = actionLabelSet.get(strActionLabel);
            boolean bAlreadyAdded = true;
            if(valSet == null) {
                valSet = new HashSet<>();
                valSet.add(strActionName);
                actionLabelSet.put(strActionLabel, valSet);
                bAlreadyAdded = false;
            } else if(!valSet.contains(strActionName)) {
                valSet.add(strActionName);
                bAlreadyAdded = false;
            }

            if(bAlreadyAdded) {
                pgAssignAction.getParentProperty().removeFromClipboard();
                // Entries already kept above this index move down by one.
                --localActionCtr;
            } else {
                // localActionCtr ends as the post-removal index of the lowest kept local action:
                // with 1 FlowAction, 2 LocalAction X/a and 3 LocalAction X/a, index 3 is kept (ctr
                // 3), then index 2 is removed (ctr 2), which is where the kept entry now sits.
                localActionCtr = i;
                currentAssignPage = pgAssignAction;
            }
        }

        if(isDefaultActionLA) {
            // If the tail holds no local actions, localActionCtr is still -1 and currentAssignPage
            // is null when they are passed on.
            pxSetDefaultFlowAction(newAssignPage, localActionCtr, currentAssignPage);
        }

        if(actionLabelSet != null) {
            actionLabelSet.clear();
        }

    }

    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    private static final String[] pzMetadataString = new String[]{"pzMergeLocalActions","RULE-UTILITY-FUNCTION FLOWUTILITIES PZMERGELOCALACTIONS #20181004T065745.384 GMT","08-02-01","20181004T065745.384 GMT","Pega-ProcessEngine","Final"};

    /**
     * Returns elements 4 and 2 of the metadata array, in that order, as the ruleset and version
     * pair.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
