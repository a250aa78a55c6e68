/*
 * Supplies the implicit runtime actions of a rich text editor control through IUIComponentActions.
 * Unlike the fixed lists of the other action classes, the answer depends on the cell page given to
 * the constructor, which getImplicitActions reads on every call.
 */
package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * RTEActions used for rich text editor controls
 *
 *
 */
public class RTEActions implements IUIComponentActions {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ClipboardPage cellPage;
    private ClipboardPage sectionPage;

    /**
     * Gets actions
     *
     * @param cellPage of type ClipboardPage
     * @param sectionPage of type ClipboardPage
     */
    public RTEActions(ClipboardPage cellPage, ClipboardPage sectionPage) {
        this.cellPage = cellPage;
        this.sectionPage = sectionPage;
    }

    /**
     * The editor's own action (image upload, paste and the like) always; the spell checker's
     * action only when the editor shows spell checking (.pyModes(1).pyShowSpellChecking).
     */
    public List<ActionType> getImplicitActions() {
        List<ActionType> actions = new ArrayList<ActionType>();
        actions.add(ActionType.RICH_TEXT_EDITOR_ACTIONS);
        // The path is resolved on the cell page at call time, so the list reflects the page as it
        // is then. It holds one action, or two with the spell checker's last.
        if (cellPage.getBoolean(".pyModes(1).pyShowSpellChecking")) {
            actions.add(ActionType.SPELLCHECK);
        }
        return actions;
    }

}
