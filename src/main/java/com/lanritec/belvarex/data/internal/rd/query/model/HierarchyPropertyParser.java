/*
 * Splits a dotted property reference into its levels. Segments are cut on '.', empty ones are
 * dropped and the rest are trimmed, then each becomes a HierarchyPropertyRq whose optional
 * subscript comes from parentheses. For example ".A.B(INDEX)" yields A, then B with subscript
 * INDEX, and the result is an immutable list.
 */
package com.lanritec.belvarex.data.internal.rd.query.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

class HierarchyPropertyParser implements Function<String, List<HierarchyPropertyRq>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Function<String, HierarchyPropertyRq> propertyTransform = new Transformation();

  @Override
  public List<HierarchyPropertyRq> apply(String request) {
    Preconditions.checkArgument(StringUtils.isNotBlank(request));

    return ImmutableList.copyOf(StreamSupport.stream(splitRequest(request).spliterator(), false)
            .map(propertyTransform)
            .collect(Collectors.toList()));
  }

  private Iterable<String> splitRequest(String request) {
    return Splitter.on('.').omitEmptyStrings().trimResults().split(request);
  }

  private static class Transformation implements Function<String, HierarchyPropertyRq> {

    @Override
    public HierarchyPropertyRq apply(String propertyRequest) {
      int indexStart = propertyRequest.indexOf('(');
      if (indexStart == -1) {
        return new HierarchyPropertyRq(propertyRequest);
      } else {
        // A segment that starts with '(' has no name and is rejected.
        Preconditions.checkArgument(indexStart > 0);
        int indexEnd = propertyRequest.indexOf(')');
        // This rejects a missing ')' (index -1) or a ')' that comes before '(', and any text after
        // ')' is dropped, so "B(1)x" gives B with subscript 1. Splitting on '.' runs first, so
        // "B(x.y)" yields the segment "B(x" and fails here.
        Preconditions.checkArgument(indexEnd > indexStart);
        return new HierarchyPropertyRq(propertyRequest.substring(0, indexStart), propertyRequest.substring(indexStart + 1, indexEnd));
      }
    }
  }
}
