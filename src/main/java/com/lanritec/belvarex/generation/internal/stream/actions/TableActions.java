/*
 * Builds the implicit action list for a grid layout from the settings under the layout's second
 * pySectionBody entry. Sorting, edit/add and pagination depend only on their own settings. Most
 * richer features also require the grid to count as a template or tree grid, while a non-template
 * grid instead gets a single NONTEMPLATEGRIDACTIONS entry. Actions appear in the order of the
 * checks, and the action assembly emits them in that order.
 */
package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * TableActions used get Actions for table layout types
 *
 *
 */
public class TableActions implements IUIComponentActions {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(TableActions.class);

    private ClipboardPage layoutPage;
    private ClipboardPage sectionPage;
    private String sectionName;

    /**
     * Gets actions for table
     *
     * @param layoutPage of type ClipboardPage
     * @param sectionPage of type ClipboardPage
     */
    public TableActions(ClipboardPage layoutPage, ClipboardPage sectionPage) {
        this.layoutPage = layoutPage;
        this.sectionPage = sectionPage;
        // Read eagerly, so a null section page fails here, in the constructor.
        this.sectionName = sectionPage.getString("pyRuleName");
    }

    /**
     * Determines actions used for table components.
     *
     *
     * @return List<ActionType>
     */
    @SuppressWarnings("deprecation")
    public List<ActionType> getImplicitActions() {
        List<ActionType> actions = new ArrayList<ActionType>();

        if (layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyGridSorting")) {
            actions.add(ActionType.SORT);
        }
        // A next-gen grid gets both item editing and item adding, edit first.
        if (layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyNextGenGrid")) {
            actions.add(ActionType.EDITITEM);
            actions.add(ActionType.ADDITEM);
        }
        // False only when pyNextGenGrid is off and pyNextGenTreeGrid is on. For example, with
        // those flags, sorting on and page mode "None", the result is [SORT,
        // NONTEMPLATEGRIDACTIONS].
        boolean isTemplateGridOrTreeGrid = layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyNextGenGrid") ||
                !layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyNextGenTreeGrid");
        // Either column reorder or column resizing alone is enough to add the combined action.
        if (isTemplateGridOrTreeGrid &&
                (layoutPage.getBoolean(".pySectionBody(2).pyColumnReorder") ||
                        layoutPage.getBoolean(".pySectionBody(2).pyColumnResizing"))) {
            actions.add(ActionType.RESIZEANDREORDER);
        }
        // PAGINATE is added for any page mode other than exactly "None", compared
        // case-sensitively.
        if (!"None".equals(layoutPage.getString(".pySectionBody(2).pyGridProps.pyPageMode"))) {
            actions.add(ActionType.PAGINATE);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyGridFiltering")) {
            actions.add(ActionType.FILTER);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyGridCategorization")) {
            actions.add(ActionType.CATEGORIZATION);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyGridPersonalization")) {
            actions.add(ActionType.PERSONALIZATION);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyColumnToggle")) {
            actions.add(ActionType.COLUMNTOGGLE);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyRowHeight")) {
            actions.add(ActionType.ROWHEIGHT);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyDragDrop")) {
            actions.add(ActionType.ROWREORDER);
        }
        if (isTemplateGridOrTreeGrid && layoutPage.getBoolean(".pySectionBody(2).pyGridProps.pyEnableSearch")) {
            actions.add(ActionType.SEARCH);
        }
        // Mutually exclusive with the guarded feature checks above. Only a grid that failed
        // isTemplateGridOrTreeGrid reaches this action.
        if (!isTemplateGridOrTreeGrid) {
            actions.add(ActionType.NONTEMPLATEGRIDACTIONS);
        }
        return actions;
    }
}
