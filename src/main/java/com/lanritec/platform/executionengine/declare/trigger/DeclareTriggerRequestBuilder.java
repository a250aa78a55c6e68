/*
 * Collects trigger names per class name, in the order the classes were first added. On build it
 * produces a request backed by a snapshot, so later addTrigger calls don't reach requests already
 * built.
 */
package com.lanritec.platform.executionengine.declare.trigger;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequest;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers trigger names per class and builds the request that enables or disables them.
 */
public class DeclareTriggerRequestBuilder implements IDeclareTriggerRequestBuilder
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final Map<String, List<String>> mTriggers = new LinkedHashMap<>();

	@Override
	public IDeclareTriggerRequestBuilder addTrigger(String className, String triggerName)
	{
		// Duplicate names for a class are kept as separate list entries.
		mTriggers.computeIfAbsent(className, k -> new ArrayList<>()).add(triggerName);
		return this;
	}

	@Override
	public IDeclareTriggerRequest build()
	{
		// The request gets its own copy, so the builder can go on collecting for another request.
		final Map<String, List<String>> triggers = new LinkedHashMap<>();
		// The snapshot copies each class's list as well as the map, so adding a name to an
		// existing class afterwards doesn't show in the request.
		mTriggers.forEach((className, names) -> triggers.put(className, new ArrayList<>(names)));
		return new IDeclareTriggerRequest()
		{
			@Override
			public List<String> getTriggersForClass(String className)
			{
				List<String> names = triggers.get(className);
				// An unknown class gives an immutable empty list rather than null.
				return names == null ? Collections.<String>emptyList() : names;
			}

			@Override
			public Map<String, List<String>> getTriggers()
			{
				// The returned map and its lists are the request's own snapshot, so a caller's
				// change to them shows in later calls on the same request but not in the builder.
				return triggers;
			}
		};
	}
}
