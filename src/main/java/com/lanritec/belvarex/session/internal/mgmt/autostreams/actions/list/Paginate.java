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

public class Paginate extends GridUIAction {

	/**
	 * Instantiates a new paginate.
	 * 
	 * @param aConfig the a config
	 * @param aPrThread the a pr thread
	 */
	public Paginate(Map<String, String> aConfig, IPRThread aPrThread) {
        super(aConfig, aPrThread);
    }

	/** Version string registered with ModuleVersion. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** Logging variable. */
	private static final LogHelper oLog = new LogHelper(Paginate.class);
	private static final String PAGINATE = "PAGINATE";
	 
    @Override
    public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
        
        Map<String, String> paramsMap = new HashMap<String,String>();
		// Only layouts with grid properties under the second section body element yield
		// parameters; otherwise the map stays empty.
		ClipboardProperty gridProps = layoutPage.getIfPresent(".pySectionBody(2).pyGridProps");
        if(gridProps != null) {
			ClipboardPage pageValue = gridProps.getPageValue();
			
			//Get Template Paginate Parameters
			Boolean pyNextGenGrid = isTemplateGridOrTreeGrid(layoutPage);
			// Unboxed directly, so a null from isTemplateGridOrTreeGrid would throw here.
			if (pyNextGenGrid) {
				paramsMap = updateGridParamMap(layoutPage, paramsMap);
				String pyPageMode = pageValue.getString("pyPageMode");
				// An empty page mode is left out, so getStaticParams later adds no template
				// paginate entry for it.
				if(!"".equals(pyPageMode)) {
					paramsMap.put("pyPageMode", pyPageMode);
				}
			}
            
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
		
	    // Without a non-empty pyPageMode the result is an empty list, meaning no stream is
	    // rendered for the action.
	    if (aConfig != null) {
			//Check if Template Paginate call
	        String pageMode = aConfig.get("pyPageMode");
			if(pageMode != null && !"".equals(pageMode)) {
			    //Call Template Paginate
			    Map<String, String> templatePaginate = updateStaticParams(aConfig, PAGINATE);
				
			    if(null != templatePaginate) {
			    	// Page mode is copied under pxPageMode, a different key from the pyPageMode it
			    	// came from.
			    	templatePaginate.put("pxPageMode", pageMode);
			    	paramsList.add(templatePaginate);
			    }
	        }  
	    }
		
		return paramsList;
	}

	@Override
	public String getName(ClipboardPage layoutPage) {
		return IUIAction.ActionType.PAGINATE.toString();
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		// Default behavior page is looked up with PAGINATE.
		return getBehaviorPage(IUIAction.ActionType.PAGINATE, "Embed-");
	}
}
