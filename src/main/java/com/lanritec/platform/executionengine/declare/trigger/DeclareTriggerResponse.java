/*
 * A response holding a message list that nothing in this class ever fills. Every instance
 * therefore iterates as empty.
 */
package com.lanritec.platform.executionengine.declare.trigger;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The answer to an enable or disable request. The state manager always succeeds, so a response
 * it returns carries no messages.
 */
public class DeclareTriggerResponse implements IDeclareTriggerResponse
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<Object> mMessages = new ArrayList<>();

	@Override
	public Iterator iterator()
	{
		return mMessages.iterator();
	}
}
