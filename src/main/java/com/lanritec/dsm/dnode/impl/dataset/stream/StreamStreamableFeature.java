/*
 * Marks a dataset as streamable over clipboard pages and carries a browse duration in
 * milliseconds.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.dataset.operation.features.StreamableFeature;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.concurrent.TimeUnit;

public class StreamStreamableFeature extends StreamableFeature<ClipboardPage> {
	private final long browseDuration;
	
	public StreamStreamableFeature() {
		super(true);
		// Zero when no duration is given.
		this.browseDuration = 0;
	}
	
	public StreamStreamableFeature(long duration, TimeUnit unit) {
		super(true);
		// Stored in milliseconds; for example, 5 with `SECONDS` gives 5000.
		this.browseDuration = unit.toMillis(duration);
	}

	public long getBrowseDuration() {
		return browseDuration;
	}

	@Override
	public StreamableFeature<ClipboardPage> stream() {
		// Returns itself, since this feature is already the streamable form.
		return this;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("browseDuration", browseDuration)
				.toString();
	}

}
