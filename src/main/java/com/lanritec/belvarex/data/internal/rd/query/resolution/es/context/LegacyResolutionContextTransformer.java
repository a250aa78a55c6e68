package com.lanritec.belvarex.data.internal.rd.query.resolution.es.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContextBuilder;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Enriches a new resolution context builder instance with data from the current thread context. This allows access
 * to all necessary parameters through services while using the common context structure.
 *
 */
public class LegacyResolutionContextTransformer implements Consumer<QueryResolutionContextBuilder>
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Supplier for the current thread */
    private final Supplier<PRThread> prThreadSupplier;

    /**
     * Creates an instance with provided thread supplier.
     *
     * @param prThreadSupplier the supplier for the current thread
     */
    public LegacyResolutionContextTransformer(final Supplier<PRThread> prThreadSupplier)
    {
        // A null supplier fails at construction, not on the first accept call.
        this.prThreadSupplier = Objects.requireNonNull(prThreadSupplier);
    }

    /**
     * Creates an instance with default thread supplier.
     */
    @Inject
    public LegacyResolutionContextTransformer()
    {
        // The default reads the thread bound to the caller when accept runs, not when the
        // transformer is created.
        this(ThreadContainer::get);
    }

    /**
     * Adds the current thread instance and a {@link LegacyContextInfo} into the resolution context as services.
     *
     * @param contextBuilder  instance of the builder that will follow the execution of the current query
     */
    @Override
    public void accept(final QueryResolutionContextBuilder contextBuilder)
    {
        // The supplier is read once, so the registered thread service and the context info always
        // hold the same thread instance.
        final PRThread prThread = prThreadSupplier.get();
        contextBuilder.registerService(PRThread.class, prThread);
        // Registered with no explicit type, unlike the thread; the adapter looks this up by
        // LegacyContextInfo.class.
        contextBuilder.registerService(new LegacyContextInfo(prThread));
    }
}
