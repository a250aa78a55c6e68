/*
 * Converts each DataInstance of a parsed SRS response into a SearchResult, made of a flat property
 * map plus a list of flat maps for embedded entries. The flat maps start empty and are filled only
 * by the injected postprocessors, each of which is given the instance and its pxObjClass value.
 * Embedded entries are taken only from first-level embedded fields named in the metadata's embed
 * limits. Each field is capped by its limit's size.
 */
package com.lanritec.platform.search.searcher.saas.internal.query;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.infrastructure.srs.QueryResponse;
import com.lanritec.platform.search.saas.packaging.DataInstance;
import com.lanritec.platform.search.saas.packaging.InstanceValue;
import com.lanritec.platform.search.saas.packaging.ResultSetPostprocessor;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.ResponseMetadata;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Converts the {@link QueryResponse} model to a legacy representation - {@link SearchResult}.
 *
 */
@Deprecated
public class SAASQueryResponseConverterImpl implements SAASQueryResponseConverter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<ResultSetPostprocessor> postprocessors;

  @Inject
  public SAASQueryResponseConverterImpl(Set<ResultSetPostprocessor> postProcessors) {
    // Copied into an immutable set, so later changes to the injected set do not affect conversion;
    // iteration follows the source set's order.
    this.postprocessors = ImmutableSet.copyOf(postProcessors);
  }

  @Override
  public List<SearchResult> convert(QueryResponse queryResponse, ResponseMetadata metadata) {
    // Unchecked cast: the data must already be a list of DataInstance, as produced by the response
    // builder.
    List<DataInstance> dataInstances = (List<DataInstance>) queryResponse.getData();
    return dataInstances.stream().map((it) -> convert(it, metadata)).collect(Collectors.toList());
  }

  private SearchResult convert(DataInstance dataInstance, ResponseMetadata metadata) {
    final StringMap simpleResults = convertFlatResults(dataInstance);
    return new SearchResult(simpleResults, convertEmbeds(dataInstance, metadata));
  }

  private StringMap convertFlatResults(DataInstance dataInstance) {
    final StringMap simpleResults = new HashStringMap();
    // Null when the instance has no pxObjClass field; postprocessors then receive a null class
    // name.
    final String className = getClassName(dataInstance);
    applyResultSetPostprocessing(className, dataInstance, simpleResults);
    return simpleResults;
  }

  private List<StringMap> convertEmbeds(DataInstance dataInstance, ResponseMetadata metadata) {
    final LinkedList<StringMap> nestedResults = new LinkedList<>();
    final Map<String, DataInstance> firstLevelEmbedsByName = getEmbedsByName(dataInstance);

    final Map<String, SlicingInfo> embedLimitByName = metadata.getEmbedLimitByName();
    for (Map.Entry<String, DataInstance> embed : firstLevelEmbedsByName.entrySet()) {
      final SlicingInfo embedLimit = embedLimitByName.get(embed.getKey());
      // Embedded fields without a limit entry in the metadata are skipped entirely.
      if (null != embedLimit) {
        // All named embeds append to the same list, so results from several fields end up in one
        // flat list in map iteration order.
        convertEmbeds(embed.getValue(), nestedResults, embedLimit);
      }
    }
    return nestedResults;
  }

  private Map<String, DataInstance> getEmbedsByName(DataInstance dataInstance) {
    return dataInstance.getResponseFields().entrySet().stream().filter((it) -> it.getValue().isEmbeded())
      .collect(Collectors.toMap(Map.Entry::getKey, (it) -> it.getValue().getEmbeded()));
  }

  private StringMap convertEmbeds(DataInstance dataInstance, List<StringMap> resultsAppender,
                                SlicingInfo embedsLimit) {
    int numberOfEmbeds = 0;
    for (InstanceValue value : dataInstance.getResponseFields().values()) {
      // Only embedded values count toward the limit. With size 2 and embedded entries 1, 2 and 3,
      // the first two in iteration order are appended and the rest are ignored.
      if (value.isEmbeded() && numberOfEmbeds < embedsLimit.getSize()) {
        resultsAppender.add(convertFlatResults(value.getEmbeded()));
        numberOfEmbeds++;
      }
    }
    return convertFlatResults(dataInstance);
  }

  private void applyResultSetPostprocessing(String className, DataInstance dataInstance, StringMap simpleResults) {
    for (ResultSetPostprocessor postprocessor : postprocessors) {
      postprocessor.postprocessResultSet(className, dataInstance, simpleResults);
    }
  }

  private String getClassName(DataInstance dataInstance) {
    InstanceValue value = dataInstance.getResponseFields().get("pxObjClass");
    if (null != value) {
      return value.getResponseFieldValue();
    }
    return null;
  }
}
