package com.lanritec.platform.indexer.publication.facade;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;

import java.util.Optional;
import java.util.Set;

/**
 * Interface for accessing Application objects
 */
public interface ApplicationFacade {

  /**
   * Fetches the Application that contains the Ruleset
   *
   * @param ruleset name of the Ruleset
   * @return Optional Abstraction of the Application that may or may not be populated
   */
  Optional<DataModelPublicationAPI.ApplicationData> fetchApplicationOfRuleset(String ruleset);

  /**
   * Locks and Unlocks the System
   *
   * @param lock the lock
   */
  void updateSystemPublicationLock(boolean lock);

  /**
   * Fetches all relevant records
   *
   * @param rulesets (RuleSets)
   * @return Multimap<String, String>
   */
  Multimap<String, String> fetchAllRelevantRecords(Set<String> rulesets);

  /**
   * Fetches all relevant cases and data for the given Applications
   *
   * @param appNameToUnpublish names of the Applications to unpublish
   * @return set of names of the cases and data of the Applications
   */
  Set<String> fetchAllApplicationCasesAndData(Set<String> appNameToUnpublish);


}
