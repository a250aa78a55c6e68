/*
 * Parses the JSON data of an SRS query response into DataInstance records and copies the errors
 * across unchanged. Hits are read from the array at search.instances. Each object hit becomes one
 * DataInstance: its scalar fields are stored as text, and its object or array fields become
 * embedded instances, built recursively. Arrays are turned into instances keyed by their 1-based
 * positions.
 */
package com.lanritec.platform.search.searcher.saas.internal.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.infrastructure.srs.QueryResponse;
import com.lanritec.platform.search.saas.packaging.DataInstance;
import com.lanritec.platform.search.saas.packaging.InstanceValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the search query model {@link QueryResponse} from the raw HTTP response.
 *
 */
@Deprecated
public class SAASQueryResponseBuilderImpl implements SAASResponseBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public QueryResponse<List<DataInstance>> buildResponse(QueryResponse<JsonNode> jsonNodeQueryResponse) {
    QueryResponse<List<DataInstance>> queryResponse = new QueryResponse<>();
    final List<DataInstance> dataInstances = mapToDataInstances(jsonNodeQueryResponse.getData());
    queryResponse.setData(dataInstances);
    queryResponse.setErrors(jsonNodeQueryResponse.getErrors());
    return queryResponse;
  }

  private List<DataInstance> mapToDataInstances(JsonNode data) {
    // No data yields an empty immutable list, so buildResponse always sets a non-null data list.
    if (null == data) {
      return ImmutableList.of();
    }
    final List<JsonNode> rawHits = flatResults(data);
    return findDataInstances(rawHits);
  }

  private List<JsonNode> flatResults(JsonNode data) {
    // path() returns a missing node instead of null, so absent search or instances keys fall
    // through to the empty result.
    final JsonNode instances = data.path("search").path("instances");
    if (!instances.isMissingNode() && instances.isArray()) {
      List<JsonNode> searchHits = new ArrayList<>();
      instances.elements().forEachRemaining(searchHits::add);
      return searchHits;
    }
    return ImmutableList.of();
  }

  private List<DataInstance> findDataInstances(List<JsonNode> rawHits) {
    final List<DataInstance> hits = new LinkedList<>();
    for (JsonNode jsonObject : rawHits) {
      // Only object hits are kept; scalar, null or array entries in instances are dropped
      // silently.
      if (JsonNodeType.OBJECT == jsonObject.getNodeType()) {
        hits.add(buildDataInstanceQuery(jsonObject).build());
      }
    }
    return hits;
  }

  private DataInstance.Builder buildDataInstanceQuery(JsonNode jsonObject) {
    DataInstance.Builder builder = DataInstance.builder();
    jsonObject.fields().forEachRemaining(entry -> {
      // Value nodes include JSON null, which asText renders as "null"; numbers and booleans
      // likewise become their text form.
      if (entry.getValue().isValueNode()) {
        builder.add(entry.getKey(), entry.getValue().asText());
      } else {
        builder.add(entry.getKey(), buildEmbededHitValue(entry.getValue()));
      }
    });
    return builder;
  }

  private InstanceValue.EmbededBuilder buildEmbededHitValue(JsonNode value) {
    if (value.isArray()) {
      DataInstance.Builder arrayBuilder = DataInstance.builder();
      int key = 0;
      for (Iterator<JsonNode> elements = value.elements(); elements.hasNext(); key++) {
        // Nested arrays recurse to any depth; a scalar element is stored as its text form.
        JsonNode element = elements.next();
        if (element.isValueNode()) {
          // Keys are 1-based: ["a", {"x": 1}] gives "1" -> "a" and "2" -> an embedded instance
          // with x -> "1".
          arrayBuilder.add(Integer.toString(key+1), element.asText());
        } else {
          InstanceValue.EmbededBuilder builder = buildEmbededHitValue(element);
          arrayBuilder.add(Integer.toString(key+1), builder);
        }
      }
      return InstanceValue.embeded().fromDataInstanceBuilder(arrayBuilder);
    }
    // Any non-array node reaching this point is treated as an object, and its fields are mapped
    // like those of a top-level hit.
    DataInstance.Builder embeddedPropertiesBuilder = buildDataInstanceQuery(value);
    return InstanceValue.embeded().fromDataInstanceBuilder(embeddedPropertiesBuilder);
  }

}
