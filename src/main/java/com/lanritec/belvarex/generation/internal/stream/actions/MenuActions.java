package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * MenuActions used for menu controls
 *
 *
 */
public class MenuActions implements IUIComponentActions {

    /**
     * A menu always needs exactly one implicit action, SHOWMENU, whatever the cell page holds.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private ClipboardPage cellPage;

    /**
     * Gets actions
     *
     * @param cellPage of type ClipboardPage
     */
    public MenuActions(ClipboardPage cellPage) {
        this.cellPage = cellPage;
    }

    /**
     * Defines the implicit actions required for a menu component.
     *
     *
     */
    public List<ActionType> getImplicitActions() {
        // A new list is built on every call, so callers may modify it freely.
        List<ActionType> actions = new ArrayList<ActionType>();
        actions.add(ActionType.SHOWMENU);
        return actions;
    }

}
