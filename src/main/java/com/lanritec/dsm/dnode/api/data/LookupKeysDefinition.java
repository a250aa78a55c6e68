/*
 * Immutable ordered list of lookup key names, plus a static helper that turns a clipboard property
 * into LookupKeys values. matches checks a set of values against the names and ignores order,
 * whereas equals and hashCode compare the ordered lists.
 */
package com.lanritec.dsm.dnode.api.data;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The names of the keys a data set is looked up by, in order, without their values.
 */
public final class LookupKeysDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> keys;

    private LookupKeysDefinition(List<String> keys) {
        // Wrapped read-only; keys() passes in a fresh list, so nothing else holds it.
        this.keys = Collections.unmodifiableList(keys);
    }

    public static LookupKeysDefinition keys(String... keyNames) {
        // The varargs array is cloned first, since Arrays.asList would otherwise write through to
        // the caller's array.
        return new LookupKeysDefinition(Arrays.asList(keyNames.clone()));
    }

    /**
     * The key values a property holds: each property of a page, or each named element of a value
     * group, is one key. Keys without a value are left out unless keepBlankValues is set.
     */
    public static LookupKeys extractKeys(ClipboardProperty keysProperty, boolean keepBlankValues) {
        LookupKeys.LookupKeysBuilder builder = LookupKeys.newBuilder();
        // A missing or empty property yields empty LookupKeys.
        if (keysProperty == null || keysProperty.isEmpty()) {
            return builder.build();
        }
        if (keysProperty.isPage()) {
            ClipboardPage keysPage = keysProperty.getPageValue();
            // For a page, each property name is a key and its string is the value.
            for (Object key : keysPage.keySet()) {
                String name = String.valueOf(key);
                add(builder, name, keysPage.getStringIfPresent(name), keepBlankValues);
            }
        } else {
            // Otherwise the property is iterated, and each element's name and string value form
            // one key.
            for (ClipboardProperty element : keysProperty) {
                add(builder, element.getName(), element.getStringValue(), keepBlankValues);
            }
        }
        return builder.build();
    }

    private static void add(LookupKeys.LookupKeysBuilder builder, String name, String value, boolean keepBlankValues) {
        // Blank names are always dropped, and a blank value is dropped unless keepBlankValues is
        // set, so {a:"1", b:""} gives just a by default.
        if (StringUtils.isNotBlank(name) && (keepBlankValues || StringUtils.isNotBlank(value))) {
            builder.with(name, value);
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    public int size() {
        return keys.size();
    }

    /**
     * Whether the lookup keys have values for exactly these key names.
     */
    public boolean matches(LookupKeys lookupKeys) {
        // Both sides become sets, so order and duplicates are ignored: a definition [a, b] matches
        // keys given as b, a, but not a alone or a, b, c.
        Set<String> names = new LinkedHashSet<>(Arrays.asList(lookupKeys.keys()));
        return names.equals(new LinkedHashSet<>(keys));
    }

    @Override
    public boolean equals(Object o) {
        // Unlike matches, equality is order-sensitive, so [a, b] differs from [b, a].
        return o instanceof LookupKeysDefinition && keys.equals(((LookupKeysDefinition) o).keys);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }

    @Override
    public String toString() {
        return keys.toString();
    }
}
