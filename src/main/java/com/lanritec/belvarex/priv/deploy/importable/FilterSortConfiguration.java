package com.lanritec.belvarex.priv.deploy.importable;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Used to define the filtering requested for the record. This allows for
 * filtering of
 * particular column values. In datapage terms, this defines parameters and a
 * parameterPage.
 */
public class FilterSortConfiguration {

  public static final String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";

  public static final String VERSION = ModuleVersion
      .register("$Id: FilterSortConfiguration.java 0 2019-10-10 14:59:43Z - $");

  private static final LogHelper oLog = new LogHelper(FilterSortConfiguration.class);

  public static final String ASC = "ASC";

  public static final String DESC = "DESC";

  private Optional<ColumnSort> sort = Optional.absent();

  protected List<ColumnFilter> filters = new ArrayList<>();

  /**
   * Defines a particular field to sort by in the report.
   * 
   * @param sortProperty the property to sort by
   * @param sortType     must be either ASC or DESC
   */
  public void sort(String sortProperty, String sortType) {
    // Both values are required; an empty string counts as missing.
    if (Strings.isNullOrEmpty(sortProperty) || Strings.isNullOrEmpty(sortType)) {
      throw new IllegalArgumentException(
          "Both a sort property and a sort type must be set in the sort configuration");
    } else if (!sortType.equals(ASC) && !sortType.equals(DESC)) {
      // The check is case-sensitive, so "asc" is rejected.
      throw new IllegalArgumentException("The sort type must be either " + ASC + " or " + DESC);
    }
    // A later call replaces the earlier sort; only one sort is kept.
    sort = Optional.of(new ColumnSort(sortProperty, ASC.equals(sortType)));
  }

  /**
   * Defines a particular field to filter by in the report
   * 
   * @param filterProperty the name of the property
   * @param selections     the filter values
   */
  public void addSelectionFilter(String filterProperty, Set<String> selections) {
    // Filters build up and are never replaced; the selections set is stored as given, not copied.
    this.filters.add(new ColumnFilter(filterProperty, selections));
  }

  public List<ColumnFilter> getFilters() {
    return this.filters;
  }

  public Optional<ColumnSort> getSort() {
    return this.sort;
  }

  public void addSearchFilter() {
    // Always throws, whatever its state.
    throw new UnsupportedOperationException("Filtering by a search string is not yet supported");
  }

  /**
   * One property together with the values it is filtered to.
   */
  public static class ColumnFilter {
    protected Set<String> selections;
    protected String filterProperty;

    protected ColumnFilter(String filterProperty, Set<String> selections) {
      this.filterProperty = filterProperty;
      this.selections = selections;
    }

    public String getProperty() {
      return this.filterProperty;
    }

    public Set<String> getSelections() {
      return this.selections;
    }
  }

  /**
   * Immutable sort setting; isASC is false for DESC.
   */
  public static class ColumnSort {
    private final String sortProperty;
    private final boolean isASC;

    public ColumnSort(String sortProperty, boolean isASC) {
      this.sortProperty = sortProperty;
      this.isASC = isASC;
    }

    public String getSortProperty() {
      return this.sortProperty;
    }

    public boolean isASC() {
      return this.isASC;
    }
  }
}
