/*
 * Immutable snapshot of one partition's state, read from JSON with snake_case keys for the two
 * epochs: a format version, the leader's numeric id, the list of in-sync replica ids, and
 * controller and leader epochs.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PartitionState
{
    private final int version;
    private final int leader;
    /**
     * Stored as given, not copied; order matters for equality because List.equals is positional.
     */
    private final List<Integer> isr;
    private final long controllerEpoch;
    private final long leaderEpoch;

    @JsonCreator
    public PartitionState(@JsonProperty("version") int version,
                          @JsonProperty("leader") int leader,
                          @JsonProperty("isr") List<Integer> isr,
                          @JsonProperty("controller_epoch") long controllerEpoch,
                          @JsonProperty("leader_epoch") long leaderEpoch)
    {
        this.version = version;
        this.leader = leader;
        this.isr = isr;
        this.controllerEpoch = controllerEpoch;
        this.leaderEpoch = leaderEpoch;
    }

    public int getLeader()
    {
        return leader;
    }

    public List<Integer> getIsr()
    {
        return isr;
    }

    public int getVersion()
    {
        return version;
    }

    public long getControllerEpoch()
    {
        return controllerEpoch;
    }

    public long getLeaderEpoch()
    {
        return leaderEpoch;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(version, leader, isr, controllerEpoch, leaderEpoch);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }

        PartitionState other = (PartitionState) o;
        return Objects.equals(version, other.version) &&
                Objects.equals(leader, other.leader) &&
                Objects.equals(isr, other.isr) &&
                Objects.equals(controllerEpoch, other.controllerEpoch) &&
                Objects.equals(leaderEpoch, other.leaderEpoch);
    }

    @Override
    public String toString()
    {
        return String.format("Leader: %d  Isr: %s", leader,
                isr.stream().map(i -> String.valueOf(i)).collect(Collectors.joining(",")));
    }
}
