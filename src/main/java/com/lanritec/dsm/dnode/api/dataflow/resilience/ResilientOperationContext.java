package com.lanritec.dsm.dnode.api.dataflow.resilience;

import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveResult;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.StageRecoveryHandler;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the context of a node operation that is resilient
 * <p>
 * This class prescribes the semantics of an operation in the context of
 * resiliency that the operation must take part of
 * <p>
 * 
 *
 * @param <T>
 *            The type of the data that has been successfully read
 */
public class ResilientOperationContext<T>
{

    private final BrowseOperation<T>            operation;
    private final StageRecoveryHandler<T>       recoveryHandler;
    private final Purpose                       purpose;
    private final RuleKeys                      ruleKeys;
    private final String                        stageName;

    private ResilientOperationContext(final BrowseOperation<T> operation,
            final StageRecoveryHandler<T> recoveryHandler, final Purpose purpose, final RuleKeys ruleKeys,
            final String stageName)
    {
        this.operation = operation;
        this.recoveryHandler = recoveryHandler;
        this.purpose = purpose;
        this.ruleKeys = ruleKeys;
        this.stageName = stageName;
    }

    /**
     * Creates a builder for a {@link ResilientOperationContext}
     * 
     * @return a new builder
     * @param <T>
     *            the type of data that is successfully read
     */
    public static <T> PrimarySourceContext<T> primarySourceContext()
    {
        return new PrimarySourceContext<T>();
    }

    /**
     * Creates a builder for a {@link ResilientOperationContext}
     * 
     * @return a new builder
     * @param <T>
     *            the type of data that is successfully read
     */
    public static <T> SecondarySourceContext<T> secondarySourceContext()
    {
        return new SecondarySourceContext<T>();
    }

    /**
     * Creates a builder for a {@link ResilientOperationContext}
     * 
     * @return a new builder
     */
    public static SaveContext<SaveResult> saveContext()
    {
        return new SaveContext<SaveResult>();
    }

    public Optional<BrowseOperation<T>> getBrowseOperation()
    {
        // Empty when no browse operation was set, which is always the case for contexts not built
        // by the primary source builder.
        return Optional.ofNullable(this.operation);
    }

    public Optional<StageRecoveryHandler<T>> getRecoveryHandler()
    {
        // Primary source contexts are always built with a null recovery handler, so this is empty
        // for them.
        return Optional.ofNullable(this.recoveryHandler);
    }

    public Purpose getPurpose()
    {
        return purpose;
    }

    public Optional<RuleKeys> getRuleKeys()
    {
        // A rule key with a blank name counts as absent, so callers never see a half-filled key.
        return (this.ruleKeys == null || StringUtils.isBlank(this.ruleKeys.getName())) ? Optional.empty()
                : Optional.of(this.ruleKeys);
    }

    public Optional<String> getStageName()
    {
        // Null, empty and whitespace-only stage names all come back as empty.
        return StringUtils.isBlank(this.stageName) ? Optional.empty() : Optional.of(this.stageName);
    }

    public static enum Purpose
    {
        PRIMARY_SOURCE, SECONDARY_SOURCE, SAVE;
    }

    /**
     * Self-typed builder: onDataFlow and onStage return the concrete subclass, so
     * subclass-specific setters such as withOperation can follow them in one chain.
     */
    public static abstract class Builder<T extends Builder<T>>
    {

        /**
         * Fixed by each subclass constructor; the purpose cannot be changed after the builder is
         * created.
         */
        final Purpose  purpose;
        RuleKeys       ruleKeys;
        String         stageName;

        Builder(final Purpose purpose)
        {
            this.purpose = purpose;
        }

        public T onDataFlow(RuleKeys ruleKeys)
        {
            this.ruleKeys = ruleKeys;
            return self();
        }

        public T onStage(String stageName)
        {
            this.stageName = stageName;
            return self();
        }

        protected abstract T self();

        abstract <S> ResilientOperationContext<S> build();
    }

    public static class PrimarySourceContext<T> extends Builder<PrimarySourceContext<T>>
    {

        private BrowseOperation<T> operation;

        private PrimarySourceContext()
        {
            super(Purpose.PRIMARY_SOURCE);
        }

        public PrimarySourceContext<T> withOperation(BrowseOperation<T> operation)
        {
            this.operation = operation;
            return this;
        }

        @Override
        protected PrimarySourceContext<T> self()
        {
            return this;
        }

        @Override
        public ResilientOperationContext<T> build()
        {
            // Builds from the builder's state at call time; nothing is copied or validated, so a
            // missing operation, rule key or stage only shows up later as an empty Optional.
            return new ResilientOperationContext<T>(this.operation, null, purpose, ruleKeys, stageName);
        }
    }

    /**
     * Builder of the context of a secondary source read by keys: recovered by its handler.
     */
    public static class SecondarySourceContext<T> extends Builder<SecondarySourceContext<T>>
    {

        private StageRecoveryHandler<T> recoveryHandler;

        private SecondarySourceContext()
        {
            super(Purpose.SECONDARY_SOURCE);
        }

        public SecondarySourceContext<T> withRecoveryHandler(StageRecoveryHandler<T> recoveryHandler)
        {
            this.recoveryHandler = recoveryHandler;
            return this;
        }

        @Override
        protected SecondarySourceContext<T> self()
        {
            return this;
        }

        @Override
        public ResilientOperationContext<T> build()
        {
            return new ResilientOperationContext<T>(null, this.recoveryHandler, purpose, ruleKeys, stageName);
        }
    }

    /**
     * Builder of the context of a save into a destination: recovered by its handler, which saves
     * again.
     */
    public static class SaveContext<T> extends Builder<SaveContext<T>>
    {

        private StageRecoveryHandler<T> recoveryHandler;

        private SaveContext()
        {
            super(Purpose.SAVE);
        }

        public SaveContext<T> withRecoveryHandler(StageRecoveryHandler<T> recoveryHandler)
        {
            this.recoveryHandler = recoveryHandler;
            return this;
        }

        @Override
        protected SaveContext<T> self()
        {
            return this;
        }

        @Override
        public ResilientOperationContext<T> build()
        {
            return new ResilientOperationContext<T>(null, this.recoveryHandler, purpose, ruleKeys, stageName);
        }
    }
}
