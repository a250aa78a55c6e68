package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Builds the JSON documents sent to the search index from clipboard pages.
 */
public interface Document {

    static final String VERSION = ModuleVersion.register("$Id: Document.java 207693 2016-08-11 23:17:59Z DevUserTwo $");


    /**
     * isSubscript and the map of external properties shape which fields go into the document.
     * Database and I/O failures are passed on to the caller.
     */
    public JSONObject getDocument(ClipboardPage cbPage, PRThread thread, boolean isSubscript, Map<String, List<String>> mapExternalPropertiesMap) throws DatabaseException, IOException;
    /**
     * Creates a minimal placeholder JSON document.
     * @return A JSON Object for a minimalistic document
     * @throws IOException
     */
    public JSONObject getDummyDocument() throws IOException;
    
    /**
     * Registers an extra property to be included in built documents under the given mapping name.
     */
    public void putAdditionalProperties(String propertyName,String mappingName);
    
    /**
     * Get the value of the specified property from the specified ClipboardPage.
     *
     * @param cpData - the ClipboardPage containing the source data.
     *
     * @param propertyName - the property name that we wish to retrieve the value of.
     *
     * @return String - the property value.
     */
    public String getPropertyValueFromDocument(ClipboardPage cpData, String propertyName);
}
