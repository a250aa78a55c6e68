/*
 * Serializes clipboard pages as their native stream form and rebuilds pages from those bytes;
 * create wraps an instance in ConfiguredPegaSerde. serialize refuses any page that cannot be
 * streamed directly, and deserialize checks the stream version before adopting the bytes into a
 * fresh page. Both methods turn InvalidStreamError into the matching ClipboardPageSerializer
 * exception, so callers see one kind of failure per direction.
 */
package com.lanritec.dsm.kafka.api.serde;

import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.dsm.dnode.util.ClipboardPageSerializer;
import com.lanritec.dsm.kafka.impl.serde.ConfiguredPegaSerde;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamVersionInfo;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.kafka.serde.PegaSerde;

import java.util.Map;

public class ClipboardPageStreamSerde implements PegaSerde {
	
	public static PegaSerde create() {
		return ConfiguredPegaSerde.create(new ClipboardPageStreamSerde());
	}

	@Override
	public void configure(PublicAPI tools, Map<String, ?> configs) {
		// no configuration needed
	}

	@Override
	public byte[] serialize(PublicAPI tools, ClipboardPage clipboardPage) {
		// The cast assumes every page passed in implements ClipboardPageAPI.
		ClipboardPageAPI page = (ClipboardPageAPI) clipboardPage;
		try {
			if(!page.isSerializableByDirectStream()) {
				throw new ClipboardPageSerializer.SerializationException("Cannot serialize the page");
			}
			return page.getStreamForm();
		} catch (InvalidStreamError er) {
			throw new ClipboardPageSerializer.SerializationException(er);
		}
	}

	@Override
	public ClipboardPage deserialize(PublicAPI tools, byte[] data) {
		try {
			// An unsupported version fails early, and the message includes the version read from
			// the data.
			if(!StorageStreamVersionInfo.isValidStreamVersion(data)){
				throw new ClipboardPageSerializer.DeserializationException(String.format("Unable to deserialize stream version [%s].", StorageStreamVersionInfo.getStreamVersion(data)));
			} 
			// The new page is created through the regular API with an empty class and an empty
			// name; adoptStreamForm then replaces its content with the stream, class included.
			PegaAPI aTools = ClipboardPageAdapter.getRegularAPI((PegaAPI) tools);
			ClipboardPage page = aTools.createPage("", "");
			((ClipboardPageAPI)page).adoptStreamForm(data);
			return page;
		} catch (InvalidStreamError er) {
			throw new ClipboardPageSerializer.DeserializationException(er);
		}
	}
}
