/*
 * Parses a JSON string into an instance of the requested class using a new Jackson ObjectMapper on
 * each call, and turns any IOException into an unchecked QueryResponseParsingException that keeps
 * the original cause.
 */
package com.lanritec.platform.search.internal.saas.graphql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.infrastructure.srs.QueryResponseBuilder;

import java.io.IOException;

public class QueryResponseBuilderImpl<T> implements QueryResponseBuilder<T> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public T buildResponse(String json, Class<T> parseToType) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, parseToType);
    } catch (IOException exception) {
      throw new QueryResponseParsingException("Cannot parse string into JSON object.", exception);
    }
  }
}
