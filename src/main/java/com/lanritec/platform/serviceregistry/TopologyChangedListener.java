/*
 * Receives the old and new sets of service definitions; set membership compares session ids only.
 */
package com.lanritec.platform.serviceregistry;

import com.google.common.collect.ImmutableSet;

public interface TopologyChangedListener {

    void onChange(final ImmutableSet<ServiceDefinition> oldServices,
                  final ImmutableSet<ServiceDefinition> newServices);
}
