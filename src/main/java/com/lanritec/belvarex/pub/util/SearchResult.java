/*
 * Declares read access to the properties of one search hit, each returned as a String: a score
 * plus details of a matched rule instance or work item, such as ruleset, class, key, status and
 * update information.
 */
package com.lanritec.belvarex.pub.util;

public interface SearchResult {

      /**
      * The identity information for the class
      */
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

   public static final String VERSION = "$Id: SearchResult.java,v 1.8 2006/04/28 19:39:03 jdoe Exp $";

   // methods used to access properties of a search result

   public String getScore();

   public String getRuleset();

   public String getRulesetVersion();

   public String getRuleInsKey();

   public String getAvailability();

   public String getRuleInsName();

   public String getUpdatedBy();

   public String getUpdatedOn();

   public String getRuleClass();

   public String getWorkClass();

   public String getWorkCreatedOn();

   public String getWorkId();

   public String getWorkLabel();

   public String getWorkOriginator();

   public String getWorkStatus();

}
