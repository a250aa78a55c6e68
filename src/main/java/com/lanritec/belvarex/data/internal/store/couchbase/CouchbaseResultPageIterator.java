/*
 * Walks a CouchbaseResultSet row by row and turns each JSON row into a clipboard page stamped with
 * the given class name. next advances the passed-in result set before reading, so its cursor moves
 * with this iterator and hasNext must be checked before each next.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.java.document.json.JsonObject;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreResultPageIterator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class CouchbaseResultPageIterator extends DataStoreResultPageIterator {

    private static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id: moduleID.java 98662 2014-07-22 13:35:09Z devuser $");
    private final CouchbaseResultSet results;
    private final String pegaClass;

    public CouchbaseResultPageIterator(String aPegaClass, CouchbaseResultSet aResults) {
        results = aResults;

        pegaClass = aPegaClass;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        return results.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object next() throws DatabaseException {
        try {
            results.next();
            JsonObject val = results.getResult();
            ClipboardPage page = convertJsonToPage(val);
            page.putString("pxObjClass", pegaClass);
            return page;
        } catch (InvalidStreamError ex) {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Dotted keys are taken out of the JSON and set afterwards as property references, with a
     * leading dot added when absent; null values are dropped. Example: "Address.City": "Oslo"
     * becomes putString(".Address.City", "Oslo"), while ".Name" keeps its name. The JsonObject
     * passed in is modified.
     */
    private ClipboardPage convertJsonToPage(JsonObject json) throws InvalidStreamError {
        ClipboardPage page = ClipboardPageFactoryImpl.acquire('D', json.size());
        SortedMap<String, String> complexReferences = new TreeMap<String, String>();

        // Names are copied first so keys can be removed from json while looping.
        Set<String> names = new HashSet<String>();
        names.addAll(json.getNames());
        for (String name : names) {
            int dotIndex = name.indexOf('.');
            if (dotIndex > -1) {
                Object val = json.get(name);
                json.removeKey(name);
                if (val != null) {
                    if (dotIndex > 0) {
                        name = "." + name;
                    }
                    complexReferences.put(name, val.toString());
                }
            }
        }

        page.adoptJSONObject(json.toString());
        // The sorted map applies references in key order, after the plain fields have been
        // adopted.
        for (Map.Entry<String, String> entry : complexReferences.entrySet()) {
            page.putString(entry.getKey(), entry.getValue());
        }

        return page;
    }
}
