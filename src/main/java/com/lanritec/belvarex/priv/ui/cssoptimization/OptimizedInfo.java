/*
 * Builds clipboard pages that show which CSS formats the UI components in a store use, and which
 * rules use each format. It attaches those pages to a shared UIContentInfo page and can save that
 * page through an activity. The constructor creates three empty list pages.
 * addStoreComponentsFormats then turns the store into SortableComponentFormat rows, sorts them,
 * writes a component, format and rule tree into the context page, and pushes it. The push methods
 * share one cached cssContentInfoPage, which is found or created on first use, so
 * saveUIContentInfoPage does nothing until a push has set it. Page creation, lookup and the save
 * activity all go through the current thread's PublicAPI.
 */
package com.lanritec.belvarex.priv.ui.cssoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.IFormatAndRules;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReportItem;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptimizedInfo
{
  public static final String VERSION = ModuleVersion.register("$Id: OptimizedInfo.java 0 2019-10-10 14:59:51Z - $");
  private final static LogHelper oLog = new LogHelper(OptimizedInfo.class);

  /**
   * Set by getThread once ThreadContainer yields a thread; while it is null, each getThread call
   * asks again.
   */
  private PRThread thread = null;  // helps us get a thread

  private ClipboardPage cssComponentsPage = null;
  /**
   * Shared target page: the first push method to run finds or creates it, and later pushes and
   * saveUIContentInfoPage reuse it.
   */
  private ClipboardPage cssContentInfoPage = null;

  /**
   * Names both the list page itself and the UIContentInfo property it is attached under by
   * pushStoreComponentsFormatsToClipboard.
   */
  private final static String propNameComponentsFormatsPage = "pyCSSFormats";
  private ClipboardPage componentsFormatsPage = null;
  
  /**
   * Names both the context list page and the UIContentInfo property it is attached under by
   * pushStoreComponentsFormatsContextToClipboard.
   */
  private final static String propNameComponentsFormatsContextPage = "pyCSSFormatsContext";
  private ClipboardPage componentsFormatsContextPage = null;
  
  /**
   * Each page is created through the current thread's PublicAPI, so construction needs
   * ThreadContainer to return a thread.
   */
  public OptimizedInfo () {

    createCssComponentPage();
    createComponentsFormatsPage();
    createComponentsFormatsContextPage();
 }

  private void createCssComponentPage() 
  {
    PublicAPI tools = getThread().getPublicAPI();

    // On the constructor's call the field is still null, so this removal step is skipped.
    if (cssComponentsPage != null) {
      ClipboardProperty cssComponentsProp = cssComponentsPage.getProperty("pyCssComponents");
      if (cssComponentsProp != null) {
        cssComponentsPage.remove(cssComponentsProp);
      }
    }
    // Replaces any earlier reference with a fresh, empty list page.
    cssComponentsPage = tools.createPage("Code-Pega-List", "pyCssComponents");
  }

  /**
   * Logs each component and, for used components, the formats found for it.
   *
   * @param components Map
   * @param formats Map
   */
  public void addComponentsAndFormats(Map<String, Boolean> components, Map<String, Set<String>> formats)
  {
    // Only logs and changes no page: each component mapped to true has every format in its set
    // logged, or a note that its set is missing, and each component mapped to false is logged as
    // unused.
    Iterator itr = components.keySet().iterator();
    String next = "";
    while (itr.hasNext())
    {
      next = (String) itr.next();

      // The Boolean is unboxed here, so every key must map to a non-null value.
      if (components.get(next))
      {
        Set<String> formatSet = formats.get(next);
        String key = null;

        if (null == formatSet) {
          oLog.debug ("  Component <" + next + ">, adding no formats. formatSet is null. Should indicate an action");
        }
        else { // implicitly, if not null
          Iterator<String> formatIterator = formatSet.iterator();
          while (formatIterator.hasNext())
          {
            key = formatIterator.next();
            oLog.debug ("Component <" + next + ">, adding format: " + key);
          }
        }
      } else {
        oLog.debug ("  Component <" + next + "> - not used.");
      }
    }
  }

  /**
   * Attaches the components list page to UIContentInfo under pyCssComponents, finding or creating
   * that page on first use; does nothing when the list page is null.
   */
  public void pushCssComponentsToClipboard()
  {
    if (cssComponentsPage != null)
    {
      PublicAPI tools = getThread().getPublicAPI();

      if (cssContentInfoPage == null) {
        // An existing UIContentInfo page is looked up before one is created, so repeated runs
        // attach to the same page.
        cssContentInfoPage = tools.findPage("UIContentInfo", true);
        if (cssContentInfoPage == null) {
          cssContentInfoPage = tools.createPage("Data-Admin-StaticContent-OptimizedInfo", "UIContentInfo");
        }
      }

      ClipboardProperty pyCssComponentsPage = cssContentInfoPage.getProperty("pyCssComponents");

      // place cssComponentsPage onto clipboard
      pyCssComponentsPage.setValue(cssComponentsPage);
    }
  }

  /**
   * Returns the cached thread, or asks ThreadContainer on each call until one is found; returns
   * null and logs an error when none is available.
   */
  private PRThread getThread()
  {
    if (thread != null)
    {
      return thread;
    }

    PRThread newThread = ThreadContainer.get();
    if (newThread != null)
    {
      thread = newThread;
    }
    else
    {
      oLog.error("com.lanritec.belvarex.priv.ui.cssoptimization.OptimizedContent could not get thread");
    }

    return thread;
  }

  private void createComponentsFormatsPage( )
  {
    PublicAPI tools = null;
    // Goes to ThreadContainer directly instead of getThread, so no thread is cached here; with no
    // thread the page stays null and putComponentFormatsOnClipboard later logs an error and
    // returns.
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
    }
    if (componentsFormatsPage != null) {
      ClipboardProperty cssComponentsFormatsProp =     componentsFormatsPage.getProperty(propNameComponentsFormatsPage);
      if (cssComponentsFormatsProp != null) {
        cssContentInfoPage.remove(cssComponentsFormatsProp);   
      }
    }
    componentsFormatsPage = tools != null ? 
            componentsFormatsPage = tools.createPage("Code-Pega-List", propNameComponentsFormatsPage) : null;
  }
  
  private void createComponentsFormatsContextPage( )
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
    }
    if (componentsFormatsContextPage != null) {
      ClipboardProperty cssComponentsFormatsContextProp = componentsFormatsPage.getProperty(propNameComponentsFormatsContextPage);      
      if (cssComponentsFormatsContextProp != null) {
        cssContentInfoPage.remove(cssComponentsFormatsContextProp);
      }
    }
    componentsFormatsContextPage = tools.createPage("Code-Pega-List", propNameComponentsFormatsContextPage);
  }
  
  

  /**
   * Collects the CSS formats used by each component in the store, together with
   * the rules that use them, and puts them on the clipboard as:
   *   pxResults
   *   .......[n] <- component purpose
   *   .............[n]  <- format
   *   .................[n] <- rule using the format
   * @param inStore
   */

   public void addStoreComponentsFormats(IComponentStore inStore) {
    oLog.debug("begin: addStoreComponentsFormats");

    // Holds one row per format and rule pair of each reported component; the rows are sorted later
    // so the tree can be built in one pass.
    List <SortableComponentFormat> listCompFormat = new ArrayList<SortableComponentFormat>(); 
    // Numbers logged components from 1; it advances only when a component passes the filter below,
    // because the increment sits inside the debug message argument.
    int iComponentCount = 1;

    for (Iterator componentIt = inStore.iterator(); componentIt.hasNext();)
    {
      IComponent component = (IComponent)componentIt.next();

      String compId = component.id();
      String compUiDefName = component.uiComponentDefinitionPyPurpose();
      // A component with no definition purpose is grouped under its id instead; for example, id
      // btn7 with a null purpose gets the top-level label btn7 (n).
      if ( null == compUiDefName ) {
        compUiDefName = compId;
      }
      boolean used = component.isUsed(); 
      boolean bAction = component.isAction();
      boolean bRule = component.isRule();
      Collection<IFormatAndRules> collFormatsContext;
      // Formats are fetched only when the component reports used formats; otherwise the count
      // stays 0 and the filter below skips the component.
      collFormatsContext = (component.hasUsedFormats()) ? component.getCSSFormatsWithSource() : null;
      int iFormatsSeen= 0; 
      
      if  (null != collFormatsContext) {
        // only on used components
        iFormatsSeen = collFormatsContext.size();
      }

      // Actions and rules are excluded, as are components with no formats, so rows come only from
      // non-action, non-rule components with at least one format.
      if ((!bAction) && (!bRule) && (iFormatsSeen > 0)) { // only output used
        oLog.debug( iComponentCount++ + ": component id=" + compId + 
                " uiComponentDefinitionPyPurpose=" + compUiDefName +
                " used="+ used);
        if (null != collFormatsContext) {  // only on used components
          oLog.debug("      Formats seen: " + collFormatsContext.size());
          Iterator<IFormatAndRules>  formatIterator= collFormatsContext.iterator();
          while (formatIterator.hasNext()) {
            IFormatAndRules formatDetail = formatIterator.next();

            String formatName = formatDetail.getName();
            oLog.debug("        <"+formatName+">");
            
            // Collect the rules that use this format
            Set<ITraversalReportItem> formatItems = formatDetail.getRules(); 
            Iterator<ITraversalReportItem> formatItemIt = formatItems.iterator(); 
            while (formatItemIt.hasNext()) {
             ITraversalReportItem formatItem = formatItemIt.next(); 
             String ruleName = formatItem.getRuleName();
             String ruleKey = formatItem.getInsKey();
             // Every row carries the component's whole format count, not a per-format count. A
             // component with formats bold (rules A, B) and italic (rule C) yields three rows,
             // each with total 2, which later becomes the label suffix (2). The category text is
             // turned into an enum by the constructor.
             SortableComponentFormat thisCompFormat = new SortableComponentFormat(
        		 component.uiComponentDefinitionPyCategory(),
        		 compUiDefName,
        		 formatName,
        		 iFormatsSeen, // inTotalFormats
        		 ruleName,
        		 ruleKey);
             listCompFormat.add( thisCompFormat ); 
            }
          }
        }
      }
    }
    // put listCompFormat onto clipboard
    putComponentFormatsContextOnClipboard(listCompFormat);
    // place the collected page into the UIContentInfo page
    pushStoreComponentsFormatsContextToClipboard();
    oLog.debug("end: addStoreComponentsFormats");
   }

  /**
   * Builds a two-level tree, purpose then format, in componentsFormatsPage. Sorting first makes
   * each purpose, and each format within it, a contiguous run, so a new page is added only when
   * the value differs from the previous row's, compared ignoring case. The caller's list is sorted
   * in place.
   */
  private void putComponentFormatsOnClipboard(List <SortableComponentFormat> listCompFormats)
  {
	  // Sort listCompFormats
	  Collections.sort(listCompFormats);
	  oLog.debug("At this point, listCompFormat should be sorted.");
	  
	  // By this point the sort above has already reordered the caller's list, even when this early
	  // return is taken.
	  if ( null == componentsFormatsPage ) { // probably didn't construct properly. Shouldn't happen.
		  oLog.error("CSS OptimizedInfo class has no componentsFormatsPage! Shouldn't happen.");
		  return;
	  }
	  
	  ClipboardProperty cp_def  = componentsFormatsPage.getProperty("pxResults");
	  ClipboardPage pg_def = null;
	  
	  String currentComponentPurpose = "";
	  String currentComponentFormat = "";
	  
	  for (SortableComponentFormat scf : listCompFormats) {
		 String thisCompPurpose = scf.getPurpose();
		 String thisCompFormat = scf.getFormat();
		 int iTotalFormats = scf.getTotalFormats();
		 
		  // A change of purpose opens a new top-level entry whose pyPurpose holds the purpose text
		  // itself. Clearing the format tracker makes sure the first format under it gets its own
		  // entry.
		  if (!thisCompPurpose.equalsIgnoreCase(currentComponentPurpose)) {
			  
			  // Have a new top-level
			  pg_def = cp_def.getPageValue(-1);
			  pg_def.putString("pxObjClass", "Embed-StaticContent-CssFormatContext");
			  pg_def.putString("pyLabel", thisCompPurpose + " (" + iTotalFormats + ")");
			  pg_def.putString("pyPurpose", thisCompPurpose);
			  // reset currentTopLevel to thisCompTopLevel and currentSecondLevel to "" 
			  currentComponentPurpose = thisCompPurpose;
			  currentComponentFormat = ""; // new top level? Then everything starts over.
		  }
		  
		  // Rule name and key are not read here, so rows that differ only by rule fold into one
		  // format entry.
		  if (!thisCompFormat.equalsIgnoreCase(currentComponentFormat)) {
		      // Have a new second-level
			  ClipboardProperty currentCompProp = pg_def.getProperty("pxResults");			  
			  ClipboardPage cp_thisFormat = currentCompProp.getPageValue(-1); // add child of currentCompProp

			  cp_thisFormat.putString("pxObjClass", "Embed-StaticContent-CssFormatContext");
			  cp_thisFormat.putString("pyLabel", thisCompFormat);
			  currentComponentFormat = thisCompFormat;
		  }		  		  
	  }
  }
   
  /**
   * Uses the same lookup as pushCssComponentsToClipboard but copes with a missing thread: with no
   * PublicAPI the UIContentInfo page stays null and only an error is logged. Attaches the purpose
   * and format tree under pyCSSFormats.
   */
  public void pushStoreComponentsFormatsToClipboard()
  {
    if (componentsFormatsPage != null)
    {
  		PRThread thr = getThread();
  		PublicAPI tools = null != thr ? thr.getPublicAPI() : null;

    	if (cssContentInfoPage == null) {
    		cssContentInfoPage = null != tools ? (ClipboardPage) tools.findPage("UIContentInfo", true) : null;
    		if (cssContentInfoPage == null) {
    			cssContentInfoPage = tools != null ? 
    					tools.createPage("Data-Admin-StaticContent-OptimizedInfo", "UIContentInfo") : null;
    		}
    	}
    	if (null != cssContentInfoPage ) {

    		// place componentsFormatsPage into cssContentInfoPage
    		ClipboardProperty pyCSSFormatsPage = cssContentInfoPage.getProperty(OptimizedInfo.propNameComponentsFormatsPage);
    		pyCSSFormatsPage.setValue(componentsFormatsPage);
    	} else {
    		oLog.error("pushStoreComponentsFormatsToClipboard: cssContentInfoPage page is null.");
    	}
    }
  }
  
  /**
   * Three-level form used by addStoreComponentsFormats: component, then format, then rule, tagged
   * through pyPurpose as Component, Format and Rule, with the instance key stored on rule entries.
   * Sorted rows (Button, bold, r1/k1), (Button, bold, r2/k2), (Button, italic, r1/k1), (Grid,
   * bold, r3/k3) give Button formats bold (r1, r2) and italic (r1), and Grid format bold (r3).
   */
  private void putComponentFormatsContextOnClipboard(List <SortableComponentFormat> listCompFormats)
  {
	  // Sort listCompFormats
	  Collections.sort(listCompFormats);
	  oLog.debug("At this point, listCompFormat should be sorted.");
	  
	  if ( null == componentsFormatsContextPage ) { // probably didn't construct properly. Shouldn't happen.
		  oLog.error("CSS OptimizedInfo class has no componentsFormatsPage! Shouldn't happen.");
		  return;
	  }
	  
	  ClipboardProperty clipPropTopResults  = componentsFormatsContextPage.getProperty("pxResults");
	  ClipboardPage clipPropTopChildPage = null;
	  ClipboardProperty currentComponentClipPropResults = null;
	  ClipboardPage currentComponentClipPropChildPage = null;
	  ClipboardProperty currentFormatSourceClipPropResults = null;
	  ClipboardPage currentFormatSourceClipPropChildPage = null;
	  String currentComponentPurpose = "";
	  String currentComponentFormat = "";
	  String currentComponentFormatSourceRuleKey  = "";
	  
	  for (SortableComponentFormat scf : listCompFormats) {
	      String thisCompPurpose = scf.getPurpose();
	      String thisCompFormat = scf.getFormat();
	      int iTotalFormats = scf.getTotalFormats();
	      String thisCompRuleName = scf.getFormatRuleName();
	      String thisCompRuleKey = scf.getFormatRuleKey();
	    
	      // Clearing both lower trackers forces a new format entry and a new rule entry under each
	      // new component, even when the format name or rule key repeats from the previous
	      // component.
	      if (!thisCompPurpose.equalsIgnoreCase(currentComponentPurpose) && null != clipPropTopResults) {
	    	  clipPropTopChildPage = clipPropTopResults.getPageValue(-1);
	    	  if ( null != clipPropTopChildPage ) {
	    		  clipPropTopChildPage.putString("pxObjClass", "Embed-StaticContent-CssFormatContext");
	    		  clipPropTopChildPage.putString("pyLabel", thisCompPurpose + " (" + iTotalFormats + ")");
	    		  clipPropTopChildPage.putString("pyPurpose", "Component");
	    	  }
	    	  // reset currentTopLevel to thisCompTopLevel and currentSecondLevel to "" 
	    	  currentComponentPurpose = thisCompPurpose;
	    	  currentComponentFormat = ""; // new top level? Then everything starts over.
	    	  currentComponentFormatSourceRuleKey = "";  // new top level? Then everything starts over
	      }
	      
	      // The format tracker advances only after the child page was added, so when an add yields
	      // nothing, the next row with the same format tries again.
	      if (!thisCompFormat.equalsIgnoreCase(currentComponentFormat)) {
	          // Have a new second-level
	    	  if (null != clipPropTopChildPage) {		  
	    		  currentComponentClipPropResults = clipPropTopChildPage.getProperty("pxResults");  
	    		  if (null != currentComponentClipPropResults) {
	    			  currentComponentClipPropChildPage = currentComponentClipPropResults.getPageValue(-1); // add child of currentComponentClipProp
	    			  if (null != currentComponentClipPropChildPage) {
	    				  currentComponentClipPropChildPage.putString("pxObjClass", "Embed-StaticContent-CssFormatContext");
	    				  currentComponentClipPropChildPage.putString("pyLabel", thisCompFormat);
	    				  currentComponentClipPropChildPage.putString("pyPurpose", "Format");
	    				  currentComponentFormat = thisCompFormat;
	    				  currentComponentFormatSourceRuleKey = ""; // New second level, therefore blank third level
	    			  }
	    		  }
	    	  }
	      }		  		  

	      // Rules are told apart by instance key, not name; the key is compared ignoring case and
	      // must be non-null. Because the key tracker is cleared on each new format, a rule used
	      // by two formats appears under both.
	      if (!thisCompRuleKey.equalsIgnoreCase(currentComponentFormatSourceRuleKey)) {
	    	  if (null != currentComponentClipPropChildPage) {
	    		  currentFormatSourceClipPropResults = currentComponentClipPropChildPage.getProperty("pxResults"); 
	    		  if (null != currentFormatSourceClipPropResults) {
	    			  currentFormatSourceClipPropChildPage = currentFormatSourceClipPropResults.getPageValue(-1); // add child of currentComponentFormatSourceClipProp
	    			  if (null != currentFormatSourceClipPropChildPage) {
	    				  currentFormatSourceClipPropChildPage.putString("pxObjClass", "Embed-StaticContent-CssFormatContext");
	    				  currentFormatSourceClipPropChildPage.putString("pyLabel", thisCompRuleName);
	    				  currentFormatSourceClipPropChildPage.putString("pzInsKey", thisCompRuleKey);
	    				  currentFormatSourceClipPropChildPage.putString("pyPurpose", "Rule");
	    				  currentComponentFormatSourceRuleKey = thisCompRuleKey;
	    			  }
	    		  }
	    	  }
	      }
	  }
	}
  /**
   * Attaches the three-level tree to UIContentInfo under pyCSSFormatsContext, reusing the cached
   * page or finding or creating it; logs an error when no page could be obtained.
   */
  public void pushStoreComponentsFormatsContextToClipboard()
  {
    if ( null != componentsFormatsContextPage ) {
    	PRThread thr = getThread();
    	PublicAPI tools = null != thr ? thr.getPublicAPI() : null;

    	if (cssContentInfoPage == null) {
    		cssContentInfoPage = tools != null ? (ClipboardPage) tools.findPage("UIContentInfo", true) : null;
    		if (cssContentInfoPage == null) {
    			cssContentInfoPage = tools.createPage("Data-Admin-StaticContent-OptimizedInfo", "UIContentInfo");
    		}
    	}
    	if (null != cssContentInfoPage ) { 
    		// place componentsFormatsContextPage into cssContentInfoPage
    		ClipboardProperty pyCSSFormatsContextPage = cssContentInfoPage.getProperty(OptimizedInfo.propNameComponentsFormatsContextPage);
    		pyCSSFormatsContextPage.setValue(componentsFormatsContextPage);
    	} else {
    		oLog.error("pushStoreComponentsFormatsContextToClipboard: cssContentInfoPage is null");
    	}
    }
  }
  
  /**
   * Stamps the access group onto the cached UIContentInfo page and runs the save activity of that
   * page's class on it. Does nothing when no push method has set the page yet.
   */
  public void saveUIContentInfoPage(String accessGroup) {
	    // save the UIContentInfo page through the pzSaveComponentInfo activity
	    if ( null != cssContentInfoPage ) {

			PublicAPI tools = null;
			PRThread thisThread = ThreadContainer.get();
			if (thisThread != null) {
				tools = thisThread.getPublicAPI();
			}
	      
		    ParameterPage myParam = new ParameterPage();
		    myParam.putParamValue("SkipHistory", 'S', true);
	    
		    cssContentInfoPage.putString("pyAccessGroup",  accessGroup);
	
		    HashStringMap keys = new HashStringMap();
		    // The activity is located by name and class through this key map, then run against the
		    // content page with the parameter page.
		    keys.putString("pyActivityName", "pzSaveComponentInfo");
		    keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedInfo");
		    tools.doActivity(keys, cssContentInfoPage, myParam);      
	    }
	}
}
