package com.lanritec.decision.dsm.structureddata.caseid;

import org.apache.commons.lang.StringUtils;
import com.lanritec.decision.dsm.structureddata.KeyDefinition;
import com.lanritec.decision.dsm.structureddata.KeyValue;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines how one unique identifier translates to other identifiers for other providers. E.g. customers can be identified by "phone" in one repository, and by "CaseId" in other.
 * This class holds this translation for other components.
 * 
 */
public class KeyAssociation
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: KeyAssociation.java 0 2019-10-10 14:59:40Z - $");

    /**
     * LinkedHashMap keeps insertion order, which pairs associations with key definition positions
     * by index.
     */
    private final Map<String, String> associations = new LinkedHashMap<String, String>();

    /**
     * @return new instance of {@link KeyAssociation}, use {@link #add(String, String)} method to configure it
     */
    public static KeyAssociation create()
    {
        return new KeyAssociation();
    }

    /**
     * Shortcut method for instance creation with added association 
     * 
     * @param key1 one part of the pair that defined an association
     * @param key2 other part of the pair that defines an association
     * @return {@link KeyAssociation} instance
     */
    public static KeyAssociation create(String key1, String key2)
    {
        return create().add(key1, key2);
    }

    /**
     * Method defines that value of same key are stored with same key in two places. E.g. caseid -> caseid
     * 
     * Important: It will be beneficial for caching requests if consequent requests will map same value but with different keys to be of the same case.
     * E.g. "phone -> phoneOfAgent", "phoneOfCustomer -> phoneOfAgent". Providers might return same cases we data for phoneOfAgent is missing.
     * 
     * @param key key in existing repository used to identify information
     * 
     * @return {@link KeyAssociation} instance
     * @see #add(String, String)
     */
    public static KeyAssociation create(String key)
    {
        return create(key, key);
    }

    /**
     * Defines the fact that the association exists between two ids.
     * 
     * Important: It will be beneficial for caching requests if consequent requests will map same value but with different keys to be of the same case.
     * E.g. "phone -> phoneOfAgent", "phoneOfCustomer -> phoneOfAgent". Providers might return same cases we data for phoneOfAgent is missing.
     * 
     * @param key1 key in existing repository used to identify information
     * @param key2 key of other repository used to identify associated information
     * @return {@link KeyAssociation} instance
     */
    public KeyAssociation add(String key1, String key2)
    {
        // Adding the same key1 again replaces its target and keeps its original position.
        associations.put(key1, key2);
        return this;
    }

    /**
     * Obtain associated value from record via key which is used as canonical
     * 
     * @param record to use to obtain data
     * @return values of keys in canonical definition.
     */
    public KeyValue associatedValue(ClipboardPage record)
    {
        KeyValue value = new KeyValue();
        for (Map.Entry<String, String> entry : associations.entrySet()) {
            value.add(entry.getValue(), record.getString(entry.getKey()));
        }
        return value;
    }

    /**
     * Obtain associated value from record via definition passed as parameter
     * 
     * @param sourceDefinition key definition of the value returned
     * @param record to use to obtain data
     * @return values of keys according the definition passes, or null if there is no values
     */
    public KeyValue associatedValue(KeyDefinition sourceDefinition, ClipboardPage record)
    {

        // Pairing is positional, so sizes must match; the second key of each association is
        // ignored here.
        if (sourceDefinition.size() != associations.size()) {
            throw new IllegalArgumentException("Key definition and association definition sizes do not match");
        }
        KeyValue value = new KeyValue();
        int i = 0;
        boolean hasValue = false;
        for (String key1 : associations.keySet()) {
            String key2 = sourceDefinition.getKey(i++);
            String keyValue = record.getString(key1);
            // Empty or null values are skipped, so a partial key can be returned with fewer
            // entries than the definition.
            if (!StringUtils.isEmpty(keyValue)) {
                value.add(key2, keyValue);
                hasValue = true;
            }
        }

        return hasValue ? value : null;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : associations.entrySet()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(entry.getKey()).append("->").append(entry.getValue());
        }
        return builder.toString();
    }
}
