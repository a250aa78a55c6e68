package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Sends messages to asynchronous requestors as executor pulse events
 *
 * @param <T> the type of the message to process
 */
class AsyncExecutorNotifier<T> implements Consumer<Stream<T>>
{
    private static final String VERSION =
            ModuleVersion.register("$Id:$");

    private final Supplier<IPRNode> nodeSupplier;
    private final Supplier<PegaExecutor> pegaExecutorSupplier;
    private final Function<T, PulseEvent> messageTransformation;

    /**
     * Initializes a new instance of <code>AsyncExecutorNotifier</code>
     *
     * @param nodeSupplier a node to process the executor pulser on
     * @param pegaExecutorSupplier the executor supplier
     * @param messageTransformation transforms the message type into the executor pulser message type
     */
    AsyncExecutorNotifier(Supplier<IPRNode> nodeSupplier, Supplier<PegaExecutor> pegaExecutorSupplier,
            Function<T, PulseEvent> messageTransformation)
    {
        // Fails fast at construction instead of on the first batch of messages.
        this.nodeSupplier = Objects.requireNonNull(nodeSupplier);
        this.pegaExecutorSupplier = Objects.requireNonNull(pegaExecutorSupplier);
        this.messageTransformation = Objects.requireNonNull(messageTransformation);
    }

    /**
     * Notifies all subscribers of the async destinations
     *
     * @param messages notify the subscriptions of these messages
     */
    @Override
    public void accept(Stream<T> messages)
    {
        // retrieve the node each time messages are processed
        IPRNode node = nodeSupplier.get();

        //Store the current thread
        Optional<PRThread> oldThread = Optional.ofNullable(ThreadContainer.get());
        try {
            // Pulse events run on a listener that may replace the thread in ThreadContainer; the
            // finally block puts the caller's thread back.
            PulseListener listener = pegaExecutorSupplier.get().getPulseListener(node.isContextAutoDiscoveredForAsyncRequestor());

            // Messages that transform to null are skipped rather than sent.
            messages.map(messageTransformation)
                    .filter(Objects::nonNull)
                    .forEach(listener::processPulseEvent);
        } finally {
            /*Restore thread*/
            oldThread.ifPresent(ThreadContainer::put);
        }
    }
}
