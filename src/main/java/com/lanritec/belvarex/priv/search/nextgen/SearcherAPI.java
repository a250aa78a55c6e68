package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * <p>
 * This interface provides all the search related APIs.
 * </p>
 */
public interface SearcherAPI {

  /**
   * The version.
   *
   */
  public static final String VERSION = ModuleVersion.register("$Id: SearcherAPI.java 104420 2014-09-11 05:17:54Z SamCarter $");

  /**
   * Search API wrapper. See {@link SearchService}
   *
   * @param searchPage
   *          The set of PageLists and the properties being requested (or empty)
   *          in each of the PageLists
   * @param searchParmeters
   *          This is a conglomerate set of query and search scope parameters as
   *          well as possible display options (such as sorting and highlights)
   * @param thread
   *          The requestor thread and any context information.
   * @return A set of results pages
   */
  ClipboardPage search(ClipboardPage searchPage, ParameterPage searchParmeters, PRThread thread);

  /**
   * <p>
   * Checks to see if the class search logic has been implemented for a specified
   * index type. Should always be used before calling.
   * {@link #search(ClipboardPage, ParameterPage, PRThread)}
   * </p>
   *
   * @param indexType
   *          The index type to check
   * @param thread
   *          The requestor thread and any required context.
   * @return true if it has been implemented
   */
  boolean dummySearch(IndexType indexType, PRThread thread);

  /**
   * Checks whether search has been implemented for the given index type name.
   *
   * @param indexType
   *          The index type
   * @return true if it has been implemented
   */
  boolean dummySearch(String indexType);

  /**
   * <p>
   * Escapes any special search engine characters (such as # and * for Lucene)
   * This escaping is done in accordance to a given parser
   * </p>
   *
   * @param query
   *          The search query as user inputs, perhaps with choice of parsing
   *          mechansim
   * @return The query with any needed special escaping for the search engine of
   *         choice
   */
  String escapeQuery(String query);
}
