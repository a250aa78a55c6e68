package com.lanritec.belvarex.priv.ui.cssoptimization;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.AbstractSkin;
import com.lanritec.belvarex.priv.ui.componentusage.AppDiscovery;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore.ComponentCategory;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class OptimizedContent {

	static public final String VERSION = ModuleVersion.register("$Id: OptimizedContent.java 0 2019-10-10 14:59:51Z - $");

	private static final LogHelper oLog = new LogHelper(OptimizedContent.class);
	
	public static final String CssOptimizationOnPropName = "pyCssOptimizationOn";
	public static final String ComponentsUsedMapPropName = "pyCssComponentsUsed";
	public static final String FormatsUsedMapPropName = "pyCssFormatsUsed";
	public static final String PzbaseToSkipSetPropName = "pyPzbaseToSkip";
	
	// this is the mapping of appDiscovery Component ID's to their associated CSS Skin Generation Elements
	// (a component ID may map to several elements)
	private static String[][] appDiscComponentToCssSkinElement = {    
			{"pxAutoComplete",	"AutoComplete"		},       
			{"pxAnyPicker",		"AnyPicker"			},   
			{"pxButton",		"Button"			},
			{"pxChart",			"Charts"			},   	    
			{"pxCheckbox",		"Check Box"			},   		
			{"pxRadioButtons",	"Radio Button"		},
			{"pxTextInput",		"Input"				},  
			{"pxDisplayText",	"Input"				},  
			{"pxTextArea",		"Input"				},
			{"pxLink",			"Link"				},   			
			{"pxDropdown",		"Dropdown"			}, 
			{"pxRichTextEditor","Rich Text Editor"	}, 
			{"pxMenu",			"Menu Bar"			},    
			{"pxLabel",			"Labels"			},
			{"SplitButton",		"Split/Menu Button"	},
			{"SmartInfo",		"Smart Info"		},
			{"pxSmartInfo",		"Smart Info"		},
			{"pzActionHelp",	"Action Header"		},
			{"pzActionButton",	"Action Header"		},
			{"pzActionCoverDropDown","Action Header" },
			{"pzActionDropdown","Action Header"		},
			{"pzActionLabelDisplay","Action Header" },
			{"pzActionHeader",	"Action Header"		},
			{"showSmartTip",	"Smart Tip"			},
			{"showSmartInfo",	"Smart Info"		},
			{"openWizard", 		"Wizards"			},
			{"Tabbed",       	"Tab"				},
			{"ModalDialog",     "Modal Dialog"		},
			{"Overlay",			"Overlay"			},
			{"Accordion",		"Accordion"			},			
			{"DynamicLayoutGroup","LayoutGroup"		},
			{"LayoutGroup",		"LayoutGroup"		},
			{"DynamicLayout",	"SimpleLayouts"		},
			{"RepeatDynamicLayout",	"SimpleLayouts"	},
			{"pxContainer",     "Header"			},
			{"Gridrepeat",      "Repeating"			},
			{"Gridrepeat",      "TemplateGrids"		},
			{"Grid", 			"TemplateGrids"		},
			{"Screenlayout",      "ScreenLayouts"	},
			{"TwoColMainSidebar", "ColumnLayouts"	}, 
			{"TwoColSidebarMain", "ColumnLayouts"	}, 
			{"ThreeColMainSidebarMain", "ColumnLayouts"	}, 
			{"Freeform",		"SmartLayouts"		}
	};
	
	private boolean bDoOptimization = true;
	private IComponentStore componentStore = null;  // getComponentStore method will create/return if needed, so use it 

	// values recorded while optimizing, used when saving the configuration
	private String portalBeingOptimized = null;
	private String skinBeingOptimized = null;
	private String rulesetBeingOptimized = null;
	
	private Multimap<String, String> mapComponentToCssGenElName = ArrayListMultimap.create();
	
	private static String[][] cssSkinGenElements = null; 

	/**
	 * This returns null until populateSkinCssGenElements has run.
	 */
	public static String[][] getCssSkinGenElements()
	{
		return cssSkinGenElements;
	}
	
	private List<String> cssGenElementsBlacklist = new ArrayList<>();
	
	private Multimap<String, IComponent> mapCssSkinElNameToComponentDetail = null;
	public Multimap<String, IComponent> getMapCssSkinElNameToComponentDetail() {
		return mapCssSkinElNameToComponentDetail;
	}

	private Map<String, Boolean> mapCssSkinElNameToComponentUsage = null;
	public Map<String, Boolean> getMapCssSkinElNameToComponentUsage() {
		return mapCssSkinElNameToComponentUsage;
	}
	
	private Map<String, Set<String>> mapCssSkinElNameToFormatUsage = null;
	public Map<String, Set<String>> getMapCssSkinElNameToFormatUsage() {
		return mapCssSkinElNameToFormatUsage;
	}
	
	private Set<String> setPzbaseToSkip = null;
	public Set<String> getSetPzbaseToSkip() {
		return setPzbaseToSkip;
	}
	
	// JS optimization content, passed along to the OptimizedFile objects created here
	private com.lanritec.belvarex.priv.ui.jsoptimization.OptimizedContent jsOptimizedContent = null;
	public void setJsOptimizedContent(com.lanritec.belvarex.priv.ui.jsoptimization.OptimizedContent inJsOptContent)
	{
		jsOptimizedContent = inJsOptContent;
	}
	
	// set in computeCssSkinElementToComponentDetailMap, used in the optimization configuration
	private int iTotalFormatsSeen = 0;
	public int getTotalFormatsSeen()
	{
		return iTotalFormatsSeen;
	}
	
	// info for UI popup to retrieve optimized file statistics
	private OptimizedInfo info = null;
	public OptimizedInfo getOptimizedInfo()
	{
		return info;
	}

	// hold on to optimized files created 
	private ArrayList<OptimizedFile> files = null;
	public ArrayList<OptimizedFile> getFiles()
	{
		return files;
	}
	
	// maintains overall optimization configuration, key info in files and file sums
	private OptimizedConfig config = null;
	public OptimizedConfig getOptimizedConfig()
	{
		return config;
	}
	
	private PRThread thread = null;
	/**
	 * The thread is cached after the first successful lookup. If none is found, null is returned
	 * and callers using the requestor page will throw NullPointerException.
	 */
	private PRThread getThread() {
		if (thread != null)
			return thread;
		PRThread newThread = ThreadContainer.get();
		if (newThread != null) {
			thread = newThread;
		} else { 
			oLog.error("com.lanritec.belvarex.priv.ui.cssoptimization.OptimizedContent could not get thread");
		}	
		return thread;
	}
	
	//
	// Constructors
	//
	
	public OptimizedContent() {
		this(true);		
	}
	
	public OptimizedContent(boolean doOptimization) {
		bDoOptimization = doOptimization;
		// build multiple map of appDiscovery Component name to corresponding CSS skin generation elements
		//
	    for (String [] elem: appDiscComponentToCssSkinElement) {
	    	mapComponentToCssGenElName.put(elem[0], elem[1]);	        //e.g. pxRadioButtons triggers Radio Button from CSS generation
	    }
	}
	
	
	//
	// Public Methods
	//
	
	/** 
	 * Primary public method to generate optimization file content and any related information
	 * 
	 * @param - accessGroup
	 * @return the number of CSS skin generation elements that have components mapped to them, as a string
	 * 
	 */
	public String createContent(String accessGroup, IComponentStore store, boolean bOptimize) {
		// A store passed in is kept and reused by later calls, including the single-argument
		// overload.
		componentStore = store;
		bDoOptimization = bOptimize;
		return createContent(accessGroup);
	}
	
	public String createContent(String accessGroup, IComponentStore store) {
		componentStore = store;
		bDoOptimization = true;  // just to be overt instead of default value
		return createContent(accessGroup);
	}
	
	public String createContent(String accessGroup, boolean bOptimize) {
		// if someone passes in a componentStore object prior to calling createContent, we'll use it
		bDoOptimization = bOptimize;
		return createContent(accessGroup);
	}
	
	/**
	 * When optimization is off, the usage and format maps are empty and the skip set is empty, but
	 * they are still put on the requestor along with "N".
	 */
	public String createContent(String accessGroup) {
		// create the different global maps and sets that represent the info we need to return
		// 
		populateSkinCssGenElements(); // static way to get this
		portalBeingOptimized = getPortalName(accessGroup);
		// This is where the component store is created if none was supplied, and iTotalFormatsSeen
		// is reset and recounted.
		mapCssSkinElNameToComponentDetail = computeCssSkinElementToComponentDetailMap(accessGroup);
		// The size is taken from the multimap before later steps change anything, and it counts
		// component entries per element, not distinct elements. A component mapped to two elements
		// is counted twice.
		int iGenMapSize = mapCssSkinElNameToComponentDetail.size();
		mapCssSkinElNameToComponentUsage = computeCssSkinElementToComponentUsageMap(mapCssSkinElNameToComponentDetail);
		mapCssSkinElNameToFormatUsage = computeFormatUsageMap(mapCssSkinElNameToComponentDetail);
		//
		// have coerced formats (Column Layouts to '-' version, 'Tab' SUBHEADER to 'Sub', Action Header Standard)
		coerceCssGenElementFormats();
		// force whitelisted elements and formats to be generated
		forceWhitelistCssGenElementsFormats();
		// can now compute the list of pzbase files to skip (some of these reference formats, such as Dropdown)
		setPzbaseToSkip = computeSetPzbaseToSkip();
		int iSize = mapCssSkinElNameToComponentUsage.size();
		oLog.debug("mapCssSkinElNameToComponentUsage size: " + iSize);
		// The counter increases only for elements with no mapping, so the numbers in the log are
		// sequential among the unmapped elements alone.
		if (bDoOptimization && oLog.isDebugEnabled()) 
		{	
			int iGenEl = 1;
			for (String[] thisCssGenEl : cssSkinGenElements) {
				String thisCssGenElName = thisCssGenEl[0];
				boolean bHaveMappingToCssGenEl = mapCssSkinElNameToComponentDetail.containsKey(thisCssGenElName);
				if ( ! bHaveMappingToCssGenEl) {
					oLog.debug("  " + iGenEl + ": <" + thisCssGenElName + "> has no components mapped. All formats generated unless blacklisted.");
					iGenEl++;
				}   
			}
		}
		
		// Now that the maps and sets are computed, put them onto the requestor page
		//
		putMapOnRequestor(ComponentsUsedMapPropName, mapCssSkinElNameToComponentUsage);
		putMapOnRequestor(FormatsUsedMapPropName, mapCssSkinElNameToFormatUsage);
		putBooleanOnRequestor(CssOptimizationOnPropName, bDoOptimization);
		// The configuration is created once per instance and reused across later createContent
		// calls. storeOptimizedFile and updateFullFileInfo depend on it, so they throw
		// NullPointerException if called before createContent.
		if (null == config) {
			config = new OptimizedConfig(accessGroup);
		}
		// Skin and ruleset are recorded only if getSkinType or getSkinRuleset ran earlier;
		// otherwise null is passed.
		config.updateWithSkinAndRuleset(skinBeingOptimized, rulesetBeingOptimized);
		config.updateWithFormatsCount(iTotalFormatsSeen);
			
		//  Do statistics accounting for what was optimized (if needed) and set into a page for popup
		if (bDoOptimization) {
			info = new OptimizedInfo();
			info.addComponentsAndFormats(mapCssSkinElNameToComponentUsage, mapCssSkinElNameToFormatUsage);
			// This reuses the store cached during computeCssSkinElementToComponentDetailMap, so
			// discovery runs at most once per instance.
			info.addStoreComponentsFormats(getComponentStore(accessGroup));
			info.saveUIContentInfoPage(accessGroup);
		}
		
		return Integer.toString(iGenMapSize);
	}
	
	/**
	 *  Remove values put onto the requestor page (so this doesn't leak)
	 */
	public void removePropsFromRequestor() {
		removeMapFromRequestor(ComponentsUsedMapPropName);
		removeMapFromRequestor(FormatsUsedMapPropName);
		removeBooleanFromRequestor(CssOptimizationOnPropName);
	}
	
	
	public void storeOptimizedFile(String accessGroup, String staticContentFilename)
	{
		String strAssociatedRuleset = config.getAssociatedRuleSet();
		OptimizedFile file = new OptimizedFile(accessGroup, strAssociatedRuleset, staticContentFilename, jsOptimizedContent);
		config.updateWithOptimizedFile(file);
	}

	public void updateFullFileInfo(String accessGroup, String staticContentFilename)
	{
		String strAssociatedRuleset = config.getAssociatedRuleSet();
		OptimizedFile file = new OptimizedFile(accessGroup, strAssociatedRuleset, staticContentFilename, jsOptimizedContent, true, false);
		// record the full file info on the configuration, then drop the intermediate optimized file object
		config.updateWithFullFile(file);
		// This must run last, because the file object is no longer valid afterwards.
		file.deleteOptimizedFileObject();                // needs to be done after all prior logic using file is complete
	}

	private void putMapOnRequestor(String property, Map map) {
		ClipboardPage page = getThread().getRequestorPage();
		page.putObject(property, map);
	}
	
	protected Object getMapFromRequestor(String property) {
		ClipboardPage page = getThread().getRequestorPage();
		return page.getObject(property);
	}
	
	public void removeMapFromRequestor(String property) {
		ClipboardPage page = getThread().getRequestorPage();
		page.remove(property);
	}
	
	private void putBooleanOnRequestor(String property, boolean bValue) {
		ClipboardPage page = getThread().getRequestorPage();
		String propVal = "Y";
		if (true == bValue) {propVal = "Y";}
		else                 {propVal = "N";}
		page.putString(property, propVal);
	}
	
	protected boolean getBooleanFromRequestor(String property) {
		ClipboardPage page = getThread().getRequestorPage();
		return page.getBoolean(property);
	}
	
	public void removeBooleanFromRequestor(String property) {
		ClipboardPage page = getThread().getRequestorPage();
		page.remove(property);
	}
	
	/** This method returns the skin type of the access group's portal (from the Rule-Portal,
	 *  or from the Application when the portal uses the application skin)
	 *  and sets skinType into skinBeingOptimized instance var 
	 */
	public String getSkinType(String accessGroup) {
		PublicAPI tools = getThread().getPublicAPI();
		String skinType = null;
		String portal = getPortalName(accessGroup);
		if(portal != null)
		{
			ClipboardPage portalPage = null;
			HashStringMap portalKeys = new HashStringMap();							
			portalKeys.putString("pxObjClass", "Rule-Portal");
			portalKeys.putString("pyOwner", portal);
			try {
				portalPage = tools.getDatabase().open(portalKeys,false);
			} catch (DatabaseException e) {
				oLog.debug("Could not open Data-Admin-Operator-AccessGroup with name: " + accessGroup);
				e.printStackTrace();
			} 
		
			// If the database open failed, portalPage is still null and this line throws. Any
			// pyUsingDefaultSkin value other than appSkin or otherSkin leaves skinType null
			// without logging.
			String pyUsingDefaultSkin = portalPage.getStringIfPresent("pyUsingDefaultSkin");
			if(pyUsingDefaultSkin != null && "appSkin".equals(pyUsingDefaultSkin))
			{
				ClipboardPage applicationPage = tools.findPage("Application", true);
				if (applicationPage == null) { 
					oLog.error("getSkinType(): could not get Application system page");
				} else {
					skinType = applicationPage.getStringIfPresent("pySkinType");
					// Only the appSkin branch records a ruleset; the otherSkin branch leaves
					// rulesetBeingOptimized unchanged.
					getSkinRuleset(skinType);    // also records the skin's ruleset
				}
			}
			else if (pyUsingDefaultSkin != null && "otherSkin".equals(pyUsingDefaultSkin))
			{
				skinType = portalPage.getStringIfPresent("pySkinType");
			}
			else if (pyUsingDefaultSkin == null) { 
				oLog.error("pyUsingDefaultSkin is null from Rule-Portal: " + portal);    // leaves skinType null
			}
		}	
		skinBeingOptimized = skinType;
		return skinType;
	}
	
	/** This method returns the ruleset of the skin, taken from the Rule-PortalSkin's pyRuleSet
	 *  (the part before the first underscore). Requires pyPurpose (the skin name)
	 *  and sets ruleset into rulesetBeingOptimized instance var 
	 */
	public String getSkinRuleset(String skinName) {
		PublicAPI tools = getThread().getPublicAPI();
		ClipboardPage skinPage = null;
		String skinRuleSet = null;
		
		HashStringMap portalKeys = new HashStringMap();
		portalKeys.putString("pxObjClass", "Rule-PortalSkin");
		portalKeys.putString("pyPurpose", skinName);
		try {
			skinPage = tools.getDatabase().open(portalKeys,false);
		} catch (DatabaseException e) {
			oLog.debug("Could not open Rule-PortalSkin with name: " + skinName);
			e.printStackTrace();
		} 
		
		if (skinPage != null) {
			String strFullRuleset = skinPage.getStringIfPresent("pyRuleSet");
			// A missing pyRuleSet makes this throw. split always returns at least one element, so
			// index 0 is never null and the check below never fires. For example, "MyRules_Branch"
			// gives "MyRules".
			String[] splitRuleset = strFullRuleset.split("_");
			skinRuleSet = splitRuleset[0];
			if (skinRuleSet == null) { 
				oLog.error("getSkinRuleSet(): could not get skin pyRuleSet");
			}
		}
		rulesetBeingOptimized = skinRuleSet;
		return skinRuleSet;
	}
	
	
	
	
	//
	// Private / Protected Methods
	//
	
	private String getPortalName(String accessGroup) {
		PublicAPI tools = getThread().getPublicAPI();
		String strPortalName = null;
		ClipboardPage accessGroupPage = null;
		HashStringMap accessGroupKeys = new HashStringMap();
		accessGroupKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
		accessGroupKeys.putString("pyAccessGroup", accessGroup);
		try {
			accessGroupPage = tools.getDatabase().open(accessGroupKeys,false);
		} catch (DatabaseException e) {
			oLog.debug("Could not open Data-Admin-Operator-AccessGroup with name: " + accessGroup);
			e.printStackTrace();
		} 
		
		// A failed open leaves the page null and this throws, so the access group must exist.
		strPortalName = accessGroupPage.getStringIfPresent("pyPortal");
		return strPortalName;
	}
	
	
	private IComponentStore getComponentStore(String accessGroup) {
		if ( componentStore != null ) {
			oLog.debug("getComponentStore: returning componentStore that already exists");
			return componentStore;
		}
		AppDiscovery discovery = new AppDiscovery();
		Map<String, String> options = new HashMap<String, String>();		
		options.put("accessgroupName", accessGroup);
		// Discovery is keyed only by access group name, and its result is cached even when it
		// differs from a later accessGroup argument.
		IComponentStore store = discovery.processAll(options);
		componentStore = store;
		oLog.debug("getComponentStore: created and returning new componentStore");
		return componentStore;
	}
		
	
	private Multimap<String, IComponent> computeCssSkinElementToComponentDetailMap(String accessGroup) 
	{
		IComponentStore store = getComponentStore(accessGroup);
		Multimap<String, IComponent> cssGenMap = ArrayListMultimap.create();
		// The component counter starts at 1 and is used only for log numbering.
		int iComponentCount = 1;
		int iMappedToCssCount = 0;
		iTotalFormatsSeen = 0;
		oLog.debug("computeCssSkinElementToComponentDetailMap: Iteration over componentstore: starting");
		for (Iterator componentIt = store.iterator(); componentIt.hasNext();) {
			IComponent component = (IComponent) componentIt.next();
            String compId = component.id();
            boolean used = component.isUsed();
            // Formats count toward iTotalFormatsSeen only when the component reports used formats,
            // but computeFormatUsageMap later reads getCSSFormats without this check.
            Set<String> setFormatsSeen = component.hasUsedFormats() ? component.getCSSFormats() : null;
    		oLog.debug((iComponentCount++) + ": component id="+ compId + " used=" + used + " PyPurpose=" + component.uiComponentDefinitionPyPurpose() + " Category: " + component.uiComponentDefinitionPyCategory());
    		if (setFormatsSeen != null) {
    			int iFormatsSeen = setFormatsSeen.size(); 
    			iTotalFormatsSeen += iFormatsSeen;
    			oLog.debug("      Formats seen: " + iFormatsSeen);
    			for (String key: setFormatsSeen) {
    				oLog.debug("        <" + key + ">");
    			}
    		}
            // Multimap.get returns an empty collection rather than null for unknown ids, so
            // unmapped components simply add nothing.
            Collection<String> mappedCssElementName = mapComponentToCssGenElName.get(compId);
            
    		if (null != mappedCssElementName) {   // a componentId maps to at least one (and maybe several) css skin elements
    			for (String thisGenEl : mappedCssElementName) {
    				oLog.debug("    Calling cssGenMap.put( " + thisGenEl + ", componentId: " + compId + ")");
    				// One component can be put under several elements. For example, Gridrepeat
    				// goes under both Repeating and TemplateGrids.
    				cssGenMap.put(thisGenEl, component);
    				iMappedToCssCount++;
    			}
    		}
		}
		oLog.debug("computeCssSkinElementToComponentDetailMap: Iteration over componentstore: done - Added " + iMappedToCssCount + " components to cssGenMap");
		oLog.debug("computeCssSkinElementToComponentDetailMap: iTotalFormatsSeen: " + iTotalFormatsSeen);
		return cssGenMap;
	}
	
	
	private Map<String, Boolean> computeCssSkinElementToComponentUsageMap(Multimap<String, IComponent> cssSkinGenMap)
	{
		//Initialize a TreeMap with a comparator so keys are not case sensitive in lookups
		Map<String, Boolean> cssSkinGenElUsage = new TreeMap<String, Boolean>( String.CASE_INSENSITIVE_ORDER);

		if (false == bDoOptimization) {
			oLog.debug("CSS Optimization is turned off. Returning empty map: cssSkinGenElUsage");
			return cssSkinGenElUsage;
		}
		
		Set<String> mapKeys = cssSkinGenMap.keySet();
		for (String key: mapKeys) {
			Boolean bUsed = false;
			Collection<IComponent> collComp = cssSkinGenMap.get(key); 
			// An element counts as used if any one of its components is used.
			for (IComponent comp : collComp) {
				 if (comp.isUsed())
					 bUsed = true;
			}
			oLog.debug("found key in cssSkinGenElUsage: " + key + " - used: " + bUsed);
			cssSkinGenElUsage.put(key, bUsed);
		}
		// blacklisted elements are forced to unused so their files get pruned
		//
		populateCssGenElementBlacklist(); 
		for (String thisCssGenEl : cssGenElementsBlacklist) {
			oLog.debug("cssSkinGenElUsage blacklist - " + thisCssGenEl + " - unused to force pruning");
			// Blacklisted names are inserted even when no component maps to them, which lets the
			// containsKey checks in the skip logic see them as unused.
			cssSkinGenElUsage.put(thisCssGenEl, false);
		}
		
		if ( oLog.isDebugEnabled() ) {
			int iUsedEls = 0;
			int iUnusedEls = 0;
			Set keySet = cssSkinGenElUsage.entrySet();
			for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				Boolean val = (Boolean) mapEntry.getValue(); 
				if (val) {iUsedEls++;}
				else     {iUnusedEls++;}
			}
			oLog.debug("cssSkinGenElUsage: used: " + iUsedEls + " unused: " + iUnusedEls );
		}		
		
		return cssSkinGenElUsage;
	}
	
	private Set<String> computeSetPzbaseToSkip()
	{
		// This set is case sensitive on purpose, unlike the element maps, because the names must
		// match CSS file names exactly.
		Set<String> setToSkip = new HashSet<String>();  // CSS filenames are case sensitive
		
		if (false == bDoOptimization) {
			oLog.debug("CSS Optimization is turned off. Returning empty set: setToSkip");
			return setToSkip;
		}
		
		// these base files are always skipped
		setToSkip.add("pzbase-gadgets-tree");
		setToSkip.add("pzbase-gadgets-gridbox");
		
		// skip base files whose CSS skin element is known and unused
		if (mapCssSkinElNameToComponentUsage.containsKey("Tab") && mapCssSkinElNameToComponentUsage.get("Tab") == false) 
		{
			setToSkip.add("pzbase-tabs");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Accordion") && mapCssSkinElNameToComponentUsage.get("Accordion") == false) 
		{
			setToSkip.add("pzbase-accordions");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Menu Bar") && mapCssSkinElNameToComponentUsage.get("Menu Bar") == false) 
		{
			setToSkip.add("pzbase-menus");
			setToSkip.add("pzbase-gadgets-menubar");      // associated menu files are listed here as well
			setToSkip.add("pzbase-gadgets-menutabbed");
		}
		// if Menu Bar *is* in use, still skip the menu gadget files whose format isn't used
		// e.g. app might use Standard Tabbed Menu Bar, but not Standard.
		if (mapCssSkinElNameToComponentUsage.containsKey("Menu Bar") && mapCssSkinElNameToComponentUsage.get("Menu Bar") == true &&
			isCssGenElFormatUsed("Menu Bar", "Standard") == false)
		{
			setToSkip.add("pzbase-gadgets-menubar");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Menu Bar") && mapCssSkinElNameToComponentUsage.get("Menu Bar") == true &&
				isCssGenElFormatUsed("Menu Bar", "Standard Tabbed") == false)
		{
			setToSkip.add("pzbase-gadgets-menutabbed");
		}
		// The file is skipped when Dropdown is unused, or when it is used but its Standard format
		// was not seen. This relies on format coercion and whitelisting having already run.
		if (mapCssSkinElNameToComponentUsage.containsKey("Dropdown") && 
				( mapCssSkinElNameToComponentUsage.get("Dropdown") == false ||
				  isCssGenElFormatUsed("Dropdown", "Standard") == false )
			)
		{
			setToSkip.add("pzbase-gadgets-fixedselect");      // skip this if Dropdown is not used, or its Standard format isn't
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Rich Text Editor") && mapCssSkinElNameToComponentUsage.get("Rich Text Editor") == false) 
		{
			setToSkip.add("pzbase-gadgets-ckeditor");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Repeating") && mapCssSkinElNameToComponentUsage.get("Repeating") == false) 
		{
			setToSkip.add("pzbase-grids");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("TemplateGrids") && mapCssSkinElNameToComponentUsage.get("TemplateGrids") == false) 
		{
			setToSkip.add("pzpega_ui_templategrid");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("ColumnLayouts") && mapCssSkinElNameToComponentUsage.get("ColumnLayouts") == false) 
		{
			setToSkip.add("pzbase-column-layouts");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("ScreenLayouts") && mapCssSkinElNameToComponentUsage.get("ScreenLayouts") == false) 
		{
			setToSkip.add("pzbase-screen-layouts");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("LayoutGroup") && mapCssSkinElNameToComponentUsage.get("LayoutGroup") == false) 
		{
			setToSkip.add("pzbase-layout-groups");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Smart Info") && mapCssSkinElNameToComponentUsage.get("Smart Info") == false) 
		{
			setToSkip.add("pzbase-gadgets-smartinfo");
			setToSkip.add("pzbase-overlays-smartinfo");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("Smart Tip") && mapCssSkinElNameToComponentUsage.get("Smart Tip") == false) 
		{
			setToSkip.add("pzbase-overlays-smarttip");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("AutoComplete") && mapCssSkinElNameToComponentUsage.get("AutoComplete") == false) 
		{
			setToSkip.add("pzbase-gadgets-autocomplete");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("AnyPicker") && mapCssSkinElNameToComponentUsage.get("AnyPicker") == false) 
		{
			setToSkip.add("pzbase-gadgets-anypicker");
		}
		if (mapCssSkinElNameToComponentUsage.containsKey("List View") && mapCssSkinElNameToComponentUsage.get("List View") == false) 
		{
			setToSkip.add("pzbase-gadgets-listview");
		}
		// Split/Menu Button's file also serves the SearchButton control, so both must be unused
		// before it is skipped.
		if (mapCssSkinElNameToComponentUsage.containsKey("Split/Menu Button") && mapCssSkinElNameToComponentUsage.get("Split/Menu Button") == false &&
				isUICompDefUsed("SearchButton", ComponentCategory.CONTROL) == false ) 
		{
			setToSkip.add("pzbase-gadgets-splitsearchbuttons");
		}

		// The following base files aren't tied to a CSS skin element, so they are skipped based on
		// whether the related UI component definitions are used
		//
		if (isUICompDefUsed("pxTextArea", ComponentCategory.CONTROL) == false) 
		{
			setToSkip.add("pzbase-gadgets-textarea");
		}
		if (isUICompDefUsed("ListToList", ComponentCategory.CONTROL) == false) 
		{
			setToSkip.add("pzbase-gadgets-listtolist");
		}
		if (isUICompDefUsed("pxDateTime", ComponentCategory.CONTROL) == false) 
		{
			setToSkip.add("pzbase-gadgets-pxdatetime");
		}
		// The datepicker file is skipped only when pxDateTime and every DateTime display variant
		// are all unused, because any one of them needs it.
		if (isUICompDefUsed("pxDateTime", ComponentCategory.CONTROL) == false &&      // first is pxdatetime, the rest display
			isUICompDefUsed("DateTime", ComponentCategory.CONTROL) == false &&
			isUICompDefUsed("DateTime-Full", ComponentCategory.CONTROL) == false &&
			isUICompDefUsed("DateTime-Long", ComponentCategory.CONTROL) == false &&
			isUICompDefUsed("DateTime-Medium", ComponentCategory.CONTROL) == false &&
			isUICompDefUsed("DateTime-Short", ComponentCategory.CONTROL) == false )
		{
			setToSkip.add("pzbase-gadgets-datepicker");
		}
		if (isUICompDefUsed("spellChecker", ComponentCategory.ACTION) == false) 
		{
			setToSkip.add("pzbase-gadgets-spellcheck");
		}
		if (isUICompDefUsed("DynamicContainer", ComponentCategory.LAYOUT) == false) 
		{
			setToSkip.add("pzbase-dynamic-containers");
		}
		if (isUICompDefUsed("Tabbed", ComponentCategory.LAYOUT) == false) 
		{
			setToSkip.add("pzbase-table-tabs");
			setToSkip.add("pzbase-table-vertical-tabs");
		}
		//
		// if any pxIcon formats are used, keep the control-icon file
		if (isUICompDefUsed("pxIcon", ComponentCategory.CONTROL) == false || uiCompDefFormatsSeen("pxIcon", ComponentCategory.CONTROL) <= 0)
		{
			setToSkip.add("pzbase-control-icon");
		}		
		//
		if (isUICompDefUsed("pxAddressMap", ComponentCategory.CONTROL) == false && 
		    isUICompDefUsed("pxSignatureCapture", ComponentCategory.CONTROL) == false ) 
		{
			setToSkip.add("pzbase-control-advanced");
		}
		if (isUICompDefUsed("pxMultiSelect", ComponentCategory.CONTROL) == false)
		{
			setToSkip.add("pzbase-control-multiselect");
		}
		if (isUICompDefUsed("pxTimeline", ComponentCategory.CONTROL) == false)
		{
			setToSkip.add("pzbase-timeline");
		}
		if (isUICompDefUsed("pxSlider", ComponentCategory.CONTROL) == false)
		{
			setToSkip.add("pzbase-control-slider");
		}
		
		if (isUICompDefUsed("pzActionHeader", ComponentCategory.CONTROL) == false)
		{
			setToSkip.add("pzbase-action-title");
		}
		
		// A null portal name skips nothing here. Any other portal except Developer and pxExpress
		// drops the live composer file.
		if ( portalBeingOptimized != null && 
	        !"Developer".equals(portalBeingOptimized) &&
	        !"pxExpress".equals(portalBeingOptimized) )
		{
			// the live composer styles are kept only for the Developer and Express portals
			setToSkip.add("pzbase-live-composer");				
		}
		
		// Skip the Screen Flow 71 styling files if the screen flow feature of Flow rules is not used in the app
		if (isUICompDefFeatureUsed("Flow", ComponentCategory.RULE, "screenflow") == false)
		{
			setToSkip.add("pyscreenflow71");
			setToSkip.add("py-screenflow-overrides");
		}

		if ( oLog.isDebugEnabled() ) {
			oLog.debug("   computeSetPzbaseToSkip returning pyPzbaseToSkip set of " + setToSkip.size() + " files:");
			for (String pzbaseToSkip : setToSkip ) {
				oLog.debug("      " + pzbaseToSkip );
			}
		}
		
		return setToSkip;
	}
	
	
	private Map<String, Set<String>> computeFormatUsageMap(Multimap<String, IComponent> cssSkinGenMap)
	{
		Map<String, Set<String>> formatMap = new TreeMap<String, Set<String>>( String.CASE_INSENSITIVE_ORDER);

		if (false == bDoOptimization) {
			oLog.debug("CSS Optimization is turned off. Returning empty map: formatMap");
			return formatMap;
		}
		
		Set<String> cssComponentKeys = cssSkinGenMap.keySet();
		for (String key : cssComponentKeys) {
			oLog.debug("computeFormatUsageMap(): found key: <" + key + ">");
			if (null == key) continue;  // should not happen, but defensive
			// This set is case-insensitive, so format lookups such as "Standard" match whatever
			// case the components reported.
			Set<String> formatSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			Collection<IComponent> components = cssSkinGenMap.get(key);
			if (null == components) continue;  // should not happen, but defensive
			for (IComponent component : components) {
				if (null == component) continue;
				Set<String> thisCompFormats = component.getCSSFormats();
				if (null != thisCompFormats) {  // some components don't have any formats
					Iterator iter = thisCompFormats.iterator();
					while (iter.hasNext()) {
						String thisFormat = (String) iter.next();
						// occasionally a null gets in a format set
						if ( null == thisFormat ) {
							oLog.debug("computeFormatUsageMap(): found a null format - skipping format in " + key);
							continue;
						}
						// Underscores become spaces. For example, "Standard_Tabbed" becomes
						// "Standard Tabbed", matching the names tested in the skip logic.
						String thisFormatToAdd = thisFormat.replace("_", " "); // formats come with underscores, replace w space 
						oLog.debug("computeFormatUsageMap():    adding format '" + thisFormatToAdd +"' to formatSet for " + key);
			
						if (thisFormatToAdd.equals("")) {
							oLog.debug("computeFormatUsageMap():      found an empty format - skipping format in log message above");
							continue;
						}
						
						formatSet.add(thisFormatToAdd);
					}
				} else { // getCSSFormats() null return
					if (component.isAction()) {
						// action components don't have associated formats
						formatSet = null;  
					} else {
						oLog.error("getCSSFormats() returns null from: " + component.uiComponentDefinitionPzInsKey() + " which is not an action component");
					}
				}			
			}
			formatMap.put(key, formatSet);
		}
		return formatMap;
	}
		
	
	private void coerceCssGenElementFormats()
	{
		if (false == bDoOptimization) {
			oLog.debug("CSS Optimization is turned off. Not coercing into Maps");
			return;
		}
		
		// Triplet array with each element:
		//   	 targetCssSkinElName, css format seen from components, css format wanted
		//   		ColumnLayouts, two-col-sidebar-main -> "Two Column (Sidebar - Main)"
		//   		ColumnLayouts, two-col-main-sidebar -> "Two Column (Main - Sidebar)"
		//   		ColumnLayouts, three-col-sidebar-main-sidebar -> "Three Column (Sidebar - Main - Sidebar)"
		//   		Action Header, Standard -> "Action Header"
		//          Tab, SUBHEADER -> "Sub"
		//
		ArrayList<ArrayList<String>> listFormatsToCoerce = new ArrayList<>();
		Set<String> theCssGenElFormats = null;
	
		listFormatsToCoerce.add( new ArrayList( Arrays.asList("ColumnLayouts",	"two-col-sidebar-main",			"Two Column (Sidebar - Main)") ) );
		listFormatsToCoerce.add( new ArrayList( Arrays.asList("ColumnLayouts",  "two-col-main-sidebar",			"Two Column (Main - Sidebar)") ) );
		listFormatsToCoerce.add( new ArrayList( Arrays.asList("ColumnLayouts",  "three-col-sidebar-main-sidebar",	"Three Column (Sidebar - Main - Sidebar)") ) );
		listFormatsToCoerce.add( new ArrayList( Arrays.asList("Action Header",  "Standard",						"Action Header") ) );
		listFormatsToCoerce.add( new ArrayList( Arrays.asList("Tab",            "SUBHEADER", 					"Sub") ) );
		
		for (ArrayList<String> theCoercion : listFormatsToCoerce) {
			String theCssGenEl = theCoercion.get(0);
			String theFormatSeen = theCoercion.get(1);
			String theFormatWanted = theCoercion.get(2);
			theCssGenElFormats = mapCssSkinElNameToFormatUsage.get(theCssGenEl);
			// The seen format is kept and the wanted one is added alongside it, so both names
			// count as used.
			if (null != theCssGenElFormats && theCssGenElFormats.contains(theFormatSeen) ) {
				oLog.debug("      coerce format: for " + theCssGenEl + " saw: " + theFormatSeen + " coercing to: " + theFormatWanted );
				theCssGenElFormats.add(theFormatWanted);
			}
		}
	}
	
	
	private void forceWhitelistCssGenElementsFormats() {
		if (false == bDoOptimization) {
			oLog.debug("CSS Optimization is turned off. Not forcing Whitelist Elements/Formats into Maps");
			return;
		}
		
		// put a map entry in for each element that must always be generated, with its formats
		//
		Map<String, List<String>> mapWhiteList = new HashMap<>();
		Set<String> theCssGenElFormats = null;
		
		mapWhiteList.put("Labels",	Arrays.asList("Standard (label)", "Standard (label for field)") );
		mapWhiteList.put("Input",	Arrays.asList("Standard") );
		
		Set<String> mapKeys = mapWhiteList.keySet();
		for (String key: mapKeys) {
			// put the gen element in as 'used' and gen any/all in list of formats from whitelist map value
			mapCssSkinElNameToComponentUsage.put(key, true);
			theCssGenElFormats = mapCssSkinElNameToFormatUsage.get(key);
			// The set created here is also put on the map, so formats added below are visible to
			// later lookups.
			if (null == theCssGenElFormats) {
				// would expect this to always exist as Labels and Input would be seen from components, but create anyway
				theCssGenElFormats = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				mapCssSkinElNameToFormatUsage.put(key, theCssGenElFormats);
			}
			Collection<String> collFormats = mapWhiteList.get(key);
			for (String theFormat : collFormats ) {
				oLog.debug("      force whitelist: " + key + " - " + theFormat );
				theCssGenElFormats.add(theFormat);
			}
		}
	}
	
	private boolean isUICompDefUsed(String strId, ComponentStore.ComponentCategory category) 
	{
		// With no component store yet, every definition counts as unused, so each file tested
		// below would be skipped. createContent builds the store before computeSetPzbaseToSkip
		// runs, which avoids this.
		if (null != componentStore) 
		{
			IComponent theComp = componentStore.getComponentByID(strId, category);
			if (theComp != null) {
				if ( theComp.isUsed() ) { 
					return true;
				}
			} else {
				// a component missing from the store counts as used so its file doesn't get on a skip list
				return true;
			}
		}
		return false;
	}
	
	private boolean isUICompDefFeatureUsed(String strId, ComponentStore.ComponentCategory category, String strFeature) 
	{
		if (null != componentStore) 
		{
			IComponent theComp = componentStore.getComponentByID(strId, category);
			if (theComp != null && theComp.isUsed()) {
				Map<String, Integer> theFeatures = theComp.getFeatures();
				if (theFeatures != null && theFeatures.size() > 0) {
					// A feature name absent from a non-empty map counts as not used.
					if ( theFeatures.get(strFeature) != null && theFeatures.get(strFeature) > 0 ) { 
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private Integer uiCompDefFormatsSeen(String strId, ComponentStore.ComponentCategory category) 
	{
		if (null != componentStore) 
		{
			IComponent theComp = componentStore.getComponentByID(strId, category);
			if (theComp != null && theComp.isUsed()) {
				Set<String> theFormats = theComp.getCSSFormats();
				// This returns 0 for a used component with an empty format set, while -1 means
				// absent or unused. A null format set from getCSSFormats throws here.
				return theFormats.size();
			}
		}
		// Callers test "<= 0", so both "no formats seen" and "missing or unused" lead to skipping
		// the related file.
		return -1;      // a way to signal not used or not present in the componentstore.
	}
	
	private boolean isCssGenElFormatUsed(String strCssGenElement, String strFormat)
	{
		boolean bRet = false;
		Set<String> theCssGenElFormats = mapCssSkinElNameToFormatUsage.get(strCssGenElement);
		if (null != theCssGenElFormats && theCssGenElFormats.contains(strFormat) ) {
			bRet = true;
		}
		return bRet;
	}
	
	private void populateCssGenElementBlacklist()
	{
		// Blacklisted elements are always marked unused, so their generated CSS and related base
		// files are pruned.
		cssGenElementsBlacklist.add("Traditional Portal");
		cssGenElementsBlacklist.add("List View");
	}
	
	/** given a css file's file content, generate the MD5 sum to determine if it should be 
	 *  written out (no jar entry with same sum exists already)
	 *  
	 * @param inCss
	 * @return the MD5 sum
	 */
	public static String getMD5HashOfCss(String inCss) {
		String theAlg = "MD5";
		String hashValue = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(theAlg);
			// The content is encoded as UTF-8 before hashing, so the same CSS text gives the same
			// sum on any platform default charset.
			byte[] hashedBytes = digest.digest(inCss.getBytes("UTF-8"));
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < hashedBytes.length; i++) {
				// Adding 0x100 before formatting forces three hex digits, and substring(1) drops
				// the leading one, so each byte becomes exactly two lowercase digits with a
				// leading zero kept. For example, byte 0x0A gives 0x10A, which is "10a" and then
				// "0a". A 16-byte MD5 digest therefore always yields a 32-character string.
				stringBuffer.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			hashValue = stringBuffer.toString();
        } catch (NoSuchAlgorithmException|UnsupportedEncodingException ex){
           oLog.error("ERROR in CssOptimization: getMD5HashOfCss");
        }
		// This returns null when MD5 or UTF-8 is unavailable, so callers comparing sums must allow
		// for a null result.
		return hashValue;
	}
	
	public static void populateSkinCssGenElements() {
		// This is filled lazily once for the whole JVM and never refreshed. The unsynchronized
		// check can let concurrent first calls each fetch the elements.
		if ( null == cssSkinGenElements) {
			cssSkinGenElements = AbstractSkin.getCssGenerationElements();
		}

	}
	
	//static method allows us to create the system static content files or re-create them if they've been deleted
	public static void createSystemStaticContentIfNotPresent(ClipboardPage pg_optimizedConfig)
	{
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		
		if (tools == null) 
		{
			return;
		}

		String accessGroup = pg_optimizedConfig.getStringIfPresent("pyAccessGroup");
		ClipboardProperty cp_CssStaticContentFiles = pg_optimizedConfig.getProperty("pyCssStaticContentFiles");

		// Only a list property is processed; any other form of pyCssStaticContentFiles is ignored.
		if ( cp_CssStaticContentFiles.isList() )     
		{
			Iterator itr = cp_CssStaticContentFiles.iterator();
			while (itr.hasNext())
			{
				ClipboardProperty cp_next = (ClipboardProperty) itr.next();
				String decoratedFilename = cp_next.getStringValue("pyFileName");
				// The "webwb/" prefix and the ".css?sysgen=1" suffix are removed to get the bare
				// name used by the static content lookup.
				String strippedFilename = decoratedFilename.replace("webwb/","").replace(".css?sysgen=1","");
				List<String> cssList = ((PegaAPI)tools).getStaticContentUtils().getAssembledFileNames("webwb", strippedFilename, "css");
				// A file is recreated only when no assembled file exists for that name.
				if (cssList.isEmpty())
				{
					createSystemStaticContentFile(tools, accessGroup, strippedFilename);
				}
			}
		}
	}
	
	private static void createSystemStaticContentFile(PublicAPI tools, String accessGroup, String filename)
	{
		ClipboardPage rulePage = tools.createPage("System-Static-Content", "DynamicCSS");
		
		tools.applyModel(rulePage, null, "pyDefault"); 
		rulePage.putString("pyBaseFileName", filename);
		rulePage.putString("pyFileName", filename);
		rulePage.putString("pyApplicationName", "webwb");
		rulePage.putString("pyFileType", "css");
		
		// If no optimized file record is found, a null source is stored.
		rulePage.putString("pyFileSource", getFileSourceFromOptimizedFile(tools, accessGroup, filename));
		
		((PegaAPI)tools).getStaticContentUtils().registerAssembledFile(rulePage);
	}
	
	private static String getFileSourceFromOptimizedFile(PublicAPI tools, String accessGroup, String filename)
	{
		String cssContent = null;
		
	    HashStringMap keys = new HashStringMap();
	    keys.putString("pxObjClass", "Data-Admin-StaticContent-OptimizedFile");
	    keys.putString("pyAccessGroup", accessGroup);
	    keys.putString("pyFileName", filename);
	    keys.putString("pyFileType", "css");

	    try {
			String handle = tools.getDatabase().findHandle(keys);
			// The handle lookup avoids an open on a missing record. A failed open or lookup is
			// printed and null is returned.
			if(handle != null && !handle.equals(""))
			{
				ClipboardPage pg_optimizedFile = null;
				try {
					pg_optimizedFile = tools.getDatabase().open(keys,false);
					cssContent = pg_optimizedFile.getStringIfPresent("pyFileSourceCompact");
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
		} 
		
		return cssContent;
	}

}
