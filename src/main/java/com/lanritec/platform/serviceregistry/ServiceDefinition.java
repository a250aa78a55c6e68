/*
 * Describes one registered service instance as an immutable value built through a fluent Builder.
 * It holds a name, address, optional port and version, timeout, node id, metadata, tags, a state
 * supplier, a session id and a managed flag. Identity rests on the session id alone, which the
 * builder defaults to the service name. build checks the required fields, and a second builder
 * form starts from an existing definition's values as the base for a changed copy.
 */
package com.lanritec.platform.serviceregistry;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang.StringUtils;

@Immutable
public class ServiceDefinition {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;
    private final String address;
    private final Integer port;
    private final Duration timeout;
    private final String nodeId;
    private final ImmutableMap<String, String> meta;
    private final ImmutableList<String> tags;
    /**
     * State is read lazily through this supplier; toString calls it each time, so printing a
     * definition runs the supplier.
     */
    private final Supplier<String> state;
    private final String serviceVersion;
    private final String sessionId;
    private final boolean managed;

    private ServiceDefinition(final Builder builder) {
        this.name = builder.name;
        this.address = builder.address;
        this.port = builder.port;
        this.timeout = builder.timeout;
        this.nodeId = builder.nodeId;
        this.meta = builder.meta.build();
        this.tags = builder.tags.build();
        this.state = builder.state;
        // A blank version is stored as null, so getVersion returns empty for "", " " and null
        // alike.
        this.serviceVersion = StringUtils.isNotBlank(builder.version) ? builder.version : null;
        this.sessionId = builder.sessionId;
        this.managed = builder.managed;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    public Duration getTimeout() {
        return timeout;
    }

    /**
     * Falls back to the session id when no non-blank node id was set. With builder("orders") and
     * no nodeId or sessionId call, this returns "orders".
     */
    public String getNodeId() {
        return StringUtils.isNotBlank(nodeId) ? nodeId : sessionId;
    }

    public ImmutableMap<String, String> getMeta() {
        return meta;
    }

    public ImmutableList<String> getTags() {
        return tags;
    }

    public Supplier<String> getState() {
        return this.state;
    }

    public Optional<String> getVersion() {
        return Optional.ofNullable(serviceVersion);
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isManaged() {
        return managed;
    }

    /**
     * Only the session id is compared, so definitions with different addresses or tags but the
     * same session id are equal. Two definitions built from the same name without sessionId calls
     * are also equal, and hashCode follows the same rule.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ServiceDefinition)) {
            return false;
        }

        final ServiceDefinition that = (ServiceDefinition) o;

        return Objects.equal(this.sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sessionId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("address", address)
                .add("port", port)
                .add("timeout", timeout)
                .add("nodeId", getNodeId())
                .add("meta", meta)
                .add("tags", tags)
                .add("state", state == null ? null : state.get())
                .add("version", serviceVersion)
                .add("sessionId", sessionId)
                .add("managed", managed)
                .toString();
    }

    public static Builder builder(final String name) {
        return new Builder(name);
    }

    public static Builder builder(final ServiceDefinition other) {
        return new Builder(other);
    }

    public static class Builder {

        private final String name;
        private String address;
        private Integer port;
        private ImmutableMap.Builder<String, String> meta;
        private Supplier<String> state;
        private boolean managed;
        private ImmutableList.Builder<String> tags;
        private Duration timeout;
        private String sessionId;
        private String version;
        private String nodeId;

        /**
         * The session id starts as the name and managed starts true. Address, port, version,
         * nodeId, timeout and state stay null until set.
         */
        private Builder(final String name) {
            this.name = name;
            this.sessionId = name;
            this.meta = ImmutableMap.builder();
            this.tags = ImmutableList.builder();
            this.managed = true;
        }

        /**
         * Copies the raw nodeId rather than getNodeId. When no node id was set, the copy keeps
         * falling back to whatever session id it is given later. Meta and tags are seeded into
         * fresh builders.
         */
        private Builder(final ServiceDefinition other) {
            this.name = other.name;
            this.address = other.address;
            this.port = other.port;
            this.nodeId = other.nodeId;
            this.meta = ImmutableMap.<String, String>builder().putAll(other.meta);
            this.state = other.state;
            this.managed = other.managed;
            this.tags = ImmutableList.<String>builder().addAll(other.tags);
            this.timeout = other.timeout;
            this.sessionId = other.sessionId;
            this.version = other.serviceVersion;
        }

        public Builder address(final String address) {
            this.address = address;
            return this;
        }

        public Builder port(final Integer port) {
            this.port = port;
            return this;
        }

        /**
         * Takes whole seconds only, converted with Duration.ofSeconds.
         */
        public Builder timeout(final long seconds) {
            this.timeout = Duration.ofSeconds(seconds);
            return this;
        }

        public Builder nodeId(final String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        /**
         * ImmutableMap.Builder rejects a null key or value at once. build then fails with
         * IllegalArgumentException if a key was put twice, including a key already copied in by
         * the copying builder.
         */
        public Builder meta(final String key, final String value) {
            this.meta.put(key, value);
            return this;
        }

        /**
         * Tags keep insertion order and duplicates.
         */
        public Builder tag(final String tag) {
            this.tags.add(tag);
            return this;
        }

        public Builder state(final Supplier<String> state) {
            this.state = state;
            return this;
        }

        public Builder version(final String version) {
            this.version = version;
            return this;
        }

        public Builder sessionId(final String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder managed() {
            this.managed = true;

            return this;
        }

        public Builder manual() {
            this.managed = false;

            return this;
        }

        /**
         * A blank name or address throws IllegalStateException, and a missing timeout or state
         * supplier throws NullPointerException. Port, nodeId, version, meta and tags may be left
         * unset.
         */
        public ServiceDefinition build() {
            Preconditions.checkState(StringUtils.isNotBlank(name), "Name cannot be blank");
            Preconditions.checkState(StringUtils.isNotBlank(address), "Address cannot be blank");
            Preconditions.checkNotNull(timeout, "Timeout cannot be null");
            Preconditions.checkNotNull(state, "State supplier cannot be null");

            return new ServiceDefinition(this);
        }
    }
}
