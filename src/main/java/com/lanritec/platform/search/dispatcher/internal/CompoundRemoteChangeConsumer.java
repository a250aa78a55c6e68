/*
 * Turns a separator-delimited String message into one RemoteDispatchedChange and hands that same
 * object to every injected RemoteChangeDispatcher in list order. Parsing keeps the first two
 * tokens as they are and decodes the third into a change type. A message with fewer than three
 * tokens is dropped without any dispatch.
 */
package com.lanritec.platform.search.dispatcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDescription;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteDispatchedChange;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Multiple change consumer that sends the same data to all "distributed" dispatchers
 *
 *
 */
public class CompoundRemoteChangeConsumer implements RemoteChangeConsumer {

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<RemoteChangeDispatcher> dispatchers;

    /**
     * Construct <code>CompoundRemoteChangeConsumer</code> with a set of "distributed" dispatchers
     *
     * @param individualChangeDispatchers set of "distributed" dispatchers
     */
    @Inject
    public CompoundRemoteChangeConsumer(final Set<RemoteChangeDispatcher> individualChangeDispatchers) {
        // The list follows the injected set's iteration order, which fixes the order dispatchers
        // are called in.
        dispatchers = ImmutableList.copyOf(individualChangeDispatchers);
    }

    /**
     * Parses and sends data to all {@link RemoteChangeDispatcher}
     *
     * {@inheritDoc}
     */
    @Override
    public void consumeRemoteChange(final Object message,
                                    final String separator) {
        // An empty parse result calls no dispatcher, so malformed messages are ignored silently.
        parseChange(message, separator).ifPresent(
            change -> {
                for (final RemoteChangeDispatcher dispatcher : dispatchers) {
                    dispatcher.dispatchRemoteChange(change);
                }
            });
    }

    private Optional<RemoteDispatchedChange> parseChange(final Object message,
                                                         final String separator) {
        // A null message throws NullPointerException and a non-String one throws
        // ClassCastException. The separator is a regular expression, and split drops trailing
        // empty tokens, so "a;b;" yields two tokens and is discarded. Tokens after the third are
        // ignored.
        return Optional.of(message)
                       .map(String.class::cast)
                       .map(body -> body.split(separator))
                       .filter(tokens -> tokens.length >= 3)
                       .map(tokens -> new RemoteDispatchedChange(tokens[0],
                                                                 tokens[1],
                                                                 toChangeType(tokens[2]),
                                                                 true));
    }

    private ChangeDescription.DispatchedChangeType toChangeType(final String typeToken) {
        // Checked before the name lookup, so a token such as "trueX" becomes DELETE even though it
        // matches no constant name.
        if (isDeleteOnlyNotation(typeToken)) {
            return ChangeDescription.DispatchedChangeType.DELETE;
        }

        // Needs an exact, case-sensitive constant name, so "delete" falls through to UNKNOWN.
        for (final ChangeDescription.DispatchedChangeType type : ChangeDescription.DispatchedChangeType.values()) {
            if (type.name().equals(typeToken)) {
                return type;
            }
        }

        return ChangeDescription.DispatchedChangeType.UNKNOWN;
    }

    private boolean isDeleteOnlyNotation(final String typeToken) {
        // This is a prefix test, so "true" and "true1" both match but "TRUE" does not.
        return typeToken.startsWith("true");
    }
}
