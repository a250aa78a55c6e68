package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;
import java.util.Map;

/**
 * Operator presence: the sessions of each operator across the cluster, with standard attributes
 * and custom attributes in named categories that can be set, cleared and queried. Obtained
 * through PublicAPI.getPresenceService(). Calls that need the service throw PresenceException
 * while it is disabled.
 */
public interface PresenceService
{
  /**
   * Sets the operator's custom attributes in the category and the given standard attributes.
   * @return whether the record was updated
   */
  boolean setAttributes(String aOperatorId, String aCustomCategoryName, Map<String, String> aCustomAttributeNameAndValues,
      Map<String, String> aStandardAttributeNameAndValues) throws PresenceException;

  /**
   * Sets the operator's custom attributes from the properties of a clipboard page.
   * @return whether the record was updated
   */
  boolean setAttributes(String aOperatorId, ClipboardPage aCustomAttributesClipboardPage) throws PresenceException;

  /**
   * Removes all custom attributes of the category from the operator's record.
   * @return whether anything was removed
   */
  boolean clearCustomAttributes(String aOperatorId, String aCustomCategoryName) throws PresenceException;

  /**
   * The records that match the query string, whose placeholders the clauses fill, with the
   * custom attributes of the category to return.
   */
  List<PresenceRecord> queryPresence(String aQueryString, List<PresenceQueryClause> aQueryClauses,
      String aCategoryToReturn) throws PresenceException;

  /** The operator's record, with the custom category, in the current requestor's tenant. */
  PresenceRecord getPresenceRecord(String aOperatorId, String aCustomCategory) throws PresenceException;

  /** Every presence record, each with the custom category. */
  List<PresenceRecord> getAllPresenceRecords(String aCustomCategory);

  /** Marks the current requestor's session as disconnected; nothing happens while disabled. */
  void setCurrentRequestorStateAsDisconnected();

  /** Compacts the stored session data, dropping sessions that have ended. */
  void defragmentPresenceSessions() throws DatabaseException;
}
