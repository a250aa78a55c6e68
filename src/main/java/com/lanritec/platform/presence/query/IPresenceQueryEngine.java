/*
 * Contract for presence lookups: given select terms, query clauses and a category to return, an
 * implementation returns the matching presence records.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

import java.util.List;

public interface IPresenceQueryEngine {

    /**
     * @return list of {@link PresenceRecord}
     */
    List<PresenceRecord> queryPresence(List<String> listOfSelectClause, List<PresenceQueryClause> aQueryClauses, String customCategory);
}
