package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the map of all the local listeners
 *
 */
public class LocalListenersManager
{
    private static final String VERSION = ModuleVersion.register("$Id: LocalListenersManager.java 127815 2015-03-12 05:40:51Z SamRivera $");
    
    private static final LogHelper oLog = new LogHelper(LocalListenersManager.class);
    
    private static LocalListenersManager gInstance;
    /**
     * Returns the singleton instance of the class
     * @return
     */
    public static LocalListenersManager getInstance(){
        if(gInstance==null){
            gInstance = new LocalListenersManager();
        }
        return gInstance;
    }
    
    /**
     * Map to keep track of the listeners for this particular jvm
     */
    private Map<String,List<IAsyncChannelMessageListener>> mListenerMap;
    private LocalListenersManager(){
        // Holds listeners for this JVM only; nothing here is shared with other nodes.
        mListenerMap = Collections.synchronizedMap(new HashMap<String,List<IAsyncChannelMessageListener>>());
    }

    /**
     * Private getter for the listeners map returning the list associated to this channel
     * creates the empty list if it does not exist.
     *
     * @param aChannel
     * @return
     */
    private synchronized List<IAsyncChannelMessageListener> getOrCreateListenersList(String aChannel){
        List<IAsyncChannelMessageListener> clusterListeners = mListenerMap.get(aChannel);
        if (clusterListeners == null){
            clusterListeners = new CopyOnWriteArrayList<IAsyncChannelMessageListener>();
            // The new list is stored before it is returned, so adding to it registers the
            // listener.
            mListenerMap.put(aChannel,clusterListeners);
        }
        return clusterListeners;
    }
    
    /**
     * Adds a listener to the list of subscribers of this channel
     *
     * @param aChannel
     * @param aListener listener object
     */
    public void addListenerToLocalMap(String aChannel, IAsyncChannelMessageListener aListener){
        List<IAsyncChannelMessageListener> clusterListeners = getOrCreateListenersList(aChannel);
        // The same listener can be added twice and is then called twice per message.
        clusterListeners.add(aListener);
        if (oLog.isDebugEnabled()){
            oLog.debug("Successfully added listener to: " + aChannel);
        }
    }
   
    /**
     * Remove listeners as subscribers from this jvm
     *
     * @param aChannel
     * @param aListener
     * @return boolean value stating if an element has been removed for this channel
     */
    public boolean removeFromLocalListenersList(String aChannel, IAsyncChannelMessageListener aListener)
    {
        List<IAsyncChannelMessageListener> clusterListeners = mListenerMap.get(aChannel);
        if (clusterListeners == null){
            return false;
        }else{
            // Removes only the first equal entry. An emptied list stays in the map.
            return clusterListeners.remove(aListener);
        }
    }
    
    /**
     * Return all message listeners
     *
     * @param channel
     * @return
     */
    public List<IAsyncChannelMessageListener> getClusterMessageListeners(String channel){
        List<IAsyncChannelMessageListener> listeners = mListenerMap.get(channel);
        if(listeners == null){
            // An unknown channel yields an empty immutable list, not null.
            return Collections.emptyList();
        }else{
            // A read-only view: callers cannot change it, but it shows later additions and
            // removals.
            return Collections.unmodifiableList(listeners);
        }
    }
    
    /**
     * Getter to get the number of listeners locally registered on this channel
     *
     * @param channel
     * @return
     */
    public int getNoOfListeners(String channel){
        List<IAsyncChannelMessageListener> listeners = mListenerMap.get(channel);
        return listeners == null ? 0 : listeners.size();
    }
    
    /**
     * Clears the listeners map
     */
    public void reset(){
        mListenerMap.clear();
    }

    /**
     * Sends the message to all local listeners, takes in account the exceptions throwed by listeners
     * when processing this message. If an error occurred during the delivery of this message, the method
     * will return false.
     * @param aChannelIdentifier
     * @param aMessage
     * @return true if this message has been sent to all local listeners, false otherwise
     */
    public boolean sendMessageToListeners(String aChannelIdentifier, Serializable aMessage){
        boolean runSuccessfull = true;
        
        if(aChannelIdentifier == null || aMessage == null){
            oLog.error("Null parameter passed");
            runSuccessfull = false;
        }else{
            List<IAsyncChannelMessageListener> listenersList = getClusterMessageListeners(aChannelIdentifier);
            Iterator iter = listenersList.iterator();
            while(iter.hasNext()){
                IAsyncChannelMessageListener curListener = (IAsyncChannelMessageListener)iter.next();
                try{
                    // One failing listener does not stop delivery to the rest; it only turns the
                    // result to false.
                    curListener.onMessage(aMessage);
                }catch(Exception e){
                    runSuccessfull = false;
                    oLog.error("Error trying to deliver message: "+aMessage+" to one listener.", e);
                }
            }
        }
        return runSuccessfull;
    }
}
