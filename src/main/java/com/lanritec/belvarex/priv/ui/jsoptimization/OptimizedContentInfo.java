/*
 * Builds a clipboard page named UIContentInfo, of class Data-Admin-StaticContent-OptimizedInfo,
 * that describes JavaScript static content: the component list, each used component's
 * dependencies, top-level and parent dependency lists, a reversed component stack and a JSON
 * dependency tree. Each push method finds or creates that page lazily, stamps it with the
 * associated rule set, clears the list property it owns and rebuilds it from a
 * ComponentNodeExplorer, a map or a string. The push methods act only while jsComponentsPage is
 * non-null, and every page lookup or creation goes through the tools field. saveUIContentInfoPage
 * finally hands the filled page to the pzSaveComponentInfo activity with an access group attached.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;


/**
 * Holds the clipboard pages for one content-info build; instances keep no thread-safety of their
 * own and rely on the PublicAPI and PRThread given or found at construction.
 */
public class OptimizedContentInfo {

    /**
     * Registers this class's version identifier with ModuleVersion once, when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: OptimizedContentInfo.java 0 2019-10-10 14:59:51Z - $");

	private static final LogHelper oLog = new LogHelper(OptimizedContentInfo.class);

	/**
	 * Lazily created root page; stays null until a push or update method calls
	 * createContentInfoPage.
	 */
	ClipboardPage jsContentInfoPage = null;
	/**
	 * Standalone Code-Pega-List page made in each constructor; a non-null value is the gate every
	 * push method checks before writing.
	 */
	ClipboardPage jsComponentsPage = null;
	ClipboardPage jsComponentStackPage = null;
	ClipboardProperty jsComponentUsageProp = null;	
	ClipboardPage jsRulesTraversedPage = null;
	ClipboardPage jsonReportsPage = null;
	
	Stack currentPath;
	HashMap traversedRuleMap = null;
	HashMap dependencyRuleMap = null;

	protected PublicAPI tools = null;
	protected PRThread thread = null;
	
	private String associatedRuleSet = "";
		
	public OptimizedContentInfo (){
		super();
		
		// The no-argument form takes its PRThread from ThreadContainer; when none is found, tools
		// stays null.
		thread = ThreadContainer.get();
		if (thread != null){
			tools = thread.getPublicAPI();
		}
		
		// jsContentInfoPage is still null at this point, so createJSComponentPage only makes a new
		// pyJSComponents page and createJSComponentStackPage changes nothing.
		createJSComponentPage();
		createJSComponentStackPage();
	}
	
	/**
	 * Uses the caller's PublicAPI and PRThread instead of looking them up; the setup that follows
	 * is the same as in the no-argument constructor.
	 */
	public OptimizedContentInfo (PublicAPI tools, PRThread thread){
		super();
		this.tools = tools;
		this.thread = thread;
		
		createJSComponentPage();
		createJSComponentStackPage();
	}
	
	public String getAssociatedRuleSet(){
		return associatedRuleSet;
	}
	
	/**
	 * The value is copied onto the root page as pyRuleSetName by the next push call, not here.
	 */
	public void setAssociatedRuleSet(String associatedRuleSet){
		this.associatedRuleSet = associatedRuleSet;
	}
	
	public ClipboardPage getJSContentInfoPage(){
		return jsContentInfoPage;
	}

	
	
	/**
	 * Attaches the standalone components page to the root page's pyJSComponents property, creating
	 * the root page first when needed.
	 */
	public void pushJSComponentsToClipboard(){

		if (jsComponentsPage != null){
			if (jsContentInfoPage == null){
				createContentInfoPage();
			}

			// Each push method stamps the rule set before writing, so the page carries whatever
			// name was set most recently.
			updatePageWithAssociatedRuleSet();

					
			ClipboardProperty pyJSComponentsPage = jsContentInfoPage.getProperty("pyJSComponents");  
			pyJSComponentsPage.setValue(jsComponentsPage);
			
		}
	}
	/**
	 * Rebuilds pyJSComponentDependencies as a list holding one row per used component, each with
	 * child rows for that component's top-level JS dependencies, and then rebuilds the two related
	 * lists.
	 */
	public void pushJSComponentDependenciesToClipboard (ComponentNodeExplorer componentNodeExplorer){
		if (jsComponentsPage  != null){
			if (jsContentInfoPage == null){
				createContentInfoPage();
			}

			updatePageWithAssociatedRuleSet();

			ClipboardProperty cp_pyJSComponentDependencies = jsContentInfoPage.getProperty("pyJSComponentDependencies");
			ClipboardPage pg_pyJSComponentDependencies = cp_pyJSComponentDependencies.getPageValue();
			
			// Clearing drops the class along with the old rows, so the class is put back right
			// away; a second call therefore starts from an empty list instead of adding
			// duplicates.
			pg_pyJSComponentDependencies.clear();
			pg_pyJSComponentDependencies.putString("pxObjClass", "Code-Pega-List");
			
			ClipboardProperty cp_pxResults = pg_pyJSComponentDependencies.getProperty("pxResults");

			if (cp_pxResults != null){

				Iterator<String> compItr = componentNodeExplorer.getComponentList().iterator();
					
				while (compItr.hasNext()){
					String compKey = compItr.next();

					ComponentNode compNode = componentNodeExplorer.getComponentNode(compKey);
					
					// Components whose getIsUsed is false get no row at all.
					if (compNode.getIsUsed()){
					
						// Rows are fetched with index -1 here and in every list below, and each
						// loop pass fills the page that call returns.
						ClipboardPage pg_componentDep = cp_pxResults.getPageValue(-1);
	
						pg_componentDep.putString("pxObjClass", compNode.getObjClass());
						// pyName, pyPurpose and pyLabel all receive the component's purpose;
						// pyLabel does not use a combined label here.
						pg_componentDep.putString("pyName", compNode.getPurpose());
						pg_componentDep.putString("pyPurpose", compNode.getPurpose());
						pg_componentDep.putString("pyCategory", compNode.getCategory());
						pg_componentDep.putString("pyLabel", compNode.getPurpose());
		
							
						LinkedList<String> topLevelDep = compNode.getTopLevelDependencies();
					
						// A component with no top-level dependencies keeps its row but gets no
						// child list.
						if (!topLevelDep.isEmpty()){
							
							Iterator<String> topLevelDepItr = topLevelDep.iterator();
							ClipboardProperty cp_results = pg_componentDep.getProperty("pxResults");
						
							while (topLevelDepItr.hasNext()){
								boolean bInclude = true;
								String key = topLevelDepItr.next();
								JSNodeItem jsDepNode = componentNodeExplorer.getJSNodeItem(key);
							
								// Keys that the explorer cannot resolve to a JSNodeItem are
								// skipped silently.
								if (jsDepNode!=null){
					
									// Offline-only files are dropped unless the explorer reports
									// offline support. For example, with getHasOffline false, an
									// offline-only dependency is skipped while a normal one is
									// kept.
									if (!componentNodeExplorer.getHasOffline()&&jsDepNode.getIsOfflineOnly()){
										bInclude = false;
									}
									
									if (bInclude){
										ClipboardPage pg_results= cp_results.getPageValue(-1);										
										pg_results.putString("pxObjClass", jsDepNode.getObjClass());
										pg_results.putString("pyApplicationName", jsDepNode.getApplicationName());
										pg_results.putString("pyFileName", jsDepNode.getFileName());
										pg_results.putString("pyFileType", jsDepNode.getFileType());
										pg_results.putString("pyLabel", jsDepNode.getCombinedLabel());
										pg_results.putString("pxInsHandle", jsDepNode.getKey());
										
										// When the dependency itself has a non-empty dependency
										// stack, one nested row carrying only its class is added
										// beneath it.
										if (!jsDepNode.getDependencyStack().isEmpty()){
											ClipboardProperty cp_blankDep = pg_results.getProperty("pxResults");
											ClipboardPage pg_blankDep = cp_blankDep.getPageValue(-1);	
											pg_blankDep.putString("pxObjClass", jsDepNode.getObjClass());				
										}
									}					
								}
							}
						} 
					} // If component is used
				} // While loop for all components
			} // If valid property

		
			// Both follow-up lists clear their own pages first, so calling this method again
			// rebuilds all three lists rather than extending them.
			pushJSTopLevelDependenciesToClipboard(componentNodeExplorer);
			pushJSTopLevelParentDependenciesToClipboard(componentNodeExplorer);
		}
	}	
	
	
	
	
	/* 
	 * 
	 *  Populate utility clipboard property.  Contains Top-level JavaScript files.
	 *  
	 */
	
	public void pushJSTopLevelDependenciesToClipboard (ComponentNodeExplorer componentNodeExplorer){
		
		// Builds pyJSTopLevelDependencies from the explorer's local dependency stack, adding one
		// row per resolvable file and a child list of its top-level dependencies.
		if (jsComponentsPage  != null){
			if (jsContentInfoPage == null){
				createContentInfoPage();
			}

			updatePageWithAssociatedRuleSet();

			ClipboardProperty cp_pyJSTopLevelDependencies = jsContentInfoPage.getProperty("pyJSTopLevelDependencies");
			ClipboardPage pg_pyJSTopLevelDependencies = cp_pyJSTopLevelDependencies.getPageValue();
			pg_pyJSTopLevelDependencies.clear();
			pg_pyJSTopLevelDependencies.putString("pxObjClass", "Code-Pega-List");

			
			// Read once before the loop and used for the offline-only filter on every child
			// dependency.
			boolean bHasOffline = componentNodeExplorer.getHasOffline();
			ClipboardProperty cp_pxResults = pg_pyJSTopLevelDependencies.getProperty("pxResults");
			if (cp_pxResults != null){

				LinkedList<String> depList = componentNodeExplorer.getLocalDepStack();
				// Collections.reverse reorders the list it is given, so rows come out from the
				// last stack entry to the first. For entries a, b, c, the rows are written as c,
				// b, a.
				Collections.reverse(depList);
				Iterator<String> itdl = depList.iterator();
				
				while (itdl.hasNext()){
					String rftKey = itdl.next();
				
					JSNodeItem rftNode = componentNodeExplorer.getJSNodeItem(rftKey);
					
					if (rftNode != null){
						ClipboardPage pg_rftDep = cp_pxResults.getPageValue(-1);
						
						pg_rftDep.putString("pxObjClass", rftNode.getObjClass());
						pg_rftDep.putString("pyApplicationName", rftNode.getApplicationName());
						pg_rftDep.putString("pyFileName", rftNode.getFileName());
						pg_rftDep.putString("pyFileType", rftNode.getFileType());
						pg_rftDep.putString("pyLabel", rftNode.getCombinedLabel());
						pg_rftDep.putString("pxInsHandle", rftNode.getKey());
		
							
						LinkedList<String> topLevelDep = rftNode.getTopLevelDependencyStack();
						
						if (!topLevelDep.isEmpty()){
							Iterator<String> topLevelDepItr = topLevelDep.iterator();
							ClipboardProperty cp_depResults = pg_rftDep.getProperty("pxResults");
							// Counts only the children actually written, so filtered or unresolved
							// keys do not count.
							Integer depCount = 0;
							while (topLevelDepItr.hasNext()){
								boolean bIncludeDep = true;
								String depKey = topLevelDepItr.next();
								JSNodeItem jsDepNode = componentNodeExplorer.getJSNodeItem(depKey);
								
								if (jsDepNode != null){
									if (!bHasOffline && jsDepNode.getIsOfflineOnly()){
										bIncludeDep = false;
									}
									if (bIncludeDep){
										depCount++;
										ClipboardPage pg_depResults= cp_depResults.getPageValue(-1);
										
										pg_depResults.putString("pxObjClass", jsDepNode.getObjClass());
										pg_depResults.putString("pyApplicationName", jsDepNode.getApplicationName());
										pg_depResults.putString("pyFileName", jsDepNode.getFileName());
										pg_depResults.putString("pyFileType", jsDepNode.getFileType());
										pg_depResults.putString("pyLabel", jsDepNode.getCombinedLabel());
										pg_depResults.putString("pxInsHandle", jsDepNode.getKey());										
									}										
								}							
							}
							// If every child was skipped, the empty pxResults property is removed.
							// For example, two offline-only dependencies with offline off give
							// depCount 0, and the row ends up with no child list.
							if (depCount == 0){
								cp_depResults.removeFromClipboard();
							}
						}
					}
				}
			} 
		}
	}

	/**
	 * Builds pyJSTopLevelParentDependencies, with one row per JS node in the explorer's cache and
	 * child rows for its parent files followed by its parent components.
	 */
	public void pushJSTopLevelParentDependenciesToClipboard (ComponentNodeExplorer componentNodeExplorer){
		if (jsComponentsPage  != null){
			if (jsContentInfoPage == null){
				createContentInfoPage();
			}
			
			updatePageWithAssociatedRuleSet();

			ClipboardProperty cp_pyJSTopLevelParentDependencies = jsContentInfoPage.getProperty("pyJSTopLevelParentDependencies");
			ClipboardPage pg_pyJSTopLevelParentDependencies = cp_pyJSTopLevelParentDependencies.getPageValue();
			pg_pyJSTopLevelParentDependencies.clear();
			pg_pyJSTopLevelParentDependencies.putString("pxObjClass", "Code-Pega-List");

			
			ClipboardProperty cp_pxResults = pg_pyJSTopLevelParentDependencies.getProperty("pxResults");
			if (cp_pxResults != null){

				// Iterates a clone of the cache's key set taken through getJSNodeListClone, not
				// the cache's live view.
				Set<String> depList = componentNodeExplorer.jsNodeCache.getJSNodeListClone();
				
				Iterator<String> itdl = depList.iterator();

				while (itdl.hasNext()){
					String rftKey = itdl.next();
					JSNodeItem rftNode = componentNodeExplorer.getJSNodeItem(rftKey);
					if (rftNode != null){
						ClipboardPage pg_rftDep = cp_pxResults.getPageValue(-1);
						
						pg_rftDep.putString("pxObjClass", rftNode.getObjClass());
						pg_rftDep.putString("pyApplicationName", rftNode.getApplicationName());
						pg_rftDep.putString("pyFileName", rftNode.getFileName());
						pg_rftDep.putString("pyFileType", rftNode.getFileType());
						pg_rftDep.putString("pyLabel", rftNode.getCombinedLabel());
						pg_rftDep.putString("pxInsHandle", rftNode.getKey());
		
							
						List<String> parentDep = rftNode.getParents();
						if (!parentDep.isEmpty()){
							// Parent files and, further down, parent components are both appended
							// to this same pxResults property, so the files come first in the
							// child list.
							ClipboardProperty cp_depResults = pg_rftDep.getProperty("pxResults");
							Iterator<String> parentDepItr = parentDep.iterator();
							
							while(parentDepItr.hasNext()){
								String depKey = parentDepItr.next();
								JSNodeItem jsDepNode = componentNodeExplorer.getJSNodeItem(depKey);
								if (jsDepNode != null){
									ClipboardPage pg_depResults= cp_depResults.getPageValue(-1);
									
									pg_depResults.putString("pxObjClass", jsDepNode.getObjClass());
									pg_depResults.putString("pyApplicationName", jsDepNode.getApplicationName());
									pg_depResults.putString("pyFileName", jsDepNode.getFileName());
									pg_depResults.putString("pyFileType", jsDepNode.getFileType());
									pg_depResults.putString("pyLabel", jsDepNode.getCombinedLabel());
									pg_depResults.putString("pxInsHandle", jsDepNode.getKey());									
								}
							}
						}						

						List<String> parentComponents = rftNode.getParentComponents();
						if (!parentComponents.isEmpty()){
							Iterator<String> parentCompItr = parentComponents.iterator();
							ClipboardProperty cp_depResults = pg_rftDep.getProperty("pxResults");
							while (parentCompItr.hasNext()){
								// Unlike the file parents above, each parent component key gets a
								// row whether or not its node exists, and the row is fetched
								// before the lookup.
								ClipboardPage pg_depResults= cp_depResults.getPageValue(-1);
								String compKey = parentCompItr.next();
								ComponentNode componentNode = componentNodeExplorer.getComponentNode(compKey);
								
								pg_depResults.putString("pxObjClass", componentNode.getObjClass());
								pg_depResults.putString("pyCategory", componentNode.getCategory());
								pg_depResults.putString("pyPurpose", componentNode.getPurpose());
								pg_depResults.putString("pyName", componentNode.getPurpose());								
								// The "(Component) " prefix sets component parents apart from JS
								// file parents in the shared child list.
								pg_depResults.putString("pyLabel", "(Component) " + componentNode.getCombinedLabel());
								pg_depResults.putString("pxInsHandle", componentNode.getComponentKey());
							}
						}

					}
				}
			} 
		}
	}

	

//
//  pushJSComponentsListToClipboard
//
//	Writes the static content entries to the component stack, in reverse order.
//
//	Properties Sets: pyJSComponentStack
//	Arguments: LinkedHashMap<String, StaticContentObject> staticMap
//
	
    
    public void pushJSComponentsListToClipboard(LinkedHashMap<String, StaticContentObject> staticMap){
    	
    	// Writes each StaticContentObject to pyJSComponentStack, one row per map entry, with
    	// flags, size, precedence and error message stored as strings.
    	if (jsComponentsPage != null){
			if (jsContentInfoPage == null){
				createContentInfoPage();
			}

			updatePageWithAssociatedRuleSet();

			// Clears any existing stack page first, so repeated calls replace its rows rather than
			// adding to them.
			createJSComponentStackPage();		
			ClipboardProperty pyJSComponentsListPage = jsContentInfoPage.getProperty("pyJSComponentStack");

    		// The LinkedHashMap keeps insertion order, and reversing a copy of its keys writes the
    		// last-inserted entry first. For keys x, y, z, the rows come out as z, y, x.
    		List<String> reverseOrderedKeys = new ArrayList<String>(staticMap.keySet());
    		Collections.reverse(reverseOrderedKeys);
    		String key = "";
    		StaticContentObject currentContent = null;
    		ClipboardPage pg_definition = null;    		
    		ClipboardProperty cp_definition = null;
    		
    		for (String akey : reverseOrderedKeys){
    			key = akey;
    			currentContent = staticMap.get(key);
    			
    			pg_definition = null;
    			
    			// When the root page has no pyJSComponentStack property, the loop still runs over
    			// every key but writes nothing.
    			if (pyJSComponentsListPage != null) {

    				cp_definition = pyJSComponentsListPage.getProperty("pxResults");  
    			
    				pg_definition = cp_definition.getPageValue(-1);
    			        			
        			pg_definition.putString("pxObjClass", currentContent.getObjClass());
        			pg_definition.putString("pyApplicationName", currentContent.getApplicationName());
        			pg_definition.putString("pyFileName", currentContent.getFileName());
        			pg_definition.putString("pyFileType", currentContent.getFileExtension());
					// Booleans are stored as the strings "true" or "false" through
					// Boolean.toString.
					pg_definition.putString("pyIncludeAtTop", Boolean.toString(currentContent.getIsTop()));
					pg_definition.putString("pyIncludeAtMiddle", Boolean.toString(currentContent.getIsMiddle()));
	    			pg_definition.putString("pyOfflineOnly", Boolean.toString(currentContent.getIsOfflineOnly()));
	    			pg_definition.putString("pyCompactJS", Boolean.toString(currentContent.getIsCompacted()));
	    			pg_definition.putString("pyFileSizePlusGzip", currentContent.getFileSizeAndGzipForString());

	    			int precedence = currentContent.getPrecedence();
	    			// Only positive precedence is written as a number; zero or a negative value
	    			// gives an empty string. A precedence of 3 is stored as "3", and 0 is stored
	    			// as "".
	    			if (precedence > 0){
	    				pg_definition.putString("pyPrecedence", Integer.toString(precedence));
	    			} else {
	    				pg_definition.putString("pyPrecedence", "");
	    			}
	    			

	    			// pyMessage is always written, as an empty string when there is no error, so a
	    			// row never keeps a message from an earlier value.
	    			if (currentContent.hasErrorInfo()){
	        			String errorMessage = currentContent.getErrorInfo();
	        			pg_definition.putString("pyMessage", errorMessage);
	        		} else {
	        			pg_definition.putString("pyMessage", "");
	        		}
    			}
    		}
    	}
    }
    

	
// 
//	pushJSComponentDependencyTreeJSONToClipboard
//	Push the dependency JSON tree to clipboard
//

    public void pushJSComponentDependencyTreeJSONToClipboard (String jsComponentDependencyTreeJSON){
    	if (jsComponentsPage != null){
			if (jsContentInfoPage == null){
				createContentInfoPage();
			}
			// jsonReportsPage is set only when the root page already has a pyJSONReports property;
			// createJSONReportsPage clears that page before the string is written.
			if (jsonReportsPage == null){
				createJSONReportsPage();
			}
			updatePageWithAssociatedRuleSet();
			jsonReportsPage.putString("pyJSComponentDependenciesTreeJSON",jsComponentDependencyTreeJSON);
    	}
    }

    
    /**
     * Does nothing until the root page exists; otherwise it sets pyAccessGroup on the page and
     * runs the pzSaveComponentInfo activity of Data-Admin-StaticContent-OptimizedInfo on it.
     */
    public void saveUIContentInfoPage(String accessGroup){
    	if (jsContentInfoPage != null){

    		ParameterPage myParam = new ParameterPage();
    		// Passes the SkipHistory parameter set to true to the activity called below.
    		myParam.putParamValue("SkipHistory", 'S', true);
    		jsContentInfoPage.putString("pyAccessGroup", accessGroup);
    		
    		HashStringMap keys = new HashStringMap();
    		keys.putString("pyActivityName", "pzSaveComponentInfo");
    		keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedInfo");

    		tools.doActivity(keys, jsContentInfoPage, myParam);

    	}
    }

    
    
// UpdateContentInfoPortalName
//
//  This method updates the current UIContentInfo page with portal name once known.
//
    public void updateContentInfoPortalName(String portalName){
    	// Creates the root page on demand, so the portal name can be recorded before any push
    	// method runs; the second check guards the write in case no page came back.
    	if (jsContentInfoPage == null){
			createContentInfoPage();
    	}
		if (jsContentInfoPage != null){
			jsContentInfoPage.putString("pyPortal", portalName);			
		}
    	
    }
    
// UpdateContentInfoAppNameAndVersion
//
//  This method updates the current UIContentInfo page with app name and version once known.
//
    public void updateContentInfoAppNameAndVersion(String appName, String appVersion){
    	// Works the same way as the portal update; both values are written together onto the root
    	// page.
    	if (jsContentInfoPage == null){
			createContentInfoPage();
    	}
		if (jsContentInfoPage != null){
			jsContentInfoPage.putString("pyAppName", appName);
			jsContentInfoPage.putString("pyAppVersion", appVersion);
		}
    	
    }
    

    
//
//  createContentInfoPage
// 
//  Create the UIContentInfo page.  If the page already exists, find it.
//
	
    protected void createContentInfoPage(){
    	  
    	// Find the content info page if it has been created already, otherwise create it
    	if (jsContentInfoPage == null){
    		// Looks for an existing page named UIContentInfo first, so a page left by an earlier
    		// build is reused and only created when the lookup returns nothing.
    		jsContentInfoPage = tools.findPage("UIContentInfo",true);
    		if (jsContentInfoPage == null){
    			jsContentInfoPage = tools.createPage("Data-Admin-StaticContent-OptimizedInfo","UIContentInfo" );
    		}
    	} 
    }

    
    /**
     * Removes any pyJSComponents property from the root page before replacing the standalone
     * components page, so the next pushJSComponentsToClipboard attaches only the fresh page.
     */
    protected void createJSComponentPage(){
    	if (jsContentInfoPage != null){
        	ClipboardProperty jsComponentsProp = jsContentInfoPage.getProperty("pyJSComponents");
        	if (jsComponentsProp != null){
        		jsContentInfoPage.remove(jsComponentsProp);
        	}
    	}    	
    	jsComponentsPage = tools.createPage("Code-Pega-List","pyJSComponents");
    }

    
    /**
     * Empties the existing stack page in place rather than making a new one; when the root page or
     * the property is missing, it does nothing.
     */
    protected void createJSComponentStackPage(){
    	ClipboardPage pg_componentStack;
    	if (jsContentInfoPage != null){
    		ClipboardProperty jsComponentStackProp = jsContentInfoPage.getProperty("pyJSComponentStack");
    		if (jsComponentStackProp != null){
    			pg_componentStack = jsComponentStackProp.getPageValue();
    			pg_componentStack.clear();
    		}
    	}
    }
    
    /**
     * Empties the pyJSComponentUsage page in place when the root page holds that property; the
     * result is kept in a local, not in the field of the same name.
     */
    protected void createJSComponentUsageProp(){
    	ClipboardPage pg_componentUsage;
    	if (jsContentInfoPage != null){
    		ClipboardProperty jsComponentUsageProp = jsContentInfoPage.getProperty("pyJSComponentUsage");
    		if (jsComponentUsageProp != null){
    			pg_componentUsage = jsComponentUsageProp.getPageValue();
    			pg_componentUsage.clear();
    		}
    	}    	
    }

    /**
     * Sets jsonReportsPage to the root page's pyJSONReports page and clears it; when that property
     * is missing, the field keeps its earlier value.
     */
    protected void createJSONReportsPage(){
    	ClipboardProperty cp_jsonReports;
    	
    	if (jsContentInfoPage != null){
    		cp_jsonReports = jsContentInfoPage.getProperty("pyJSONReports");
    		if (cp_jsonReports != null){
    			jsonReportsPage = cp_jsonReports.getPageValue();
    			jsonReportsPage.clear();
    		}
    	}
		
	}


    /**
     * Skipped while the root page is null, so a rule set set before any page exists is applied by
     * the first push that creates it.
     */
    private void updatePageWithAssociatedRuleSet(){
    	if (jsContentInfoPage != null){
    		jsContentInfoPage.putString("pyRuleSetName", this.getAssociatedRuleSet());
    	}
    }


}
