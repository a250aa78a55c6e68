/*
 * Answers presence queries by scanning every value of the Hazelcast presence map in memory.
 * queryPresence validates the clauses, tokenises the joined select clauses and indexes the clauses
 * by their one-character identifier. Each record is copied, filtered on ACTIVE state, tenant and
 * category, and then tested by an Evaluator, which parses the tokens against that record and calls
 * matches to compare one clause with one attribute value. The results are the copies, so clearing
 * custom attributes for standard-category queries never reaches the map.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;
import com.lanritec.platform.hazelcast.Hz;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.datastore.hz.PresenceRecordHazelcast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Presence queries over the Hazelcast presence map. The select clauses, joined by blanks, are the
 * clause logic ("A AND (B OR C)") over the clause identifiers; each clause compares a standard or
 * custom attribute with its value(s) ("{}" between several). As in the database engine, only
 * operators with an ACTIVE state of the caller's tenant are returned.
 */
public class PresenceQueryEngineHazelcast extends PresenceQueryEngine implements IPresenceQueryEngine {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The presence map's name, as PresenceDataGridHazelcast creates it.
   */
  private static final String CACHE_NAME = "OperatorPresence";

  private final Hz mHz;

  @Inject
  public PresenceQueryEngineHazelcast(Hz aHz) {
    mHz = aHz;
  }

  @Override
  public List<PresenceRecord> queryPresence(List<String> aSelectClauses, List<PresenceQueryClause> aQueryClauses,
      String aCategoryToReturn) {
    validateQueryClauses(aCategoryToReturn, aQueryClauses);
    // The select clauses are joined with blanks before tokenising, so the clause logic may be
    // split across list entries at any token boundary, e.g. ["A AND", "(B OR C)"].
    List<String> tokens = PresenceQueryTokenizer.tokenizeExpression(String.join(" ", aSelectClauses));
    Map<Character, PresenceQueryClause> clauses = new HashMap<>();
    for (PresenceQueryClause clause : aQueryClauses) {
      // A later clause with the same identifier replaces an earlier one.
      clauses.put(clause.getQueryClauseIdentifier(), clause);
    }
    String tenantId = getTenantId();
    // Decided once for the whole query; any other category name must equal the record's custom
    // category, ignoring case.
    boolean standard = PresenceRecordInternal.STANDARD_CATEGORY.equalsIgnoreCase(aCategoryToReturn);

    List<PresenceRecord> results = new ArrayList<>();
    for (Object value : mHz.getHazelcastInstance().getMap(CACHE_NAME).values()) {
      // Copied before any change, so the clearing below touches only the result, not the map
      // entry.
      PresenceRecordHazelcast record = ((PresenceRecordHazelcast) value).copy();
      if (record.getState() != PresenceRecord.State.ACTIVE || !tenantId.equals(record.getTenantHash())) {
        continue;
      }
      if (!standard && !aCategoryToReturn.equalsIgnoreCase(record.getCustomCategoryName())) {
        continue;
      }
      // Without tokens, every ACTIVE record of the tenant and category is returned. Otherwise a
      // fresh Evaluator parses the tokens again for each record, since the parse position lives in
      // the instance.
      if (tokens.isEmpty() || new Evaluator(tokens, clauses, record).evaluate()) {
        if (standard) {
          // A standard query returns no custom data, so the attributes and category name are
          // dropped from the copy.
          record.clearAllCustomAttributes();
        }
        results.add(record);
      }
    }
    return results;
  }

  private static String attributeValue(PresenceRecordHazelcast aRecord, PresenceQueryClause aClause) {
    // Any clause category other than the standard one reads a custom attribute by name, and a
    // missing attribute gives null.
    if (!PresenceRecordInternal.STANDARD_CATEGORY.equals(aClause.getAttributeCategory())) {
      return aRecord.getCustomAttribute(aClause.getAttributeName());
    }
    switch (PresenceStandardAttributes.getEnum(aClause.getAttributeName())) {
    case OPERATOR_ID:
      return aRecord.getOperatorId();
    case OPERATOR_NAME:
      return aRecord.getFullName();
    case STATE:
      return aRecord.getState().getName();
    case TENANT_HASH:
      return aRecord.getTenantHash();
    case STATUS:
      return aRecord.getStatus();
    default:
      // Any remaining standard attribute, LOGGED_IN_TIME among them, reads the log-in time.
      return aRecord.getLoggedInTime();
    }
  }

  private static boolean matches(PresenceRecordHazelcast aRecord, PresenceQueryClause aClause) {
    String actual = attributeValue(aRecord, aClause);
    // Several values are separated by "{}", e.g. "away{}busy" gives ["away", "busy"], and a null
    // value becomes the text "null". EQUALS and CONTAINS use only the first value.
    List<String> values = Arrays.asList(String.valueOf(aClause.getAttributeValue()).split("\\{\\}"));
    switch (aClause.getOperation()) {
    case EQUALS:
      // All comparisons ignore case. A null attribute never matches a positive operation and
      // always matches a negated one.
      return actual != null && actual.equalsIgnoreCase(values.get(0));
    case NOT_EQUALS:
      return actual == null || !actual.equalsIgnoreCase(values.get(0));
    case CONTAINS:
      return actual != null && actual.toLowerCase().contains(values.get(0).toLowerCase());
    case NOT_CONTAINS:
      return actual == null || !actual.toLowerCase().contains(values.get(0).toLowerCase());
    case IN:
      return actual != null && values.stream().anyMatch(actual::equalsIgnoreCase);
    case NOT_IN:
      return actual == null || values.stream().noneMatch(actual::equalsIgnoreCase);
    default:
      throw new PresenceRuntimeException("Unsupported presence query operation: " + aClause.getOperation());
    }
  }

  /**
   * Recursive descent over the clause logic: OR of ANDs of clause identifiers, NOT and brackets.
   */
  private static final class Evaluator {
    private final List<String> mTokens;
    private final Map<Character, PresenceQueryClause> mClauses;
    private final PresenceRecordHazelcast mRecord;
    /**
     * Index of the next unread token; each Evaluator serves a single record.
     */
    private int mPos;

    Evaluator(List<String> aTokens, Map<Character, PresenceQueryClause> aClauses, PresenceRecordHazelcast aRecord) {
      mTokens = aTokens;
      mClauses = aClauses;
      mRecord = aRecord;
    }

    boolean evaluate() {
      boolean result = or();
      // Tokens left over after a complete expression, such as a stray ')', make the query fail
      // instead of being ignored.
      if (mPos != mTokens.size()) {
        throw new PresenceRuntimeException("Unexpected '" + mTokens.get(mPos) + "' in presence query");
      }
      return result;
    }

    private boolean or() {
      boolean result = and();
      while (mPos < mTokens.size() && "OR".equalsIgnoreCase(mTokens.get(mPos))) {
        mPos++;
        // The right operand is parsed even when the result is already true, because parsing moves
        // mPos. Skipping it would leave tokens unread, and evaluate() would then throw.
        boolean right = and();
        result = result || right;
      }
      return result;
    }

    private boolean and() {
      boolean result = term();
      // AND is parsed below OR, so it binds tighter: "A OR B AND C" reads as A OR (B AND C).
      while (mPos < mTokens.size() && "AND".equalsIgnoreCase(mTokens.get(mPos))) {
        mPos++;
        boolean right = term();
        result = result && right;
      }
      return result;
    }

    private boolean term() {
      if (mPos >= mTokens.size()) {
        throw new PresenceRuntimeException("Incomplete presence query");
      }
      String token = mTokens.get(mPos++);
      if ("NOT".equalsIgnoreCase(token)) {
        // NOT applies to the next term only: "NOT A AND B" is (NOT A) AND B, and "NOT NOT A" is A.
        return !term();
      }
      if ("(".equals(token)) {
        boolean result = or();
        if (mPos >= mTokens.size() || !")".equals(mTokens.get(mPos))) {
          throw new PresenceRuntimeException("Missing ')' in presence query");
        }
        mPos++;
        return result;
      }
      // Clause identifiers are single characters, so any longer token that is not an operator or
      // bracket fails the query.
      PresenceQueryClause clause = token.length() == 1 ? mClauses.get(token.charAt(0)) : null;
      if (clause == null) {
        throw new PresenceRuntimeException("No query clause '" + token + "' in presence query");
      }
      return matches(mRecord, clause);
    }
  }
}
