package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Query Settings to Perform Fuzzy Search
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "fuzzySearchEnabled", "degreeOfFuzziness", "fuzzyPrefixLength", "maxExpansionTerms" })
public class QuerySettings {
	@JsonIgnore
	private static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	// Because of the class-level NON_NULL rule, a field left null is left out of the JSON entirely
	// rather than written as null.
	@JsonProperty("fuzzySearchEnabled")
	private Boolean fuzzySearchEnabled;
	@JsonProperty("degreeOfFuzziness")
	private String degreeOfFuzziness;
	@JsonProperty("fuzzyPrefixLength")
	private Integer fuzzyPrefixLength;
	@JsonProperty("maxExpansionTerms")
	private Integer maxExpansionTerms;

	/**
	 * No args constructor for use in serialization
	 * 
	 */
	public QuerySettings() {
	}

	// Every argument may be null. A null argument means that setting is omitted when serialized.
	public QuerySettings(Boolean fuzzySearchEnabled, String degreeOfFuzziness, Integer fuzzyPrefixLength,
			Integer maxExpansionTerms) {
		super();
		this.fuzzySearchEnabled = fuzzySearchEnabled;
		this.degreeOfFuzziness = degreeOfFuzziness;
		this.fuzzyPrefixLength = fuzzyPrefixLength;
		this.maxExpansionTerms = maxExpansionTerms;
	}

    /**
	 * Returns if fuzzy search enabled.
	 * 
	 * @return
	 *     Boolean value, if fuzzy search is enabled
	 */
    @JsonProperty("fuzzySearchEnabled")
    public Boolean getFuzzySearchEnabled() {
	return fuzzySearchEnabled;
    }
    
    /**
	 * Sets if fuzzy search enabled or not.
	 */
    @JsonProperty("fuzzySearchEnabled")
    public void setFuzzySearchEnabled(Boolean fuzzySearchEnabled) {
	this.fuzzySearchEnabled = fuzzySearchEnabled;
    }
    
    /**
	 * Returns fuzziness degree of fuzzy search.
	 * 
	 * @return
	 *     String value, fuzziness degree of fuzzy search
	 */
    @JsonProperty("degreeOfFuzziness")
    public String getDegreeOfFuzziness() {
	return degreeOfFuzziness;
    }
    
    /**
	 * Sets the fuzziness degree value.
	 */
    @JsonProperty("degreeOfFuzziness")
    public void setDegreeOfFuzziness(String degreeOfFuzziness) {
	this.degreeOfFuzziness = degreeOfFuzziness;
    }
    
    /**
	 * Returns how many leading characters should be excluded from fuzzy search.
	 * 
	 * @return
	 *     Integer value, how many leading characters should be excluded from fuzzy search
	 */
    @JsonProperty("fuzzyPrefixLength")
    public Integer getFuzzyPrefixLength() {
	return fuzzyPrefixLength;
    }
    
    /**
	 * Sets the number of leading characters that should be excluded from fuzzy search.
	 */
    @JsonProperty("fuzzyPrefixLength")
    public void setFuzzyPrefixLength(Integer fuzzyPrefixLength) {
	this.fuzzyPrefixLength = fuzzyPrefixLength;
    }
    
    /**
	 * Returns how many terms fuzzy search should compare when running query. 
	 * 
	 * @return
	 *     Integer value, how many terms fuzzy search should compare when running query. 
	 */
    @JsonProperty("maxExpansionTerms")
    public Integer getMaxExpansionTerms() {
	return maxExpansionTerms;
    }
    
    /**
	 * Sets the number of terms fuzzy search should compare when running query. 
	 */
    @JsonProperty("maxExpansionTerms")
    public void setMaxExpansionTerms(Integer maxExpansionTerms) {
	this.maxExpansionTerms = maxExpansionTerms;
    }
    
    /*
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object o) {
		// A reference to the same object is always equal, so the four field comparisons are
		// skipped.
		if (this == o)
			return true;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// QuerySettings, which keeps equals symmetric.
		if (o == null || getClass() != o.getClass())
			return false;
		QuerySettings that = (QuerySettings) o;
		// Every field may be null, so Objects.equals is used: two nulls compare equal, and null
		// against a value compares unequal.
		return Objects.equals(getFuzzySearchEnabled(), that.getFuzzySearchEnabled())
				&& Objects.equals(getDegreeOfFuzziness(), that.getDegreeOfFuzziness())
				&& Objects.equals(getFuzzyPrefixLength(), that.getFuzzyPrefixLength())
				&& Objects.equals(getMaxExpansionTerms(), that.getMaxExpansionTerms());
	}

    /*
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
	{
		// This hashes the same four fields that equals compares, so equal objects always give
		// equal hash codes. Change both methods together.
		return Objects.hash(getFuzzySearchEnabled(), getDegreeOfFuzziness(), getFuzzyPrefixLength(),
				getMaxExpansionTerms());
	}


}
