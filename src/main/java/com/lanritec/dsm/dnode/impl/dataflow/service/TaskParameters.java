/*
 * Immutable holder of the collaborators a pulse task uses, assembled through the nested Builder.
 * The persistence and key-value store getters do not store their results; each call delegates to
 * the persistence manager or the service registry. from copies an existing object into a builder
 * so a caller can override some fields. The dispatcher factory and dispatcher are not part of that
 * copy.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.concurrent.ExecutorService;

public class TaskParameters {
    private final PulseTask.ExecutionTracker executionTracker;
    private final PulseTask.StateUpdater stateUpdater;
    private final DataFlowRunPersistenceManager persistenceManager;
    private final ServiceRegistry serviceRegistry;
    private final ServiceInstanceSupplier instanceSupplier;
    private final ExecutorService asyncInitializationTaskExecutor;
    private final ExecutorService asyncFinalizationTaskExecutor;
    private final TaskDispatcherFactory taskDispatcherFactory;
    private final TaskDispatcher taskDispatcher;

    /**
     * Copies each builder field once, so later setter calls on the same builder do not change this
     * object.
     */
    private TaskParameters(Builder builder) {
        this.executionTracker = builder.executionTracker;
        this.stateUpdater = builder.stateUpdater;
        this.persistenceManager = builder.persistenceManager;
        this.serviceRegistry = builder.serviceRegistry;
        this.instanceSupplier = builder.instanceSupplier;
        this.asyncFinalizationTaskExecutor = builder.asyncFinalizationTaskExecutor;
        this.asyncInitializationTaskExecutor = builder.asyncInitializationTaskExecutor;
        this.taskDispatcherFactory = builder.taskDispatcherFactory;
        this.taskDispatcher = builder.taskDispatcher;
    }

    /**
     * The execution tracker is the only value the builder requires; every other field stays null
     * unless a setter is called.
     */
    public static Builder builder(PulseTask.ExecutionTracker executionTracker) {
        return new Builder(executionTracker);
    }

    /**
     * The returned builder starts with the other object's values except the task dispatcher
     * factory and task dispatcher, which are null until set again.
     */
    public static Builder from(TaskParameters other) {
        return new Builder(other);
    }

    public PulseTask.ExecutionTracker getExecutionTracker() {
        return executionTracker;
    }

    public PulseTask.StateUpdater getStateUpdater() {
        return stateUpdater;
    }

    public DataFlowRunPersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /**
     * This and the next persistence getters call the persistence manager on each use, so a null
     * manager makes them throw NullPointerException.
     */
    public RunPersistence getRunPersistence() {
        return persistenceManager.getRunPersistence();
    }

    public RuntimeDataPersistence getRuntimePersistence() {
        return persistenceManager.getRuntimeDataPersistence();
    }

    public PartitionPersistence getPartitionPersistence() {
        return persistenceManager.getPartitionPersistence();
    }

    public LogEventPersistence getLogEventPersistence() {
        return persistenceManager.getLogEventPersistence();
    }

    public MetricsPersistence getMetricsPersistence() {
        return persistenceManager.getMetricsPersistence();
    }

    public ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    /**
     * Fetched from the registry on every call rather than stored, and it needs a non-null
     * registry.
     */
    public KeyValueStore getKeyValueStore() {
        return serviceRegistry.getKeyValueStore();
    }

    public ServiceInstanceSupplier getInstanceSupplier() {
        return instanceSupplier;
    }

    public ExecutorService getAsyncInitializationTaskExecutor() {
        return asyncInitializationTaskExecutor;
    }

    public ExecutorService getAsyncFinalizationTaskExecutor() {
        return asyncFinalizationTaskExecutor;
    }

    public TaskDispatcherFactory getTaskDispatcherFactory() {
        return taskDispatcherFactory;
    }

    public TaskDispatcher getTaskDispatcher() {
        return taskDispatcher;
    }

    public static class Builder {

        /**
         * Final, so it is fixed by whichever constructor ran; no setter exists for it.
         */
        private final PulseTask.ExecutionTracker executionTracker;
        private PulseTask.StateUpdater stateUpdater;
        private DataFlowRunPersistenceManager persistenceManager;
        private ServiceRegistry serviceRegistry;
        private ServiceInstanceSupplier instanceSupplier;
        private ExecutorService asyncInitializationTaskExecutor;
        private ExecutorService asyncFinalizationTaskExecutor;
        private TaskDispatcherFactory taskDispatcherFactory;
        private TaskDispatcher taskDispatcher;

        public Builder(PulseTask.ExecutionTracker executionTracker) {
            this.executionTracker = executionTracker;
        }

        /**
         * Copies seven fields; taskDispatcherFactory and taskDispatcher are left null here.
         */
        public Builder(TaskParameters other) {
            executionTracker = other.executionTracker;
            stateUpdater = other.stateUpdater;
            persistenceManager = other.persistenceManager;
            serviceRegistry = other.serviceRegistry;
            instanceSupplier = other.instanceSupplier;
            asyncInitializationTaskExecutor = other.asyncInitializationTaskExecutor;
            asyncFinalizationTaskExecutor = other.asyncFinalizationTaskExecutor;
        }

        /**
         * Sets the state updater; each setter returns this builder so calls can be chained.
         */
        public Builder stateUpdated(PulseTask.StateUpdater stateUpdater) {
            this.stateUpdater = stateUpdater;
            return this;
        }

        public Builder persistenceManager(DataFlowRunPersistenceManager persistenceManager) {
            this.persistenceManager = persistenceManager;
            return this;
        }

        public Builder serviceRegistry(ServiceRegistry serviceRegistry) {
            this.serviceRegistry = serviceRegistry;
            return this;
        }

        public Builder instanceSupplier(ServiceInstanceSupplier instanceSupplier) {
            this.instanceSupplier = instanceSupplier;
            return this;
        }

        /**
         * Initialization and finalization tasks take separate executors, set through separate
         * methods.
         */
        public Builder asyncInitializationTaskExecutor(ExecutorService asyncTaskExecutor) {
            this.asyncInitializationTaskExecutor = asyncTaskExecutor;
            return this;
        }

        public Builder asyncFinalizationTaskExecutor(ExecutorService asyncTaskExecutor) {
            this.asyncFinalizationTaskExecutor = asyncTaskExecutor;
            return this;
        }

        public Builder taskDispatcherFactory(TaskDispatcherFactory taskDispatcherFactory) {
            this.taskDispatcherFactory = taskDispatcherFactory;
            return this;
        }

        /**
         * Lets a caller supply a dispatcher instance directly alongside the factory; the two are
         * stored independently.
         */
        public Builder taskDispatcher(TaskDispatcher taskDispatcher) {
            this.taskDispatcher = taskDispatcher;
            return this;
        }

        /**
         * No validation is done, so any field never set is null in the result.
         */
        public TaskParameters build() {
            return new TaskParameters(this);
        }
    }
}
