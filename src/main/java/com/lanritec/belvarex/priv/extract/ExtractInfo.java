/*
 * Serializable holder that pairs a database name with a map from class name to OutputData. Each
 * OutputData in turn holds properties and tree nodes. toString prints both fields on separate
 * lines, and the map uses its own string form.
 */
package com.lanritec.belvarex.priv.extract;

import java.io.Serializable;
import java.util.Map;

/**
 * Metadata tree structure container for extract masking
 *
 */
public class ExtractInfo implements Serializable {
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
    public static final String VERSION =
        com.lanritec.belvarex.priv.ModuleVersion.register(
            "$Id: ExtractInfo.java 0 2019-10-10 14:59:45Z - $");

    private static final long serialVersionUID = 1L;

    /* Database name */
    private final String               databaseName;

    /* Map from Class Name (keys) to Output */
    private final Map<String, OutputData> outputMap;

    /**
     * Constructs an extract information element
     * @param databaseName
     * @param outputMap
     */
    public ExtractInfo(
        String databaseName,
        Map<String, OutputData> outputMap) {

        this.databaseName = databaseName;
        // The map reference is stored as passed, not copied, so later changes made through the
        // caller's reference show up here.
        this.outputMap = outputMap;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public Map<String, OutputData> getOutputMap() {
        // Returns the stored map itself, so callers that modify it change this object's contents.
        return outputMap;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Database: ").append(databaseName).append("\n");
        sb.append("Output Map: ").append(outputMap).append("\n");
        return sb.toString();
    }
}
