/*
 * Serializable response that holds a single message string about a replica count update.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The response for a request for updating replica count.
 *
 */
public class UpdateReplicaCountResponse extends FTSRemoteResponse{
    private static final long serialVersionUID = 5777997103397646782L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private String message;

    /**
     * The message is stored as given, including null, and getMessage returns it unchanged.
     */
    public UpdateReplicaCountResponse(String aMessage){
        this.message = aMessage;
    }

    public String getMessage(){
        return message;
    }
}
