package com.lanritec.belvarex.priv.search.nextgen;

/**
 * <p>
 * Class names will be provided for specific capability. It will implement the
 * respective capability.
 * </p>
 *
 */
public enum SearchCapability {
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for default data model publishing
	 */
	SRS_PUBLISH_DEFAULT_DATA_MODEL,
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for resetting Pega data model
	 */
	SRS_RESET_DATA_MODEL,
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for Solr landing page display
	 */
	SRS_SHOW_LANDING_PAGE,
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for data indexing
	 */
	SRS_INDEX_DATA,
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for get search statistics information
	 */
	SRS_GET_STATISTICS,
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for data search
	 */
	SRS_SEARCH_DATA,
	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for indexing attachments
	 */
	SRS_INDEX_ATTACHMENTS,

	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for solr search startup check
	 */
	SRS_STARTUP_CHECK,

	/**
	 * <p>
	 * Provides class name to perform Elastic Search startup and load data model
	 * </p>
	 */
	ES_INITIALIZE_SEARCH,

	/**
	 * <p>
	 * Provides class name to show custom elastic search landing page
	 * </p>
	 */
	ES_SHOW_LANDING_PAGE,

	/**
	 * <p>
	 * Provides class name to search data through Elastic search
	 * </p>
	 */
	ES_SEARCH_DATA,

	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for data indexing
	 */
	ES_INDEX_DATA,

	/**
	 * <p>
	 * Provides class name to start Elastic search cluster
	 * </p>
	 */
	ES_INITIALIZE_EMBEDDED_CLUSTER,

	/**
	 * <p>
	 * This capability is expected to be implemented by a remote cluster Support
	 * service
	 * </p>
	 */
	ES_INITIALIZE_CLUSTER,

	/**
	 * <p>
	 * Provides class name for data search with backed by search engine
	 * </p>
	 */
	ENGINE_SEARCH_DATA,


	/**
	 * <p>
	 * Provides class name to initialize lucene infrastructure
	 * </p>
	 */
	LUCENE_INITIALIZE_SEARCH,

	/**
	 * <p>
	 * <b>For internal use only.</b>
	 * </p>
	 * <br/>
	 * Provides class name for enabling experimental features.
	 */
	ENABLE_EXPERIMENTAL_FEATURES;

}
