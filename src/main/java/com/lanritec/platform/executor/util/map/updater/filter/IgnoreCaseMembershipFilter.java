package com.lanritec.platform.executor.util.map.updater.filter;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Represents a {@link Predicate} which includes only members which are present in the {@link #membershipIdentifierSupplier}
 * using ignore case comparison.
 *
 * @param <V> The type of the value in the map {@link Map.Entry}
 */
public class IgnoreCaseMembershipFilter<V> implements Predicate<Map.Entry<String, V>> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Function<Map.Entry<String, V>, Optional<String>> identifierExtractor;
    private final Supplier<Collection<String>> membershipIdentifierSupplier;

    /**
     * Constructor.
     *
     * @param identifierExtractor            The function which needs to be applied to entries in order to extract entries key
     *                                       which will be used during the filtering.
     * @param membershipIdentifierSupplier   the supplier of the members
     */
    public IgnoreCaseMembershipFilter(
        final Function<Map.Entry<String, V>, Optional<String>> identifierExtractor,
        final Supplier<Collection<String>> membershipIdentifierSupplier) {
        Objects.requireNonNull(identifierExtractor);
        Objects.requireNonNull(membershipIdentifierSupplier);
        this.identifierExtractor = identifierExtractor;
        this.membershipIdentifierSupplier = membershipIdentifierSupplier;
    }

    @Override
    public boolean test(Map.Entry<String, V> entry) {
        // The supplier is read on every test, so membership follows its current contents rather
        // than a snapshot taken at construction.
        Collection<String> members = membershipIdentifierSupplier.get();

        // An entry whose identifier cannot be extracted never counts as a member.
        return identifierExtractor.apply(entry)
            .map(identifier -> containsIgnoreCase(members, identifier))
            .orElse(false);
    }

    @Override
    public Predicate<Map.Entry<String, V>> negate() {
        return new Predicate<Map.Entry<String, V>>() {
            @Override
            public boolean test(Map.Entry<String, V> entry) {
                // The negation is not a plain logical not: an entry with no identifier fails both
                // this filter and its negation, so it is dropped either way.
                return (identifierExtractor.apply(entry).isPresent() && !IgnoreCaseMembershipFilter.this.test(entry));
            }

            @Override
            public String toString() {
                return "Not(" + IgnoreCaseMembershipFilter.this.toString() + ")";
            }
        };
    }

    private boolean containsIgnoreCase(Collection<String> members, String identifier) {
        // A linear scan with case-insensitive matching, so "Node1" matches "NODE1"; each test
        // costs time proportional to the member count.
        return members.stream().anyMatch(m -> m.equalsIgnoreCase(identifier));
    }

    @Override
    public String toString() {
        // Calls the supplier, so the printed members are the current ones and may differ from
        // those seen by an earlier test.
        return MoreObjects.toStringHelper(this)
            .add("members", membershipIdentifierSupplier.get())
            .toString();
    }
}
