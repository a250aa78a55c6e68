/*
 * Base for REST responses that serialize themselves to JSON with one shared Jackson mapper, so
 * toString returns that same JSON.
 */
package com.lanritec.dsm.dnode.api.dataflow.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonResponse
{
    /**
     * NON_NULL leaves null fields out of the output instead of writing them as null.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    
    public String asJson()
    {
        try
        {
            return MAPPER.writeValueAsString(this);
        }
        catch(JsonProcessingException e)
        {
            // Rethrown unchecked, so callers of asJson and toString need no catch.
            throw new IllegalStateException(String.format("Cannot serialize object to json [%s]", getClass().getName()), e);
        }
    }
    
    @Override
    public String toString()
    {
        return asJson();
    }
}
