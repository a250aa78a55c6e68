/*
 * Runs a key-only query on a temporary list page, then opens each key it finds and collects the
 * full instances on the caller's results page. The builder gathers the source class and the
 * equality filters. execute writes the filter values as prepared values, builds the matching
 * query, reads the keys, opens the instances, and always removes the temporary page.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Finds the instances of a class whose properties equal given values, and lists the whole
 * instances in pxResults of a results page. The keys of the matching rows are selected with the
 * values as prepared values of the query page, then each instance is opened by its key.
 */
public final class InstanceFinder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Used both as the temporary page's name and inside the query's prepared-value references, so
   * the two must stay the same.
   */
  private static final String QUERY_PAGE = "queryPage";

  private final ClipboardPage resultsPage;
  private final String source;
  private final Map<String, String> equalFilters;

  private InstanceFinder(Builder builder) {
    this.resultsPage = builder.resultsPage;
    this.source = Objects.requireNonNull(builder.source, "InstanceFinder.source cannot be null");
    // Copied so that later builder calls cannot change a built finder; the copy keeps insertion
    // order.
    this.equalFilters = new LinkedHashMap<>(builder.equalFilters);
  }

  public static Builder builder(ClipboardPage resultsPage) {
    return new Builder(resultsPage);
  }

  /**
   * @return the results page, its pxResults holding the matching instances
   */
  public ClipboardPage execute(PRThreadFacade threadFacade) {
    final ClipboardPage queryPage = threadFacade.createPage("Code-Pega-List", QUERY_PAGE);
    try {
      queryPage.putString("pyObjClass", source);
      queryPage.putString("pyMaxRecords", "0");
      final ClipboardProperty preparedValues = queryPage.getProperty("pyPreparedValues");
      // Values are added in the map's order, which is the same order prepareQuery numbers its
      // conditions, so the nth value binds to the nth condition.
      equalFilters.values().forEach(preparedValues::add);

      threadFacade.executeQuery(prepareQuery(), queryPage);

      // All keys are read before any instance is opened.
      final List<String> keys = new ArrayList<>();
      final Iterator<ClipboardProperty> rows = queryPage.getProperty(".pxResults").iterator();
      while (rows.hasNext()) {
        keys.add(rows.next().getPageValue().getString("pzInsKey"));
      }

      final Database database = threadFacade.getThread().getDatabase();
      final ClipboardProperty results = resultsPage.getProperty("pxResults");
      for (String key : keys) {
        final ClipboardPage instance = database.open(key, false);
        // Keys that open to nothing are skipped. Found instances are added to whatever pxResults
        // already holds.
        if (null != instance) {
          results.add(instance);
        }
      }
      return resultsPage;
    } catch (DatabaseException exception) {
      throw new IndexerException("Unable to read the instances of the class '" + source + "' due to a database error.", exception);
    } finally {
      // Runs on success and on failure, so no temporary page is left behind.
      queryPage.removeFromClipboard();
    }
  }

  private String prepareQuery() {
    final StringBuilder query = new StringBuilder();
    query.append("SELECT pzInsKey AS \"pzInsKey\" FROM {CLASS: ").append(source).append("}");
    int index = 1;
    for (String property : equalFilters.keySet()) {
      // For source C with filters A=x and B=y this yields SELECT pzInsKey AS "pzInsKey" FROM
      // {CLASS: C} WHERE A = {queryPage.pyPreparedValues(1)} AND B =
      // {queryPage.pyPreparedValues(2)}. With no filters there is no WHERE, and every instance
      // matches.
      query.append(1 == index ? " WHERE " : " AND ");
      query.append(property).append(" = {").append(QUERY_PAGE).append(".pyPreparedValues(").append(index).append(")}");
      ++index;
    }
    return query.toString();
  }

  /**
   * Mutable and not thread safe; build fails when no source class was given.
   */
  public static class Builder {

    private final ClipboardPage resultsPage;
    private String source;
    private final Map<String, String> equalFilters = new LinkedHashMap<>();

    private Builder(ClipboardPage resultsPage) {
      this.resultsPage = Objects.requireNonNull(resultsPage);
    }

    public Builder source(String className) {
      this.source = className;
      return this;
    }

    public Builder equalFilter(String property, String value) {
      // Setting the same property again replaces its value but keeps its first position.
      equalFilters.put(property, value);
      return this;
    }

    public InstanceFinder build() {
      return new InstanceFinder(this);
    }
  }
}
