/*
 * Describes one search index for JSON output: name, existence, health, state, primary and total
 * size, and document count. Properties appear in a fixed order and null fields are omitted. The
 * SearchIndexStatus constructor copies these values and wraps the two sizes in FileSizePOJO. It
 * also copies a creation date, which is left out of JSON, equality and hashing. The no-arg
 * constructor and annotated setters let Jackson rebuild an instance.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;

import java.util.Objects;

/**
 * Plain Old Java Object which is a abstracted blueprint for the Index Info.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"name", "indexExists", "indexStatus", "indexState", "primarySize", "totalSize", "numOfDocuments"})
public class IndexInfo {

    @JsonIgnore private static final String COPYRIGHT =  "Copyright (c) 2019  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @JsonProperty("name") private String name;
    @JsonProperty("indexExists") private Boolean indexExists;
    // The field is indexHealth but the JSON name is indexStatus; renaming the annotation changes
    // the wire format.
    @JsonProperty("indexStatus") private String indexHealth;
    @JsonProperty("indexState") private String indexState;
    @JsonProperty("primarySize") private FileSizePOJO primarySize;
    @JsonProperty("totalSize") private FileSizePOJO totalSize;
    // A primitive, so NON_NULL never drops it, and a default-constructed instance serializes 0.
    @JsonProperty("numOfDocuments") private long numOfDocuments;
    // Ignored by Jackson, so the unannotated getter and setter below never add it to JSON.
    @JsonIgnore  private long indexCreationDate;

    public IndexInfo(){

    }

    // incomingIndex and its health and state values must not be null, since methods are called on
    // each.
    public IndexInfo(String indexName, SearchIndexStatus incomingIndex){
        this.name = indexName;
        this.indexExists = incomingIndex.isExists();
        // Health is turned into text with asString and state with toString, so these two strings
        // may follow different formats.
        this.indexHealth = incomingIndex.getIndexHealth().asString();
        this.indexState = incomingIndex.getState().toString();
        this.totalSize = new FileSizePOJO(incomingIndex.getTotalSize());
        this.primarySize = new FileSizePOJO(incomingIndex.getPrimarySize());
        this.numOfDocuments = incomingIndex.getNumDocs();
        this.indexCreationDate = incomingIndex.getIndexCreationDate();
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("indexExists")
    public Boolean getIndexExists() {
        return indexExists;
    }

    @JsonProperty("indexExists")
    public void setIndexExists(Boolean indexExists) {
        this.indexExists = indexExists;
    }

    @JsonProperty("indexStatus")
    public String getIndexHealth() {
        return indexHealth;
    }

    @JsonProperty("indexStatus")
    public void setIndexHealth(String indexHealth) {
        this.indexHealth = indexHealth;
    }

    @JsonProperty("indexState")
    public String getIndexState() {
        return indexState;
    }

    @JsonProperty("indexState")
    public void setIndexState(String indexState) {
        this.indexState = indexState;
    }

    @JsonGetter("primarySize")
    public FileSizePOJO getPrimarySize() {
        return primarySize;
    }

    @JsonSetter("primarySize")
    public void setPrimarySize(FileSizePOJO primarySize) {
        this.primarySize = primarySize;
    }

    @JsonGetter("totalSize")
    public FileSizePOJO getTotalSize() {
        return totalSize;
    }

    @JsonSetter("totalSize")
    public void setTotalSize(FileSizePOJO totalSize) {
        this.totalSize = totalSize;
    }

    @JsonProperty("numOfDocuments")
    public long getNumOfDocuments() {
        return numOfDocuments;
    }

    @JsonProperty("numOfDocuments")
    public void setNumOfDocuments(long numOfDocuments) {
        this.numOfDocuments = numOfDocuments;
    }

    public long getIndexCreationDate() {
        return indexCreationDate;
    }

    // Takes a boxed Long and unboxes it into the primitive field, so passing null throws
    // NullPointerException.
    public void setIndexCreationDate(Long indexCreationDate) {
        this.indexCreationDate = indexCreationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexInfo indexInfo = (IndexInfo) o;
        // Covers every JSON-visible field but not the creation date. Equals is called on this
        // side's getters, so a null name, flag, health, state or size here throws instead of
        // returning false.
        return getNumOfDocuments() == indexInfo.getNumOfDocuments() &&
                getName().equals(indexInfo.getName()) &&
                getIndexExists().equals(indexInfo.getIndexExists()) &&
                getIndexHealth().equals(indexInfo.getIndexHealth()) &&
                getIndexState().equals(indexInfo.getIndexState()) &&
                getPrimarySize().equals(indexInfo.getPrimarySize()) &&
                getTotalSize().equals(indexInfo.getTotalSize());

    }

    @Override
    public int hashCode() {

        // Hashes the same seven values that equals compares, keeping the two consistent.
        return Objects.hash(getName(), getIndexExists(), getIndexHealth(), getIndexState(), getPrimarySize(), getTotalSize(), getNumOfDocuments());
    }

}
