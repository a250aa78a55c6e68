/*
 * Declares writing of response records and model info; both methods may throw any exception.
 */
package com.lanritec.decision.adm.service;

import com.lanritec.decision.adm.client.ModelInfo;
import com.lanritec.decision.adm.client.ResponseRecord;

/** Logger for responses and models. */

@Deprecated
public interface AdmEventLog {

    void writeResponse(ResponseRecord response) throws Exception;

    void writeModel(ModelInfo model) throws Exception;
}
