/*
 * Stands in for the remote indexing service without any network call. It parses the JSON payload
 * into IndexingPayloadFormat, logs its table, action and document count, and answers with HTTP 200
 * and a JSON body that reports every document as succeeded. It reports itself active only when the
 * embedded environment holds Boolean.TRUE under the junit init key, which is how
 * BIHttpConnectorProvider picks it when no connector is enforced.
 */
package com.lanritec.platform.search.infrastructure.internal.pegabi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

public class BIDummyHttpConnector implements BIHttpConnector {

  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  private static final LogHelper oLog = new LogHelper(BIDummyHttpConnector.class);

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final EmbeddedEnvironment embeddedEnvironment;

  /** For caller from dependency injection framework. */
  @Inject
  public BIDummyHttpConnector() {
    // Binds to the process-wide EmbeddedEnvironment instance; the other constructor lets a caller
    // supply its own environment.
    this(EmbeddedEnvironment.getInstance());
  }

  public BIDummyHttpConnector(EmbeddedEnvironment embeddedEnvironment) {
    this.embeddedEnvironment = Objects.requireNonNull(embeddedEnvironment);
  }

  @Override
  public int id() {
    // Id 0 sorts this connector ahead of BISimpleHttpConnector (id 1) in BIHttpConnectorProvider,
    // and is the id to enforce to select it.
    return 0;
  }

  @Override
  public boolean isActive() {
    // A missing entry (null) or any non-Boolean value yields false.
    return Boolean.TRUE.equals(embeddedEnvironment.getEnvironmentObject("com.lanritec.embedded.init.junit")); //$NON-NLS-1$
  }

  @Override
  public BIHttpResponse sendIndexingRequest(String appId, String teamId, String jsonPayload) throws IOException {


    // Malformed JSON throws a Jackson exception, which is an IOException, to the caller; appId and
    // teamId are ignored.
    IndexingPayloadFormat decodedPayload = objectMapper.readValue(jsonPayload, IndexingPayloadFormat.class);
    
    oLog.info("[Pega BI] Json payload received. Table: '%s', action: '%s', # of docs: %d", //$NON-NLS-1$
             decodedPayload.getTableName(), decodedPayload.getAction(), decodedPayload.getDocs().size());

    PegaBIResponse response = new PegaBIResponse();
    // Total and succeeded both equal the document count, so a payload with 3 docs reports 3 of 3
    // succeeded.
    response.setTotal(decodedPayload.getDocs().size());
    response.setSucceeded(decodedPayload.getDocs().size());
    response.setMessage("OK");

    return new BIHttpResponse(Response.Status.OK.getStatusCode(), objectMapper.writeValueAsString(response));
  }
}
