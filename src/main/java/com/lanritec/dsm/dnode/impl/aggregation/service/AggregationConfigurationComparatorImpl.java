/*
 * Compares an old and a new aggregation configuration to decide whether aggregation must stop or
 * start and which data sets need truncating, and finds the earliest start date over the active
 * data sets of one configuration. Both public methods get per-data-set functions from the injected
 * loader. The comparison walks both sorted sets of data set configurations together in merge
 * style, moving the old iterator forward to each new entry, so each old entry is read only once.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctions;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctionsLoader;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregatesDataRunInfo;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationComparator;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real implementation of {@link com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationComparator}
 * @see com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationComparator
 */
public class AggregationConfigurationComparatorImpl implements AggregationConfigurationComparator {

  private static final Logger log = LoggerFactory.getLogger(AggregationConfigurationComparatorImpl.class);
  /**
   * Supplies the AggregateDataSetFunctions for a data set class and purpose; both public methods
   * call it once for each active data set.
   */
  private final AggregateDataSetFunctionsLoader dataSetFunctionsLoader;

  @Inject
  AggregationConfigurationComparatorImpl(AggregateDataSetFunctionsLoader dataSetFunctionsLoader) {
    this.dataSetFunctionsLoader = dataSetFunctionsLoader;
  }

  @Override
  public AggregatesDataRunInfo getAggregatesDataRunInfo(PublicAPI tools, AggregationConfiguration oldConfiguration,
          AggregationConfiguration newConfiguration) {
    boolean requiresStop = false;
    boolean requiresStart = false;

    // A null old configuration is treated as an empty set, so every active new data set becomes a
    // stop reason, and detailedMetricsChange below is true.
    ImmutableSortedSet<AggregateDataSetConfiguration> oldDataSetConfigurations = oldConfiguration != null ?
            oldConfiguration.getAggregateDataSetConfigurations() :
            ImmutableSortedSet.<AggregateDataSetConfiguration>of();
    ImmutableSortedSet<AggregateDataSetConfiguration> newDataSetConfigurations =
            newConfiguration.getAggregateDataSetConfigurations();
    Iterator<AggregateDataSetConfiguration> iterator = oldDataSetConfigurations.iterator();
    // The old iterator is primed with its first element, and that element's status is counted
    // here, because the loops below count only the elements they move on to.
    AggregateDataSetConfiguration oldDataSetConfiguration = iterator.hasNext() ? iterator.next() : null;

    int oldActiveCount = oldDataSetConfiguration != null
                         && oldDataSetConfiguration.getStatus() == AggregateDataSetConfiguration.AggregateDataSetStatus.ACTIVE ?
            1 :
            0;
    int newActiveCount = 0;

    List<AggregateDataSetFunctions> truncateList = new ArrayList<>();

    for (AggregateDataSetConfiguration dataSetConfig : newDataSetConfigurations) {
      // advance the old configurations up to the current new one, counting the active ones
      while (oldDataSetConfiguration != null && oldDataSetConfiguration.compareTo(dataSetConfig) < 0) {
        // When the old set runs out, oldDataSetConfiguration becomes null; that ends the walk and
        // makes every later active new entry a stop reason.
        if (iterator.hasNext()) {
          oldDataSetConfiguration = iterator.next();
          oldActiveCount += oldDataSetConfiguration.getStatus()
                  == AggregateDataSetConfiguration.AggregateDataSetStatus.ACTIVE ? 1 : 0;
        } else {
          oldDataSetConfiguration = null;
        }
      }
      // Inactive new entries add nothing to the count and never trigger a stop or a truncation.
      if (dataSetConfig.isActive()) {
        AggregateDataSetFunctions dataSetFunctions =
                dataSetFunctionsLoader.getAggregateDataSetFunctions(tools, dataSetConfig.getDataSetClass(),
                        dataSetConfig.getDataSetPurpose());
        newActiveCount++;
        // hasChanged is queried once, and the result decides both stopping and truncation.
        boolean hasChanged = dataSetFunctions.hasChanged(tools);
        // A stop is needed when the walk reaches an old entry that is a different data set, when
        // no old entry is left, when the matching old entry was inactive, or when the data set has
        // changed.
        if (!dataSetConfig.isSameDataSet(oldDataSetConfiguration) || oldDataSetConfiguration == null
                || !oldDataSetConfiguration.isActive() || hasChanged) {
          requiresStop = true;
        }
        if (hasChanged) {
          truncateList.add(dataSetFunctions);
        }
      }
    }
    // Counts the old entries that sort after the last new one, so removed active data sets still
    // show up in oldActiveCount.
    while (iterator.hasNext()) {
      oldDataSetConfiguration = iterator.next();
      oldActiveCount += oldDataSetConfiguration.isActive() ? 1 : 0;
    }

    // Example: the old configuration has two active data sets and the new one keeps one of them
    // unchanged; the counts 2 and 1 differ, so a stop is required even though no kept data set
    // changed.
    boolean activeCountChange = oldActiveCount != newActiveCount;
    boolean detailedMetricsChange =
            oldConfiguration == null || oldConfiguration.useDetailedMetrics() != newConfiguration.useDetailedMetrics();

    if (newActiveCount > 0) {
      requiresStart = true;
    }
    // With no active new data sets, a stop is always requested and a start never is.
    if ((activeCountChange) || detailedMetricsChange || newActiveCount == 0) {
      requiresStop = true;
    }

    return new AggregatesDataRunInfo(requiresStop, requiresStart, truncateList);
  }

  /**
   * Returns the earliest start date among the active data sets, or null when none is active or
   * every future failed.
   */
  @Override public Date calculateStartDate(PublicAPI tools, AggregationConfiguration aggConfig) {
    Date startDate = null;
    for (AggregateDataSetConfiguration dataSetConfiguration : aggConfig.getAggregateDataSetConfigurations()) {
      if (dataSetConfiguration.isActive()) {
        AggregateDataSetFunctions dataSetFunctions =
                dataSetFunctionsLoader.getAggregateDataSetFunctions(tools, dataSetConfiguration.getDataSetClass(),
                        dataSetConfiguration.getDataSetPurpose());
        // getStartDate returns a future, and updateDate blocks on it, so data sets are handled one
        // after another.
        startDate = updateDate(startDate, dataSetFunctions.getStartDate(tools));
      }
    }

    return startDate;
  }

  /**
   * Blocks on the future; if it fails, the error is logged and the previous earliest date is kept,
   * so one failing data set does not abort the calculation.
   */
  private Date updateDate(Date oldStartDate, ListenableFuture<Date> aggregatesStartDateFuture) {
    Date aggregatesStartDate;
    try {
      aggregatesStartDate = aggregatesStartDateFuture.get();
    } catch (ExecutionException | InterruptedException e) {
      log.error("Failed to get start date from future.", e);
      return oldStartDate;
    }

    // A null old date means this is the first result, so it is taken as it is; after that a date
    // replaces the old one only if it is strictly earlier.
    if (oldStartDate == null || aggregatesStartDate.before(oldStartDate)) {
      // keep the earliest start date
      return aggregatesStartDate;
    } else {
      return oldStartDate;
    }
  }

}
