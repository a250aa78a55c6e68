/*
 * Builds response metadata from query content by mapping each nested query's path to that nested
 * query's slicing info, so a nested result can later be looked up by its path.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.packaging;

import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.converter.Converter;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.Map;
import java.util.stream.Collectors;

public class ResponseMetaDataConverter implements Converter<QueryContent, ResponseMetadata> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public ResponseMetadata convert(QueryContent from) {
    return new ResponseMetadata(getEmbedsLimitByName(from));
  }

  private Map<String, SlicingInfo> getEmbedsLimitByName(QueryContent queryContent) {
    return queryContent.getNestedContent().stream()
      .collect(Collectors.toMap(QueryContent.NestedQueryContent::getQueryPath, it -> it.getQueryContent().getSlicingInfo()));
  }

}
