package com.lanritec.belvarex.priv.indexer;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Implementations fill a caller-supplied property with status details chosen by whichDetails.
 */
public interface IndexerStatusAPI
{
   /**
    * Populates the passed in ClipboardProperty with status information
    *
    * @param whichDetails
    * @param outputProperty
    */
   public void populateStatusPage(String whichDetails, ClipboardProperty outputProperty);
}
