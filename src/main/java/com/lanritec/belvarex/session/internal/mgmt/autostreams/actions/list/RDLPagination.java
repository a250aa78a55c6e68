/*
 * Sets up pagination for an RDL section rather than a grid, so it extends BaseUIAction.
 * getConfigFromActionPage copies the top-level page's pyRuleName into pySectionName.
 * getStaticParams turns that into three activity entries in order: a ReloadSection of that
 * section, the pzdoRDLAction PAGINATE step, and a ShowStream of pzGetRowMarkup.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.BaseUIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RDLPagination extends BaseUIAction {

	
	public RDLPagination(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/** Version string registered with ModuleVersion. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** Logging variable. */
	private static final LogHelper oLog = new LogHelper(RDLPagination.class);
	
    @Override
    public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
        
		Map<String, String> paramsMap = new HashMap<String,String>();
		// With no top-level page the map comes back empty.
		ClipboardPage topLevelPage = layoutPage.getTopLevelPage();
		
		if(topLevelPage != null) {
			String pyRuleName = topLevelPage.getString("pyRuleName");
			// An empty rule name is left out, so pySectionName is missing and the reload entry
			// gets no StreamName.
			if(!"".equals(pyRuleName)) {
				paramsMap.put("pySectionName", pyRuleName);
			}
		}
		
		return paramsMap;
    }

  @Override
  public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
      
      List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
      Map<String, String> reloadSection = new HashMap<String, String>();
	  reloadSection.put("pyActivity", "ReloadSection");
	  reloadSection.put("listAction", "PAGINATE");
	  
	  // A null config or missing section name still yields a ReloadSection entry, just without
	  // StreamName.
	  if (aConfig != null) {
		  if (aConfig.get("pySectionName") != null) {
		      reloadSection.put("StreamName", aConfig.get("pySectionName"));
		  }
	  }
	  
	  reloadSection.put("StreamClass", "Rule-HTML-Section");
	  // pzInvokeRDLPreProcessing is given as the pre-activity for the section reload.
	  reloadSection.put("PreActivity", "pzInvokeRDLPreProcessing");
	  
	  Map<String, String> nonTemplatePagination = new HashMap<String, String>();
	  nonTemplatePagination.put("pyActivity", "pzdoRDLAction");
	  nonTemplatePagination.put("listAction", "PAGINATE");	
	  
	  Map<String, String> showStream = new HashMap<String, String>();
	  showStream.put("pyActivity", "ShowStream");
	  showStream.put("pyTargetStream", "pzGetRowMarkup");	
	  
	  // Reload, paginate and row-markup entries are appended in this fixed order.
	  paramsList.add(reloadSection);
	  paramsList.add(nonTemplatePagination);
	  paramsList.add(showStream);

      return paramsList;
  }

	@Override
	public ClipboardPage getDefaultActionPage() {
		// The default behavior page is looked up under RDLPAGINATION; this class does not override
		// getName.
		return getBehaviorPage(IUIAction.ActionType.RDLPAGINATION, "Embed-");
	}

}
