package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.ui.componentusage.AppDiscovery;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Main class for controlling the optimization of JavaScript content.
 * <p/>
 * createContent() builds the map of content from the dependency stack and createContentStack()
 * packages it into static files.
 * <p/>
 * storeContentAndConfigInfo() is available for saving the optimized content stacks used and the
 * size information.
 *
 */
public class OptimizedContent {
	public static final String VERSION = ModuleVersion.register("$Id: OptimizedContent.java 0 2019-10-10 14:59:51Z - $");
	
    private static final LogHelper oLog = new LogHelper(OptimizedContent.class);

    ClipboardPage pg_accessGroup = null;
    ClipboardPage pg_contentConfig = null;

    // Total file size of the optimized content.  Needs to be calculated within business logic.
    private long optimizedFileSize = 0;

    private boolean bOkToCreateStaticContent = true;

    OptimizedContentInfo storeContentInfo = null;

    ComponentNodeExplorer componentNodeExplorer = null;

    /**
     * Constructor for base OptimizedContent class
     */
    public OptimizedContent() {
        storeContentInfo = new OptimizedContentInfo();
        bOkToCreateStaticContent = true;
        componentNodeExplorer = new ComponentNodeExplorer();
    }

    /**
     * Passes the no-force-to-top setting on to the component node explorer.
     * @param bNoForceToTop the setting to pass on
     */
    public void setNoForceToTop(boolean bNoForceToTop)
    {
        componentNodeExplorer.setNoForceToTop(bNoForceToTop);
    }
    
    /**
     * Main routine which should be passed the access group name and it will extract the
     * AppDiscovery component store which will then trigger the createContent() call
     *
     * @param accessGroup
     *        Current access group name
     */
    public LinkedHashMap<String, StaticContentObject> createContent(String accessGroup)
    {	
    	AppDiscovery discovery = new AppDiscovery();
    	Map <String, String> options = new HashMap<String, String>();
    	options.put("accessgroupName", accessGroup);
        IComponentStore store = discovery.processAll(options);
    	return createContent(accessGroup, store);
    }

    /**
     * Main routine which should be passed the access group name and it will extract the
     * AppDiscovery component store which will then trigger the createContent() call
     *
     * @param accessGroup
     *        Current access group name
	 * @param bHasOffline
	 *        Offline indicator; currently always overridden to false
     */
    public LinkedHashMap<String, StaticContentObject> createContent(String accessGroup, boolean bHasOffline)
    {	
    	AppDiscovery discovery = new AppDiscovery();
    	Map <String, String> options = new HashMap<String, String>();
    	options.put("accessgroupName", accessGroup);
        IComponentStore store = discovery.processAll(options);
        // The caller's offline flag is overwritten here, so the dependency stack is always built
        // without offline content whatever the argument says.
        bHasOffline = false;
    	return createContent(accessGroup, store, bHasOffline);
    }
    
    /**
     * Currently the running accessGroup is needed in order to associate the content settings with.
     *
	 * @param accessGroup
	 *        Current access group name
	 * @param store
	 *        All of the access components that have been selected
     */
    public LinkedHashMap<String, StaticContentObject> createContent(String accessGroup, IComponentStore store)
    {	
        LinkedHashMap<String, StaticContentObject> staticContentMap = new LinkedHashMap<String, StaticContentObject>();

        // retrieve the optimized content configuration data using the access group
        getContentConfig(accessGroup);

        // Pull out the full dependency stack based on the supplied store
        LinkedList<String> fullDepStack = componentNodeExplorer.getFullDependenyStackFromStore(store, false);

        // create the map of objects from the dependencies
        staticContentMap = createStaticContentMap(fullDepStack);

        return staticContentMap;
    }

    /**
     * Same as above, but also takes an offline indicator.
     *
	 * @param accessGroup
	 *        Current access group name
	 * @param store
	 *        All of the access components that have been selected
	 * @param bHasOffline
	 *        Offline indicator; currently always overridden to false
     */
    public LinkedHashMap<String, StaticContentObject> createContent(String accessGroup, IComponentStore store, boolean bHasOffline)
    {	
        LinkedHashMap<String, StaticContentObject> staticContentMap = null;

        // retrieve the optimized content configuration data using the access group
        getContentConfig(accessGroup);

        // offline handling is always disabled
        bHasOffline = false;
        
        // Pull out the full dependency stack based on the supplied store
        LinkedList<String> fullDepStack = componentNodeExplorer.getFullDependenyStackFromStore(store, bHasOffline);

        // create the map of objects from the dependencies
        staticContentMap = createStaticContentMap(fullDepStack);

        return staticContentMap;
    }

    /**
     * Builds the content map from the full dependency stack of the store.  Creation of static
     * content rules is disabled for this instance afterwards.
     *
	 * @param accessGroup
	 *        Current access group name
     * @param store
     *		  Gadget component store
	 * @param bHasOffline
	 *        Offline indicator; currently always overridden to false
     */
    public LinkedHashMap<String, StaticContentObject> createFullContent(String accessGroup, IComponentStore store, boolean bHasOffline)
    {	
        // This turns static content rule creation off for every later packaging call on this
        // instance, not only for this one, because nothing sets the flag back to true.
        bOkToCreateStaticContent = false;
        
        LinkedHashMap<String, StaticContentObject> staticContentMap = null;

        // retrieve the optimized content configuration data using the access group
        getContentConfig(accessGroup);

        // offline handling is always disabled
        bHasOffline = false;
        
        // Pull out the full dependency stack based on the supplied store
        LinkedList<String> fullDepStack = componentNodeExplorer.getFullDependenyStackFromStore(store, bHasOffline, true);

        // create the map of objects from the dependencies
        staticContentMap = createStaticContentMap(fullDepStack);

        return staticContentMap;
    }

    /**
     * Builds the content map from the dependency stack of all component definitions.
     *
     */
    public LinkedHashMap<String, StaticContentObject> createFullDepContent()
    {	
        LinkedHashMap<String, StaticContentObject> staticContentMap = null;

        // Pull out the full dependency stack from all component definitions
        LinkedList<String> fullDepStack = componentNodeExplorer.getFullDependenyStackFromAllComponentDefinitions();

        // create the map of objects from the dependencies
        staticContentMap = createStaticContentMap(fullDepStack);

        return staticContentMap;
    }

    /**
     * Intended for creating chunked and compressed stack
     *
     * @param accessGroup
     * 		Current access group name
     * @param staticContentMap
     * 		Key/Value pair set of the content that has been found
     * @param chunkingCount
     * 		How many files to put into each top, middle and bottom chunk
     * @return
     * 		An ArrayList of StaticFileContentObject objects that contain the packaged content
     */
    public ArrayList<StaticFileContentObject> createContentStack(String accessGroup, LinkedHashMap<String, StaticContentObject> staticContentMap, int chunkingCount)
    {		
        return createContentStack(accessGroup, staticContentMap, chunkingCount, chunkingCount, chunkingCount);
    }
    
    /**
     * Packages the content previously given using various options and will return the results
     * back to the caller in a staticJSFileList ArrayList
     *  
     * @param accessGroup
     * 		Current access group name
     * @param staticContentMap
     * 		Key/Value pair set of the content that has been found
     * @param topChunkCount
     * 		How many files to put into each top chunk
     * @param middleChunkCount
     * 		How many files to put into each middle chunk
     * @param bottomChunkCount
     * 		How many files to put into each bottom chunk
     * @return
     * 		An ArrayList of StaticFileContentObject objects that contain the packaged and compressed content
     */
    public ArrayList<StaticFileContentObject> createContentStack(String accessGroup, LinkedHashMap<String, StaticContentObject> staticContentMap, int topChunkCount, int middleChunkCount, int bottomChunkCount)
    {
    	ArrayList<StaticFileContentObject> contentList = null;

    	// Look this gadget's static map in developer logging
        printStaticMap(staticContentMap);

        // pg_contentConfig is filled only by getContentConfig, which runs inside the createContent
        // variants and createFullContent. One of those must be called on this instance first;
        // otherwise this dereference fails. It also fails when no config record exists for the
        // access group.
        boolean isCompact = pg_contentConfig.getBoolean("pyUseJSCompacting");
        boolean bDynamicLoadJS = pg_contentConfig.getBoolean("pyDynamicLoadJS");
        
		String sJSONMap = "";

		if(bDynamicLoadJS)
		{
        	// The JSON map is captured before packaging so that the dependency-map files can be
        	// rewritten with it afterwards. It stays empty when dynamic loading is off.
        	sJSONMap = componentNodeExplorer.getJSONMapComponentDependencies();
		}
		
        // Create an instance of Packager which takes config arguments and runs all of the packaging
        // based on the arguments
        Packager myPackage = new Packager(topChunkCount, middleChunkCount, bottomChunkCount);

        // Package name comes from the access group rule set.
        String ruleSetName  = pg_contentConfig.getString("pyRuleSetName");
        myPackage.setAssociatedRuleSet(ruleSetName);

        // Set whether the engine will be allowed to create static content rules
        myPackage.setOkToCreateStaticContent(bOkToCreateStaticContent);
       
        // Check the compression toggle value and pick the packager compaction type
        int compactType = 0;
        if (isCompact) {
        	// The high-performance stack asks the packager for compaction type 2, while the full
        	// stack uses type 1. Type 0 means no compaction.
        	compactType = 2;
        }
        
		// Create the packaged and compressed static javascript content
		contentList = myPackage.packageJSToStaticContentObject(accessGroup, staticContentMap, compactType, true, bDynamicLoadJS);

		// ok if dynamicLoad, now overwrite the PackagedDep files with updated JSONMap object
        if (bDynamicLoadJS) {
        	
        	// This second pass replaces the list returned by the first packaging call. It runs
        	// only with dynamic loading, because it overwrites the packaged dependency files with
        	// the JSON map.
        	contentList = myPackage.packageDepJSToStaticContent(accessGroup, contentList, sJSONMap);	
        } 
        
        // Return the entire list of split and compacted file information back to the caller
        return contentList;    	
    }

    /**
     * Returns the JSON map of the component dependencies held by the component node explorer.
     * 
     * @return
     * 		The JSON string containing the JS dependencies
     */
    public String getJSONMapComponentDependencies()
    {
    	return componentNodeExplorer.getJSONMapComponentDependencies();
    }
    
    /**
     * Launches the full JavaScript packaging and compressed routine for a full JavaScript set and not a high-performance
     * dependency set.  Returns a staticJSFileList ArrayList back to the caller similar to the createContentStack() function.
     * 
     * @param accessGroup
     * 		The current access group name
     * @param staticContentMap
     * 		The set of JavaScript files to be packaged up
     * @param topChunkCount
     * 		How many files to put into each top chunk
     * @param middleChunkCount
     * 		How many files to put into each middle chunk
     * @param bottomChunkCount
     * 		How many files to put into each bottom chunk
     * @return
     * 		An ArrayList of StaticFileContentObject objects that contain the packaged and compressed content
     */
    public ArrayList<StaticFileContentObject> createFullContentStack(String accessGroup, LinkedHashMap<String, StaticContentObject> staticContentMap, int topChunkCount, int middleChunkCount, int bottomChunkCount)
    {
    	ArrayList<StaticFileContentObject> contentList = null;

    	// Look this gadget's static map in developer logging
        printStaticMap(staticContentMap);

        // As with createContentStack, this relies on a createContent call having loaded
        // pg_contentConfig beforehand.
        boolean isCompact = pg_contentConfig.getBoolean("pyUseJSCompacting");
        boolean bDynamicLoadJS = pg_contentConfig.getBoolean("pyDynamicLoadJS");
		String sJSONMap = "";

        if(bDynamicLoadJS)
		{
           	sJSONMap = componentNodeExplorer.getJSONMapComponentDependencies();
		}
        
        // Create an instance of Packager which takes config arguments and runs all of the packaging
        // based on the arguments
        Packager myPackage = new Packager(topChunkCount, middleChunkCount, bottomChunkCount);

        // Set whether the engine will be allowed to create static content rules
        myPackage.setOkToCreateStaticContent(bOkToCreateStaticContent);
       
        // Check the compression toggle value and pick the packager compaction type
        int compactType = 0;
        if (isCompact) {
        	// The full stack uses compaction type 1, unlike the type 2 used by createContentStack.
        	compactType = 1;
        }
        
		// Create the packaged and compressed static javascript content
		contentList = myPackage.packageJSToStaticContentObject(accessGroup, staticContentMap, compactType, true, bDynamicLoadJS);

		// ok if dynamicLoad, now overwrite the PackagedDep files with updated JSONMap object
        if (bDynamicLoadJS) {
        	
        	contentList = myPackage.packageDepJSToStaticContent(accessGroup, contentList, sJSONMap);	
        } 		
        
        // Return the entire list of split and compacted file information back to the caller
        return contentList;    	
    }
    
    /**
     * Stores the JavaScript settings into the content config data and saves it.
     * @param accessGroup
     * 		The current access group name
     * @param staticContentMap
     * 		The set of JavaScript files to be packaged up
     * @param contentList
     * 		An array of StaticFileContentObject obtained from the createContentStack() or createFullContentStack() routines
     */
    public void storeContentAndConfigInfo(String accessGroup, LinkedHashMap<String, StaticContentObject> staticContentMap, ArrayList<StaticFileContentObject> contentList) {
    	
    	// This reads pg_contentConfig without a null check, so it needs the same earlier
    	// createContent call as the packaging methods.
    	storeContentInfo.setAssociatedRuleSet(pg_contentConfig.getString("pyRuleSetName"));

    	// Push all of the components used into the Content Info object for saving the info back to the clips
    	storeContentInfo.pushJSComponentsToClipboard();
    	
    	// Push all of the components used by the top level components (for dynamic load)
    	storeContentInfo.pushJSComponentDependenciesToClipboard(componentNodeExplorer);

    	// Push all of the JS files found in the static content map into the Content Info object for saving into clipboard
    	storeContentInfo.pushJSComponentsListToClipboard(staticContentMap);

    	// Store the JSON representation of all of the top level dependencies
    	storeContentInfo.pushJSComponentDependencyTreeJSONToClipboard(componentNodeExplorer.getTopLevelDependencyListAsJSON());

        // Convert all of these files directly into the config pages for display on the forms.
        updateContentOptimizationInConfig(contentList);
        
        // Persist the updated content config
        saveContentConfig();
    }
    
    /**
     * Stores the size totals of the full content list into the content config data and saves it.
     * @param accessGroup
     * 		The current access group name
     * @param staticContentMap
     * 		The set of JavaScript files to be packaged up
     * @param contentList
     * 		An array of StaticFileContentObject obtained from the createContentStack() or createFullContentStack() routines
     */
    public void storeAllUsedConfigInfo(String accessGroup, LinkedHashMap<String, StaticContentObject> staticContentMap, ArrayList<StaticFileContentObject> contentList) {
    	
    	updateContentOptimizationInConfigForFull(contentList);
        
        // Persist the updated content config
        saveContentConfig();
    }

    /**
     * Returns whether the given key exists in the JS node cache.
     * @param key
     * 		The rule class name for the JS file (retrieved via the pyClassName indexed property)
     * @return
     * 		True if the file is in the JS node cache
     */
	public boolean isJSFileUsed(String key){
    	return componentNodeExplorer.jsNodeCache.doesJSNodeItemExist(key);
    }
    
    // Extracted code based on full dependency stack and getting actual values out to be placed
    // in the content stack objects (which transfers the data out to the formatting class).  This
    // is just a key-value data structure.
    //
    private LinkedHashMap<String, StaticContentObject> createStaticContentMap(LinkedList<String> depStack) {
    	
        LinkedHashMap<String, StaticContentObject> staticContentMap = new LinkedHashMap<String, StaticContentObject>();
    	
        // Now with our dependency stack ArrayList, we can iterate through this while pulling other
        // pertinent data related to these nodes that will help us during formatting of our static
        // content
        Iterator<String> depItr = depStack.iterator();
        while (depItr.hasNext())
        {
            String key = depItr.next();
            JSNodeItem depNode = componentNodeExplorer.getJSNodeItem(key);
            // Keys with no node in the explorer cache are skipped silently, so the map can hold
            // fewer entries than the stack. It keeps the stack order because it is a
            // LinkedHashMap.
            if (depNode != null)
            {
                // create a new content object to hold the elements for the loop
                StaticContentObject staticContentObj = new StaticContentObject(depNode.getApplicationName(),
                        														depNode.getFileName(),
                        														depNode.getFileType(),
                        														depNode.getIsTop(),
                        														depNode.getIsMiddle());
                
                // Set the new fields found into the content object
                staticContentObj.setFileSource(depNode.getFileSource());
                staticContentObj.setCompressedFileSource(depNode.getCompressedFileSource());
                staticContentObj.setIsOfflineOnly(depNode.getIsOfflineOnly());
                staticContentObj.setPrecedence(depNode.getPrecedence());

                // Determine if the file is compacted and set accordingly for dynamic packaging
                boolean compacted = depNode.getIsCompacted();
                staticContentObj.setIsCompacted(compacted);

                // Flag files whose compression produced no output
                if (compacted && depNode.getCalculatedCompressedFileSize() == 0 && depNode.getCalculatedFileSize() > 0)
                {
                	staticContentObj.setErrorInfo("Not Compressed, issue with compression.");
                	compacted = false;
                }

                String fileSizeAndGzip = "";
               	if (compacted)
            	{
            		fileSizeAndGzip = fileSizeAndGzip.concat(staticContentObj.getDisplayableFileSize(depNode.getCalculatedCompressedFileSize(), true));
            		fileSizeAndGzip = fileSizeAndGzip.concat(" (");
            		fileSizeAndGzip = fileSizeAndGzip.concat(staticContentObj.getDisplayableFileSize(depNode.getCompressedGzipBytes(), true));
            		fileSizeAndGzip = fileSizeAndGzip.concat(")");
            	}
            	else
            	{
            		fileSizeAndGzip = fileSizeAndGzip.concat(staticContentObj.getDisplayableFileSize(depNode.getCalculatedFileSize(), true));
            		fileSizeAndGzip = fileSizeAndGzip.concat(" (");
            		fileSizeAndGzip = fileSizeAndGzip.concat(staticContentObj.getDisplayableFileSize(depNode.getGzipBytes(), true));
            		fileSizeAndGzip = fileSizeAndGzip.concat(")");
            			
            	}             
            	staticContentObj.setFileSizeAndGzipForString(fileSizeAndGzip);

                // add the object back into the keyset for the content information
                staticContentMap.put(key, staticContentObj);
            }

        }

        return staticContentMap;
    }

    /**
     * Returns the general category of the component.  Keep in mind that actions
     * could contain "control" elements.
     *
     * @param component
     *        IComponent that exists
     * @return string value representing a general category
     */
    private String getComponentType(IComponent component)
    {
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
     * Updates the associated JavaScript content configuration Clipboard Pages (key components).
     *
     * The existing entries of the JSStaticContentFiles property are removed first, then one page
     * is added per StaticFileContentObject in the list, holding a subset of its properties.
     * The total file sizes and the file count are stored on the config page as well.
     *
     * @param staticJSFileList List of StaticFileContentObject objects to be placed into the clipboard
     */
    private void updateContentOptimizationInConfig(ArrayList<StaticFileContentObject> staticJSFileList)
    {        
        // Pull out just the file statistics and update the clipboard elements
        if(pg_contentConfig != null)
        {
            // Clipboard pointer to the actual listing of static content files for manipulation below
            ClipboardProperty cp_JSStaticContentFiles = pg_contentConfig.getProperty("pyJSStaticContentFiles");

            // The old entries are removed before new ones are appended, so the page list mirrors
            // only the current contentList. Without this step, repeated runs would accumulate
            // stale files.
            if (cp_JSStaticContentFiles.isList()) {

                // clear the list of files before we start
                Iterator itr = cp_JSStaticContentFiles.iterator();
                while(itr.hasNext())
                {
                    ClipboardProperty cp_next = (ClipboardProperty) itr.next();
                    cp_next.removeFromClipboard();
                }
            }


            // Keep track of the total file sizes.  The total file size is also persisted
            // back to the class.
            long totalFileSize = 0;
            long totalFileSizeGzip = 0;
            String totalFileSizeDisplayable = "";
            String totalFileSizeDisplayableGzip = "";

            for(StaticFileContentObject scfo : staticJSFileList)
            {
                // Index -1 appends a new page to the end of the list property.
                ClipboardPage pg_contentFileObj = cp_JSStaticContentFiles.getPageValue(-1);

                // Extract the values out of the current StaticFileContentObject object
                pg_contentFileObj.putString("pyFileName", scfo.getFileName());
                pg_contentFileObj.putString("pyIncludeAtTop", Boolean.toString(scfo.getIsTop()));
                pg_contentFileObj.putString("pyIncludeAtMiddle", Boolean.toString(scfo.getIsMiddle()));
                pg_contentFileObj.putString("pyIncludeDepMap", Boolean.toString(scfo.getIsDepMap()));
                pg_contentFileObj.putString("pyFileSize", scfo.getFileSizeAsDisplayString());
                pg_contentFileObj.putString("pyFileSizeGzip", scfo.getGzipFileSizeAsDisplayString());

                // Add to our tracked file size
                totalFileSize += scfo.getFileSize();
                totalFileSizeGzip += scfo.getGzipFileSize();
                // The display strings are rebuilt from the running total on each pass, so after
                // the loop they describe the sum. With an empty list they stay "", and the
                // combined property becomes " ()".
                totalFileSizeDisplayable = scfo.getDisplayableFileSize(totalFileSize, true);
                totalFileSizeDisplayableGzip = scfo.getDisplayableFileSize(totalFileSizeGzip, true);
            }
                        
            // Persist the values back to the class data member and the display property
            optimizedFileSize = totalFileSize;
            pg_contentConfig.getProperty("pyJSFileSize").setValue(totalFileSizeDisplayable);
            pg_contentConfig.getProperty("pyJSFileSizeGzip").setValue(totalFileSizeDisplayableGzip);
            pg_contentConfig.getProperty("pyJSFileSizeBoth").setValue(totalFileSizeDisplayable+" ("+totalFileSizeDisplayableGzip+")");
            // The count comes from the explorer's node cache, not from the number of packaged
            // files written above.
            pg_contentConfig.getProperty("pyJSOptimizedFileCount").setValue(componentNodeExplorer.jsNodeCache.getJSNodeCount());
        }
    }

    /**
     * Same method as above but for the full content list; dependency maps are skipped and
     * the share of the optimized size against the full size is stored as well.
     * 
     * @param staticJSFileList
     * 		List of StaticFileContentObject objects which represent each of the files found during the compile
     */
    private void updateContentOptimizationInConfigForFull(ArrayList<StaticFileContentObject> staticJSFileList)
    {        
        // Pull out just the file statistics and update the clipboard elements
        if(pg_contentConfig != null)
        {
            // Keep track of the total file sizes
            long totalFileSize = 0;
            long totalFileSizeGzip = 0;
            double percentSaved = 0;
            String totalFileSizeDisplayable = "";
            String totalFileSizeDisplayableGzip = "";

            for(StaticFileContentObject scfo : staticJSFileList)
            {
                // don't do for dependency maps
                if(!scfo.getIsDepMap())
                {
                     // Add to our tracked file size
                     totalFileSize += scfo.getFileSize();
                     totalFileSizeGzip += scfo.getGzipFileSize();
                     totalFileSizeDisplayable = scfo.getDisplayableFileSize(totalFileSize, true);
                     totalFileSizeDisplayableGzip = scfo.getDisplayableFileSize(totalFileSizeGzip, true);
                }
            }

            // Persist the values back to the display properties
            pg_contentConfig.getProperty("pyJSFullFileSizeText").setValue(totalFileSizeDisplayable);
            pg_contentConfig.getProperty("pyJSFullFileSizeGzip").setValue(totalFileSizeDisplayableGzip);
            pg_contentConfig.getProperty("pyJSFullFileSizeBoth").setValue(totalFileSizeDisplayable+" ("+totalFileSizeDisplayableGzip+")");
            pg_contentConfig.getProperty("pyJSFullFileCount").setValue(componentNodeExplorer.jsNodeCache.getJSNodeCount());
        
            // now calc the % saved
            percentSaved = (double) optimizedFileSize/totalFileSize;
            pg_contentConfig.getProperty("pyJSPercentSaved").setValue(percentSaved);

        }
    }
    
    /**
     * Returns a handle to the PublicAPI object
     * @return
     * 		A valid PublicAPI object or null
     */
    protected PublicAPI getTools()
    {
    	PublicAPI tools = null;
    	
    	// Get the current thread
    	PRThread thisThread = ThreadContainer.get();
    	
    	// Make sure nothing bad happened
    	if (thisThread != null) {
    		tools = thisThread.getPublicAPI();
    	}
    	
    	return tools;
    }
    
    /**
     * Opens the content configuration from the database for a given access group.
     *
     * @param accessGroup
     * 		The name of the access group used to locate the proper content configuration
     */
    private void getContentConfig(String accessGroup) {

        PublicAPI tools = getTools();
        
        HashStringMap hashMap = new HashStringMap();
        hashMap.putString("pxObjClass", "Data-Admin-StaticContent-OptimizedConfig");
        hashMap.putString("pyAccessGroup", accessGroup);
        
        try {
			// The second argument of open is false. If it throws, the exception is only printed
			// and pg_contentConfig keeps its previous value, possibly null. The tools handle from
			// getTools can also be null when no thread is bound.
			pg_contentConfig = tools.getDatabase().open(hashMap, false);

			// Initialize a few values if they come up empty
			if (null != pg_contentConfig) {
				
				// Empty size displays are replaced with "NA" so that the forms show a placeholder
				// before any optimization has been stored.
				if ("".equals(pg_contentConfig.getProperty("pyJSFileSizeBoth").getStringValue())) {
					pg_contentConfig.getProperty("pyJSFileSizeBoth").setValue("NA");				
				}
				
				if ("".equals(pg_contentConfig.getProperty("pyCSSFileSizeBoth").getStringValue())) {
					pg_contentConfig.getProperty("pyCSSFileSizeBoth").setValue("NA");
				}
				
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
    }

    /**
     * Saves the content configuration by running the save activity on the config page.
     */
    private void saveContentConfig() {

    	// Save the content config information containing the compression stats
    	if(pg_contentConfig != null)
    	{
    		PublicAPI tools = null;
            PRThread thisThread = ThreadContainer.get();
            if (thisThread != null)
                tools = thisThread.getPublicAPI();

        	ParameterPage myParam = new ParameterPage();
            // The SkipHistory parameter is passed to the save activity as true.
            myParam.putParamValue("SkipHistory", 'S', true);
    		
            HashStringMap keys = new HashStringMap();
            keys.putString("pyActivityName", "pzSaveContentConfigForContentOptimization");
            keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedConfig");

            // tools stays null when no thread is bound, and this call would then fail, although
            // the config page itself is present.
            tools.doActivity(keys, pg_contentConfig, myParam);
    	}    	
    }

    
    private void printStaticMap(LinkedHashMap<String, StaticContentObject> staticMap)
    {
        // The keys are logged in reverse of the stack order. Nothing in the map is changed.
        List<String> reverseOrderedKeys = new ArrayList<String>(staticMap.keySet());
        Collections.reverse(reverseOrderedKeys);

        for (String key : reverseOrderedKeys) {
            oLog.debug(key);
        }
    	
    }
    
    public static void createSystemStaticContentIfNotPresent(ClipboardPage pg_optimizedConfig) {
    	
		// Establish tools access
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)
            tools = thisThread.getPublicAPI();
        
        // Without a thread-bound API nothing can be looked up or registered, so the method returns
        // quietly and no files are created.
        if(tools == null) {
        	
        	//just return as there is nothing we can do about it here
        	return;
        }
    	
		// Get the access group name from the overall config object
		String accessGroup = pg_optimizedConfig.getStringIfPresent("pyAccessGroup");

		//iterate over the javascript files and find out if there is a system static content file that matches
        ClipboardProperty cp_JSStaticContentFiles = pg_optimizedConfig.getProperty("pyJSStaticContentFiles");
        if (cp_JSStaticContentFiles.isList()) {

            // iterate over the items in the staticContentFiles collection
            Iterator itr = cp_JSStaticContentFiles.iterator();  
            while(itr.hasNext()) {
            	
                ClipboardProperty cp_next = (ClipboardProperty) itr.next();
                String decoratedFilename = cp_next.getStringValue("pyFileName");
                // The stored name is turned back into the plain script name by removing the
                // "webwb/" prefix and the ".js?sysgen=1" suffix. For example,
                // "webwb/abc.js?sysgen=1" becomes "abc".
                String strippedFilename = decoratedFilename.replace("webwb/", "").replace(".js?sysgen=1", "");	// returns js-filename
                List<String> scriptList = ((PegaAPI)tools).getStaticContentUtils().getAssembledFileNames("webwb", strippedFilename, "js");
                // A file is created only when no assembled file exists yet for this name, so names
                // that are already present are left untouched.
                if(scriptList.isEmpty()) {
                	
                	//no assembled file exists for this script yet
                	createSystemStaticContentFile(tools, accessGroup, strippedFilename);
                }
            }
            
        }    	
    }

	private static void createSystemStaticContentFile(PublicAPI tools, String accessGroup, String filename) {
		
		ClipboardPage rulePage = tools.createPage("System-Static-Content", "DynamicJS");
		tools.applyModel(rulePage, null, "pyDefault");
		rulePage.putString("pyBaseFileName", filename);
		rulePage.putString("pyFileName", filename);
		rulePage.putString("pyApplicationName", "webwb");
		rulePage.putString("pyFileType", "js");	//the file type is js
        
		
		// This may return null when no optimized file record matches or the lookup fails, and that
		// null is stored as the file source.
		String jsContent = getFileSourceFromOptimizedFile(tools, accessGroup, filename);	
		rulePage.putString("pyFileSource", jsContent);
		((PegaAPI) tools).getStaticContentUtils().registerAssembledFile(rulePage);
	}

	/**
	 * Obtains the packaged and compressed javascript file from an optimized file rule to be used directly as the assembled file.
	 * 
	 * @param tools
	 * 		Handle to the public API for clipboard access
	 * @param accessGroup
	 * 		AccessGroup associated with the files
	 * @param filename
	 * 		Filename that must match exactly the filename of the JS file being resolved
	 * @return
	 * 		The full text of the javascript if found, null otherwise
	 */
	private static String getFileSourceFromOptimizedFile(PublicAPI tools, String accessGroup, String filename) {
		
		String jsContent = null;

        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Data-Admin-StaticContent-OptimizedFile");
        keys.putString("pyAccessGroup", accessGroup);
        keys.putString("pyFileName", filename);
        keys.putString("pyFileType", "js");

        try
        {
            String handle = tools.getDatabase().findHandle(keys);

            // The page is opened only after findHandle reports a non-empty handle, so a missing
            // record gives null rather than an open attempt.
            if (handle != null && !handle.equals("")) {
                
                // only open the page once the handle is known to exist
                ClipboardPage pg_optimizedFile = null;

                try
                {
                    pg_optimizedFile = tools.getDatabase().open(keys, false);
                    
                    //the source is already compacted. take it
                    jsContent = pg_optimizedFile.getStringIfPresent("pyFileSourceCompact");
                }
                catch (DatabaseException e) {
                    e.printStackTrace();
                } 
            }
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
		
		return jsContent;
	}
	

}
