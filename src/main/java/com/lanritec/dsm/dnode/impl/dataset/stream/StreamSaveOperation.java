/*
 * Saves clipboard pages to a stream. `save` returns an observable whose emitter times the whole
 * save, serializes each page and its key into records, and publishes them in one batch. The batch
 * goes out through the publisher held by `StreamServicePublisherFeature`, and each page's
 * `SaveResult` reaches the subscriber before completion. Pages that fail to serialize are reported
 * as non-retryable and left out of the batch. A failure to create the publisher or to send
 * invalidates the cached publisher, so a later save builds a new one. `Builder` collects the
 * settings and creates the publisher feature unless one was copied from another operation.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveResult;
import com.lanritec.dsm.dnode.api.dataset.operation.features.MetricsFeature;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamConfig;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataset.kafka.metrics.KafkaSaveMetrics;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.PublisherMessage;
import com.lanritec.fnx.stream.api.SendMessagesResult;
import com.lanritec.fnx.stream.api.SendResult;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.kafka.serde.PegaSerde;
import com.lanritec.platform.metrics.Tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.common.errors.RetriableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamSaveOperation extends SaveOperation {
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamSaveOperation.class);
	private final String className;
	private final ImmutableList<String> keys;
	private final StreamConfig streamConfig;
	private final PegaSerde serde;

	/**
	 * Passed only to the metrics builder in `getSaveMetrics`.
	 */
	private final long sla;
	
	public StreamSaveOperation(Builder builder) {
		super();
		this.className = builder.className;
		this.keys = builder.keys;
		this.serde = builder.serde;
		this.sla = builder.sla;
		this.streamConfig = builder.streamConfig;

		// `getSaveMetrics` calls `get()` on this feature, so it must be registered here.
		addFeature(new MetricsFeature(PerformanceMetrics.NonMeasuringMetrics.INSTANCE));
		// `build()` never leaves this null, and `save` calls `get()` on it without a check.
		addFeature(builder.streamServicePublisherFeature);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(StreamSaveOperation anotherSaveOperation) {
		return new Builder(anotherSaveOperation);
	}

	public String getClassName() {
		return className;
	}
	public ImmutableList<String> getKeys() {
		return keys;
	}

	@Override
	public DataObservable<SaveResult> save(Collection<ClipboardPage> pages) {
		return DataObservables.create((DataEmitter<SaveResult>) (tools, subscriber) -> {
			KafkaSaveMetrics metrics = getSaveMetrics();
			metrics.timeSave(pages.size(), () -> doSave(tools, pages, metrics, subscriber));
		});
	}

	private void doSave(PublicAPI tools, Collection<ClipboardPage> pages, KafkaSaveMetrics metrics, DataSubscriber<SaveResult> subscriber) {
		// Serialization is timed on its own; pages that fail here have already been reported to
		// the subscriber.
		List<RecordToSave> records = metrics.timeSerialization(pages.size(), () -> convertInputToRecords(tools, pages, metrics, subscriber));
		// If the input was empty or every page failed to serialize, the subscriber completes
		// without any publisher being created or used.
		if (!records.isEmpty()) {
			save(tools, records, subscriber);
		} else {
			subscriber.onCompleted(tools);
		}
	}

	private void save(PublicAPI tools, List<RecordToSave> recordsToSave, DataSubscriber<SaveResult> subscriber) {
		StreamServicePublisherFeature publisherFeature = feature(StreamServicePublisherFeature.class).get();
		Publisher publisher;

		// A failure to obtain the publisher marks every record as retryable, because nothing was
		// sent.
		try {
			publisher = publisherFeature.getPublisher();
		} catch (Exception e) {
			LOGGER.debug("Failed to create publisher.", e);
			publisherFeature.invalidatePublisher();
			for (RecordToSave record : recordsToSave) {
				subscriber.onNext(tools, record.failed(e, true));
			}
			subscriber.onCompleted(tools);
			return;
		}

		// Messages keep the order of `recordsToSave`; the loop below pairs each result with its
		// record by that index.
		List<PublisherMessage> messages = new ArrayList<>(recordsToSave.size());
		for (RecordToSave record : recordsToSave) {
			messages.add(
					PublisherMessage.create()
							.withPayload(record.data)
							.withKey(record.key)
			);
		}

		SendMessagesResult sendMessagesResult;
		try {
			// Blocks until the whole batch has a result; a failed future fails every record as
			// retryable.
			sendMessagesResult = publisher.send(messages).get();
		} catch (Exception e) {
			LOGGER.debug("Failed to send messages.", e);
			publisherFeature.invalidatePublisher();
			for (RecordToSave record : recordsToSave) {
				subscriber.onNext(tools, record.failed(e, true));
			}
			subscriber.onCompleted(tools);
			return;
		}

		for (int i = 0; i < recordsToSave.size(); i++) {
			RecordToSave record = recordsToSave.get(i);
			// This assumes the results list has one entry per message, in send order.
			SendResult sendResult = sendMessagesResult.getResults().get(i);
			if (sendResult.wasSuccessful()) {
				subscriber.onNext(tools, record.succeed());
			} else {
				// One failed message drops the cached publisher, but the remaining results are
				// still reported.
				publisherFeature.invalidatePublisher();
				subscriber.onNext(tools, record.failed(sendResult.getException(), canRetry(sendResult.getException())));
			}
		}

		subscriber.onCompleted(tools);
	}

	private List<RecordToSave> convertInputToRecords(
			PublicAPI tools,
			Collection<ClipboardPage> input,
			KafkaSaveMetrics metrics,
			DataSubscriber<SaveResult> subscriber) {
		// Holds only the pages that serialized; failed pages never get a record.
		List<RecordToSave> records = new ArrayList<>(input.size());
		for (ClipboardPage page : input) {
			try {
				byte[] data = serde.serialize(tools, page);
				byte[] key = extractKey(page);
				records.add(new RecordToSave(page, data, key));
				// The size is noted only after both data and key were built.
				metrics.noteRecordSize(data.length);
			} catch (Throwable e) {
				subscriber.onNext(tools, SaveResult.failed(page, e, false));
			}
		}
		return records;
	}

	private byte[] extractKey(ClipboardPage page) {
		// Without keys the message is sent with a null key.
		if (keys == null || keys.isEmpty()) {
			return null;
		}

		// The key is the UTF-8 bytes of each key property, concatenated in list order with no
		// separator. For example, keys [a, b] with values "12" and "3" give the bytes of "123".
		ByteArrayDataOutput bos = ByteStreams.newDataOutput();
		for (String key : keys) {
			bos.write(page.getString(key).getBytes(Charsets.UTF_8));
		}
		return bos.toByteArray();
	}

	/**
	 * Registered under "datasets.stream." plus the stream name, for example
	 * "datasets.stream.orders". The supplier builds new metrics with this operation's sla only
	 * when none is registered under that name.
	 */
	public KafkaSaveMetrics getSaveMetrics() {
		MetricsFeature metrics = feature(MetricsFeature.class).get();
		return metrics.registerIfAbsent("datasets.stream." + streamConfig.getStreamName(), Tags.noTags(),
				() -> KafkaSaveMetrics.builder().sla(sla));
	}

	private boolean canRetry(Throwable t) {
		// `indexOfType` walks the throwable and its cause chain, matching subclasses too; a
		// non-negative index means a retriable Kafka error was found.
		return ExceptionUtils.indexOfType(t, RetriableException.class) >= 0;
	}

	/**
	 * Keeps the source page beside its serialized payload and key, so send outcomes can be turned
	 * into per-page results.
	 */
	private static class RecordToSave {
		private final ClipboardPage page;
		private final byte[] data;
		private final byte[] key;

		private RecordToSave(ClipboardPage page, byte[] data, byte[] key) {
			this.page = page;
			this.data = data;
			this.key = key;
		}

		SaveResult succeed() {
			return SaveResult.succeed(page);
		}

		SaveResult failed(Throwable exception, boolean canBeRetried) {
			return SaveResult.failed(page, exception, canBeRetried);
		}
	}

	public static class Builder {
        private String className;
        private StreamConfig streamConfig;
        private StreamAPI streamAPI;
        private ImmutableList<String> keys;
        private PegaSerde serde;
        private DeliveryStrategy deliveryStrategy;
        private long sla;
        private StreamServicePublisherFeature streamServicePublisherFeature;

		public Builder() {
			// A new builder defaults to at-least-once delivery.
			this.deliveryStrategy = DeliveryStrategy.AtLeastOnce;
		}

		/**
		 * Neither `streamAPI` nor `deliveryStrategy` is copied, so they are used only if the
		 * source operation had no publisher feature and `withStreamAPI` is called.
		 */
		public Builder(StreamSaveOperation saveOperation) {
			this.className = saveOperation.className;
			this.keys = saveOperation.keys;
			this.serde = saveOperation.serde;
			this.sla = saveOperation.sla;
			this.streamConfig = saveOperation.streamConfig;
			// The copy shares the same feature instance, and with it the cached publisher.
			this.streamServicePublisherFeature = saveOperation.feature(StreamServicePublisherFeature.class).orNull();
		}

		public Builder withClassName(String className) {
			this.className = className;
			return this;
		}
		public Builder withStreamConfig(StreamConfig streamConfig) {
			this.streamConfig = streamConfig;
			return this;
		}
		public Builder withDeliveryStrategy(DeliveryStrategy deliveryStrategy) {
			this.deliveryStrategy = deliveryStrategy;
			return this;
		}
		public Builder withKeys(ImmutableList<String> keys) {
			this.keys = keys;
			return this;
		}
		public Builder withSla(long sla) {
			this.sla = sla;
			return this;
		}

		public StreamSaveOperation build() {
			// Throws `IllegalArgumentException` when the class name is null, empty or whitespace.
			Preconditions.checkArgument(StringUtils.isNotBlank(className));
			Preconditions.checkNotNull(serde);

			// `streamAPI` and `streamConfig` are required only when no feature was copied in.
			if (streamServicePublisherFeature == null) {
				Preconditions.checkNotNull(streamAPI);
				Preconditions.checkNotNull(streamConfig);
				streamServicePublisherFeature = new StreamServicePublisherFeature(streamAPI, deliveryStrategy, streamConfig);
			}

			return new StreamSaveOperation(this);
		}
		
		public Builder withStreamAPI(StreamAPI streamAPI) {
			this.streamAPI = streamAPI;
			return this;
		}
		public Builder withSerde(PegaSerde serde) {
			this.serde = serde;
			return this;
		}
	}
}
