package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers that turn full class and class group definition pages into small maps; not
 * instantiable.
 */
public final class ClassMapDataUtils
{

    private static final String VERSION = ModuleVersion.register("$Id: $");

    /** Table that maps an encoded key and/or lock list into a single key / lock list that we'll use repeatedly. */
    private static Map gKeyAndLockLists = new ConcurrentHashMap();

    /** Log helper for class <code>ClassMapDataUtils</code>. */
    private static final LogHelper oLog = new LogHelper(ClassMapDataUtils.class);

    private static final LogHelper propMapLog = new LogHelper("embedded.property.mapping");
    
    private ClassMapDataUtils() {
    }
    
    /**
     * Creates a map of the raw "condensed" class group definitions loaded from the DB. This map's lifetime will be the
     * same as the parent ClassMapDelegate.
     * 
     * @return New map keyed by class group name (qualified by tenant identifier in a multi-tenant environment).
     */
    static Map<String, StringMap> makeClassGroupMap(boolean mIsMultiTenantEnv, List<ClipboardPage> definitions)
    {
        // Keys are group names as stored, so two definitions with the same key leave only the last
        // one read; in multi-tenant mode the key gets ":" and the tenant id appended, e.g.
        // "MyGroup:t1".
        Map<String, StringMap> mClassGroupMap = new HashMap<String, StringMap>();

        // fill group definition map
        for (ClipboardPage definition : definitions)
        {
            String key = definition.getString("pyClassGroup");
            if (mIsMultiTenantEnv)
            {
                key = StringUtils.concat(0, key, ":", definition.getString("pzTenantId"));
            }
            mClassGroupMap.put(key, condenseClassDefinition(definition));
        }

        return mClassGroupMap;
    }

    /**
     * Creates a map of the raw "condensed" class definitions loaded from the DB. This map's lifetime will be the same
     * as the parent ClassMapDelegate.
     * 
     * @return New map keyed by uppercase class name.
     */
    static Map<String, StringMap> makeClassDefMap(boolean mIsMultiTenantEnv, List<ClipboardPage> definitions)
    {
        Map<String, StringMap> mClassDefMap = new HashMap<String, StringMap>();

        // fill class definition map
        for (ClipboardPage definition : definitions)
        {
            // Class names are uppercased so lookups ignore case; in multi-tenant mode the key
            // becomes e.g. "MY-CLASS:T1"'s form "MY-CLASS:t1", with the tenant id left as stored.
            String key = StringUtils.toUpperCase(null, definition.getString("pyClassName"));
            if (mIsMultiTenantEnv)
            {
                key = StringUtils.concat(1, key, ":", definition.getString("pzTenantId"));
            }
            mClassDefMap.put(key, condenseClassDefinition(definition));
        }

        return mClassDefMap;
    }

    /**
     * This method filters out the fat class definition, taking only the small portion that the Database Engine needs.
     */
    static StringMap condenseClassDefinition(ClipboardPage aDefPage)
    {
        return condenseClassDefinition(aDefPage, null);
    }

    /**
     * This method filters out the fat class definition, taking only the small portion that the Database Engine needs.
     * Helper method for tenant identified record version
     */
    static StringMap condenseClassDefinition(ClipboardPage aDefPage, String tenantIdQualifier)
    {

        // Which property list is copied depends on pxObjClass: class group pages and class pages
        // keep different property sets.
        StringMap defMap = PREngineProvider.getExec().ctorComplexStringMap();
        String value;

        String[] propNames;

        value = aDefPage.getStringIfPresent("pxObjClass");
        if ("Data-Admin-DB-ClassGroup".equals(value))
        {
            propNames = ClassMapImpl.condensedClassGroupPropNames;
        }
        else
        {
            propNames = ClassMapImpl.condensedClassPropNames;
        }

        for (String propName : propNames)
        {
            String key = propName;
            value = aDefPage.getStringIfPresent(key);
            // Missing properties are stored as "" rather than left out, so every condensed map has
            // every listed key; interning shares repeated values across thousands of definitions.
            defMap.putString(key, (value == null) ? "" : value.intern());
        }

        // pyKeyDefList
        String key = "pyKeyDefList";
        List list = getKeysFromPage(aDefPage, key);
        defMap.put(key, list);

        // pyLockDefList
        key = "pyLockDefList";
        list = getKeysFromPage(aDefPage, key);
        defMap.put(key, list);

        Map<String, String[]> generatorMap = getJavaGeneratorsFromPage(aDefPage);
        defMap.put("pyJavaGenerator", generatorMap);

        // A null or empty qualifier adds no pzTenantId entry.
        if (tenantIdQualifier != null && !tenantIdQualifier.equals(""))
        {
            defMap.put("pzTenantId", tenantIdQualifier);
        }

        Map columnMap = getColumnPropertyMapFromPage(aDefPage);
        
        // If we have a column-property mapping for this class, add it to the map.
        if (columnMap != Collections.EMPTY_MAP)
        {
            if (propMapLog.isDebugEnabled())
            {
                propMapLog.debug("Class " + aDefPage.getString("pyClassName")
                        + " has a column-property mapping: " + columnMap.toString());
            }
            
            defMap.put("pxColumnMap", columnMap);
        }

        // Only added when present, so readers must allow the key to be absent.
        value = aDefPage.getStringIfPresent("pyAutogeneratedKey");
        if (value != null)
        {
            defMap.put("pyAutogeneratedKey", value);
        }

        return defMap;
    }

    /**
     * This function will generate a Map of property names mapped to column names.
     * 
     * @param aPage
     *            The ClipboardPage of the class definition to parse.
     * @return a Map of String keys to String elements.
     */
    @SuppressWarnings("unchecked")
    static Map getColumnPropertyMapFromPage(ClipboardPage aPage)
    {
        // Dictionary lookup is switched off while reading the embedded column map and put back in
        // finally, even when reading throws.
        boolean previousDictionaryLookup = ((ClipboardPageAPI) aPage).setUseDictionaryLookup(false);

        try
        {
            Map columnMap = null;
            int mappingIdx = 1;

            // Walks pxColumnMap(1), pxColumnMap(2), ... until an index where both names are
            // missing or empty; an entry with only one of the two is skipped and the walk goes on.
            // With no entries, the shared empty map is returned.
            do
            {
                String propertyRef = StringUtils.concat(0, ".pxClassSQL.pxColumnMap(", String.valueOf(mappingIdx),
                        ").pxPropertyName");
                String columnRef = StringUtils.concat(0, ".pxClassSQL.pxColumnMap(", String.valueOf(mappingIdx),
                        ").pxColumnName");
                String property = aPage.getStringIfPresent(propertyRef);
                String column = aPage.getStringIfPresent(columnRef);

                // If either of these is empty, then lets convert to null
                // for an easier evaluation below.

                if (property != null && property.length() == 0)
                {
                    property = null;
                }
                if (column != null && column.length() == 0)
                {
                    column = null;
                }

                // If both are null, then break the loop
                // and return the Map.
                // If either is null, then continue.

                if (property == null && column == null)
                {
                    return columnMap == null ? Collections.emptyMap() : columnMap;
                }

                if (property != null && column != null)
                {
                    if (columnMap == null)
                    {
                        columnMap = new HashMap();
                    }
                    columnMap.put(property, column);
                }

                // Otherwise, keep trying.
                mappingIdx++;
            }
            while (true);
        }
        finally
        {
            ((ClipboardPageAPI) aPage).setUseDictionaryLookup(previousDictionaryLookup);
        }
    }
    
    /**
     * This function will generate a Map of generators mapped to aspects.
     * 
     * @param aPage
     *            The ClipboardPage of the class definition to parse.
     * @return a Map of aspect mapped to String arrays. The key String is the trimmed aspect. The value holds the
     *         generator class name and the source page of the generator (or null).
     */
    private static Map<String, String[]> getJavaGeneratorsFromPage(ClipboardPage aPage)
    {
        Map<String, String[]> generators;
        String gClassName = null;
        String gAspect = null;
        String propSource = null;

        // A missing or blank default generator means no generators at all, even if
        // pyOtherJavaGenerators has entries.
        String defaultGenerator = aPage.getStringIfPresent("pyJavaGenerator");
        if (defaultGenerator != null)
            defaultGenerator = defaultGenerator.trim();
        if (defaultGenerator == null || defaultGenerator.length() == 0)
        {
            // Apparently JavaClass generation is disabled for this class.
            // Return an empty map.
            generators = Collections.emptyMap();
            return generators;
        }
        gClassName = defaultGenerator;

        // A blank aspect becomes null, so the default generator is stored under a null key.
        gAspect = aPage.getStringIfPresent("pyAspect");
        if (gAspect != null)
        {
            gAspect = gAspect.trim();
            if (gAspect.length() == 0)
                gAspect = null;
        }

        generators = new HashMap<String, String[]>();
        generators.put(gAspect, new String[] { gClassName, null });
        ClipboardProperty otherGenerators = aPage.getIfPresent("pyOtherJavaGenerators");
        if (otherGenerators == null)
        {
            return generators;
        }

        // there are other java generators--go through and process them.
        for (int generatorIdx = 0; generatorIdx < otherGenerators.size(); generatorIdx++)
        {
            gAspect = otherGenerators.getPageValue(generatorIdx + 1).getString("pyAspect");
            if (gAspect == null)
            {
                return generators;
            }

            gAspect = gAspect.trim();
            if (gAspect.length() == 0)
            {
                return generators;
            }

            gClassName = otherGenerators.getPageValue(generatorIdx + 1).getString("pyJavaClass");

            if (gClassName == null)
            {
                return generators;
            }

            gClassName = gClassName.trim();
            if (gClassName.length() == 0)
            {
                return generators;
            }

            // Only the source page is optional; blank becomes null.
            propSource = otherGenerators.getPageValue(generatorIdx + 1).getStringIfPresent("pyPage");
            if (propSource != null)
            {
                propSource = propSource.trim();
                if (propSource.length() == 0)
                {
                    propSource = null;
                }
            }
            generators.put(gAspect, new String[] { gClassName, propSource });
        }
        return generators;
    }

    /**
     * This function will generate a list of property names from aKeyProperty.
     * 
     * @param aKeyProperty
     *            Property name that the key or lock property list has (i.e. "pyKeyDefList" or "pyLockDefList").
     * @return List unmodifiable list of Strings such that each string is a property name in the list.
     */
    @SuppressWarnings("unchecked")
    static List getKeysFromPage(ClipboardPage aPage, String aKeyProperty)
    {
        // Same dictionary-lookup toggle as for the column map, restored in finally.
        boolean previousDictionaryLookup = ((ClipboardPageAPI) aPage).setUseDictionaryLookup(false);

        try
        {
            List keyPropertyList = new ArrayList();
            {
                // A page without the key property yields an empty list, which is still interned so
                // all such definitions share one instance.
                if (aPage.containsKey(aKeyProperty))
                {
                    ClipboardProperty keyListProperty = aPage.getIfPresent(aKeyProperty);
                    if (keyListProperty == null)
                    {
                        // The keyProperty doesn't exist, so we cannot return a key.
                        return Collections.EMPTY_LIST;
                    }
                    // Only logs; iteration is still attempted on the property.
                    if (!keyListProperty.isList() && keyListProperty.isScalar())
                    {
                        oLog.fatal("Assertion failed: key list provided to getKeysFromPage isn't a list");
                    }
                    Iterator keyIter = keyListProperty.iterator();
                    while (keyIter.hasNext())
                    {
                        ClipboardPage keyDefPage = ((ClipboardProperty) keyIter.next()).getPageValue();
                        ClipboardProperty keyPropertyProperty = keyDefPage.getIfPresent("pyKeyName");

                        // Skip a page or list without a key name.
                        if (keyPropertyProperty != null)
                        {
                            String keyProperty = keyPropertyProperty.getStringValue();

                            // we can safely ignore whitespace-only
                            // keynames
                            if (StringUtils.isNotBlank(keyProperty))
                            {
                                // Names are trimmed, and blank names are dropped, so list
                                // positions need not match page positions.
                                keyPropertyList.add(keyProperty.trim());
                            }
                        }
                    }
                }
            }

            ((ArrayList) keyPropertyList).trimToSize();
            keyPropertyList = internKeyPropertyList(keyPropertyList);
            return keyPropertyList;
        }
        finally
        {
            ((ClipboardPageAPI) aPage).setUseDictionaryLookup(previousDictionaryLookup);
        }
    }

    /**
     * Cache the definition list so we don't end up with a large number of lists waisting memory.
     * 
     * @param keyPropertyList
     *            list of key or lock property names
     * @return the shared unmodifiable list equal to keyPropertyList
     */
    private static List internKeyPropertyList(List keyPropertyList)
    {
        // Lists compare by content, so two definitions with keys ["pyID"] get the same shared
        // unmodifiable list back; callers must not modify the result.
        if (gKeyAndLockLists.containsKey(keyPropertyList))
        {
            keyPropertyList = (List) gKeyAndLockLists.get(keyPropertyList);
        }
        else
        {
            keyPropertyList = Collections.unmodifiableList(keyPropertyList);
            gKeyAndLockLists.put(keyPropertyList, keyPropertyList);
        }
        return keyPropertyList;
    }

    /**
     * Clears the objects held by this class.
     */
    public static void clear()
    {
        gKeyAndLockLists.clear();
    }

}
