/*
 * Merges added snapshots into one held snapshot. The first non-null snapshot is cloned with a
 * freshly acquired statistic, and each added snapshot's statistic, the first one's included, is
 * summed into it and then released to the factory. merge() returns a new clone holding a copy of
 * that sum, and mergeToMap() keys that copy by its process label. close() releases the held
 * statistic and clears the snapshot, so a later add starts a new sum.
 */
package com.lanritec.belvarex.monitor.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.internal.pal.LUSnapShotImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

class SimpleLUSnapshotMerger implements LUSnapshotMerger {

	private static final String VERSION = ModuleVersion
			.register("$Id:$"); //$NON-NLS-1$

	/**
	 * The factory is fetched from the supplier at every acquire and release rather than stored
	 * once.
	 */
	private final Supplier<LUStatisticFactory> statisticFactory;

	private LUSnapShot snapshot;

	SimpleLUSnapshotMerger(
			final Supplier<LUStatisticFactory> statisticFactory) {
		this.statisticFactory = Objects.requireNonNull(statisticFactory);
	}

	@Override
	public Optional<LUSnapShot> add(final String key,
			final LUSnapShot snapshot) {
		return add(snapshot);
	}

	@Override
	public Optional<LUSnapShot> add(final LUSnapShot snapshot) {
		if (null != snapshot) {
			getOrClone(snapshot).ifPresent(current -> {
				final LUStatistic luStatistics = snapshot.getLUStatistics();
				// Detaches the statistic from the caller's snapshot before it is released, so the
				// snapshot returned below no longer refers to a released object.
				snapshot.setLUStatistics(null);
				if (null != luStatistics) {
					current.getLUStatistics().add(luStatistics);
					statisticFactory.get().release(luStatistics);
				}
			});
		}
		return Optional.ofNullable(snapshot);
	}

	@Override
	public Optional<LUSnapShot> merge() {
		return get().map(this::clone).map(defensiveCopy -> {
			// The clone has its own fresh statistic, so adding the held one into it leaves the
			// merger's running sum unchanged and still owned by this merger.
			defensiveCopy.getLUStatistics().add(snapshot.getLUStatistics());
			return defensiveCopy;
		});
	}

	@Override
	public Map<String, LUSnapShot> mergeToMap() {
		return merge()
				.map(defensiveCopy -> ImmutableMap
						.of(defensiveCopy.getProcLabel(), defensiveCopy))
				.orElseGet(ImmutableMap::of);
	}

	@Override
	public void close() {
		get().ifPresent(s -> {
			statisticFactory.get().release(s.getLUStatistics());
			snapshot = null;
		});
	}

	private Optional<LUSnapShot> getOrClone(final LUSnapShot snapshot) {
		if (this.snapshot == null)
			this.snapshot = clone(snapshot);
		return get();
	}

	private Optional<LUSnapShot> get() {
		return Optional.ofNullable(snapshot);
	}

	private LUSnapShot clone(final LUSnapShot src) {
		final LUSnapShot dst = new LUSnapShotImpl();
		dst.setProcLabel(src.getProcLabel());
		dst.setApplication(src.getApplication());
		dst.setCheckOut(src.getCheckOut());
		dst.setEncodedRulesets(src.getEncodedRulesets());
		dst.setRequestorID(src.getRequestorID());
		dst.setRequestorStart(src.getRequestorStart());
		dst.setRequestorType(src.getRequestorType());
		dst.setSnapshotTime(src.getSnapshotTime());
		dst.setSnapshotType(src.getSnapshotType());
		dst.setSystemName(src.getSystemName());
		dst.setSystemNode(src.getSystemNode());
		dst.setSystemNodeID(src.getSystemNodeID());
		dst.setUserIdentifier(src.getUserIdentifier());
		dst.setUserAgent(src.getUserAgent());
		// Identity fields are copied one by one, but the statistic is not shared; each clone gets
		// a newly acquired one from the factory.
		dst.setLUStatistics(statisticFactory.get().acquire());
		return dst;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).omitNullValues()
				.add("snapshot", snapshot).toString();
	}

}
