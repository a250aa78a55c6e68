/*
 * Reads toggle records of class Data-Admin-Toggle and its subclasses from the database into Toggle
 * objects keyed by instance name, and attaches each subclass row to its base toggle as an
 * override. Both load methods run a browse query into a clipboard page and hand it to createCache.
 * createCache relies on the rows arriving sorted by class, so that base rows come before their
 * overrides. The full load also applies true/false overrides read from the ToggleOverride system
 * property; the single-toggle load does not. Database failures are logged and leave the browse
 * page as it was.
 */
package com.lanritec.belvarex.exec.internal.basic.toggle;

import com.lanritec.belvarex.exec.external.util.toggle.Toggle;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ToggleDAOImpl implements ToggleDAO
{
    public static final String VERSION = ModuleVersion.register("$Id: ToggleDAOImpl.java 0 2019-10-10 14:58:59Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";

    private static final LogHelper oLog = new LogHelper(ToggleDAOImpl.class);
    /**
     * System property holding semicolon-separated key=true|false pairs that loadAllToggles applies
     * over the database settings.
     */
    public static final String TOGGLE_STATE_OVERRIDE = "ToggleOverride";

    public Toggle loadToggle(String type, String name)
    {
        // Builds the cache key from type and name with Toggle.getKey, the same key that
        // createCache uses to find a base toggle for its overrides.
        return loadToggle(Toggle.getKey(type, name));
    }

    @Override
    public Toggle loadToggle(String toggleKey)
    {
        PRThread thread = ThreadContainer.get();

        if(oLog.isDebugEnabled())
        {
            oLog.debug("[ ToggleDAOImpl] loading toggle based on generated key: " + toggleKey);
        }

        // Results land in this page's pxResults list; pyMaxRecords caps the browse at 10000 rows.
        ClipboardPage browsePage = thread.createPage("Code-Pega-List", "");
        browsePage.putString("pyMaxRecords", "10000");

        // quotes are doubled so the key stays inside the SQL string literal
        String escapedKey = toggleKey == null ? null : toggleKey.replace("'", "''");

        try
        {
            // Matches the base row whose pxinsname equals the key and any override rows whose
            // pxinsname starts with the key followed by '!'. Ascending pxobjclass puts the base
            // class name before its longer subclass names, which createCache needs.
            thread.getDatabase().executeRDB(StringUtils.concat(0, "select * from {CLASS:", "Data-Admin-Toggle", "}", " where pxinsname like '", escapedKey, "!%' or pxinsname ='", escapedKey, "' order by pxobjclass asc"), browsePage);
        }
        catch (DatabaseException e)
        {
            oLog.warn("Failed to load toggles from the database. " + "The system will execute with all toggle references turned OFF.");
        }

        // Builds a cache of just the matched rows and returns the base toggle, or null when no
        // base row with that instance name was found.
        return createCache(browsePage).get(toggleKey);
    }

    @Override
    public ConcurrentMap<String, Toggle> loadAllToggles()
    {
        PRThread thread = ThreadContainer.get();
        ClipboardPage browsePage = thread.createPage("Code-Pega-List", "");
        browsePage.putString("pyMaxRecords", "10000");

        try
        {
            // Selects every row whose class starts with Data-Admin-Toggle, base and override
            // alike.
            thread.getDatabase().executeRDB(StringUtils.concat(0, "select * from {CLASS:", "Data-Admin-Toggle", "} " +
                    "where ", "pxObjClass", " like '", "Data-Admin-Toggle", "%' " +
                                         "order by ", "pxObjClass", " asc"), browsePage);
        }
        catch (DatabaseException e)
        {
            oLog.warn("Failed to load toggles from the database. " + "The system will execute with all toggle references turned OFF.");
        }

        // Parsed before the cache is built, so a malformed property value throws
        // IllegalArgumentException out of this method.
        Map<String, String> commandLineToggleChanges = commandLineToggleChanges();

        ConcurrentMap<String, Toggle> toggles = createCache(browsePage);
        if(null != toggles)
        {
            Iterator itr = toggles.values().iterator();
            Toggle toggle = null;
            String toggleState = null;

            while(itr.hasNext())
            {
                toggle = (Toggle) itr.next();
                // Every toggle's value is rewritten, either to the override from the property or
                // to its own current enabled state as "true" or "false".
                toggleState = toggle.isEnabled() ? "true" : "false";
                toggle.setToggleValue(changeToggleValue(toggleState, commandLineToggleChanges, toggle.getKey()));
            }
        }
        return toggles;
    }

    /**
     * Adds the toggle information from the browse page to the toggle cache.
     * 
     * @param cbPage
     * @return the toggle cache, or null when no page is given
     */
    protected ConcurrentMap<String, Toggle> createCache(ClipboardPage cbPage)
    {
        ConcurrentHashMap<String, Toggle> cache = null;
        if(null != cbPage)
        {
            cache = new ConcurrentHashMap<String, Toggle>(); // override values are after base toggles  
            ClipboardProperty results = cbPage.getProperty("pxResults");
            Iterator<ClipboardProperty> itr = results.iterator();
            ClipboardPage toggleInstance = null;
            String parentToggleKey = null;
            Toggle parentToggle = null;

            while(itr.hasNext())
            {
                toggleInstance = itr.next().getPageValue();
                if(toggleInstance.getString("pxObjClass").equals("Data-Admin-Toggle") ) // base toggle; its overrides follow it
                {   
                  
                   // Keyed by pxInsName; the fifth argument is true only when the row carries a
                   // non-blank pzInsKey.
                   cache.put(toggleInstance.getString("pxInsName"), new Toggle(toggleInstance.getString("pyToggleType"),
                                                     toggleInstance.getString("pyToggleIdentifier"), 
                                                     toggleInstance.getString("pyExternalID"), 
                                                     toggleInstance.getString("pySetting"),
                                                     !StringUtils.isBlank(toggleInstance.getString("pzInsKey")), 
                                                     toggleInstance.getDate("pyExpirationDate")));
                        
                    if(oLog.isDebugEnabled())
                    {
                        oLog.debug(String.format("Adding %s to toggle cache with value %s", 
                                                 toggleInstance.getString("pxInsName"), 
                                                 toggleInstance.getString("pySetting")));
                    }
                }
                else 
                {
                    // Overrides find their parent by the key rebuilt from their type and
                    // identifier. This works only when the parent's pxInsName equals that key and
                    // the parent's row came earlier; otherwise the override is dropped.
                    parentToggleKey = Toggle.getKey(toggleInstance.getString("pyToggleType"), toggleInstance.getString("pyToggleIdentifier"));
                    parentToggle = cache.get(parentToggleKey);
                    if(null != parentToggle) 
                    {
                        parentToggle.addOverride(toggleInstance.getString("pxObjClass"), toggleInstance.getString("pyPurpose"), toggleInstance.getString("pySetting"), true);
                    }
                    else 
                    {
                        oLog.debug("Unable to cache toggle override, parent toggle unavailable : " + toggleInstance.getString("pxInsName"));
                    }
                }
            }

        }
        
        return cache;
    }
    
    /**
     * Returns an empty map when the property is unset or blank, so no toggle value is changed.
     */
    private Map<String, String> commandLineToggleChanges()
    {
        String setting = System.getProperty(TOGGLE_STATE_OVERRIDE);
        Map<String, String> toggleChanges = new HashMap<String, String>();

        if(StringUtils.isBlank(setting))
        {
            return toggleChanges;
        }

        return parseCommandLine(setting);
    }

    protected Map<String, String> parseCommandLine(String command)
    {
        Map<String, String> toggleChanges = new HashMap<String, String>();
        // Splits on ';' into entries and each entry on '='. For example, "feat=true; other =
        // FALSE" yields FEAT->true and OTHER->false: keys are upper-cased and trimmed, and values
        // are trimmed and lower-cased.
        StringTokenizer tokenizer = new StringTokenizer(command, ";");

        while(tokenizer.hasMoreTokens())
        {
            String current = tokenizer.nextToken();
            String[] toggleInfo = current.split("=");

            // An entry with no '=' or with two of them, such as "a" or "a=b=c", makes the whole
            // parse fail.
            if(toggleInfo.length != 2)
            {
                throw new IllegalArgumentException("Setting: " + current + " is not the correct format. Missing '=' or detected additional ';'. Toggle names with '=',';', or '!' are not supported.");
            }
            String tValue = toggleInfo[1].trim().toLowerCase();
            if(!tValue.equals("true") && !tValue.equals("false"))
            {
                throw new IllegalArgumentException("Toggle value is not true or false");
            }
            String tKey = toggleInfo[0].toUpperCase().trim();
            // validateKey runs before the blank check; a blank key that passes it is skipped, and
            // a repeated key keeps its last value.
            Toggle.validateKey(tKey);

            if (!StringUtils.isBlank(tKey) && !StringUtils.isBlank(tValue))
                toggleChanges.put(tKey, tValue);
        }

        return toggleChanges;
    }

    protected String changeToggleValue(String currentVal, Map<String, String> commandLineToggleChanges, String currentKey)
    {
        // Lookup is by exact key, so an override applies only when its upper-cased name equals the
        // toggle's key.
        String newValue = commandLineToggleChanges.get(currentKey);
        if(newValue != null)
        {
            oLog.infoForced("Overriding toggle '" + currentKey + "' with value '" + newValue + "' ");
            return newValue;
        }
        return currentVal;
    }
}
