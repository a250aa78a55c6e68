/*
 * Builder that gathers a queue processor name, error pages, a processing time and a creation time,
 * then produces a delayed or a broken copy of a message. Both outputs go through copy. It
 * duplicates the item into the target class, strips its instance key and stream fields, sets the
 * name if one was given and appends every collected error page. The builder keeps its state, so
 * each later copy gets all the error pages added so far.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies a queue item into the delayed queue (to be taken again at its processing time) or into
 * the broken queue (to wait for a repair), with the error pages of its failure added to its
 * pzProcessingErrorDetails. The copy gets a new instance key when it is saved; the stream position
 * of the original does not go with it.
 */
class MessageCloneBuilderImpl implements MessageCloneBuilder {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final String DELAYED_ITEM_CLASS = "System-Message-QueueProcessor-DelayedItem";
	static final String BROKEN_ITEM_CLASS = "System-Message-QueueProcessor-BrokenItem";

	private final PublicAPI api;
	private final LogHelper log;
	/**
	 * Kept in the order added, and the same list feeds every copy this builder makes.
	 */
	private final List<ClipboardPage> errorPages = new ArrayList<>();
	private String queueProcessorName;
	private String processingTime;
	private String createDateTime;

	MessageCloneBuilderImpl(PublicAPI api, LogHelper log) {
		this.api = api;
		this.log = log;
	}

	@Override
	public MessageCloneBuilder withQueueProcessorName(String queueProcessorName) {
		this.queueProcessorName = queueProcessorName;
		return this;
	}

	@Override
	public MessageCloneBuilder addErrorPage(ClipboardPage errorPage) {
		errorPages.add(errorPage);
		return this;
	}

	@Override
	public MessageCloneBuilder withProcessingTime(String processingTime) {
		this.processingTime = processingTime;
		return this;
	}

	@Override
	public MessageCloneBuilder withCreateDateTime(String createDateTime) {
		this.createDateTime = createDateTime;
		return this;
	}

	@Override
	public ClipboardPage toDelayedMessage(ClipboardPage message) {
		ClipboardPage delayed = copy(DELAYED_ITEM_CLASS, message);
		// A delayed copy is always marked SCHEDULED. Its processing time is set only when one was
		// given.
		delayed.putString("pyItemStatus", "SCHEDULED");
		if (processingTime != null) {
			delayed.putString("pzTimeForProcessing", processingTime);
		}
		return delayed;
	}

	@Override
	public ClipboardPage toBrokenMessage(ClipboardPage message) {
		ClipboardPage broken = copy(BROKEN_ITEM_CLASS, message);
		// Without an explicit creation time, the broken copy is stamped with the current time.
		broken.putString("pxCreateDateTime", createDateTime != null ? createDateTime : api.getDateTimeUtils().getCurrentTimeStamp());
		return broken;
	}

	private ClipboardPage copy(String itemClass, ClipboardPage message) {
		ClipboardPage page = api.createPage(itemClass, "");
		page.putAll(message, (byte) 0);
		// Removing the key makes the save assign a new one instead of overwriting the original
		// item.
		page.remove("pzInsKey");
		// The stream position and partition belong to the original item and are not carried into
		// the copy.
		page.remove("pxStreamPosition");
		page.remove("pxStreamPartition");
		if (queueProcessorName != null) {
			page.putString("pzQueueProcessorName", queueProcessorName);
		}
		for (ClipboardPage errorPage : errorPages) {
			page.getProperty("pzProcessingErrorDetails").add(errorPage);
		}
		if (log.isDebugEnabled()) {
			log.debug("Queue item %s copied to %s", message.getStringIfPresent("pzMessageID"), itemClass);
		}
		return page;
	}
}
