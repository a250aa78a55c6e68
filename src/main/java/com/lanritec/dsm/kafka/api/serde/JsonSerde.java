/*
 * Converts clipboard pages to JSON bytes and back through two ClipboardPageJsonConverter
 * instances. The serializer uses the WRITE date-time strategy and the deserializer uses IGNORE.
 * configure must supply a non-blank classname before deserialize, which builds pages of that
 * class; serialize does not need it.
 */
package com.lanritec.dsm.kafka.api.serde;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.util.ClipboardPageJsonConverter;
import com.lanritec.dsm.dnode.util.ClipboardPageSerializer;
import com.lanritec.dsm.kafka.impl.serde.ConfiguredPegaSerde;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.kafka.serde.PegaSerde;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonSerde implements PegaSerde {
	
	private String className = null;

	private final ClipboardPageSerializer deserializer;
	
	private final ClipboardPageSerializer serializer = new ClipboardPageJsonConverter(ClipboardPageJsonConverter.UpdateDateTimeStrategy.WRITE);

	public JsonSerde() {
		deserializer = new ClipboardPageJsonConverter(ClipboardPageJsonConverter.UpdateDateTimeStrategy.IGNORE);
	}

	public static PegaSerde create() {
		return ConfiguredPegaSerde.create(new JsonSerde());
	}

	@Override
	public void configure(PublicAPI tools, Map<String, ?> configs) {
		// The first check rejects a missing key and the second a blank value; both throw
		// IllegalArgumentException with the same message.
		Preconditions.checkArgument(configs.containsKey("classname"), "ClassName is not configured");
		Preconditions.checkArgument(StringUtils.isNotBlank(configs.get("classname").toString()), "ClassName is not configured");
		this.className = configs.get("classname").toString();
	}

	@Override
	public byte[] serialize(PublicAPI tools, ClipboardPage clipboardPage) {
		return serializer.getPageBytes((ClipboardPageAPI)clipboardPage);
	}

	@Override
	public ClipboardPage deserialize(PublicAPI tools, byte[] data) {
		// className stays null until configure succeeds, and that value is what the converter
		// receives.
		return deserializer.createPage(tools, data, className);
	}
}
