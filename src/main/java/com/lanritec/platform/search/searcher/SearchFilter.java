/*
 * Describes one filter condition: a field name, an operation from FilterType, the values to
 * compare against and a label that identifies the filter. It also carries flags for analysis, term
 * queries and value escaping, an optional column type and the index types it applies to. Equality
 * and hashing use only the label, so collections treat filters with the same label as one filter,
 * while isIdenticalAs compares the content instead. FilterType.enumOf turns operation text into an
 * enum constant and falls back to EQUALS.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Class representing elastic search filter.
 *
 */
public class SearchFilter {

    private static final String VERSION = ModuleVersion.register("$Id: SearchFilter.java 190069 2016-04-29 13:24:10Z devusertwo $");

    private String name;
    private FilterType operationType;

    private List<String> values;

    /**
     * The label is fixed once built; the only way to relabel is the copy constructor that takes a
     * new label.
     */
    private final String label;
    private Set<IndexType> indices;

    // whether the filter value is analyzed
    private boolean analyzeValue;
    private ColumnType type;

    private boolean isTermQuery;

    private boolean allowValueEscaping;

    public SearchFilter(String name, FilterType operationType, List<String> values, String label) {
        this.name = name;
        this.operationType = operationType;
        // Stores the caller's list itself, so later changes to that list change this filter too.
        this.values = values;
        this.label = label;
    }

    public SearchFilter(String name, FilterType operationType, List<String> values, String label, boolean analyzeValue) {
        this(name, operationType, values, label);
        this.analyzeValue = analyzeValue;
    }

    /**
     * Copies name, operation type, the shared values list and the analyze flag under a new label;
     * indices, term-query flag, column type and escaping flag start at their defaults.
     */
    public SearchFilter(String newLabel, SearchFilter searchFilter) {
        this(searchFilter.name, searchFilter.operationType,
                searchFilter.values, newLabel, searchFilter.analyzeValue);
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public FilterType getOperationType() {
        return operationType;
    }

    /**
     * @param filterType the type to set
     */
    public void setOperationType(FilterType filterType) {
        this.operationType = filterType;
    }

    /**
     * @return the values
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * @param values the values to set
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * The label we want to appear in the filter
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    public void setTermQuery(boolean isTermQuery) {
        this.isTermQuery = isTermQuery;
    }

    public boolean isTermQuery() {
        return isTermQuery;
    }

    /**
     * If null, filter applies to the default index
     *
     * @return the indices to which filter applies to.
     */
    public Set<IndexType> getIndices() {
        return indices;
    }

    /**
     * @param indices the indices to which filter applies to.
     */
    public void setIndices(Set<IndexType> indices) {
        this.indices = indices;
    }

    public boolean isAnalyzeValue() {
        return analyzeValue;
    }

    public void setAnalyzeValue(boolean analyze) {
        this.analyzeValue = analyze;
    }

    /**
     * True only for two or more values: [a] gives false, and [a, b] gives true.
     */
    public boolean isComposite() {
        return values.size() > 1;
    }

    public ColumnType getType() {
        return this.type;
    }

    public void setType(ColumnType type) {
        this.type = type;
    }

    public boolean isAllowValueEscaping() {
        return allowValueEscaping;
    }

    public void setAllowValueEscaping(boolean allowValueEscaping) {
        this.allowValueEscaping = allowValueEscaping;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("SearchFilter [name=").append(name)
                .append(", operationType=").append(operationType)
                .append(", values=").append(values)
                .append(", label=").append(this.label)
                .append(", analyzeValue=").append(this.analyzeValue)
                .append(", indices=").append(this.indices)
                .append("]");
        return builder.toString();
    }

    /**
     * Compares every setting except the label, the reverse of equals: two filters with different
     * labels but the same content are identical yet not equal.
     */
    public boolean isIdenticalAs(SearchFilter anotherFilter) {
        return Objects.equals(this.name, anotherFilter.name)
                && Objects.equals(this.operationType, anotherFilter.operationType)
                && Objects.equals(this.values, anotherFilter.values)
                && Objects.equals(this.analyzeValue, anotherFilter.analyzeValue)
                && Objects.equals(this.indices, anotherFilter.indices)
                && Objects.equals(this.isTermQuery, anotherFilter.isTermQuery)
                && Objects.equals(this.allowValueEscaping, anotherFilter.allowValueEscaping)
                && Objects.equals(this.type, anotherFilter.type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SearchFilter that = (SearchFilter) o;
        // Only the label counts, matching hashCode, so a set keeps one filter per label even when
        // their other settings differ.
        return Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label);
    }

    public enum FilterType {
        /**
         * Each constant holds the text form that enumOf matches; the words Equals and NotEquals
         * are handled separately because the forms stored for those two are = and !=.
         */
        EQUALS("="), NOT_EQUALS("!="), IS_NULL("IS NULL"), IS_NOTNULL("IS NOT NULL"), STARTS_WITH("StartsWith"), NOT_STARTS_WITH("NotStartsWith"), ENDS_WITH("EndsWith"), NOT_ENDS_WITH("NotEndsWith"), CONTAINS("Contains"), NOT_CONTAINS("NotContain"), GT(">"), GTE(">="), LT("<"), LTE("<="), ALLOF(
                "AllOf"), ONEOF("OneOf"), BETWEEN("Between"), NOT_BETWEEN("NotBetween");

        private final String type;
        private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.FilterType");

        private FilterType(String type) {
            this.type = type;
        }

        /**
         * @return the type
         */
        public String asString() {
            return type;
        }

        /**
         * Matching is case-insensitive: between gives BETWEEN and >= gives GTE. Null or unknown
         * text logs a warning and yields EQUALS instead of failing.
         */
        public static FilterType enumOf(String operationType) {
            
        	// Handle two special cases. Equals/NotEquals.
        	if("Equals".equalsIgnoreCase(operationType)) {
        		return FilterType.EQUALS;
        	} else if("NotEquals".equalsIgnoreCase(operationType)) {
        		return FilterType.NOT_EQUALS;
        	}
        	
            // Runs after the special words, so = and != still map to EQUALS and NOT_EQUALS through
            // their symbols.
            for (FilterType o : values()) {
                if (o.type.equalsIgnoreCase(operationType)) {
                    return o;
                }
            }

            oLog.warn("Unsupported operation type specified: " + operationType +
            		", setting to EQUALS.");
            return FilterType.EQUALS;
        }
    }

}
