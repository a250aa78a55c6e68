/*
 * Supplies the implicit runtime actions of the advanced open rule control through
 * IUIComponentActions. The stored cell and section pages play no part in the answer, which is the
 * same on every call.
 */
package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * OpenruleAdvancedActions used for the advanced open rule control
 *
 *
 */
public class OpenruleAdvancedActions implements IUIComponentActions {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ClipboardPage cellPage;
    private ClipboardPage sectionPage;

    /**
     * Gets actions
     *
     * @param cellPage of type ClipboardPage
     * @param sectionPage of type ClipboardPage, may be null
     */
    public OpenruleAdvancedActions(ClipboardPage cellPage, ClipboardPage sectionPage) {
        this.cellPage = cellPage;
        this.sectionPage = sectionPage;
    }

    /**
     * The control always needs exactly one implicit action, the advanced open rule action.
     */
    public List<ActionType> getImplicitActions() {
        // Built fresh each time, so a caller can modify the returned list without affecting any
        // other caller.
        List<ActionType> actions = new ArrayList<ActionType>();
        actions.add(ActionType.OPENRULE_ADVANCED_ACTIONS);
        return actions;
    }

}
