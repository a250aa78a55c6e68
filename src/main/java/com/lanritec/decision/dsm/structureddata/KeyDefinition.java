package com.lanritec.decision.dsm.structureddata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * {@link KeyDefinition} represents list of identifiers. Eg. Customers branch would have ID "branchNo". And customer would have two
 * identifiers "CaseId" and "phoneNo". Such key definition could be obtained by a call
 * 
 *<pre>
 * KeyDefinition customerKey = KeyDefinition.keys("caseid", "phoneNo");
 * </pre>
 * 
 */
public final class KeyDefinition implements Iterable<String>
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: KeyDefinition.java 0 2019-10-10 14:59:40Z - $");
    private final List<String> keys;

    private KeyDefinition(String... keys)
    {
        // Arrays.asList wraps the varargs array without copying and gives a fixed-size list, so an
        // array passed in directly stays shared with this definition.
        this.keys = Arrays.asList(keys);
    }

    /**
     * Create a key definition out of passed identifiers
     * 
     * @param keys identifiers e.g. {@code KeyDefinition.keys("customerId", "phone")}
     * @return {@link KeyDefinition} instance
     */
    public static KeyDefinition keys(String... keys)
    {
        return new KeyDefinition(keys);
    }

    /**
     * The collection is copied into an array, so later changes to it do not affect the definition;
     * iteration order decides key positions.
     */
    public static KeyDefinition keys(Collection<String> keys)
    {
        return new KeyDefinition(keys.toArray(new String[0]));
    }

    /**
     * Collect values of the key as defined by the definition. Value is obtained from clipboard page.
     * 
     * @param page clipboard page
     * @return {@link KeyValue} instance which contains value of keys
     */
    public KeyValue value(ClipboardPage page)
    {
        KeyValue value = new KeyValue();
        for (String key : keys) {
            // Keys missing on the page are stored with whatever getString returns for them;
            // nothing is skipped.
            value.add(key, page.getString(key));
        }
        return value;
    }

    /**
     * Create {@link KeyValue} which corresponds to the definition which contains passed values
     * 
     * @param values values
     * @return {@link KeyValue} instance which corresponds to the definition
     * @throws IllegalArgumentException if size does not correspond to definition
     */
    public KeyValue value(Object... values)
    {
        // Values pair with keys by position, so the count must match exactly; with no keys only an
        // empty call is accepted.
        if (values.length != keys.size()) {
            throw new IllegalArgumentException("Values size is not equal to a size of definition");
        }
        KeyValue value = new KeyValue();
        for (int i = 0; i < keys.size(); i++) {
            // Each value is cast to String, so a non-String argument fails with
            // ClassCastException.
            value.add(keys.get(i), (String) values[i]);
        }
        return value;
    }

    /**
     * @return size of the key
     */
    public int size()
    {
        return keys.size();
    }

    /**
     * Get key of the definition by its index
     * 
     * @param i index of the key
     * @return key identifier
     */
    public String getKey(int i)
    {
        return keys.get(i);
    }


    @Override
    public Iterator<String> iterator()
    {
        return keys.iterator();
    }
}
