/*
 * Describes a mutable search request that carries a target class, indices or index names and type,
 * work, hit and result limits, and user identity and timezone. It also holds main and policy
 * filters with their logic strings, returned, sort, group and aggregate fields, slicing, a
 * timeout, mode flags and two result counts. Filters and policy filters have no setters here and
 * are reached only through the lists their getters return, while returned, sort, group and
 * aggregate fields are added one at a time and have no getters except the key fields list.
 */
package com.lanritec.platform.pegasearch.searcher;

import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.searcher.AggregateField;
import com.lanritec.platform.search.searcher.GroupField;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.SortField;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Pega Searcher Request
 */
public interface PegaSearcherRequest
{
	/**
	 * setClassName
	 */
	void setClassName(String className);

	/**
	 * setIndices
	 */
	void setIndices(Set<String> indices);

	/**
	 * setMaxWork
	 */
	void setMaxWork(int maxWork);

	/**
	 * setMaxHits
	 */
	void setMaxHits(int maxHits);

	/**
	 * setMaxResults
	 */
	void setMaxResults(int maxResults);

	/**
	 * setIndexType
	 */
	void setIndexType(IndexType indexType);

	/**
	 * setIndexNames
	 */
	void setIndexNames(Collection<String> indexNames);

	/**
	 * setUserId
	 */
	void setUserId(String userId);

	/**
	 * setUserTimezone
	 */
	void setUserTimezone(String userTimezone);

	/**
	 * setFilterLogic
	 */
	void setFilterLogic(String filterLogic);

	/**
	 * getFilterLogic
	 */
	String getFilterLogic();

	/**
	 * setPolicyFilterLogic
	 */
	void setPolicyFilterLogic(String policyFilterLogic);

	/**
	 * getPolicyFilterLogic
	 */
	String getPolicyFilterLogic();

	/**
	 * setUserQuery
	 */
	void setUserQuery(String userQuery);

	/**
	 * getFilters
	 */
	List<SearchFilter> getFilters();

	/**
	 * getPolicyFilters
	 */
	List<SearchFilter> getPolicyFilters();

	/**
	 * setResultPageName
	 */
	void setResultPageName(String resultPageName);

	/**
	 * getResultPageName
	 */
	String getResultPageName();

	/**
	 * addField
	 */
	void addField(String field);

	/**
	 * getKeyFields
	 */
	List<String> getKeyFields();

	/**
	 * addSortField
	 */
	void addSortField(SortField sortField);

	/**
	 * addGroupField
	 */
	void addGroupField(GroupField groupField);

	/**
	 * addAggregateField
	 */
	void addAggregateField(AggregateField aggregateField);

	/**
	 * setSlicingInfo
	 */
	void setSlicingInfo(SlicingInfo slicingInfo);

	/**
	 * setTimeout
	 */
	void setTimeout(int timeout);

	/**
	 * The long return type lets this total go beyond the int range, which getResultCount cannot
	 * report.
	 */
	long getTotalResultCount();

	/**
	 * Returned as an int and kept apart from the total count, and the interface sets no rule tying
	 * the two values together.
	 */
	int getResultCount();

	/**
	 * Only the skip-query-analyzer flag has a getter among the mode flags, while query-only,
	 * reporting and skip-key-check can only be set through this interface.
	 */
	boolean isSkipQueryAnalyzer();

	/**
	 * setSkipQueryAnalyzer
	 */
	void setSkipQueryAnalyzer(boolean skipQueryAnalyzer);

	/**
	 * setQueryOnlyMode
	 */
	void setQueryOnlyMode(boolean queryOnlyMode);

	/**
	 * setReportingMode
	 */
	void setReportingMode(boolean reportingMode);

	/**
	 * setSkipKeyCheck
	 */
	void setSkipKeyCheck(boolean skipKeyCheck);
}
