/*
 * Turns query content into the JSON request body sent to SRS. The envelope builder maps the
 * content to a QueryEnvelope, which Jackson serializes to a string that is logged at debug level
 * and returned. Any exception on the way, checked or not, is rethrown as the unchecked
 * SRSQueryGeneratorException.
 */
package com.lanritec.platform.search.searcher.saas.internal.query;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.internal.QueryGenerator;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.QueryEnvelopeBuilder;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.QueryEnvelope;

import javax.inject.Inject;

public class SAASQueryGenerator implements QueryGenerator<QueryContent, String> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper log = new LogHelper(SAASQueryGenerator.class);

  /**
   * One mapper per generator with default settings, reused across calls because it is never
   * reconfigured after construction.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final QueryEnvelopeBuilder queryEnvelopeBuilder;

  @Inject
  public SAASQueryGenerator(final QueryEnvelopeBuilder queryEnvelopeBuilder) {
    this.queryEnvelopeBuilder = queryEnvelopeBuilder;
  }

  @Override
  public String generateQuery(QueryContent content) {

    try {
      final QueryEnvelope queryEnvelope = queryEnvelopeBuilder.convert(content);
      final String query = moldQueryEnvelopeToJson(queryEnvelope);
      log.debug("Generated Query for SRS : %s", query);
      return query;
    } catch (final Exception e) {
      // The content's string form is appended to the message, so its toString decides what the
      // error shows.
      throw new SRSQueryGeneratorException(e,
        "Error while generating query for content: " + content);
    }
  }

  private String moldQueryEnvelopeToJson(QueryEnvelope queryEnvelope) throws JsonProcessingException {
    return objectMapper.writeValueAsString(queryEnvelope);
  }

}
