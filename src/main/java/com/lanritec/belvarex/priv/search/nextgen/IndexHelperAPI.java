package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * <p>
 * The Interface IndexHelperAPI.
 * </p>
 */
public interface IndexHelperAPI {

  /** The version. */
  public static final String VERSION = ModuleVersion.register("$Id: IndexHelperAPI.java 127892 2015-03-12 13:29:13Z AlexMorgan $");

  /**
   * <p>
   * Get the IndexType for the given index.
   * </p>
   *
   * @param indexName
   *          The index name
   * @return The IndexType
   */
  IndexType getIndexType(String indexName);

  /**
   * <p>
   * Get details from index name. This expects the inputs to be properly formed.
   * For expected behavior, subsequent methods expect operations to work only on
   * non-null members within {@link IndexDetails}.
   * </p>
   *
   * @param indexName
   *          e.g. Data-Party
   * @return Index details
   */
  IndexDetails getIndexDetails(String indexName);

  /**
   * <p>
   * Determine is this is an index upgrade.
   * </p>
   *
   * @param oPRThread
   *          The thread
   * @return true if upgrading
   */
  boolean isUpgrade(PRThread oPRThread);

  /**
   * <p>
   * Determine is this is an index upgrade from 7.1.7 or higher version.
   * </p>
   *
   * @param oPRThread
   *          The thread
   * @return true if upgrading
   */
  boolean isUpgradeFrom717OrHigher(PRThread oPRThread);

  /**
   * <p>
   * Get a list of conflicting properties for a given index. This is intended to
   * be used when a property conflict is found while building an index.
   * </p>
   *
   * @param indexName
   *          The index name
   * @return String with comma separated list of conflicting properties or a
   *         empty String
   */
  String getConflictingPropertiesInfo(String indexName);

  /**
   * <p>
   * Get the list of classes for a given index. In most circumstances it should
   * return a page with a single element, which will contain the single class
   * name for the index. For a Work index, the list may also contain a subclass
   * name under group "SubClasses". To retrieve list of classes mapped for a
   * given indices, please use 'pxIndex' instead.
   * </p>
   *
   * @param indexName
   *          The index name for which class(es) are requested
   * @param sDefaultClass
   *          The default class
   * @return The page with single list element containing a single class name
   */
  ClipboardPage getClassesMappedToIndex(String indexName, String sDefaultClass);

  /**
   * <p>
   * Determines if a given class maps to the given index.
   * </p>
   *
   * @param indexName
   *          The index name
   * @param className
   *          The class name
   * @return true if class maps to the index
   */
  boolean isClassMappedToIndex(String className, String indexName);

  /**
   * <p>
   * Gets the base class (according to the ClipboardSpecification's
   * {@link ClipboardAPI} of the class used for initial building of the index.
   * </p>
   *
   * @param indexName
   *          The index name
   * @return base class name
   */
  String getBaseClassNameForIndex(String indexName);

  /**
   * <p>
   * Returns the basic auth request header value for HTTP to use the
   * SearchService Rest service.
   * </p>
   *
   * @return Basic auth request header string. Will return null if the PRSystemParameter is
   *         empty.
   */
  String getSearchAuthHeader() throws PRException;

  /**
   * <p>
   * Returns the prefix for the search service.
   * </p>
   *
   * @return SearchService prefix string. Will return null if the PRSystemParameter is
   *         empty
   */
  String getSearchPrefix() throws PRException;

  /**
   * Check if there are any searchable properties with "PvIsSearchable" custom
   * property set on data class and its subclass.
   *
   * @param contextClass
   *          The context class
   * @param thread
   *          The thread
   * @return true if a match is found, false otherwise
   */
  boolean doesDataCustomPropertiesSearchExistOnClass(String contextClass, PRThread thread);

  /**
   * Gets the ABAC filter information for a class.
   *
   * @param className
   *          The class name
   * @param thread
   *          The thread
   * @return Get ABAC Filter Query
   */
  String getABACFilterInfo(String className, PRThread thread);

}
