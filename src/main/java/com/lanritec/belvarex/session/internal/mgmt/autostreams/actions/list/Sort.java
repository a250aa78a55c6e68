/*
 * Builds the parameters for a grid SORT action. getConfigFromActionPage fills in grid parameters
 * and a StreamName only when the layout page has .pySectionBody(2).pyGridProps. getStaticParams
 * reads that config and gives at most two entries: a ReloadSection with pzdoGridAction as
 * pre-activity when a stream name is present, then the universal SORT template entry when
 * updateStaticParams returns one.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.GridUIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sort extends GridUIAction {

    /**
     * Instantiates a new Sort.
     * 
     * @param aConfig the a config
     * @param aPrThread the a pr thread
     */
    public Sort(Map<String, String> aConfig, IPRThread aPrThread) {
        super(aConfig, aPrThread);
    }

    /** Constants */
    private static final String SORT = "SORT";
    private static final String PZDO_GRID_ACTION = "pzdoGridAction";
    private static final String RULE_HTML_SECTION = "Rule-HTML-Section";
    private static final String RELOAD_SECTION = "ReloadSection";

    /** Version string registered with ModuleVersion. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Logging variable. */
    private static final LogHelper oLog = new LogHelper(Sort.class);

    @Override
    public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
        
        Map<String, String> paramsMap = new HashMap<String,String>();
        ClipboardPage topLevelPage = layoutPage.getTopLevelPage();
        
        // The rule name is read before the grid check but is stored only when grid props exist.
        String pyRuleName = topLevelPage.getString("pyRuleName");
        ClipboardProperty gridProps = layoutPage.getIfPresent(".pySectionBody(2).pyGridProps");
        if(gridProps != null) {
            //Update Grid Parameters
            updateGridParamMap(layoutPage, paramsMap);
            //Update Stream Name
            paramsMap.put("StreamName", pyRuleName);
        }
        return paramsMap;
    }

    /**
     * Function Handles forming a list of Stream/Templates to be consumed for Rendering
     * 
     * @param aConfig the a config
     * @return List of Map of string, string
     */
    @Override
    public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {

        List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
        // StreamName comes from the map built by getConfigFromActionPage.
        String streamName = aConfig.get("StreamName");

        // A null or empty name skips the reload entry; for example a page without grid props gives
        // an empty config, so at most the template entry is added.
        if (streamName != null && !"".equals(streamName)) {
            

            //Non-template sort reloads the section
            Map<String, String> nonTemplateSort = new HashMap<String, String>();
            nonTemplateSort.put("pyActivity", RELOAD_SECTION);
            nonTemplateSort.put("StreamClass", RULE_HTML_SECTION);
            // pzdoGridAction runs as the pre-activity before the section is reloaded.
            nonTemplateSort.put("PreActivity", PZDO_GRID_ACTION);
            nonTemplateSort.put("StreamName", streamName);
            paramsList.add(nonTemplateSort);

        }
        
        //Universal Template Sort
        Map<String, String> templateSort = updateStaticParams(aConfig, SORT);
        // A null template result is skipped, so the list can come back empty.
        if(null != templateSort) {
            paramsList.add(templateSort);
        }

        return paramsList;
    }

    @Override
    public String getName(ClipboardPage layoutPage) {
        // Gives the SORT action type whatever layoutPage is passed.
        return IUIAction.ActionType.SORT.toString();
    }

    @Override
    public ClipboardPage getDefaultActionPage() {
        // The default behavior page is looked up for SORT with the "Embed-" prefix.
        return getBehaviorPage(IUIAction.ActionType.SORT, "Embed-");
    }
}
