/*
 * Works out which JavaScript files the UI components in a component store need, in load order, and
 * publishes the result as JSON strings or clipboard pages. getFullDependenyStackFromStore walks
 * the store twice. For each used component it reads the component's rule definition, keeps the JS
 * dependencies whose features are in use, and expands them through the JS node cache into a single
 * merged stack. The first pass only primes the cache and the top-level dependency list, which
 * decide what the cache keeps after revalidation; the second pass builds the ComponentNode map
 * that the output methods read. So the store pass, or
 * getFullDependenyStackFromAllComponentDefinitions, must run before the JSON or clipboard methods,
 * which otherwise see an empty map.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ComponentNodeExplorer {
	static public final String VERSION = ModuleVersion
			.register("$Id: ComponentNodeExplorer.java 0 2019-10-10 14:59:51Z - $");
	private static final LogHelper oLog = new LogHelper(ComponentNodeExplorer.class);

	/**
	 * Component nodes keyed by instance handle. The second store pass, the all-definitions method
	 * and addJITComponents write to it; the JSON and clipboard methods read it.
	 */
	private HashMap<String, ComponentNode> componentList;
	protected JSNodeCache jsNodeCache;
	/**
	 * Set to true in the constructor and never changed here, so every store pass reads the
	 * pyDependenciesTemplated list.
	 */
	private boolean bOverrideUseTemplating;
	private IComponentStore localStore;
	/**
	 * Null until getFullDependenyStackFromStore has finished once; it then holds that call's
	 * final, precedence-ordered stack.
	 */
	private LinkedList<String> localDepStack;
	/**
	 * Insertion-ordered so JSON output follows discovery order. Only the first DependencyObject
	 * for each getPxInsName value is kept, so entries made in the first store pass win over those
	 * from the second.
	 */
	private LinkedHashMap<String, DependencyObject> topLevelDependencies;

	private boolean bHasOffline;
	/**
	 * When true, getComponentDependencyStackFromDependencies skips feature-usage checks and keeps
	 * every JS dependency of a definition.
	 */
	private boolean bForceAllUsed;

	/**
	 * Captured from the current thread at construction and left null when there is none;
	 * getComponentListDependencies relies on it being set.
	 */
	protected PublicAPI tools = null;
	protected PRThread thread = null;

	public ComponentNodeExplorer() {
		this.thread = ThreadContainer.get();
		if (this.thread != null) {
			this.tools = this.thread.getPublicAPI();
		}
		this.componentList = new HashMap<String, ComponentNode>();
		this.jsNodeCache = new JSNodeCache();
		this.topLevelDependencies = new LinkedHashMap<String, DependencyObject>();
		this.bOverrideUseTemplating = true; // always templated = true
		this.bHasOffline = false;	// default to false
		this.bForceAllUsed = false;	// default to false
		this.jsNodeCache.setNoForceToTop(true);
	}

	public HashMap<String, ComponentNode> getComponentNodeList() {
		return componentList;
	}

	public Set<String> getComponentList() {
		return this.componentList.keySet();
	}

	public ComponentNode getComponentNode(String nodeKey) {
		return this.componentList.get(nodeKey);
	}

	public JSNodeItem getJSNodeItem(String nodeKey) {
		return jsNodeCache.getJSNodeItem(nodeKey);
	}

	public void setNoForceToTop(boolean bNoForceToTop) {
		jsNodeCache.setNoForceToTop(bNoForceToTop);
	}

	public LinkedList<String> getLocalDepStack() {
		return localDepStack;
	}

	public Set<String> getJSNodeList() {
		return jsNodeCache.getJSNodeList();
	}

	public Collection<DependencyObject> getTopLevelDependencies() {
		return this.topLevelDependencies.values();
	}

	public boolean getHasOffline() {
		return this.bHasOffline;
	}

	private DependencyObject createDependencyObject(ComponentNode component) {
		return new DependencyObject(component.getComponentName(), component.getCategory());
	}

	private void addToTopLevelDependencyList(DependencyObject depObj) {
		String insName = depObj.getPxInsName();
		if (!this.topLevelDependencies.containsKey(insName)) {
			this.topLevelDependencies.put(insName, depObj);
		}
	}

	/**
	 * Runs the full store walk without forcing unused components in. The offline flag is set again
	 * by the three-argument overload.
	 */
	public LinkedList<String> getFullDependenyStackFromStore(IComponentStore store, boolean bHasOffline) {
		this.bHasOffline = bHasOffline;
		jsNodeCache.setHasOffline(bHasOffline);
		return getFullDependenyStackFromStore(store, bHasOffline, false);
	}

	/**
	 * Its only lasting effects are in jsNodeCache, in topLevelDependencies and in the parent links
	 * on JS items. The nodes and the merged stack built here are thrown away, so the later
	 * revalidation sees every dependency that used components touch.
	 */
	private void firstPassGetDependencyStackFromStore(IComponentStore store, boolean bHasOffline, boolean bForceAllUsed) {
		HashStringMap hashMap = new HashStringMap();
		hashMap.putString("pxObjClass", "Rule-UIComponent-Definition");
		this.bHasOffline = bHasOffline;
		this.jsNodeCache.setHasOffline(bHasOffline);
		this.bForceAllUsed = bForceAllUsed;

		LinkedList<String> componentDepStack = new LinkedList<String>();

		Iterator<IComponent> componentItr = store.iterator();
		while (componentItr.hasNext()) {
			IComponent component = componentItr.next();
			// Forcing makes every component count as used for dependency lookup.
			boolean bUsed = component.isUsed() || bForceAllUsed;
			boolean bTemplated = false;
			if (bOverrideUseTemplating) {
				bTemplated = true;
			}
			String componentName = this.getComponentName(component);
			String componentInsHandle = this.getComponentInsName(component);
			// An empty handle means there was neither a definition instance name nor a usable
			// id/type fallback, so no definition can be opened for it.
			if ("".equals(componentInsHandle)) {
				oLog.debug("UIComponent doen't exist and can't create temp version: " + componentName);
				bUsed = false;
			}

			// The node records the component's real usage flag, not the forced one, so forced
			// components still report their true state.
			ComponentNode componentNode = new ComponentNode(componentInsHandle, componentName,
					this.getComponentType(component), component.isUsed(), component.getUsedCount());
			// firstPass just accumulates the dependencies...
			if (bUsed) {
				LinkedList<String> depStack = this.getComponentDependencyStack(componentInsHandle, componentNode,
						bTemplated, component.getFeatures(), bHasOffline);
				componentNode.mergeIntoDependencyStack(depStack);
				printList(componentNode.getDependencyStack(), "dep");
				componentDepStack = this.mergeToMainStack(componentDepStack, componentNode.getDependencyStack());
			}
		}
	}

	/**
	 * Main entry point. It primes the cache with a first pass, prunes the cache unless forced,
	 * then rebuilds every node against the pruned cache and returns the merged JS key stack, later
	 * keys being needed later.
	 */
	public LinkedList<String> getFullDependenyStackFromStore(IComponentStore store, boolean bHasOffline, boolean bForceAllUsed) {
		this.bHasOffline = bHasOffline;
		this.jsNodeCache.setHasOffline(bHasOffline);
		this.bForceAllUsed = bForceAllUsed;

		this.localStore = store;
		this.firstPassGetDependencyStackFromStore(store, bHasOffline, bForceAllUsed);

		// When forcing, every dependency is wanted, so pruning against static content is skipped.
		if(!bForceAllUsed) {
			// only if not forced, check for missing dependencies from static content
			// and only add those that match static content, and clear the rest...
			jsNodeCache.revalidateMissingDependenciesList(bHasOffline);
			jsNodeCache.clearDependenciesNotAssociatedWithMissingDependencies();
		}
		
		HashStringMap hashMap = new HashStringMap();
		hashMap.putString("pxObjClass", "Rule-UIComponent-Definition");
		
		LinkedList<String> componentDepStack = new LinkedList<String>();

		Iterator<IComponent> componentItr = store.iterator();
		while (componentItr.hasNext()) {
			IComponent component = componentItr.next();
			boolean bUsed = component.isUsed() || bForceAllUsed;
			boolean bTemplated = false;
			if (bOverrideUseTemplating) {
				bTemplated = true;
			}
			String componentName = this.getComponentName(component);
			String componentInsHandle = this.getComponentInsName(component);
			if ("".equals(componentInsHandle)) {
				oLog.debug("UIComponent doen't exist and can't create temp version: " + componentName);
				bUsed = false;
			}

			ComponentNode componentNode = new ComponentNode(componentInsHandle, componentName,
					this.getComponentType(component), component.isUsed(), component.getUsedCount());

			// Unused components are stored without their definition being read, so they carry only
			// the values passed to the ComponentNode constructor.
			if (bUsed) {
				LinkedList<String> depStack = this.getComponentDependencyStack(componentInsHandle, componentNode,
						bTemplated, component.getFeatures(), bHasOffline);
				componentNode.mergeIntoDependencyStack(depStack);
				componentDepStack = this.mergeToMainStack(componentDepStack, componentNode.getDependencyStack());
			}
			// Every component is stored, used or not. Components whose handle is empty share the
			// key "", so each one replaces the previous.
			this.componentList.put(componentInsHandle, componentNode);
		}

		// only reorder if precedence exists
		if (jsNodeCache.precendenceExists()) {
			componentDepStack = reorderStackForPrecedence(componentDepStack);
		}
		this.localDepStack = componentDepStack;

		oLog.debug("*****RULESET LIST *****");
		oLog.debug(jsNodeCache.getRuleSetListString());

		return componentDepStack;
	}

	/**
	 * Runs the pzGetUIComponentListAndDependencies activity with an empty parameter page, then
	 * reads the FullComponentList page it is expected to leave behind. Returns null if that page
	 * is not found.
	 */
	protected ClipboardPage getComponentListDependencies() {
		ParameterPage myParam = new ParameterPage();
		HashStringMap keys = new HashStringMap();
		keys.putString("pyActivityName", "pzGetUIComponentListAndDependencies");
		keys.putString("pyClassName", "Rule-UIComponent-Definition");
		tools.doActivity(keys, null, myParam);
		ClipboardPage pg_fullComponentList = tools.findPage("FullComponentList", false);
		return pg_fullComponentList;
	}

	/**
	 * Builds nodes for every component definition returned by the activity, not just those in a
	 * store. It returns their merged stack but leaves localDepStack and precedence ordering
	 * untouched.
	 */
	public LinkedList<String> getFullDependenyStackFromAllComponentDefinitions() {
		LinkedList<String> componentList = new LinkedList<String>();
		ClipboardPage pg_fullComponentList = this.getComponentListDependencies();
		if (pg_fullComponentList != null) {
			Iterator itrResults = pg_fullComponentList.getProperty("pxResults").iterator();
			while (itrResults.hasNext()) {
				ClipboardPage pg_uiComponentDef = ((ClipboardProperty) itrResults.next()).getPageValue();
				String componentInsHandle = pg_uiComponentDef.getString("pxInsName");
				String componentName = pg_uiComponentDef.getString("pyPurpose");
				String componentType = pg_uiComponentDef.getString("pyCategory");

				// Every definition is treated as used, with a usage count of 0.
				ComponentNode componentNode = new ComponentNode(componentInsHandle, componentName, componentType, true,
						0);
				// With an empty feature map, no usage count is ever positive. Unless bForceAllUsed
				// is set from an earlier store pass, every dependency gated by a usage feature is
				// left out.
				Map<String, Integer> featureMap = new HashMap<String, Integer>();
				LinkedList<String> depStack = this.getComponentDependencyStack(componentInsHandle, componentNode, true,
						featureMap, false);
				componentNode.mergeIntoDependencyStack(depStack);
				componentList = this.mergeToMainStack(componentList, componentNode.getDependencyStack());

				this.componentList.put(componentInsHandle, componentNode);
			}
		}

		return componentList;
	}

	// build components that are not associated with items in the store
	//	these components are generally only known when a component matches a given trigger
	private void addJITComponents() {
		// The handle is category then purpose, as the string-handle lookup in
		// getComponentDependencyStack splits it.
		String pxOnLoadKey = "ACTION!PXONLOAD";
		ComponentNode componentNode = null;
		if(this.componentList.containsKey(pxOnLoadKey)) {
			componentNode = this.getComponentNode(pxOnLoadKey);
			// if exists, then rebuild
			this.componentList.remove(componentNode);
		}
		// A new node always replaces any earlier entry, because the put below uses the same key.
		// Its dependencies are read from the templated list with no feature usage.
		componentNode = new ComponentNode(pxOnLoadKey, "pxOnLoad", "Action", true, 0);
		if(componentNode != null) {
			if(!componentNode.getIsUsed()) {
				componentNode.setIsUsed(true);
			}
			Map<String, Integer> blankMap = new HashMap<String, Integer>();
			LinkedList<String> depStack = this.getComponentDependencyStack(componentNode.getComponentKey(), componentNode, true, blankMap, false);
			componentNode.mergeIntoDependencyStack(depStack);
			this.componentList.put(componentNode.getComponentKey(), componentNode);
		}
		pxOnLoadKey = "LAYOUT!PXTEMPLATEBASE";
		componentNode = null;
		if(this.componentList.containsKey(pxOnLoadKey)) {
			componentNode = this.getComponentNode(pxOnLoadKey);
			this.componentList.remove(componentNode);
		}
		componentNode = new ComponentNode(pxOnLoadKey, "pxTemplateBase", "Layout", true, 0);
		if(componentNode != null) {
			if(!componentNode.getIsUsed()) {
				componentNode.setIsUsed(true);
			}
			Map<String, Integer> blankMap = new HashMap<String, Integer>();
			LinkedList<String> depStack = this.getComponentDependencyStack(componentNode.getComponentKey(), componentNode, true, blankMap, false);
			componentNode.mergeIntoDependencyStack(depStack);
			this.componentList.put(componentNode.getComponentKey(), componentNode);
		}
	}

	/** ComponentNode level dependency list, 
	 *  based on component nodes object map
	 *  @return		JSON string
	 */
	public String getJSONMapComponentDependencies() {	
		// Adding the JIT nodes first means the map always includes the pxOnLoad action and the
		// pxTemplateBase layout, even when the store never named them.
		this.addJITComponents();
		HashMap<String, ComponentNode> components = this.getComponentNodeList();
		// The keys are copied into a list so iteration works on a fixed snapshot.
		List<String> componentKeys = new ArrayList<String>(this.getComponentList());

		JSONObject oDependencyMap = new JSONObject();
		JSONObject oComponentCategoryMap = new JSONObject();
		JSONArray arJSFiles = new JSONArray();

		Iterator<String> keys = componentKeys.iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			ComponentNode component = components.get(key);
			
			String category = component.getCategory();	// ie Template, Layout, Control, etc
			JSONObject oCategory;
			if(oComponentCategoryMap.containsKey(category)) {
				oCategory = (JSONObject) oComponentCategoryMap.get(category);
			} else {
				oCategory = new JSONObject();
				oComponentCategoryMap.put(category, oCategory);
			}
			
			JSONArray arDepList = new JSONArray();

			LinkedList<String> dependencies = component.getDependencyStack();
			// The node's own stack is passed in and reordered in place, which also sets the top
			// flag on precedence items before their labels are written below.
			if(jsNodeCache.precendenceExists()) {
				dependencies = reorderStackForPrecedence(dependencies);
			}
			
			// Walked from the end, so the last-merged keys come first in the component's "js"
			// index list.
			Iterator itrDep = dependencies.descendingIterator();
			while(itrDep.hasNext()) {
				// each dep is js
				String sDep = (String) itrDep.next();
				JSNodeItem jsNode = jsNodeCache.getJSNodeItem(sDep);

				JSONObject oDep = new JSONObject(); // dependencies from component
				oDep.put("a", jsNode.getApplicationName());
				oDep.put("nm", jsNode.getFileNamePlusHash());

				// The top flag wins over the middle flag. "ld" is true only for "top", "render"
				// means middle, and anything else is "runtime".
				if(jsNode.getIsTop()) {
					oDep.put("ld", true);
					oDep.put("u", "top");
				} else {
					oDep.put("ld", false);
					if(jsNode.getIsMiddle()) {
						oDep.put("u", "render");
					} else {
						oDep.put("u", "runtime");
					}
				}
				// process master array list of js files & get index position as reference
				int depIndex = 0;
				if(arJSFiles.contains(oDep)) {
					depIndex = arJSFiles.indexOf(oDep);
				} else {
					arJSFiles.add(oDep);
					depIndex = arJSFiles.indexOf(oDep);
				}
				arDepList.add(depIndex);
			}
			
			// Maps each feature name to the indexes of the JS files gated by that feature that
			// were not loaded.
			JSONObject oFeatures = new JSONObject();		// all feature lists from component
			
			JSONObject oComponent = new JSONObject();
			
			oComponent.put("ld", false);
			oComponent.put("js", arDepList);

			// loop each feature and get dependencies for each...
			Map<String, LinkedList> compFeatures = component.getFeatureStack();
			Set<String> featureKeys = compFeatures.keySet();
			Iterator itrKeys = featureKeys.iterator();
			while(itrKeys.hasNext()) {
				String featureKey = (String) itrKeys.next();
				LinkedList featureList = compFeatures.get(featureKey);
				JSONArray arFDepList = new JSONArray();
				Iterator itrFeatList = featureList.iterator();
				while(itrFeatList.hasNext()) {
					String sFDep = (String) itrFeatList.next();
					JSNodeItem jsFNode = jsNodeCache.getJSNodeItem(sFDep);
					// Feature dependencies missing from the cache are skipped here; the main
					// dependency loop above has no such check.
					if (jsFNode == null) continue;

					JSONObject oFDep = new JSONObject();
					oFDep.put("a", jsFNode.getApplicationName());
					oFDep.put("nm", jsFNode.getFileNamePlusHash());
					if(jsFNode.getIsTop()) {
						oFDep.put("ld", true);
						oFDep.put("u", "top");
					} else {
						oFDep.put("ld", false);
						if(jsFNode.getIsMiddle()) {
							oFDep.put("u", "render");
						} else {
							oFDep.put("u", "runtime");
						}
					}
					
					int fDepIndex = 0;
					if(arJSFiles.contains(oFDep)) {
						fDepIndex = arJSFiles.indexOf(oFDep);
					} else {
						arJSFiles.add(oFDep);
						fDepIndex = arJSFiles.indexOf(oFDep);
					}
					arFDepList.add(fDepIndex);
				}
				oFeatures.put(featureKey, arFDepList);
			}

			oComponent.put("ftrs", oFeatures);
			// Keyed by purpose inside its category, so two nodes with the same category and
			// purpose leave only the last one.
			oCategory.put(component.getPurpose(), oComponent);
		}

		// The final shape is
		// {"cd":{category:{purpose:{"ld","js","ftrs"}}},"jsFls":[{"a","nm","ld","u"}]}, where
		// every "js" and "ftrs" number is an index into jsFls.
		oDependencyMap.put("cd", oComponentCategoryMap);
		oDependencyMap.put("jsFls", arJSFiles);
		
		String sJSON = oDependencyMap.toJSONString();
		return sJSON;
	}

	// reorder the stack so that 'precedence' items move toward the end by their precedence
	private LinkedList<String> reorderStackForPrecedence(LinkedList<String> depStack) {
		Iterator<String> stackItr = depStack.iterator();
		LinkedHashMap<String,Integer> precedenceMap = new LinkedHashMap<String,Integer>();

		while(stackItr.hasNext()) {
			String key = stackItr.next();
			JSNodeItem jsNodeItem = this.getJSNodeItem(key);
			if(jsNodeItem != null && jsNodeItem.hasPrecedence()) {
				jsNodeItem.setIsTop(true);
				precedenceMap.put(key, jsNodeItem.getPrecedence());
			} 
		}
		
		// The target index uses the original size, for example a stack of 5: precedence 1 goes to
		// index 4 (last) and precedence 2 goes to index 3. Items are moved in stack order, so a
		// later move can shift an earlier one. A precedence larger than the size leaves the item
		// where it is.
		Integer depCount = depStack.size();
		Iterator<String> precedenceItr = precedenceMap.keySet().iterator();
		while(precedenceItr.hasNext()) {
			String key = precedenceItr.next();
			Integer precedence = precedenceMap.get(key);
			if((depCount - precedence)>=0) {
				depStack.remove(key);
				depStack.add((depCount - precedence), key);
			}
		}
		return depStack;
	}
	
	// serialize the dependency object to a JSON string
	private String getDependencyAsJSON(DependencyObject depObj) {
		String json = "";
		try {
			ObjectMapper mapper = new ObjectMapper();
			json = mapper.writeValueAsString(depObj);
		} catch(Exception e) {
		    String errorMessage = "Error in getDependencyAsJSON";
		    oLog.error(errorMessage, e);
		}
	    return json;
	}

	/**
	 * Writes {"dependencies":[...]} with this explorer's component objects first, then the cache's
	 * own top-level list. The comma between the two groups is added only when the cache list is
	 * non-empty.
	 */
	public String getTopLevelDependencyListAsJSON() {
		Collection<DependencyObject> componentList = getTopLevelDependencies();
		Collection<DependencyObject> rftList = jsNodeCache.getTopLevelDependenencyList();

		StringBuffer jsonBuffer = StringBufferFactory.acquire(1024);
		jsonBuffer = jsonBuffer.append("{\"dependencies\":[");
		Iterator<DependencyObject> compItr = componentList.iterator();
		while (compItr.hasNext()) {
			jsonBuffer = jsonBuffer.append(this.getDependencyAsJSON(compItr.next()));
			if (compItr.hasNext()) {
				jsonBuffer = jsonBuffer.append(",");
			}
		}
		Iterator<DependencyObject> rftItr = rftList.iterator();
		if (rftItr.hasNext()) {
			jsonBuffer = jsonBuffer.append(",");
		}
		while (rftItr.hasNext()) {
			jsonBuffer = jsonBuffer.append(this.getDependencyAsJSON(rftItr.next()));
			if (rftItr.hasNext()) {
				jsonBuffer = jsonBuffer.append(",");
			}
		}
		jsonBuffer = jsonBuffer.append("]}");
		// The buffer is handed back to the factory in exchange for the final string, so it must
		// not be used after this call.
		return StringBufferFactory.exchangeForString(jsonBuffer);
	}

	/**
	 * The first matching kind wins, in the order control, layout, action, rule, process. Anything
	 * else gives an empty string.
	 */
	private String getComponentType(IComponent component) {
		String componentType = "";
		if (component.isControl()) {
			componentType = "Control";
		} else if (component.isLayout()) {
			componentType = "Layout";
		} else if (component.isAction()) {
			componentType = "Action";
		} else if (component.isRule()) {
			componentType = "Rule";
		} else if (component.isProcess()) {
			componentType = "Process";
		}
		return componentType;
	}

	/**
	 * Falls back to the component id when the definition has no pyPurpose.
	 */
	private String getComponentName(IComponent component) {
		String componentName = component.uiComponentDefinitionPyPurpose();
		if (componentName == null || "".equals(componentName)) {
			componentName = component.id();
		}
		return componentName;
	}

	/**
	 * Without a definition instance name, a handle is built from the id and type and the whole
	 * thing is upper-cased; for example, id "pxButton" of type Control gives "PXBUTTON!CONTROL".
	 * With no known type it returns "", which the store passes treat as unusable.
	 */
	private String getComponentInsName(IComponent component) {
		String insName = component.uiComponentDefinitionPxInsName();
		if (insName == null || "".equals(insName)) {
			// use id as backup and construct tempinsname
			insName = component.id();
			String componentType = this.getComponentType(component);
			if (!"".equals(componentType)) {
				insName = insName.concat("!").concat(componentType).toUpperCase();
			} else {
				insName = "";
			}
		}
		return insName;
	}

	/**
	 * Same as the string-handle overload, but takes ready-made definition keys.
	 */
	private LinkedList<String> getComponentDependencyStack(HashStringMap componentKeys, ComponentNode componentNode,
			boolean bIsTemplated, Map<String, Integer> featureMap, boolean bHasOffline) {
		ClipboardProperty pyDependencies = this.getDependenciesFromComponentDefinition(componentKeys, componentNode,
				bIsTemplated);
		return getComponentDependencyStackFromDependencies(pyDependencies, componentNode, bIsTemplated, featureMap,
				bHasOffline);
	}

	private LinkedList<String> getComponentDependencyStack(String insHandle, ComponentNode componentNode,
			boolean bIsTemplated, Map<String, Integer> featureMap, boolean bHasOffline) {
		HashStringMap componentKeys = new HashStringMap();
		componentKeys.put("pxObjClass", "Rule-UIComponent-Definition");

		// The first segment becomes pyCategory and the second pyPurpose; for example,
		// "ACTION!PXONLOAD" gives category ACTION and purpose PXONLOAD. A handle with no "!" sets
		// only pyPurpose, and segments after the second are ignored.
		String[] arKeys = insHandle.split("!");
		if (arKeys.length == 1) {
			componentKeys.put("pyPurpose", arKeys[0]);
		} else {
			componentKeys.put("pyCategory", arKeys[0]);
			componentKeys.put("pyPurpose", arKeys[1]);
		}

		ClipboardProperty pyDependencies = this.getDependenciesFromComponentDefinition(componentKeys, componentNode,
				bIsTemplated);
		return getComponentDependencyStackFromDependencies(pyDependencies, componentNode, bIsTemplated, featureMap,
				bHasOffline);
	}

	// process features ... build list if not used
	private LinkedList<String> getComponentDependencyStackFromDependencies(ClipboardProperty pyDependencies,
			ComponentNode componentNode, boolean bIsTemplated, Map<String, Integer> featureMap, boolean bHasOffline) {
		// Builds the stack of JS keys for one component from its definition's dependency pages,
		// and records each kept file on the node, the DependencyObject and the cache's parent
		// links.
		LinkedList<String> componentDepStack = new LinkedList<String>();
		DependencyObject depObj = this.createDependencyObject(componentNode);

		if (pyDependencies != null) {
			Iterator itrDep = pyDependencies.iterator();
			while (itrDep.hasNext()) {
				ClipboardProperty cp_dependencies = (ClipboardProperty) itrDep.next();
				ClipboardPage depPage = cp_dependencies.getPageValue();

				String fileName = depPage.getString("pyFileName");
				String fileType = depPage.getString("pyFileType");
				String appName = depPage.getString("pyApplicationName");
				boolean bUse = true;
				
				// A dependency with no usage feature is always kept. Once it has one, it is kept
				// only if a usage feature has a positive count in featureMap.
				if(!bForceAllUsed) {
					// loop through features and check their usage
					ClipboardProperty cp_pyFeatures = depPage.getProperty("pyFeatures");
					if (cp_pyFeatures != null) {
						Iterator featuresItr = cp_pyFeatures.iterator();
						while (featuresItr.hasNext()) {
							ClipboardPage pg_features = ((ClipboardProperty) featuresItr.next()).getPageValue();
	
							// a usage feature is only used if its count > 0
							boolean bUsageFeature = pg_features.getBoolean("pyIsUsed");
							// Features are checked in order until one has a positive count. For
							// example, with features A (count 0) and B (count 3), the file is
							// linked to feature A on the node, then kept because of B; features
							// after B are never examined.
							if (bUsageFeature) {
								bUse = false;
								String key = pg_features.getString("pyFeatureName");
								Integer usageCount = featureMap.get(key);
								oLog.debug(">>selected feature:" + key + " for dependency:" + fileName + ", usage:"+ usageCount);
								if (usageCount != null && usageCount.intValue() > 0) {
									bUse = true;
									break;
								}
								// map feature name to dep key on the component
								String depKey = this.jsNodeCache.makeKey(appName, fileName, fileType);
								componentNode.addDependencyToAFeature(key, depKey);
							}
						}
					}
				}
				// Only JS files with a non-empty app, name and type are recorded; all other
				// entries are logged and skipped.
				if (!"".equals(fileName) && !"".equals(fileType) && !"".equals(appName) && fileType.equalsIgnoreCase("js") && bUse) {
					String depKey = this.jsNodeCache.makeKey(appName, fileName, fileType);
					depObj.addDependency(appName, fileName, fileType);
					componentNode.addTopLevelDependency(depKey);

					this.jsNodeCache.setHasOffline(bHasOffline);
					// A key missing from the cache is still recorded as a top-level dependency but
					// adds nothing to the returned stack.
					JSNodeItem jsNode = this.getJSNodeItem(depKey);
					if (jsNode != null) {
						jsNode.addParentComponent(componentNode.getComponentKey());
						LinkedList<String> depList = this.jsNodeCache.getDependencies(depKey, bHasOffline);
						componentDepStack = this.mergeToMainStack(componentDepStack, depList);
					}
				} else {
					oLog.debug(
							"Skip: " + appName + " " + fileName + " " + fileType);
				}
			}
		}
		// The object is added even when no file was kept, so every processed component appears in
		// the top-level list unless its name is already there.
		this.addToTopLevelDependencyList(depObj);
		return componentDepStack;
	}

	// get individual component depencencies
	public ClipboardPage getComponentDependenciesAsClipboardPage(PublicAPI tools) {
		ClipboardPage jsComponentsPage = tools.createPage("Code-Pega-List", "pyJSComponents");
		Iterator<String> compItr = this.componentList.keySet().iterator();
		ClipboardProperty cp_definition = jsComponentsPage.getProperty("pxResults");
		while (compItr.hasNext()) {
			String componentKey = compItr.next();
			ComponentNode componentNode = this.getComponentNode(componentKey);

			String componentName = componentNode.getComponentName();
			String componentLabel = componentNode.getComponentLabel();

			ClipboardPage pg_component = null;
			// A page taken through getPageValue(-1) on pxResults is filled for each component.
			pg_component = cp_definition.getPageValue(-1);
			pg_component.putString("pxObjClass", "Rule-UIComponent-Definition");
			pg_component.putString("pyLabel", componentLabel);
			pg_component.putString("pyPurpose", componentName);

			ClipboardPage pg_topLevel = null;
			Iterator<String> topLevelItr = componentNode.getTopLevelDependencies().iterator();
			ClipboardProperty cp_topLevel = pg_component.getProperty("pxResults");
			while (topLevelItr.hasNext()) {
				String topLevelKey = topLevelItr.next();
				JSNodeItem jsNodeItem = this.getJSNodeItem(topLevelKey);
				if (jsNodeItem != null) {
					pg_topLevel = cp_topLevel.getPageValue(-1);
					pg_topLevel.putString("pxObjClass", "Rule-File-Text");
					pg_topLevel.putString("pyLabel", jsNodeItem.getFileName());
					pg_topLevel.putString("pyApplicationName", jsNodeItem.getApplicationName());
					pg_topLevel.putString("pyFileName", jsNodeItem.getFileName());
					pg_topLevel.putString("pyFileType", jsNodeItem.getFileType());
				}
			}
		}

		return jsComponentsPage;
	}

	/**
	 * Uses the definition's pyPurpose key as the page name.
	 */
	public String componentMapToClipboardPageName(HashStringMap componentKeys) {
		String pageName = componentKeys.getString("pyPurpose");
		return pageName;
	}

	/**
	 * Recursively nests each JS item's top-level dependencies under the given page's pxResults.
	 * The path stack holds the keys from the root down to the current item.
	 */
	private ClipboardPage addJSDependenciesToClipboard(String jsKey, ClipboardPage topPage,
			LinkedList<String> pathStack) {
		JSNodeItem jsNode = this.getJSNodeItem(jsKey);
		if (jsNode != null) {
			LinkedList<String> topLevelDep = jsNode.getTopLevelDependencyStack();
			Iterator<String> depItr = topLevelDep.iterator();
			if (pathStack == null) {
				pathStack = new LinkedList<String>();
				pathStack.add(jsKey);
			} else {
				pathStack.add(jsKey);
			}
			ClipboardPage pg_kid = null;
			ClipboardProperty cp_kids = topPage.getProperty("pxResults");
			while (depItr.hasNext()) {
				String depKey = depItr.next();
				// A key already on the current path would loop forever, so it is logged and not
				// expanded; for example, in a to b to a, the second a is skipped.
				if (pathStack.contains(depKey)) {
					oLog.debug("**circular for:" + depKey);
				} else {
					JSNodeItem jsNodeItem = this.getJSNodeItem(depKey);
					if (jsNodeItem != null) {
						pg_kid = cp_kids.getPageValue(-1);
						pg_kid.putString("pxObjClass", "Rule-File-Text");
						pg_kid.putString("pyLabel", jsNodeItem.getFileName());
						pg_kid.putString("pyApplicationName", jsNodeItem.getApplicationName());
						pg_kid.putString("pyFileName", jsNodeItem.getFileName());
						pg_kid.putString("pyFileType", jsNodeItem.getFileType());
						// Each child gets its own copy of the path, so sibling branches do not see
						// each other. A file reached by two routes therefore appears under both.
						LinkedList<String> kidPathStack = (LinkedList<String>) pathStack.clone();
						this.addJSDependenciesToClipboard(depKey, pg_kid, kidPathStack);
					}
				}
			}
		}
		return topPage;
	}

	/**
	 * Opens the definition through the current thread's API rather than the one captured at
	 * construction. A DatabaseException is printed and gives null.
	 */
	protected ClipboardPage getComponentDefinition(HashStringMap componentKeys) {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		ClipboardPage compDepPage = null;
		try {
			compDepPage = tools.getDatabase().open(componentKeys, false);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return compDepPage;
	}
	
	protected ClipboardPage getComponentDefinition(String insHandle) {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}
		ClipboardPage compDepPage = null;
		try {
			compDepPage = tools.getDatabase().open(insHandle, false);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return compDepPage;
	}

	/**
	 * When the definition exists, its label, purpose and category are copied onto the node and the
	 * templated or non-template list is returned. Otherwise it returns null, and the node falls
	 * back to its own name and type, with "*" added to the label to mark a missing rule.
	 */
	private ClipboardProperty getDependenciesFromComponentDefinition(HashStringMap componentKeys,
			ComponentNode componentNode, boolean bIsTemplated) {
		ClipboardPage compDepPage = this.getComponentDefinition(componentKeys);
		ClipboardProperty pyDependencies = null;
		if (compDepPage != null) {
			componentNode.setComponentLabel(compDepPage.getString("pyLabel"));
			componentNode.setPurpose(compDepPage.getString("pyPurpose"));
			componentNode.setCategory(compDepPage.getString("pyCategory"));
			componentNode.setRuleDoesExist(true);

			if (bIsTemplated) {
				pyDependencies = compDepPage.getProperty("pyDependenciesTemplated");
			} else {
				pyDependencies = compDepPage.getProperty("pyDependenciesNonTemplate");
			}
		} else {
			componentNode.setPurpose(componentNode.getComponentName());
			componentNode.setCategory(componentNode.getComponentType());
			componentNode.setRuleDoesExist(false);
			componentNode.setComponentLabel(componentNode.getComponentName() + "*");
		}
		return pyDependencies;
	}

	/**
	 * Unlike the key-map overload, the fallback here leaves the node's category unset.
	 */
	private ClipboardProperty getDependenciesFromComponentDefinition(String insHandle, ComponentNode componentNode,
			boolean bIsTemplated) {
		ClipboardPage compDepPage = this.getComponentDefinition(insHandle);
		ClipboardProperty pyDependencies = null;
		if (compDepPage != null) {
			componentNode.setComponentLabel(compDepPage.getString("pyLabel"));
			componentNode.setPurpose(compDepPage.getString("pyPurpose"));
			componentNode.setCategory(compDepPage.getString("pyCategory"));
			componentNode.setRuleDoesExist(true);

			if (bIsTemplated) {
				pyDependencies = compDepPage.getProperty("pyDependenciesTemplated");
			} else {
				pyDependencies = compDepPage.getProperty("pyDependenciesNonTemplate");
			}
		} else {
			componentNode.setPurpose(componentNode.getComponentName());
			componentNode.setRuleDoesExist(false);
			componentNode.setComponentLabel(componentNode.getComponentName() + "*");
		}
		return pyDependencies;
	}

	/**
	 * Appends each sublist key, first removing it if already present, so a shared key moves behind
	 * everything that was merged before it. For example, [a,b,c] merged with [b,d] gives
	 * [a,c,b,d]. The main list is changed in place and returned.
	 */
	private LinkedList<String> mergeToMainStack(LinkedList<String> mainList, LinkedList<String> subList) {
		Iterator<String> subItr = subList.iterator();
		while (subItr.hasNext()) {
			String subKey = subItr.next();
			if (mainList.contains(subKey)) {
				mainList.remove(subKey);
				mainList.add(subKey);
			} else {
				mainList.add(subKey);
			}
		}

		return mainList;
	}

	/**
	 * Logs the keys joined by ", " at debug level, after a tab and the prefix.
	 */
	public void printList(LinkedList<String> myStack, String prefix) {
		Iterator<String> itr = myStack.iterator();
		String printList = "";
		while (itr.hasNext()) {
			printList = printList.concat(itr.next());
			if (itr.hasNext()) {
				printList = printList.concat(", ");
			}
		}
		oLog.debug("\t" + prefix + ": " + printList);
	}

	/**
	 * Writes the JS node cache's contents through the cache's own printing.
	 */
	public void printCache() {
		jsNodeCache.printCache();
	}
}
