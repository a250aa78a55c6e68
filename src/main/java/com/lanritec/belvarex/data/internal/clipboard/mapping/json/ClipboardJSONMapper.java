/*
 * Connects the clipboard to JSON. Each deserialize call creates a fresh ClipboardJSONDeserializer
 * that fills a page or property from a Reader, and each serialize call creates a fresh
 * ClipboardJSONSerializer that writes a page or property to a Writer. The overloads that take an
 * EntityMap pass it to the worker cast to EntityMapImpl, so the map must be of that class or a
 * subclass. No state is kept between calls, since every worker is local to its call.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping.json;

import com.lanritec.belvarex.data.internal.clipboard.mapping.EntityMapBuilderImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.EntityMapImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder;

import java.io.Reader;
import java.io.Writer;

/**
 * This class is responsible for initiating the process of
 * serializing a Clipboard to JSON data, and deserializing JSON data into
 * a Clipboard, optionally using an entity map.
 *
 */
public class ClipboardJSONMapper implements ClipboardDataStreamMapper
{
    /**
     * Registers the module version string once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");

    @Override
    public void deserialize(ClipboardPage page, Reader dataStream) {
      ClipboardJSONDeserializer deserializer = new ClipboardJSONDeserializer();
      deserializer.populateClipboardPage(page, dataStream);
    }

    @Override
    public void deserialize(ClipboardProperty property, Reader dataStream) {
      ClipboardJSONDeserializer deserializer = new ClipboardJSONDeserializer();
      deserializer.populateClipboardProperty(property, dataStream);
    }

    @Override
    public void deserialize(ClipboardPage page, Reader dataStream, EntityMap map) {
      // The overloads without a map use the worker's no-argument constructor instead.
      ClipboardJSONDeserializer deserializer = new ClipboardJSONDeserializer((EntityMapImpl)map);
      deserializer.populateClipboardPage(page, dataStream);
    }

    @Override
    public void deserialize(ClipboardProperty property, Reader dataStream, EntityMap map) {
      ClipboardJSONDeserializer deserializer = new ClipboardJSONDeserializer((EntityMapImpl)map);
      deserializer.populateClipboardProperty(property, dataStream);
    }

    @Override
    public EntityMapBuilder getEntityMapBuilder() {
      // Returns a new builder on every call, so callers never share one.
      return new EntityMapBuilderImpl();
    }

    @Override
    public void serialize(ClipboardPage page, Writer dataStreamTarget) {
      ClipboardJSONSerializer serializer = new ClipboardJSONSerializer();
      serializer.writePageAsJSON(page, dataStreamTarget);
    }

	@Override
	public void serialize(ClipboardProperty property, Writer dataStreamTarget) {
	  ClipboardJSONSerializer serializer = new ClipboardJSONSerializer();
      serializer.writePropertyAsJSON(property, dataStreamTarget);
	}

	@Override
	public void serialize(ClipboardPage page, Writer dataStreamTarget, EntityMap map) {
  	  ClipboardJSONSerializer serializer = new ClipboardJSONSerializer((EntityMapImpl)map);
      serializer.writePageAsJSON(page, dataStreamTarget);
	}

	@Override
	public void serialize(ClipboardProperty property, Writer dataStreamTarget, EntityMap map) {
  	  ClipboardJSONSerializer serializer = new ClipboardJSONSerializer((EntityMapImpl)map);
      serializer.writePropertyAsJSON(property, dataStreamTarget);
	}

}
