/*
 * Keeps lookup state for atomic component updates: context nodes keyed by unique id, a second map
 * from context-info strings to those ids, a set of atomic component keys and a set of sections
 * that threw. A lookup by context info goes through the id map, so it finds a node only when both
 * links exist. updateClipboardCache merges the collected keys into the pxSections property of the
 * UIMetadataCache clipboard page. clear swaps each collection for a fresh empty one.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AtomicComponentCache
{   
	private static final String VERSION = ModuleVersion.register("$Id$");

	private Map<String, IContextNode> contextNodeCache = new HashMap<String, IContextNode>();

	private Map<String, String> contextInfoCache = new HashMap<String, String>();
    private Set<String> atomicComponentKeys = new HashSet<String>();
    private Set<String> exceptionSections = new HashSet<String>();
    
	private IUIComponentRuntime uiComponentRuntime;

    /**
     * A cache for saving component metadata in HtmlStream,and this
     * would be used for atomic update.
     */
    
    public static final String UIMETADATA_CACHE="UIMetadataCache";

	public AtomicComponentCache(IUIComponentRuntime uiComponentRuntime)
	{
		this.uiComponentRuntime = uiComponentRuntime;
	}

	/**
	 * Also records the id as an atomic key, unlike the String overload, which only maps a context
	 * info to an id.
	 */
	public void put(String uniqueId, IContextNode contextNode)
	{
		contextNodeCache.put(uniqueId, contextNode);
        atomicComponentKeys.add(uniqueId);
	}
    
    public boolean contains(String uniqueHash)
    {
        return atomicComponentKeys.contains(uniqueHash);
    }
    
    public void add(String uniqueHash)
    {
        atomicComponentKeys.add(uniqueHash);
    }

	public void put(String contextInfo, String uniqueId)
	{
		contextInfoCache.put(contextInfo, uniqueId);
	}

	public IContextNode getContextNodeById(String uniqueId)
	{
		return contextNodeCache.get(uniqueId);
	}

	/**
	 * Two-step lookup from info to id, then id to node; e.g. info "x" mapped to "id1" with no node
	 * stored under "id1" still yields null.
	 */
	public IContextNode getContextNodeByContextInfo(String contextInfo)
	{
		String uniqueId = contextInfoCache.get(contextInfo);
		if(uniqueId == null)
			return null;
		
		return getContextNodeById(uniqueId);
	}

	/**
	 * Tries the key as a unique id first, so when a string is both an id and a context info, the
	 * directly stored node wins.
	 */
	public IContextNode getContextNode(String key)
	{
		IContextNode contextNode = contextNodeCache.get(key);
		if(contextNode == null)
			contextNode = getContextNodeByContextInfo(key);

		return contextNode;
	}

	/**
	 * Can be true while getContextNode returns null, when the key is a context info whose id has
	 * no stored node.
	 */
	public boolean containsContextNode(String key)
	{
		return (contextNodeCache.containsKey(key) || contextInfoCache.containsKey(key));
	}

    //Load the cache info from the clipboard html stream
    @SuppressWarnings("unchecked")
    private void initClipboardCache()
    {
        ClipboardPage cachePage = uiComponentRuntime.getTools().findPage(UIMETADATA_CACHE, false);
        // Replaces the local key set with the page's pxSections object; a value that is not a Set
        // fails the cast at runtime.
        atomicComponentKeys=(Set<String>)(cachePage.getObject("pxSections"));      
        if(atomicComponentKeys == null)
        {
            atomicComponentKeys=new HashSet<String>();
        }
    }

    //Merge the collected keys into the clipboard cache in the HtmlStream.
    @SuppressWarnings("unchecked")
    public void updateClipboardCache()
    {
        ClipboardPage cachePage = uiComponentRuntime.getTools().findPage(UIMETADATA_CACHE, false);
        ClipboardProperty cacheProp=cachePage.getIfPresent("pxSections");
        // When the property is absent a new set is stored, so the page does not share
        // atomicComponentKeys itself; e.g. local {a} becomes page {a}.
        if(cacheProp == null)
        {
            Set<String> cache = new HashSet<String>();
            cache.addAll(atomicComponentKeys);
            cachePage.putObject("pxSections", cache);
        }
        else
        {
          // Otherwise the existing set is extended in place and written back, so keys from earlier
          // passes survive: page {a} plus local {b} gives {a, b}.
          Set<String> cache=(Set<String>)(cacheProp.getObjectValue());
          if(cache==null)
          {
              cache=new HashSet<String>();
          }
          cache.addAll(atomicComponentKeys);
          cacheProp.setValue(cache);
        }
    }
    
    /*
     * Add the section to the exception list
     */
    public void addExceptionThrownSection(String uniqueHash)
    {
        exceptionSections.add(uniqueHash);
    }
    
    /*
     * Return true if the section is in the exception list
     */
    public boolean isExceptionThrownSection(String uniqueHash)
    {
        return exceptionSections.contains(uniqueHash);
    }
    
    /**
     * Get the unique html sections hash for a context based on context info
     */
    public String getUniqueHash(String contextInfo)
    {
        return this.contextInfoCache.get(contextInfo);
    }
    
    
    /**
     * Assigns new collections rather than emptying the old ones, so a set read from the clipboard
     * by initClipboardCache is not emptied.
     */
    public void clear(){
 	   atomicComponentKeys = new HashSet<String>();
 	   contextInfoCache = new HashMap<String, String>();
 	   contextNodeCache = new HashMap<String, IContextNode>();
 	   exceptionSections = new HashSet<String>();
    }
}
