package com.lanritec.platform.search.infrastructure.srs;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/** A query response that contains JSON data abstracted as a {@code JsonNode} so that we can extract any arbitrary data. */
public class JsonNodeQueryResponse extends QueryResponse<JsonNode> {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");
}
