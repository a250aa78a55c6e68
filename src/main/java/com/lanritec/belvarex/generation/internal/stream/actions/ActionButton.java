/*
 * Answers, for the action header's button, which runtime actions the generated UI must implicitly
 * include, through the IUIComponentActions contract. The constructor only stores the cell and
 * section pages; getImplicitActions returns a fixed list and reads neither.
 */
package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionButton used for the action button of an assignment's action header
 *
 *
 */
public class ActionButton implements IUIComponentActions {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ClipboardPage cellPage;
    private ClipboardPage sectionPage;

    /**
     * Gets actions
     *
     * @param cellPage of type ClipboardPage
     * @param sectionPage of type ClipboardPage
     */
    public ActionButton(ClipboardPage cellPage, ClipboardPage sectionPage) {
        this.cellPage = cellPage;
        this.sectionPage = sectionPage;
    }

    /**
     * The action header's button submits, saves or cancels the assignment, so the actions of all
     * three are needed, in that order.
     */
    public List<ActionType> getImplicitActions() {
        // A new list is built on every call, so a caller that adds to or removes from it does not
        // change what later calls return.
        List<ActionType> actions = new ArrayList<ActionType>();
        actions.add(ActionType.FINSIHASSIGNMENT);
        actions.add(ActionType.SAVE);
        actions.add(ActionType.CANCEL);
        return actions;
    }

}
