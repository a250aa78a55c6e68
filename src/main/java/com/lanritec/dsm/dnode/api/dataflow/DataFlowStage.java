/*
 * Models one stage of a data flow: a node that reads either from an external data set or from an
 * upstream stage, and feeds its output to downstream stages. Linking a source with setSource wires
 * the stage graph in both directions and works out the root input stage. Before a run, setDataFlow
 * must be called, and then createInputSubscriber. That call builds a tree of subscribers per
 * stage: an input subscriber that drives the stage's processor and collects metrics, and an output
 * subscriber that fans records, errors and completion out through the flow executor. If the source
 * supports it, the stage also offers a browse-by-keys operation over the root source, wrapped with
 * error limits, resilience and the stage operator.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeysDefinition;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ResilientOperationContext;
import com.lanritec.dsm.dnode.api.dataset.AbstractDataSet;
import com.lanritec.dsm.dnode.api.dataset.DataSet;
import com.lanritec.dsm.dnode.api.dataset.DataSets;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.dataset.operation.OperationWithKeys;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.SecondarySourceRecoveryHandler;
import com.lanritec.dsm.dnode.impl.dataflow.tracer.DataFlowRealTracer;
import com.lanritec.dsm.dnode.impl.dataflow.tracer.DataFlowTracer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowStage extends AbstractDataSet {
	
	private static final Logger log = LoggerFactory.getLogger(DataFlowStage.class);
	
	/**
	 * Stage identifier, also used as the metrics stage id, the alert key and the tracer stage id.
	 */
	private final String id;

	/**
	 * The furthest-upstream stage in this stage's chain, found by setSource; for a stage reading
	 * directly from a data set it is the stage itself.
	 */
	private DataFlowStage inputStage;
	private DataSet source;
	private boolean streamSource;
	/**
	 * Downstream stages that registered themselves when their source was set to this stage;
	 * createInputSubscriber walks it recursively.
	 */
	private final List<DataFlowStage> nextStages;
	private final DataFlowStageMetrics metrics;
	private DataFlow dataFlow;
	private boolean isInputStage;
	private DataFlowTracer tracer;
	private final StageType stageType;
	private final DataOperator<ClipboardPage, ClipboardPage> stageOperator;
	/**
	 * Set by the latest createInputSubscriber call; updateExecutionTime does nothing while it is
	 * null.
	 */
	private StageInputSubscriber inputSubscriber;

	DataFlowStage(String stageId, RuleKeys dataFlowStage, DataSet source, StageType stageType, DataOperator<ClipboardPage, ClipboardPage> stageOperator) {
		this.id = stageId;
		this.stageType = stageType;
		// A null operator is replaced by the default DataOperator, so stageOperator.apply never
		// hits null.
		this.stageOperator = (stageOperator == null ? DataOperator.<ClipboardPage>create() : stageOperator);
		this.nextStages = new ArrayList<>();
		this.metrics = new DataFlowStageMetrics(stageId, dataFlowStage);
		// Tracing is off until setDataFlowTracer replaces this tracer.
		this.tracer = new DataFlowRealTracer.DoNothingTracer();
		this.streamSource = false;
		// Called last so that the new stage is registered in its source's nextStages and its
		// supported operations are set up.
		setSource(source);
	}
	
	
	public String getId() {
		return id;
	}

	public DataFlowStage getInputStage() {
		return inputStage;
	}
	
	/**
	 * A null source leaves the links unchanged but still clears the supported operations. The loop
	 * follows source links up to the first stage whose source is not a stage: with A reading a
	 * table, B reading A and C reading B, C's inputStage is A.
	 */
	public void setSource(DataSet source) {
		if (source != null) {
			this.source = source;
			this.isInputStage = isInputStage(this);

			DataSet root = this;
			while (root instanceof DataFlowStage) {
				inputStage = (DataFlowStage) root;
				root = inputStage.source;
			}
			if (source instanceof DataFlowStage) {
				DataFlowStage dataFlowStage = (DataFlowStage)source;
				// Registering downstream here is what lets createInputSubscriber build the
				// subscriber tree from the upstream end.
				dataFlowStage.nextStages.add(this);
			}
		}
		// The check looks at the direct source, while the operation itself is built over the root
		// stage's source.
		if (canSupportBrowseByKeys(source)) {
			supportedOperations = ImmutableMap.<String, Operation<?>>builder()
					.put("BrowseByKeysOperation", createBrowseByKeysOperation(inputStage.source))
					.build();
		} else {
			supportedOperations = ImmutableMap.of();
		}
	}
	
	void setStreamable() {
		this.streamSource = true;
	}
	
	/**
	 * The operation is looked up under the name "BrowseByKeysOperation", the same key used in
	 * supportedOperations.
	 */
	private boolean canSupportBrowseByKeys(DataSet source) {
		return source != null 
				&& source.isSupported("BrowseByKeysOperation");
	}

	
	private boolean isInputStage(DataFlowStage stage) {
		return stage.source != null && !(stage.source instanceof DataFlowStage);
	}

	
	public DataSet getSource() {
		return source;
	}

	/**
	 * Delegates to the owning flow, so it needs setDataFlow to have been called first; getStatus
	 * below has the same requirement.
	 */
	public RuleKeys getDataFlowKeys() {
		return dataFlow.getDataFlowKeys();
	}
	
	public JobStatus getStatus() {
		return dataFlow.getMetrics().getStatus();
	}

	public boolean isSource() {
		return isInputStage;
	}

	public StageType getStageType() {
		return stageType;
	}
	
	private boolean isStreamSource() {
		return streamSource;
	}

	public DataFlowStageMetrics getMetrics() {
		return metrics;
	}

	void setDataFlow(DataFlow dataFlow) {
		this.dataFlow = dataFlow;
	}
	
	void setDataFlowTracer(DataFlowTracer dataFlowTracer) {
		this.tracer = dataFlowTracer;
	}

	/**
	 * Builds subscribers recursively from this stage downward. When the final stage is reached
	 * with a non-null resultSubscriber, that subscriber replaces all downstream stages; otherwise
	 * each next stage builds its own input subscriber. The stage operator wraps the output
	 * subscriber to form the processor, so whatever the processor emits reaches the output
	 * fan-out.
	 */
	StageInputSubscriber createInputSubscriber(DataSubscriber<ClipboardPage> resultSubscriber, DataFlowStage finalStage) {
		List<DataSubscriber<ClipboardPage>> nextSubscribers = new ArrayList<>();
		if (resultSubscriber != null && finalStage == this) {
			nextSubscribers.add(resultSubscriber);
		} else {
			for (DataFlowStage output : nextStages) {
				nextSubscribers.add(output.createInputSubscriber(resultSubscriber, finalStage));
			}
		}

		StageOutputSubscriber afterStageSubscriber = new StageOutputSubscriber(nextSubscribers);
		DataSubscriber<ClipboardPage> processor = stageOperator.apply(afterStageSubscriber);
		
		// Stream-source stages always get the simple tracker; other stages let their stage type
		// pick one.
		MetricTracker metricTracker =  (isStreamSource() ? new MetricTracker.SimpleMetricTracker() : stageType.getMetricsTracker(processor));
		inputSubscriber = new StageInputSubscriber(processor, metricTracker, afterStageSubscriber);
		
		// Closeable and AlertAware processors are registered with the current executor and flow,
		// so dataFlow must be set before this call.
		if (processor instanceof Closeable) {
			dataFlow.getCurrentFlowExecutor().registerCloseable((Closeable) processor);
		}
		if (processor instanceof AlertAware) {
			dataFlow.registerAlertAwareStage(id, (AlertAware) processor);
		}
		
		return inputSubscriber;
	}

	/**
	 * The returned operation delegates to the source's operation. Each read applies, in order: the
	 * error limit, resilience when a thread context exists, the per-key closures, key attachment
	 * on errors, and finally this stage's operator.
	 */
	protected BrowseByKeysOperation createBrowseByKeysOperation(DataSet source) {
		Preconditions.checkState(canSupportBrowseByKeys(source), "Cannot create browse by keys operation if this stages input is more than one stages");
		final BrowseByKeysOperation browseByKeysOperation = DataSets.browseByKeysOperation(source);
		return new BrowseByKeysOperation(OperationWithKeys.NO_KEYS) {

			private BrowseByKeysOperation delegate = browseByKeysOperation;

			@Override
			public DataObservable<ClipboardPage> readByKeys(LookupKeys keys) {
				// Only the keys definition of this single lookup is used to configure the limit
				// wrapper.
				DataObservable<ClipboardPage> observable = wrapWithLimit(delegate, keys.keysDefinition()).readByKeys(keys);
                // Resilience needs the flow thread context; without one the unwrapped observable
                // is used and a warning is logged.
                if (DataFlowThreadContext.get().isPresent()) {
					ResilientOperationContext<ClipboardPage> context = getOperationContext(observable);
					observable = DataFlowThreadContext.get().get().getResilienceStrategy().getResilientObservable(context);
				} else {
					log.warn("Unable to make [BrowseByKeys.readyByKeys] observable resilient as thread context is not available. Falling back to default observable.");
				}
				return observable.transform(new DataFlowStageClosure1x1(this, keys))
						.apply(attachKeysOnError(Collections.singletonList(keys))).apply(operator());
			}

			// The recovery handler holds the limited observable, so a recovery re-reads through
			// the same limit wrapper.
			private ResilientOperationContext<ClipboardPage> getOperationContext(DataObservable<ClipboardPage> observable) {
				return ResilientOperationContext
						.<ClipboardPage>secondarySourceContext()
						.onDataFlow(getDataFlowKeys())
						.onStage(DataFlowStage.this.getMetrics().getStageName())
						.withRecoveryHandler(new SecondarySourceRecoveryHandler<ClipboardPage>(observable))
						.build();
			}

			@Override
			public DataObservable<ClipboardPage> readByMultipleKeys(Collection<LookupKeys> multipleKeys) {
				// An empty key collection returns an empty observable at once and never reaches
				// the delegate.
				if (multipleKeys.isEmpty()) {
					return DataObservables.empty();
				}
				// The keys definition is taken from the first element only, so all keys in the
				// collection are expected to share it.
				LookupKeysDefinition keysDefinition = multipleKeys.iterator().next().keysDefinition();
				DataObservable<ClipboardPage> observable = wrapWithLimit(delegate, keysDefinition).readByMultipleKeys(multipleKeys);
				if (DataFlowThreadContext.get().isPresent()) {
					ResilientOperationContext<ClipboardPage> context = getOperationContext(observable);
					observable = DataFlowThreadContext.get().get().getResilienceStrategy().getResilientObservable(context);
				} else {
					log.warn("Unable to make [BrowseByKeys.readByMultipleKeys] observable resilient as thread context is not available. Falling back to default observable.");
				}
				return observable.transform(new DataFlowStageClosure1x2(this, keysDefinition))
						.apply(attachKeysOnError(multipleKeys)).apply(operator());
			}

			private DataOperator<ClipboardPage, ClipboardPage> attachKeysOnError(final Collection<LookupKeys> multipleKeys) {
				return new DataFlowStageClosure1x3(this, multipleKeys);
			}
			
			@Override
			public boolean isOptimiziedForMultipleKeys() {
				return delegate.isOptimiziedForMultipleKeys();
			}
			
			@Override
			public boolean canBeParallelized() {
				return delegate.canBeParallelized();
			}

			// Changes this operation in place by replacing its delegate and returns the same
			// object; a null argument falls back to the stage's internal metrics.
			@Override
			public BrowseByKeysOperation withMetrics(PerformanceMetrics metrics) {
				this.delegate = (BrowseByKeysOperation)delegate.withMetrics((metrics == null ? DataFlowStage.this.metrics.getInternalMetrics() : metrics));
				return this;
			}
			
			private DataOperator<ClipboardPage, ClipboardPage> operator(){
				return new DataFlowStageClosure1x4(DataFlowStage.this);
			}

			private BrowseByKeysOperation wrapWithLimit(BrowseByKeysOperation bbk, LookupKeysDefinition keysDefinition) {

				// The error limit is 3/2 of the compose KPI threshold using long division, so a
				// threshold of 100 gives 150 and a threshold of 5 gives 7.
				return BrowseByKeyLimits.<ClipboardPage>builder()
						.withBrowseByKeysOperation(bbk)
						.withErrorLimit(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_COMPOSE.getThreshold() * 3L / 2L)
						.withLookupKeysDefinition(keysDefinition)
						.withAlertDetails(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_COMPOSE, getDataFlowKeys(), id)
						.build();
			}
		};
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("name", id)
				.toString();
	}


	/**
	 * Batch trackers also report their batch size with the adjusted time; other trackers report
	 * time only.
	 */
	void updateExecutionTime() {
		if (inputSubscriber == null) {
			return;
		}
		if (inputSubscriber.metricTracker instanceof BatchStageMetricTracker) {
			long batchSize = ((BatchStageMetricTracker) inputSubscriber.metricTracker).getBatchSize();
			metrics.updateExecutionTime(inputSubscriber.metricTracker.getAdjustedTime(), batchSize);
		} else {
			metrics.updateExecutionTime(inputSubscriber.metricTracker.getAdjustedTime());
		}
	}

	// Accessor for the input stage, used by the browse-by-keys closures
	static DataFlowStage access$200(DataFlowStage stage) {
		return stage.inputStage;
	}

	/**
	 * Each stage type decides which metric tracker its input subscriber uses.
	 */
	enum StageType {
		PRIMARY_SOURCE {
			@Override
			MetricTracker getMetricsTracker(DataSubscriber<ClipboardPage> implementation) {
				return new PrimarySourceStageMetricTracker();
			}
		},
		SECONDARY_SOURCE {
			@Override
			MetricTracker getMetricsTracker(DataSubscriber<ClipboardPage> implementation) {
				return new SecondarySourceStageMetricTracker();
			}

		},
		STANDARD {
			@Override
			MetricTracker getMetricsTracker(DataSubscriber<ClipboardPage> implementation) {
				// A STANDARD stage whose processor is a DataFlowStageProcessor reuses that
				// processor's own tracker, so stage timing matches what the processor measures.
				if(implementation instanceof DataFlowStageProcessor) {
					DataFlowStageProcessor batchProcessor = (DataFlowStageProcessor) implementation;
					return batchProcessor.getMetricTracker();
				}
				return new StandardStageMetricTracker();
			}
		},
		ABSTRACT {
			@Override
			MetricTracker getMetricsTracker(DataSubscriber<ClipboardPage> implementation) {
				return new MetricTracker.SimpleMetricTracker();
			}
		};

		abstract MetricTracker getMetricsTracker(DataSubscriber<ClipboardPage> implementation);
	}
	
	/**
	 * Receives what the processor emits and hands it to downstream subscribers through the current
	 * flow executor. The completed and initialized flags make sure init and completion go
	 * downstream only once, even when called more than once.
	 */
	private class StageOutputSubscriber extends DataSubscriber<ClipboardPage> {
		private final AtomicBoolean completed;
		private final AtomicBoolean initialized;
		private final List<DataSubscriber<ClipboardPage>> nextStages;

		public StageOutputSubscriber(List<DataSubscriber<ClipboardPage>> nextStages) {
			this.nextStages = nextStages;
			this.completed = new AtomicBoolean();
			this.initialized = new AtomicBoolean();
		}

		@Override
		public void onInit(PublicAPI tools) {
			if (initialized.compareAndSet(false, true)) {
				for (DataSubscriber<ClipboardPage> nextStage : nextStages) {
					dataFlow.getCurrentFlowExecutor().doOnInit(nextStage);
				}
			}
		}
		@Override
		public void onNext(PublicAPI tools, ClipboardPage next) {
			if (log.isTraceEnabled()) {
				log.trace("Stage {} output:\n{}", DataFlowStage.this, next.getXML());
			}
			metrics.onRecordOut();
			// The flag starts out true only when there are downstream subscribers, so a stage with
			// no next subscribers never unsubscribes itself here. With two subscribers where only
			// one is still subscribed, the record is still forwarded.
			boolean allUnsubscribed = !nextStages.isEmpty();
			for (DataSubscriber<ClipboardPage> nextStage : nextStages) {
				if(nextStage.isSubscribed()) {
					allUnsubscribed = false;
					break;
				}
			}
			if (allUnsubscribed) {
				this.unsubscribe(tools);
				return;
			}
			dataFlow.getCurrentFlowExecutor().doOnNext(nextStages, next);
		}
		@Override
		public void onError(PublicAPI tools, Throwable t) {
			if (log.isTraceEnabled()) {
				log.trace("Stage {} output error", DataFlowStage.this, t);
			}
			tracer.stageError(tools, id, metrics.getStageName(), t);
			// An error without an attached input record is treated as a system failure when it
			// comes from a secondary source. Only on an input stage, and only when it is not such
			// a failure, does the error count as a consumed input record.
			boolean secondarySourceSystemFailure = stageType == StageType.SECONDARY_SOURCE && !isRecordError(t);
			if (isInputStage && !secondarySourceSystemFailure) {
				metrics.onRecordIn();
			}
			Throwable error = StageException.create(DataFlowStage.this, t);
			// StageException.create wraps the error for this stage; the error count goes up only
			// when isFirst holds for the wrapped error.
			if (StageException.isFirst(error)) {
				metrics.incrementErrorCount(t);			
			}
			// With no downstream subscribers, the error goes to the executor with a null target.
			if (nextStages.isEmpty()) {
				dataFlow.getCurrentFlowExecutor().doOnError(null, error);
			} else {
				for (DataSubscriber<ClipboardPage> nextStage : nextStages) {
					dataFlow.getCurrentFlowExecutor().doOnError(nextStage, error);
				}
			}
		}

		private boolean isRecordError(Throwable t) {
			return ExceptionWithInputRecord.getInputRecord(t).isPresent();
		}

		@Override
		public void onCompleted(PublicAPI tools) {
			if (completed.compareAndSet(false, true)) {
				if (log.isTraceEnabled()) {
					log.trace("Stage {} completed", DataFlowStage.this);
				}
				for (DataSubscriber<ClipboardPage> nextStage : nextStages) {					
					dataFlow.getCurrentFlowExecutor().doOnCompleted(nextStage);
				}
			}
		}

		/**
		 * True only when this subscriber has completed and every downstream StageInputSubscriber
		 * reports completion recursively; other subscribers, such as the result subscriber, count
		 * as completed.
		 */
		public boolean isAllCompleted() {
			if (completed.get()) {
				for (DataSubscriber<ClipboardPage> nextStage : nextStages) {
					if (nextStage instanceof StageInputSubscriber) {
						StageInputSubscriber beforeStageSubscriber = (StageInputSubscriber) nextStage;
						if (!beforeStageSubscriber.isAllCompleted()) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}		
	}
	
	/**
	 * Entry point of a stage: wraps the processor with guarded init, per-record metrics and
	 * tracing, and turns processor exceptions into StageExceptions sent through the executor. It
	 * takes part in pulses and flushes only when the processor implements those interfaces.
	 */
	class StageInputSubscriber extends DataSubscriber<ClipboardPage> implements PulseListener, FlushListener {
		private final DataSubscriber<ClipboardPage> processor;
		private final AtomicBoolean completed;
		private final AtomicBoolean initialized;
		private final MetricTracker metricTracker;
		private final StageOutputSubscriber stageOutputSubscriber;

		public StageInputSubscriber(DataSubscriber<ClipboardPage> implementation, MetricTracker metricTracker,
				StageOutputSubscriber stageOutputSubscriber) {
			this.processor = implementation;
			this.metricTracker = metricTracker;
			this.stageOutputSubscriber = stageOutputSubscriber;
			this.completed = new AtomicBoolean(false);
			this.initialized = new AtomicBoolean(false);
		}

		DataFlowStage getStage() {
			return DataFlowStage.this;
		}

		@Override
		public void onInit(PublicAPI tools) {
			if (initialized.compareAndSet(false, true)) {
				try {
					if (log.isTraceEnabled()) {
						log.trace("Stage {} onInit", DataFlowStage.this);
					}
					if (processor instanceof DataFlowStageProcessor) {
						((DataFlowStageProcessor) processor).setDataFlowStage(DataFlowStage.this);
					}

					// The output side is initialised before the processor, so downstream
					// subscribers are ready before the processor can emit anything.
					stageOutputSubscriber.onInit(tools);					
					processor.onInit(tools);
					metricTracker.onInit();
				} catch (Throwable t) {
					// Failures during init are reported as severe stage errors.
					dataFlow.getCurrentFlowExecutor().doOnError(this, StageException.createSevere(getStage(), t));
				} finally {
					// Listeners are registered in finally, so they are added even when init fails.
					if (processor instanceof PulseListener) {
						dataFlow.getCurrentFlowExecutor().addPulseListener(this);
					}
					if (processor instanceof FlushListener) {
						dataFlow.getCurrentFlowExecutor().addFlushListener(this);
					}
				}
			}
		}

		@Override
		public void onNext(PublicAPI tools, ClipboardPage next) {
			// If either this subscriber or the output side has been unsubscribed, this one
			// unsubscribes too and the record is dropped.
			if (isSubscribed() && stageOutputSubscriber.isSubscribed()) {
				if (log.isTraceEnabled()) {
					log.trace("Stage {} onNext:\n{}", DataFlowStage.this, next.getXML());
				}
				try {
					metricTracker.beforeRecordProcessing();
					metrics.onRecordIn();				
					tracer.beginStage(tools, next, id, metrics.getStageName());
					processor.onNext(tools, next);
				} catch (Throwable t) {
					// The failing record is attached to the error, so the output subscriber's
					// isRecordError sees it as a record error and not a system failure.
					ExceptionWithInputRecord error = new ExceptionWithInputRecord(t, next);
					dataFlow.getCurrentFlowExecutor().doOnError(this, StageException.create(getStage(), error));
				} finally {
					metricTracker.afterRecordProcessing();
					updateExecutionTime();
				}
			} else {
				this.unsubscribe(tools);
			}
		}

		@Override
		public void onError(PublicAPI tools, Throwable error) {
			if (log.isTraceEnabled()) {
				log.trace("Stage {} onError: {}", DataFlowStage.this, error);
			}
			// Errors go to the processor; if the processor itself throws, that exception is
			// logged, counted and traced but not passed on.
			try {
				processor.onError(tools, error);
			} catch (Throwable t) {
				log.warn("Bypassing exception in stage onError", t);
				metrics.incrementErrorCount(t);
				tracer.stageError(tools, id, metrics.getStageName(), t);
			}
		}

		@Override
		public void onCompleted(PublicAPI tools) {
			if (completed.compareAndSet(false, true)) {
				try {
					if (log.isTraceEnabled()) {
						log.trace("Stage {} onCompleted", DataFlowStage.this);
					}
					metricTracker.beforeOnCompleted();

					processor.onCompleted(tools);
				} catch (Throwable t) {
					dataFlow.getCurrentFlowExecutor().doOnError(this, StageException.create(getStage(), t));
					stageOutputSubscriber.onCompleted(tools);
				} finally {
					metricTracker.afterOnCompleted();
					updateExecutionTime();
					// Only the pulse listener is removed here.
					dataFlow.getCurrentFlowExecutor().removePulseListener(this);
				}
			}
		}
		
		@Override
		public void onPulse(PublicAPI tools, boolean force) {
			// Pulses that come before init are ignored. The cast is valid because this listener is
			// registered only for processors that implement PulseListener; onFlush follows the
			// same rule for FlushListener.
			if (initialized.get()) {
				metricTracker.beforePulse();
				try {					
					((PulseListener) processor).onPulse(tools, force);
				} catch (Throwable t) {
					dataFlow.getCurrentFlowExecutor().doOnError(this, StageException.create(getStage(), t));
				} finally {
					metricTracker.afterPulse();
					updateExecutionTime();
				}
			}
		}

		public boolean isAllCompleted() {
			return stageOutputSubscriber.isAllCompleted();
		}

		@Override
		public void onFlush(PublicAPI tools) {
			if (initialized.get()) {
				metricTracker.beforeFlush();
				try {					
					((FlushListener) processor).onFlush(tools);
				} catch (Throwable t) {
					dataFlow.getCurrentFlowExecutor().doOnError(this, StageException.create(getStage(), t));
				} finally {
					metricTracker.afterFlush();
					updateExecutionTime();
				}
			}
		}
		
		/**
		 * Hides the stage-level method of the same name, so the calls inside this subscriber
		 * report adjusted time without a batch size.
		 */
		void updateExecutionTime() {
			metrics.updateExecutionTime(metricTracker.getAdjustedTime());
		}
	}

}
