/*
 * Moves a grid's context-menu settings into a right-click behavior. It reads the menu navigation
 * rule and format from the grid's own properties for a RepeatGrid, or from the hierarchy
 * properties of one table cell for a TreeGrid or Tree. It then adds a rightclick behavior to the
 * behaviors of the grid's current editing mode, with a showMenu action that points at that
 * navigation rule. Finally it blanks the old menu properties, so a later run finds an empty
 * navigation rule and adds nothing.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class pzMigrateGridRightClickAction_080101__2605091699175682257 extends pega_uiengine_grid implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_grid.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        pzMigrateGridRightClickAction08_01_01((ClipboardPage)aArgs[0]);
        return null;
    }

    /**
     * Changes gridPropsPage and its related pages in place; a null page, or one where
     * pyMenuRuleNav is not present, is left untouched.
     */
    public static final void pzMigrateGridRightClickAction08_01_01(ClipboardPage gridPropsPage) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        if(gridPropsPage != null && gridPropsPage.getIfPresent("pyMenuRuleNav") != null) {
            // The repeat direction is read from the parent section body, not from the grid
            // properties page.
            ClipboardPage pg_sectionBody = gridPropsPage.getParentPage();
            String strRepeatDirection = pg_sectionBody.getString("pyRepeatDirection");
            String strMenuRuleNav = null;
            String strMenuFormat = null;
            ClipboardPage pg_hierarchyProps = null;
            if("RepeatGrid".equals(strRepeatDirection)){
				strMenuRuleNav = gridPropsPage.getString("pyMenuRuleNav");
	            strMenuFormat = gridPropsPage.getString("pyMenuFormat");
			} else if ("TreeGrid".equals(strRepeatDirection) || "Tree".equals(strRepeatDirection)){
				// For trees the settings come from pyHierarchyProps of cell 1 in row 2 of the
				// section body's pyTable; any other repeat direction leaves strMenuRuleNav null,
				// so nothing is migrated.
				ClipboardProperty cp_cells = pg_sectionBody.getProperty("pyTable").getProperty("pyRows").getPageValue(2).getProperty("pyCells");
				pg_hierarchyProps = cp_cells.getPageValue(1).getPage("pyHierarchyProps");
				strMenuRuleNav = pg_hierarchyProps.getString("pyMenuRuleNav");
                strMenuFormat = pg_hierarchyProps.getString("pyMenuFormat");
			}
			
            // An empty or missing navigation rule means there is no menu to move.
            if(strMenuRuleNav != null && !"".equals(strMenuRuleNav)) {

                // An empty format becomes Standard; for example, pyMenuFormat "" gives the action
                // a pyFormat of Standard.
                strMenuFormat = "".equals(strMenuFormat)?"Standard":strMenuFormat;
                String strEditMode = gridPropsPage.getString("pyEditingMode");
                // The behavior set is chosen by the current pyEditingMode value; when
                // pyEditBehaviors has no entry for it, nothing is added and the old menu
                // properties stay as they are.
                ClipboardProperty cp_editBehavior = gridPropsPage.getProperty("pyEditBehaviors").getPropertyValue(strEditMode);
                if(cp_editBehavior != null) {

                    ClipboardProperty cp_pyBehaviors = cp_editBehavior.getProperty("pyBehaviors");
                    ClipboardPage pg_rightClickBehavior = tools.createPage("Embed-Control-Mode-Behaviors", "");
                    pg_rightClickBehavior.getProperty("pyEvent").setValue("rightclick");
                    pg_rightClickBehavior.getProperty("pyAction").setValue("showMenu");
                    pg_rightClickBehavior.getProperty("pyActionLabel").setValue("Menu");
                    ClipboardPage pg_rtClickAction = tools.createPage("Embed-SelectedContextAPI-ShowMenu", "");
                    StringMap paramsMap = new HashStringMap(3);
                    paramsMap.putString("pxObjClass", "Rule-Obj-Model");
                    paramsMap.putString("pyClassName", "Embed-SelectedContextAPI-ShowMenu");
                    paramsMap.putString("pyModelName", "pyDefault");
                    // The action page is first filled from the pyDefault model of its class, then
                    // pyDataSource and pyFormat are set, so these two values override whatever the
                    // model gave them.
                    tools.applyModel(pg_rtClickAction, paramsMap, new ParameterPage());
                    pg_rtClickAction.getProperty("pyDataSource").setValue(strMenuRuleNav);
                    pg_rtClickAction.getProperty("pyFormat").setValue(strMenuFormat);
                    pg_rightClickBehavior.getProperty("pyActionAPI").setValue(pg_rtClickAction);
                    // The new behavior is appended after the mode's existing behaviors.
                    cp_pyBehaviors.add(pg_rightClickBehavior);
                    if("RepeatGrid".equals(strRepeatDirection)){
						gridPropsPage.getProperty("pyMenuRuleNav").setValue("");
               	        gridPropsPage.getProperty("pyMenuFormat").setValue("");
					} else {
                	    // This branch runs only for TreeGrid or Tree, the only case in which
                	    // pg_hierarchyProps was set and strMenuRuleNav could be non-empty.
                	    pg_hierarchyProps.getProperty("pyMenuRuleNav").setValue("");
                	    pg_hierarchyProps.getProperty("pyMenuFormat").setValue("");
					}
    
                }

            }

        }

    }

    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    private static final String[] pzMetadataString = new String[]{"pzMigrateGridRightClickAction","RULE-UTILITY-FUNCTION GRID PZMIGRATEGRIDRIGHTCLICKACTION #20180713T133337.796 GMT","08-01-01","20180713T133337.796 GMT","Pega-UIEngine","Final"};

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns elements 4 and 2 of the metadata array, in that order, as the ruleset and
        // version pair.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
