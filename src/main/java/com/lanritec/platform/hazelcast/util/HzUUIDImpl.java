/*
 * Reports the local endpoint UUID and the UUIDs of the current cluster members through the
 * injected Hz provider, parsing Hazelcast's UUID strings into java.util.UUID.
 */
package com.lanritec.platform.hazelcast.util;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.Hz;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * HZ based UUID implementation
 * 
 */
public class HzUUIDImpl implements HzUUID
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final Hz instance;

	@Inject
	public HzUUIDImpl(Hz instance)
	{
    this.instance = instance;
	}

	@Override
	public java.util.UUID getUUID()
	{
		return java.util.UUID.fromString(instance.getHazelcastInstance().getLocalEndpoint().getUuid());
	}

	@Override
	public Collection<java.util.UUID> getAllUUIDs()
	{
		Collection<java.util.UUID> nodes = new HashSet<>();
		// A HashSet holds the result, so it has no duplicates and no order; a UUID string that
		// does not parse makes fromString throw.
		instance.getHazelcastInstance().getCluster().getMembers().forEach(member -> nodes.add(java.util.UUID.fromString(member.getUuid())));
		return nodes;
	}
}
