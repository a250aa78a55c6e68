package com.lanritec.platform.indexer.publication.facade;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface for accessing CustomSearchProperty
 */
public interface CustomSearchPropertyFacade {

  /**
   * Fetches Custom Search Properties.
   *
   * @return Iterable<ClipboardPage>
   */
  Iterable<ClipboardPage> fetchCustomSearchPropertyRecords();

  /**
   * Writes ClipboardPage.
   *
   * @param recordPage the record page to write
   */
  void writeRecordPage(ClipboardPage recordPage);


}
