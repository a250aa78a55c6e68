/*
 * Passes index, type and id unchanged to UpdateRequest and adds no state or behaviour of its own.
 */
package org.elasticsearch.action.update;

/**
 * A partial update of a document, sent in a custom bulk request beside its index requests.
 */
public class CustomUpdateRequest extends UpdateRequest {

    public CustomUpdateRequest(String index, String type, String id) {
        super(index, type, id);
    }
}
