/*
 * Unchecked exception for failures to turn a query response into an object; the JSON response
 * builder in this package throws it with the Jackson IOException as its cause.
 */
package com.lanritec.platform.search.internal.saas.graphql;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class QueryResponseParsingException extends RuntimeException {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public QueryResponseParsingException(String aMessage) {
    super(aMessage);
  }

  public QueryResponseParsingException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
