package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class provides information on the contents of the Declarative page cache
 * (shared pages, page definitions and ruleset list entries), and information about
 * specific pages and page definitions.
 * It provides a means to clear the page cache.
 *
 */
public class DeclarativePageCacheManagementAPI extends ManagementAPIHelper
{

	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageCacheManagementAPI.java,v 1.9 2007/03/27 22:50:14 asmith Exp $");
	static Class declarativePageCacheManagementAPIClass;
	private static final LogHelper oLog = new LogHelper(declarativePageCacheManagementAPIClass == null ? (declarativePageCacheManagementAPIClass = loadClass("com.lanritec.belvarex.management.internal.DeclarativePageCacheManagementAPI")) : declarativePageCacheManagementAPIClass);

	/** 
	 * This routine replaces a '#' character with a '$' character.
	 *  
	 * @param aKey - the key to encode
	 *  
	 */
	private static String encodeKey(String aKey) {
		// Keys are shown with '#' replaced by '$', and callers send them back in that form. For
		// example, "A#B" becomes "A$B".
		return aKey.replace('#', '$');
	}
	
	// Reverses encodeKey: replaces '$' with '#'.
	private static String decodeKey(String aKey) {
		// This also turns any '$' that was already in the original key into '#', so a key that
		// held '$' does not round-trip.
		return aKey.replace('$', '#');
	}
	
	/** 
	 * This routine is invoked to clear the declarative page cache in the node
	 *  
	 */
	public static String ClearCache() 
	{
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		// Each operation needs a thread bound to an active requestor. Without one, the call logs
		// an error and throws NullPointerException instead of returning XML.
		if (theThread == null)
		{
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		DeclarativePageUtilsImpl utils = (DeclarativePageUtilsImpl)theThread.getDeclarativePageUtils();
		// This clears the whole cache, while ClearSharedPages clears only the node's shared pages.
		utils.clearCache();
		return DeclarativePageCacheList();
	}

	/** 
	 * This routine is invoked to clear the shared portion of the declarative page cache in the node
	 *  
	 */
	public static String ClearSharedPages() 
	{
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if (theThread == null)
		{
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		((PRNodeImpl)theThread.getRequestor().getNode()).clearDeclarativePages();
		return DeclarativePageCacheList();
	}
	
	/**
	 * Clears the node's declarative pages of one tenant: those whose instance name carries the
	 * tenant after the tenant separator (a name without one is the shared tenant's).
	 */
	public static String ClearCache(String aTenant)
	{
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if (theThread == null)
		{
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		PRNodeImpl node = (PRNodeImpl)theThread.getRequestor().getNode();
		for (Object name : node.getDeclarativePageCacheDescription().keySet())
		{
			String dpiName = (String) name;
			int separator = dpiName.indexOf(DeclarativePageConstantsAPI.gTenantKeySeperator);
			if ((separator < 0 ? TenantIdentifier.oDefaultShared.getTenantName() : dpiName.substring(separator + 1)).equals(aTenant))
				node.removeDeclarativePageInstance(dpiName);
		}
		return DeclarativePageCacheList();
	}

	/**
	 * Removes one shared page of the node, named by its key as the list gives it.
	 */
	public static String ClearSharedPages(String aTenant, String aKey)
	{
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if (theThread == null)
		{
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		PRNodeImpl node = (PRNodeImpl)theThread.getRequestor().getNode();
		aKey = decodeKey(aKey);
		if (!theThread.getDeclarativePageUtils().removeNodeLevelDP(aKey, node.getNodeUniqueID()))
		{
			oLog.warn("No shared declarative page " + aKey + " on this node");
		}
		return DeclarativePageCacheList();
	}

	/**
	 * The node's cache is one for all tenants: the list of a tenant is the node's list.
	 */
	public static String DeclarativePageCacheList(String aTenantName)
	{
		return DeclarativePageCacheList();
	}

	/**
	 * The engine keeps the declarative page cache always on (the older DeclarePages/Enabled switch
	 * is gone).
	 */
	private static final boolean DECLARATIVE_PAGES_ENABLED = true;

	/** 
	 * 
	 * This method is used to obtain a list of declarative pages in the cache.  It generates
	 * three lists:<br/>
	 * <li>The set of shared pages for the current <strong>node</strong></li>
	 * <li>The set of page definitions in the definition cache</li>
	 * <li>The set of ruleset list (RSL) entries and the page definitions they use</li>  
	 * The lists are only filled when the declarative page cache is enabled.
	 */
	public static String DeclarativePageCacheList()
	{
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if (theThread == null)
		{
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, "DeclarativePageCache");
		appendSimpleElement(sb, "enabled", DECLARATIVE_PAGES_ENABLED);
		appendSimpleElement(sb, "maximumrulesetlistentries", DeclarativePageConstantsAPI.gMaximumRulesetListAssociations);
		appendSimpleElement(sb, "rulesetlistentriespruningage", DeclarativePageConstantsAPI.gMinimumPruningAge);
		// The count and the size of shared pages are reported even when the cache is disabled.
		// Only the lists below depend on gEnabled.
		appendSimpleElement(sb, "numberofsharedpages", ((PRNodeImpl)theThread.getRequestor().getNode()).getDeclarativePageNameCount());
        appendSimpleElement(sb, "totalsharepagesize", ((PRNodeImpl)theThread.getRequestor().getNode()).getDeclarativePageSize());
		appendElementStart(sb, "SharedPages");
		if (DECLARATIVE_PAGES_ENABLED)
		{
			PRNodeImpl node = (PRNodeImpl)theThread.getRequestor().getNode();
			Map description = node.getDeclarativePageCacheDescription();
			Set keys = description.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				String key = (String)i.next();
				String value = String.valueOf(description.get(key));
				appendElementWithAtts(sb, "page");
					// Keys are encoded so they can be passed back to NodeSharedPagesDetail and
					// DeclarativePageDefinitionDetail.
					appendAttribute(sb, "key", encodeKey(key));
					appendAttribute(sb, "pageName", value);
				appendElementWithAttsEnd(sb);
			}			
		}
		appendElementEnd(sb, "SharedPages");
		
		int definitions = 0;
		appendElementStart(sb, "PageDefinitions");
		if (DECLARATIVE_PAGES_ENABLED)
		{
			StringMap description = com.lanritec.belvarex.common.PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionCacheDescription();
			Set keys = description.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				String key = (String)i.next();
				String value = description.getString (key);
				definitions ++;
				appendElementWithAtts(sb, "definition");
					appendAttribute(sb, "key", encodeKey(key));
					appendAttribute(sb, "pageName", value);
				appendElementWithAttsEnd(sb);
			}
		}
		appendElementEnd(sb, "PageDefinitions");
		appendSimpleElement(sb, "numberofdefinitions", Integer.toString(definitions));
				
		appendElementStart(sb, "RSLEntries");
		int associations = 0;
		if (DECLARATIVE_PAGES_ENABLED)
		{
			StringMap description = com.lanritec.belvarex.common.PREngineProvider.getExec().getDeclarativePageDefinitionCache().getRSLEntryCacheDescription();
			Set keys = description.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				String key = (String)i.next();
				// The count includes entries marked "(no definition)", even though those are not
				// listed. So numberofrslentries can be more than the number of entry elements.
				associations ++;
				String value = description.getString (key);
				if (!value.equalsIgnoreCase("(no definition)"))
				{
					appendElementWithAtts(sb, "entry");
						// RSL entry keys are written unencoded, unlike page and definition keys.
						appendAttribute(sb, "key", key);
						appendAttribute(sb, "usesdefinition", value);
					appendElementWithAttsEnd(sb);
				}
			}
		}
		appendElementEnd(sb, "RSLEntries");
		appendSimpleElement(sb, "numberofrslentries", Integer.toString(associations));
		finish(sb, "DeclarativePageCache");
		return StringBufferFactory.exchangeForString(sb);
	}
	
	/**
	 * This routine takes one parameter (aKey), the key of a shared page on the node,
	 * and returns the diagnostics of that page. All '$' characters in the key are
	 * converted back to '#' before the lookup.
	 *  
	 *  @return a Details element with the key and the page diagnostics, or an
	 *          exception element if the key is not defined
	 */
	public static String NodeSharedPagesDetail(String aKey) 
	{
		// The key is decoded before the null-thread check, so a null aKey throws at this point.
		aKey=decodeKey(aKey);
		StringBuffer sb = StringBufferFactory.acquire(3000);
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if (theThread == null){
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		initialize(sb, "Details");			
		// The key is echoed in its decoded form, with '#'.
		appendSimpleElement(sb, "key", aKey); 			

		StringMap details = ((PRNodeImpl)theThread.getRequestor().getNode()).getDeclarativePageDiagnostics(aKey);
		if (details != null)
		{
			Set keys = details.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				String key = (String)i.next();
				String value = details.getString(key);
				appendSimpleElement(sb, key, value);
			}
			finish(sb, "Details");
			return StringBufferFactory.exchangeForString(sb);
		}
		else
		{
			String msg = new StringBuffer().append("Key not defined: ").append(aKey).toString();
			// An unknown key gives an exception element in place of the Details content.
			processException(sb, msg, "Details");
		}
		return StringBufferFactory.exchangeForString(sb);
	}
	
	/**
	 *  
	 * This routine takes one parameter: the key of the page definition, with '$'
	 * in place of '#'.
	 *  
	 *  @return a Details element with the details of the definition, or an
	 *          exception element if the key is not defined
	 */
	public static String DeclarativePageDefinitionDetail(String aKey) 
	{
		aKey=decodeKey(aKey);
		StringBuffer sb = StringBufferFactory.acquire(3000);
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
		if (theThread == null){
			oLog.error("Must be invoked in context of an active requestor");
			throw new NullPointerException("No active PRThread in ThreadContainer");
		}
		initialize(sb, "Details");			

		// Unlike the shared page lookup, this one reads the definition cache statically rather
		// than from the node.
		StringMap details = com.lanritec.belvarex.common.PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionDetails(aKey);
		if (details!=null)
		{
			Set keys = details.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				String key = (String)i.next();
				String value = details.getString(key);
				appendSimpleElement(sb, key, value);
			}
			finish(sb, "Details");
			return StringBufferFactory.exchangeForString(sb);
		}
		else
		{
			String msg = new StringBuffer().append("Key not defined: ").append(aKey).toString();
			processException(sb, msg, "Details");
		}
		return StringBufferFactory.exchangeForString(sb);
	}
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
