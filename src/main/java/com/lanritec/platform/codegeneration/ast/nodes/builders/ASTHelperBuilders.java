/*
 * Static helpers that build rule key maps for AST nodes: keyVal makes one immutable pair, and
 * stringMap puts the pairs into a new HashStringMap in argument order.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Helpers for the values that AST nodes take, such as the keys of a rule to call.
 */
public final class ASTHelperBuilders {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTHelperBuilders() {
    }

    /** One key and its value, for {@link #stringMap}. */
    public static Map.Entry<String, String> keyVal(final String key, final String value) {
        // The entry is immutable, so calling setValue on it throws UnsupportedOperationException.
        return new AbstractMap.SimpleImmutableEntry<String, String>(key, value);
    }

    /** A string map of the given keys and values, in order (a later key replaces an earlier one). */
    @SafeVarargs
    public static StringMap stringMap(final Map.Entry<String, String>... keyVals) {
        // Called with no arguments, it returns an empty map.
        StringMap map = new HashStringMap();
        for (Map.Entry<String, String> keyVal : keyVals) {
            map.putString(keyVal.getKey(), keyVal.getValue());
        }
        return map;
    }
}
