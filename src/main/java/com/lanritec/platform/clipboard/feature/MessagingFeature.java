package com.lanritec.platform.clipboard.feature;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Holds key and message pairs on a page, at this level and across its embedded pages.
 */
public interface MessagingFeature
{

   public final static String VERSION = ModuleVersion.register("$Id:$");

   /**
    * Adds a key and its message. Returns whether the adding was successful or not.
    * @param aPageMessageKey
    * @param aPageMessage
    */
   public boolean addMessage(String aPageMessageKey, String aPageMessage);


   /**
    * Clears the messages for this propset from this level.  If the embedded pages have messages attached to them, they are still
    * available in the list returned from getMessagesList(), but not through getMessages().
    */
   public void clearMessages();


   /**
    * Clears the messages for this propset from all levels.
    */
   public void clearEmbeddedMessages();


   /**
    * Returns a list of unique messages / errors contained within this 
    * nodeproperty.
    */
   public List<String> getMessages();

   /**
    * Returns whether there are any messages associated with this page. 
    */
   public boolean hasMessages();

   /**
    * Returns the unique list of page messages as a list of arrays.  In each
    * array, the first element contains the message key, and the second element contains the message text.
    */
   public List<String[]> getMessagesList();
}
