/*
 * Contract for turning a clipboard page of an indexable entity into a JSON document, using the
 * supplied converter for property values; an empty Optional means no document was produced.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Optional;

import org.json.simple.JSONObject;

public interface UnstructuredDataConverter {

    String VERSION = ModuleVersion.register("$Id:$");

    Optional<JSONObject> convert(final ClipboardPage sourcePage,
                                 final IndexableEntity indexableEntity,
                                 final ClipboardPropertyToValueConverter converter);
}
