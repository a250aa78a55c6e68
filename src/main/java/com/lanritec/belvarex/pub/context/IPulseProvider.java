package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * An implementation of this interface must be to provide a way to break and set a flag
 * on all nodes in a cluster (like a pager call for PRThreads).  Its necessary beacuse after abandoning
 * (for cluster locking fails), we need to free up PRThreads.
 */
public interface IPulseProvider
{

    /**
     * Registered when the interface is first initialized.
     */
    public static final String VERSION =  ModuleVersion.register("$Id: IPulseProvider.java 136454 2015-05-15 16:04:59Z dev09 $");
    
    /**
     * Broadcast to all other nodes in the cluster.
     * Do not send to self.
     *
     * @param list Must be Serializable
     */
    void broadcastMessages(List<PRPulseMessage>  list);

    /**
     * Returns messages send from others.
     *
     * @return always non null.
     */
    List<PRPulseMessage>  receiveMessages();
    
    /**
     * Reads and handles the messages that have arrived.
     */
    void processMessages();

}
