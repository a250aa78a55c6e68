/*
 * Contract for a serializable store that records query-parameter maps and later checks incoming
 * maps against them; clear empties it.
 */
package com.lanritec.platform.web.session.security.urltamp;

import java.io.Serializable;
import java.util.Map;

/**
 * <p> This interface extends Serializable</p>
 */
public interface QueryParamRegistrar extends Serializable {
  public static final String TAMPERED_ERROR_MESSAGE = "Tampererd request encountered. Rejecting the request";

  public void register(Map<String, String> queryParams);

  public boolean isRegistered(Map<String, String> queryParams, boolean validateAllFeatures);

  public void clear();
}
