/*
 * Groups index descriptions into default, dedicated and custom lists for JSON, named
 * defaultIndexes, dedicatedIndexes and customIndexes in that order, with null lists omitted. The
 * IndexesInfo constructor runs extractIndexInfo on each of the three maps and turns every
 * name-to-status entry into an IndexInfo. The no-arg constructor and setters let Jackson rebuild
 * the lists. Equality and hashing compare the three lists.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * Plain Old Java Object which is a abstracted blueprint for the index groups
 * (default, dedicated and custom indices).
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"defaultIndexes", "dedicatedIndexes", "customIndexes"})
public class IndicesInfo {

    @JsonIgnore private static final String COPYRIGHT =  "Copyright (c) 2019  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Java names use "Indices" while the JSON names use "Indexes"; only the annotations decide the
    // wire names.
    @JsonProperty("defaultIndexes") private ArrayList<IndexInfo> defaultIndices;
    @JsonProperty("dedicatedIndexes") private ArrayList<IndexInfo> dedicatedIndices;
    @JsonProperty("customIndexes") private ArrayList<IndexInfo> customIndices;

    public IndicesInfo(){

    }

    /**
     *
     * @param indexGroups indexGroups is a IndexesInfo object consisting of
     *                    three structures <ul>
     *                                      <li> Map<String, SearchIndexStatus> ootbIndices</li>
     *                                      <li> Map<String, SearchIndexStatus> dedicatedIndices</li>
     *                                      <li> Map<String, SearchIndexStatus> customIndices</li>
     *                                    </ul>
     *
     * indicesInfo Object will contain all the Index Information classified
     * into three ArrayList.
     * <ul>
     * <li>ArrayList< IndexInfo > defaultIndices</li>
     * <li>ArrayList< IndexInfo > dedicatedIndices</li>
     * <li>ArrayList< IndexInfo > customIndices</li>
     * </ul>
     *
     */
    public IndicesInfo(IndexesInfo indexGroups){
        // The ootb map feeds the default list, which appears in JSON as defaultIndexes.
        this.defaultIndices = extractIndexInfo(indexGroups.getOotbIndices());
        this.dedicatedIndices = extractIndexInfo(indexGroups.getDedicatedIndices());
        // Each group gets its own new list, so the three lists share no storage with each other or
        // with the maps.
        this.customIndices = extractIndexInfo(indexGroups.getCustomIndices());
    }

    @JsonGetter("defaultIndexes")
    public ArrayList<IndexInfo> getDefaultIndices() {
        return defaultIndices;
    }

    @JsonSetter("defaultIndexes")
    public void setDefaultIndices(ArrayList<IndexInfo> defaultIndices) {
        this.defaultIndices = defaultIndices;
    }

    @JsonGetter("dedicatedIndexes")
    public ArrayList<IndexInfo> getDedicatedIndices() {
        return dedicatedIndices;
    }

    @JsonSetter("dedicatedIndexes")
    public void setDedicatedIndices(ArrayList<IndexInfo> dedicatedIndices) {
        this.dedicatedIndices = dedicatedIndices;
    }

    @JsonGetter("customIndexes")
    public ArrayList<IndexInfo> getCustomIndices() {
        return customIndices;
    }

    @JsonSetter("customIndexes")
    public void setCustomIndices(ArrayList<IndexInfo> customIndices) {
        this.customIndices = customIndices;
    }

    // Builds a new list with one IndexInfo per map entry, using the key as the index name. An
    // empty map yields an empty list rather than null, so JSON still shows an empty array. A null
    // map throws NullPointerException.
    public ArrayList<IndexInfo> extractIndexInfo(Map<String, SearchIndexStatus> indexGroup) {
        ArrayList<IndexInfo> targetIndexGroup = new ArrayList<>();

        // List order follows the map's iteration order, and list equality in equals depends on
        // that order.
        for (Map.Entry<String, SearchIndexStatus> entry : indexGroup.entrySet()) {
            // IndexInfo's status constructor calls methods on the value, so a null status in the
            // map throws here.
            IndexInfo newIndexGroup = new IndexInfo(entry.getKey(), entry.getValue());
            targetIndexGroup.add(newIndexGroup);
        }
        return targetIndexGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndicesInfo that = (IndicesInfo) o;
        // Compares the three lists element by element through IndexInfo.equals. A list left null
        // on this instance throws NullPointerException.
        return getDefaultIndices().equals(that.getDefaultIndices()) &&
                getDedicatedIndices().equals(that.getDedicatedIndices()) &&
                getCustomIndices().equals(that.getCustomIndices());
    }

    @Override
    public int hashCode() {

        // Hashes the same three lists equals compares, keeping hashing consistent with equality.
        return Objects.hash(getDefaultIndices(), getDedicatedIndices(), getCustomIndices());
    }
}
