/*
 * Supplies this storage path's unstructured-data converter. Its convert method ignores the
 * clipboard page, the entity and the property converter, and reports that no extra JSON is
 * produced.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter;

import java.util.Optional;

import org.json.simple.JSONObject;

public class PegaBIUnstructuredDataConverter implements UnstructuredDataConverter {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public Optional<JSONObject> convert(
      ClipboardPage clipboardPage,
      IndexableEntity indexableEntity,
      ClipboardPropertyToValueConverter clipboardPropertyToValueConverter) {
    // Optional.empty() is returned for every input, so callers always get no unstructured JSON
    // object from this converter.
    return Optional.empty();
  }
}
