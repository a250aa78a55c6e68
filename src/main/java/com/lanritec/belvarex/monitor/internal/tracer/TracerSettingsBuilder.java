/*
 * Gathers trace options through chained calls that each return the same builder, then turns them
 * into an unchangeable snapshot. The enable methods only add to what was gathered before. The
 * rulesets and pages are replaced as a whole, and the two flags keep the last value set. build()
 * copies the current state, so one builder can produce several independent snapshots.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.monitor.tracer.EventType;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettings;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettingsBuilder;
import com.lanritec.belvarex.priv.monitor.tracer.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the options of a requestor trace for the tracer API: the settings and event types
 * switched on, the rulesets and pages to trace; build() gives an unchangeable snapshot.
 */
class TracerSettingsBuilder implements ITracerSettingsBuilder
{
	private static final String VERSION = ModuleVersion.register("$Id: TracerSettingsBuilder.java $");

	/**
	 * EnumSets hold the enum-typed options, so enabling the same setting or event type twice
	 * leaves a single entry.
	 */
	private final Set<Setting> mSettings = EnumSet.noneOf(Setting.class);
	private final Set<EventType> mEventTypes = EnumSet.noneOf(EventType.class);
	/**
	 * LinkedHashSets keep the order in which custom event types and rulesets were first given and
	 * drop repeats.
	 */
	private final Set<String> mCustomEventTypes = new LinkedHashSet<>();
	private final Set<String> mRuleSets = new LinkedHashSet<>();
	/**
	 * A list rather than a set, so duplicate pages and their order are kept as given.
	 */
	private final List<String> mPagesToTrace = new ArrayList<>();
	private boolean mTraceAllRulesets;
	private boolean mTraceAllEventTypes;

	/**
	 * Adds to the settings already enabled and never removes any; a null set fails in addAll
	 * before anything is added.
	 */
	@Override
	public ITracerSettingsBuilder enableSettings(final Set<Setting> settings) {
		mSettings.addAll(settings);
		return this;
	}

	@Override
	public ITracerSettingsBuilder enableSetting(final Setting setting) {
		mSettings.add(setting);
		return this;
	}

	@Override
	public ITracerSettingsBuilder enableEventTypes(final Set<EventType> eventTypes) {
		mEventTypes.addAll(eventTypes);
		return this;
	}

	@Override
	public ITracerSettingsBuilder enableEventType(final EventType eventType) {
		mEventTypes.add(eventType);
		return this;
	}

	@Override
	public ITracerSettingsBuilder enableCustomEventTypes(final Set<String> eventTypes) {
		mCustomEventTypes.addAll(eventTypes);
		return this;
	}

	@Override
	public ITracerSettingsBuilder enableCustomEventType(final String eventType) {
		mCustomEventTypes.add(eventType);
		return this;
	}

	/**
	 * Clears first, so a later call replaces the rulesets of an earlier one instead of merging
	 * with them.
	 */
	@Override
	public ITracerSettingsBuilder setRuleSets(final Set<String> ruleSets) {
		mRuleSets.clear();
		mRuleSets.addAll(ruleSets);
		return this;
	}

	/**
	 * Like setRuleSets, it replaces the earlier list.
	 */
	@Override
	public ITracerSettingsBuilder setPagesToTrace(final List<String> pages) {
		mPagesToTrace.clear();
		mPagesToTrace.addAll(pages);
		return this;
	}

	@Override
	public ITracerSettingsBuilder setTraceAllRulesets(boolean traceAllRuleSets) {
		mTraceAllRulesets = traceAllRuleSets;
		return this;
	}

	@Override
	public ITracerSettingsBuilder setTraceAllEventTypes(boolean traceAllEventTypes) {
		mTraceAllEventTypes = traceAllEventTypes;
		return this;
	}

	/**
	 * Each call takes a new copy. A snapshot does not follow builder changes made after it was
	 * built.
	 */
	@Override
	public ITracerSettings build() {
		return new Settings(this);
	}

	/**
	 * Read-only result of build(); every collection is its own copy wrapped unmodifiable, so
	 * callers get UnsupportedOperationException if they try to change it.
	 */
	private static final class Settings implements ITracerSettings
	{
		private final Set<Setting> mSettings;
		private final Set<EventType> mEventTypes;
		private final Set<String> mCustomEventTypes;
		private final Set<String> mRuleSets;
		private final List<String> mPagesToTrace;
		private final boolean mTraceAllRulesets;
		private final boolean mTraceAllEventTypes;

		Settings(TracerSettingsBuilder aBuilder) {
			// An empty builder set gets a fresh empty EnumSet instead of a copy. In either case
			// the snapshot owns its set, so later enableSetting calls on the builder leave it
			// unchanged.
			mSettings = Collections.unmodifiableSet(aBuilder.mSettings.isEmpty() ? EnumSet.noneOf(Setting.class) : EnumSet.copyOf(aBuilder.mSettings));
			mEventTypes = Collections.unmodifiableSet(aBuilder.mEventTypes.isEmpty() ? EnumSet.noneOf(EventType.class) : EnumSet.copyOf(aBuilder.mEventTypes));
			// Copying into a new LinkedHashSet keeps the builder's order in the snapshot.
			mCustomEventTypes = Collections.unmodifiableSet(new LinkedHashSet<>(aBuilder.mCustomEventTypes));
			mRuleSets = Collections.unmodifiableSet(new LinkedHashSet<>(aBuilder.mRuleSets));
			// The copied list keeps duplicates and order, just as the builder's list does.
			mPagesToTrace = Collections.unmodifiableList(new ArrayList<>(aBuilder.mPagesToTrace));
			mTraceAllRulesets = aBuilder.mTraceAllRulesets;
			mTraceAllEventTypes = aBuilder.mTraceAllEventTypes;
		}

		public Set<Setting> getSettings() {
			return mSettings;
		}

		public Set<EventType> getEventTypes() {
			return mEventTypes;
		}

		public Set<String> getCustomEventTypes() {
			return mCustomEventTypes;
		}

		public Set<String> getRuleSets() {
			return mRuleSets;
		}

		public List<String> getPagesToTrace() {
			return mPagesToTrace;
		}

		public boolean isTraceAllRulesets() {
			return mTraceAllRulesets;
		}

		public boolean isTraceAllEventTypes() {
			return mTraceAllEventTypes;
		}
	}
}
