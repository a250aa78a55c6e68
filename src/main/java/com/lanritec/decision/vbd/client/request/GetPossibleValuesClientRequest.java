package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.client.PossibleValues;

/**
 * The client request for retrieving possible values.
 */
public interface GetPossibleValuesClientRequest extends ClientRequest<PossibleValues> {

}
