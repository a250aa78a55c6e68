/*
 * Keeps an in-memory record, per class name, of which declare triggers are disabled. Disable
 * requests add names to a class's list, enable requests remove them, and
 * getDisabledTriggersForClass hands out the current list. Both request methods walk the request's
 * class-to-names map entry by entry and return a fresh response whatever they changed.
 */
package com.lanritec.platform.executionengine.declare.trigger;

import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequest;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequestBuilder;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks, per class name, the declare triggers that are disabled. The map is concurrent and the
 * lists inside it are copy-on-write lists, so readers can iterate them while they are changed.
 */
public class DeclareTriggerStateManagerImpl implements DeclareTriggerStateManager
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	// disabledTriggers will hold such entries - <"Pega-FW-Logging-WB:WorkInfo" -> [value_update_logword, notify_sys_honorDue_v4] />, <"Pega-FW:Work-" -> [notify_failure_schedule_v2] />
	ConcurrentHashMap<String, List<String>> disabledTriggers = new ConcurrentHashMap<>();

	@Override
	public IDeclareTriggerRequestBuilder getDeclareTriggerRequestBuilder()
	{
		return new DeclareTriggerRequestBuilder();

	}

	@Override
	public IDeclareTriggerResponse enableDeclareTriggers(IDeclareTriggerRequest triggerDetails)
	{
		Map<String, List<String>> triggers = triggerDetails.getTriggers();

		Iterator<Map.Entry<String, List<String>>> iterator = triggers.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, List<String>> entry = iterator.next();
			String inClass = entry.getKey();
			List<String> triggersList = entry.getValue();

			// A class with no entry is skipped, and a list emptied here stays in the map as an
			// empty list, so later disables for that class reuse it.
			if (disabledTriggers.containsKey(inClass))
			{
				List<String> triggerCacheList = disabledTriggers.get(inClass);
				// removeAll drops every occurrence of each named trigger; names that were never
				// disabled are ignored.
				triggerCacheList.removeAll(triggersList);
			}
		}
		return new DeclareTriggerResponse();
	}

	@Override
	public IDeclareTriggerResponse disableDeclareTriggers(IDeclareTriggerRequest triggerDetails)
	{
		Map<String, List<String>> triggers = triggerDetails.getTriggers();

		Iterator<Map.Entry<String, List<String>>> iterator = triggers.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, List<String>> entry = iterator.next();
			String inClass = entry.getKey();
			List<String> triggersList = entry.getValue();

			// The list for a new class is created atomically, so concurrent disables share one list.
			disabledTriggers.computeIfAbsent(inClass, k -> new CopyOnWriteArrayList<>());


			List<String> triggerCacheList = disabledTriggers.get(inClass);
			// Holding the list's monitor makes mergeList's contains-then-add step atomic against
			// other disables for the same class, so two concurrent requests cannot both add one
			// name.
			synchronized (triggerCacheList)
			{
				mergeList(triggersList, triggerCacheList);
			}
		}

		return new DeclareTriggerResponse();
	}

	@Override
	public List<String> getDisabledTriggersForClass(String className)
	{
		if (disabledTriggers.containsKey(className))
		{
			// Returns the stored list itself, so later enables and disables for this class show up
			// in it.
			return disabledTriggers.get(className);
		}
		// Unknown classes get an immutable empty list, so callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * Appends names from fromList not yet in toList, keeping first-seen order; e.g. fromList [a,
	 * b, a] into toList [b] gives [b, a], since b is already present and the second a finds the
	 * one just added.
	 */
	private void mergeList(List<String> fromList, List<String> toList)
	{
		Iterator<String> iterator = fromList.iterator();
		while (iterator.hasNext())
		{
			String trigger = iterator.next();
			if (!toList.contains(trigger))
			{
				toList.add(trigger);
			}
		}

	}
}
