/*
 * Immutable description of one push subscription: a channel, the ID of the subscription it refers
 * to, and an optional condition. The two shorter constructors both delegate to the full one, so
 * neither of them can leave conditionValues null.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.List;

/**
 * A push subscription of the rendered UI: the channel, the subscription it refers to, and the
 * condition (a property and the value or values it must have) under which a message applies.
 */
public class SubscriptionNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String channel;
	private final String conditionProp;
	private final List<String> conditionValues;
	private final String refSubscriptionId;

	public SubscriptionNode(String channel, String refSubscriptionId) {
		// Unconditional subscription: no condition property and an empty, unmodifiable value list,
		// so a reader that iterates the values sees none.
		this(channel, null, Collections.<String>emptyList(), refSubscriptionId);
	}

	public SubscriptionNode(String channel, String conditionProp, String conditionVal, String refSubscriptionId) {
		// A single condition value is wrapped in an unmodifiable one-element list; a null
		// conditionVal gives a list that holds one null.
		this(channel, conditionProp, Collections.singletonList(conditionVal), refSubscriptionId);
	}

	public SubscriptionNode(String channel, String conditionProp, List<String> conditionValList, String refSubscriptionId) {
		this.channel = channel;
		this.conditionProp = conditionProp;
		this.conditionValues = conditionValList;
		this.refSubscriptionId = refSubscriptionId;
	}

	public String getChannel() {
		return channel;
	}

	public String getConditionProp() {
		return conditionProp;
	}

	public List<String> getConditionValues() {
		return conditionValues;
	}

	public String getRefSubscriptionId() {
		return refSubscriptionId;
	}
}
