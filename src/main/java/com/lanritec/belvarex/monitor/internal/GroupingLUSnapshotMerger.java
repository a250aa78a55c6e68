package com.lanritec.belvarex.monitor.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link LUSnapshotMerger} interface that implements group by features.
 */
class GroupingLUSnapshotMerger implements LUSnapshotMerger
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Statistic factory supplier used to build each {@link SimpleLUSnapshotMerger}. */
    private final Supplier<LUStatisticFactory> statisticFactory;

    /** In the current implementation the key is the only element that decides grouping and uniqueness. */
    private final Function<String, Optional<String>> keyGenerator;

    /** key to {@link SimpleLUSnapshotMerger} map */
    private final Map<String, LUSnapshotMerger> groupedSnapshots = Maps.newHashMap();

    /**
     * Default constructor to create instance with default snapshot merger and default key generator.
     * 
     * @param statisticFactory statistic factory
     */
    GroupingLUSnapshotMerger(final Supplier<LUStatisticFactory> statisticFactory)
    {
        // Uses GroupingKeyGenerator, so blank keys are rejected and long keys are truncated.
        this(statisticFactory, new GroupingKeyGenerator());
    }

    /**
     * Constructor that builds an instance with explicitly specified key generator.
     * 
     * @param statisticFactory statistic factory
     * @param keyGenerator key generator
     */
    GroupingLUSnapshotMerger(final Supplier<LUStatisticFactory> statisticFactory,
            final Function<String, Optional<String>> keyGenerator)
    {
        // Fails at construction time rather than on the first add.
        this.statisticFactory = Objects.requireNonNull(statisticFactory);
        this.keyGenerator = Objects.requireNonNull(keyGenerator);
    }

    /**
     * Adds the snapshot to the group keyed by its process label.
     */
    @Override
    public Optional<LUSnapShot> add(final LUSnapShot snapshot)
    {
        // A null snapshot is ignored and gives an empty result; the groups are not changed.
        return null == snapshot ? Optional.empty() :
        // use the process label as the default grouping key
            this.add(snapshot.getProcLabel(), snapshot);
    }

    /**
     * If the key is blank, the snapshot's process label is used instead. If the generator rejects
     * the resulting key, the snapshot is dropped and an empty Optional is returned. Different keys
     * that become the same after truncation share one bucket.
     */
    @Override
    public Optional<LUSnapShot> add(final String key, final LUSnapShot snapshot)
    {
        // derive key from source when explicit key is not available
        final String keySrc = StringUtils.isNoneBlank(key) ? key : snapshot.getProcLabel();

        // generate the group key for the activity
        return this.keyGenerator.apply(keySrc)
                // get or create the bucket for the key
                .flatMap(generatedKey -> this.groupedSnapshots
                        .computeIfAbsent(generatedKey, k -> new SimpleLUSnapshotMerger(this.statisticFactory))
                        // this step is to return the optional of snapshot
                        .add(snapshot));
    }

    /**
     * Every bucket holds at least one added snapshot, so an empty merge result is treated as a
     * broken state and an IllegalStateException is thrown.
     */
    @Override
    public Map<String, LUSnapShot> mergeToMap()
    {
        // merge each group into a map entry
        return this.groupedSnapshots
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        (Map.Entry<String, LUSnapshotMerger> entry) ->
                        {
                            return entry.getValue()
                                    .merge()
                                    .orElseThrow(IllegalStateException::new);
                        }));
    }

    /** {@inheritDoc} */
    @Override
    public Optional<LUSnapShot> merge()
    {
        // A temporary merger combines the results of all groups into one snapshot;
        // try-with-resources closes it when done.
        try (final LUSnapshotMerger merger = new SimpleLUSnapshotMerger(this.statisticFactory))
        {
            this.mergeToMap().values().forEach(merger::add);
            // Returns empty when no group exists.
            return merger.merge();
        }
    }

    @Override
    public void close()
    {
        // Closes every group merger; the map itself is not cleared.
        this.groupedSnapshots.values().forEach(LUSnapshotMerger::close);
    }

    /**
     * Grouping results.
     * 
     * @return string representation
     */
    @Override
    public String toString()
    {
        // Prints every grouped merger through its own toString.
        return MoreObjects.toStringHelper(this)
                .add("snapshots", this.groupedSnapshots)
                .toString();
    }
}
