package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Interface of a DM/cluster subscriber.
 *
 */
public interface IAsyncChannelMessageListener<T extends Serializable>
{
    /**
     * Exceptions thrown by onMessage are caught in LocalListenersManager.sendMessageToListeners,
     * and that delivery then reports false.
     */
    static final String VERSION = ModuleVersion.register("$Id: IAsyncChannelMessageListener.java 123587 2015-02-09 09:25:31Z SamRivera $");
    /**
     * Called to notify the listener of a new message on the channel it subscribed.
     */
    public void onMessage(T aMessage) throws Exception;
}
