/*
 * Chooses the implicit actions for a repeating dynamic layout from flags on the first
 * pySectionBody entry of the layout page. Master-details and reorder are added only when their
 * flags are set, and pagination is always added last. The list is consumed by the action assembly,
 * which emits each entry in order.
 */
package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * RepeatingDynamicLayoutActions used for RDL layout type
 *
 *
 */
public class RepeatingDynamicLayoutActions implements IUIComponentActions {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RepeatingDynamicLayoutActions.class);

    private ClipboardPage layoutPage;
    private ClipboardPage sectionPage;
    private String sectionName;

    /**
     * Gets actions
     *
     * @param layoutPage of type ClipboardPage
     * @param sectionPage of type ClipboardPage
     */
    public RepeatingDynamicLayoutActions(ClipboardPage layoutPage, ClipboardPage sectionPage) {
        this.layoutPage = layoutPage;
        this.sectionPage = sectionPage;
        // Read eagerly, so a null section page fails here, in the constructor.
        this.sectionName = sectionPage.getString("pyRuleName");
    }

    /**
     * Defines the implicit actions required, depending on the properties defined for rdl component.
     *
     *
     */
    public List<ActionType> getImplicitActions() {
        List<ActionType> actions = new ArrayList<ActionType>();
        if (layoutPage.getBoolean(".pySectionBody(1).pyRDLShowDetails")) {
            actions.add(ActionType.RDLMASTERDETAILS);
        }
        if (layoutPage.getBoolean(".pySectionBody(1).pyDragDrop")) {
            actions.add(ActionType.RDLREORDER);
        }
        // Added unconditionally. With both flags set, the result is [RDLMASTERDETAILS, RDLREORDER,
        // RDLPAGINATION].
        actions.add(ActionType.RDLPAGINATION);
        return actions;
    }

}
