package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class to manage local listeners for a given channel and send messages to them. There is one
 * manager per node.
 * 
 *
 */
public class LocalListenersManager
{

  public static final String        COPYRIGHT       = "Copyright (c) 2015  Pegasystems Inc.";
  public static final String        VERSION         = ModuleVersion.register("$Id: LocalListenersManager.java 0 2019-10-10 14:58:58Z - $");

  /**
   * Log-helper for this class
   */
  private final static LogHelper    oLog            = new LogHelper(LocalListenersManager.class);

  /**
   * Unique instance of Listener Manager per node.
   */
  private static LocalListenersManager gInstance;
  
  /**
   * Map of channel -> list of listeners
   */
  private Map<String, List<IAsyncChannelMessageListener>> mListenerMap = Collections.synchronizedMap(new HashMap<String, List<IAsyncChannelMessageListener>>());

  /**
   * The lazy null check is not synchronized, so concurrent first calls can each create an
   * instance.
   */
  public static LocalListenersManager getInstance()
  {
    if(gInstance == null)
    {
      gInstance = new LocalListenersManager();      
    }
    
    return gInstance;
  }
  
  private LocalListenersManager()
  {
    
  }
  
  /**
   * Get the list of listeners registered for this app node and this channel.
   * If the list doesn't exist, create and return it.
   * 
   * @param aChannel - the channel identification string for this subscription
   * @return - the node-local list of listeners that were registered for this channel
   */
  private synchronized List<IAsyncChannelMessageListener> getOrCreateListenersList(String aChannel)
  {
    // first, get a list of local listeners
    List<IAsyncChannelMessageListener> clusterListeners = mListenerMap.get(aChannel);
    
    // create the list if it doesn't exist yet
    if (clusterListeners == null)
    {
      clusterListeners = new CopyOnWriteArrayList<IAsyncChannelMessageListener>();
      // Stored before returning, so items added to the returned list land in the map.
      mListenerMap.put(aChannel, clusterListeners);
    }
    
    return clusterListeners;
  }

  /**
   * Add the specified listener to the list of listeners for this channel
   * local to this app node. Create the list of listeners if it doesn't exist.
   * 
   * @param aChannel - the channel id for this listener subscription
   * @param aListener - the listener callback registered
   */
  public void addListenerToLocalMap(String aChannel, IAsyncChannelMessageListener aListener)
  {
    List<IAsyncChannelMessageListener> clusterListeners = getOrCreateListenersList(aChannel);
    
    // register the listener on the list
    clusterListeners.add(aListener);

    if(oLog.isDebugEnabled()) 
    {
      oLog.debug("Successfully added listener to: " + aChannel);
    }
  }

  /**
   * Remove the callback from the list of listeners for the channel in this node.
   * Note: if we can't find the list or the specific callback, don't do anything.
   * 
   * @param aChannel - the channel for which to remove this listener callback
   * @param aListener - the listener callback to remove
   * 
   * @return true if we found and removed the call back
   */
  public boolean removeFromLocalListenersList(String aChannel, IAsyncChannelMessageListener aListener)
  {
    // first get the list of all listeners
    List<IAsyncChannelMessageListener> clusterListeners = mListenerMap.get(aChannel);
    
    // Removes only the first matching entry. An empty list stays in the map after its last
    // listener is removed.
    if (clusterListeners == null) return false;

    // then remove the specific listener passed
    return clusterListeners.remove(aListener);
  }

  /**
   * Return all listeners registered for the channel in this node.
   * 
   * @param aChannel - the channel whose listeners to look for
   * 
   * @return - the list of listeners or an empty list if there aren't any
   */
  public List<IAsyncChannelMessageListener> getClusterMessageListeners(String aChannel) 
  {
    List<IAsyncChannelMessageListener> clusterListeners = mListenerMap.get(aChannel);
    
    if (clusterListeners == null) return Collections.emptyList();
    
    // A read-only view of the live list, not a copy, so later adds and removes show through it.
    return Collections.unmodifiableList(clusterListeners);
  }

  /**
   * Get the number of listeners registered in this node for the channel
   * 
   * @param aChannel channel whose messages to look for
   * @return number of registered listeners, or 0 if there are none
   */
  public int getNoOfListeners(String aChannel)
  {
    List<IAsyncChannelMessageListener> clusterListeners = mListenerMap.get(aChannel);
    
    if (clusterListeners == null) return 0;
    
    return clusterListeners.size();
  }

  public void reset()
  {
    mListenerMap.clear();
  }

  /**
   * Sends messages to all listeners registered on this channel.
   * 
   * @param aChannelIdentifier - the channel of the subscribers to send to
   * @param aMessage - the message to be sent
   * @return - true if messages were sent to all listeners
   */
  public boolean sendMessageToListeners(String aChannelIdentifier, Serializable aMessage) 
  {
    if (aChannelIdentifier == null || aMessage == null)
    {
      oLog.error("Null parameter passed");
      return false;
    }
    
    boolean deliveredToAll = true;
    // Iterates a snapshot of the list, so a listener that adds or removes listeners on this channel
    // during onMessage does not affect this delivery.
    for (IAsyncChannelMessageListener listener: getClusterMessageListeners(aChannelIdentifier))
    {
      try 
      {
        listener.onMessage(aMessage);
      } 
      catch (Exception e) 
      {
        deliveredToAll = false;
        oLog.error("Error trying to deliver message: " + aMessage + " to one listener.", e);
      }
    }
    return deliveredToAll;
  }
}
