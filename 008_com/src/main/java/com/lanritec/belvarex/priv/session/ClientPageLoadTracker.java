package com.lanritec.belvarex.priv.session;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.pal.PAL;

/**
 * Class used to track a single page interactions ("transactions") between the UI and server.  This class is used to
 * store data from those interactions so that the relationship to the page can be managed.
 */

public interface ClientPageLoadTracker
{
  /** standard */
  String VERSION = ModuleVersion.register("$Id: ClientPageLoadTracker.java 193005 2016-08-16 10:08:40Z AlexMorgan $");

  /**
   * Return the client page load ID.  This is a generated id at the beginning of the page.
   * @return the client page load ID
   */
  String getClientPageLoadId();

  /**
   * Get the description of the page that is being loaded.
   * @return the description of the page.
   */
  String getPageDescription();

  /**
     Return the number of interactions that have been made
     */
  int getNumOfServerInteractions();

  /**
     Return the total duration of the server interactions since the page was loaded.
     */
  long getTotalServerInteractionDuration();

  /**
   * Determine if this page load is still in flight.
   *
   * @param pageName - pass in a description of the page being loaded so we know what we are processing.
   */
  boolean inFlight( String pageName );

  /**
   * Used to increment internal tracker data.  Increments by 1 the number of interactions and keeps a running total of the duration of the
   * @param pal - provide the PAL object for the transaction
   */
  void incrementData( PAL pal );

  /**
   * <p>This method is used to grab data from the properties bag when the page is finished. If docpage is not null we will
   * write page information like name and trace ID to it.
   * <p>If toplevelpage is not null we assume we are wrapping up the page from the UI.  We will transfer the counts and real
   * server time to the properties bag and then store the page in the requestor.
   * <p>If toplevelpage is null then we make the assumption that we are not wrapping up the page at the client so we take the
   * counters from the parent node and update them.
   * @param docpage - object of the doc page object
   * @param pal - object of PAL
   * @param toplevelpage - clipboard page that represents the top level page for the client.  This is null if we are not terminating the client.
   * @param realServerInteractionTime - amount of time spent in actual server interaction.  Does not count image delivery etc.
   * @return whether the end page load succeeded
   */
  boolean endPageLoad( Object docpage, PAL pal, Object toplevelpage, int realServerInteractionTime );


}
