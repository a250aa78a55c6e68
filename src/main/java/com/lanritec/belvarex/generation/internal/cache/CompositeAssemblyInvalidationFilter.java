/*
 * Chains several invalidation filters so that the first one to ignore an entry decides for all.
 * Filters are tried in the order they were added. Each of the three ignore paths returns that
 * filter's own result, or a shared non-ignoring result when none ignores. An empty composite
 * therefore never ignores anything.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * collection of filters to filter out not needed recalculation
 */
public class CompositeAssemblyInvalidationFilter implements AssemblyInvalidationFilter {
  private static final String VERSION =
    ModuleVersion.register("$Id: CompositeAssemblyInvalidationFilter.java 19790 2012-01-25 01:49:57Z devuser2 $");

  /**
   * Returned when no filter ignores; ignore() is false, so the entry gets invalidated.
   */
  private static final Result RESULT_NO_MATCH = new Result() {
    public String getReason(String aObjectClass) {
      return "no registered filters ignored the entry";
    }

    public boolean ignore() {
      return false;
    }
  };
  
  private List<AssemblyInvalidationFilter> filters = new ArrayList<AssemblyInvalidationFilter>();

  public void addFilter(AssemblyInvalidationFilter aFilter) {
    // The empty filter is skipped by identity, not by equality, so only that shared instance is
    // dropped.
    if (aFilter == EMPTY_FILTER) {
      return;
    }

    filters.add(aFilter);
  }

  public Result ignore(String aDescription, AssembledClassEntry aAssembledClassEntry) {
    // Evaluation stops at the first ignoring filter, so later filters are not called for that
    // entry.
    for (AssemblyInvalidationFilter filter : filters) {
      Result result = filter.ignore(aDescription, aAssembledClassEntry);
      if (result.ignore()) {
        return result;
      }
    }

    return RESULT_NO_MATCH;
  }

  public Result ignore(String aDescription, RAEntryBase aFuaEntryBase) {
    for (AssemblyInvalidationFilter filter : filters) {
      Result result = filter.ignore(aDescription, aFuaEntryBase);
      if (result.ignore()) {
        return result;
      }
    }

    return RESULT_NO_MATCH;
  }

  public Result ignore(ClipboardPage aSysCacheEntry) {
    for (AssemblyInvalidationFilter filter : filters) {
      Result result = filter.ignore(aSysCacheEntry);
      if (result.ignore()) {
        return result;
      }
    }

    return RESULT_NO_MATCH;
  }

  /**
   * True if any member filter needs the requirement, so the union of their needs is requested.
   */
  public boolean requires(FilterRequirements aRequirements) {
    for (AssemblyInvalidationFilter filter : filters) {
      if (filter.requires(aRequirements)) {
        return true;
      }
    }

    return false;
  }
}
