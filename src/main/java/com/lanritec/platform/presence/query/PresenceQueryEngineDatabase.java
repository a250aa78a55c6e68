/*
 * Database-backed presence query engine that validates the clauses, joins the select terms into
 * one string and passes both to the injected DAO. It chooses between a Standard-only query and a
 * query that also involves a custom category.
 */
package com.lanritec.platform.presence.query;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.datastore.database.PresenceDatabaseDAO;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PresenceQueryEngineDatabase extends PresenceQueryEngine {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    PresenceDatabaseDAO mDao;

    @Inject
    public PresenceQueryEngineDatabase(PresenceDatabaseDAO dao) {
        super();
        this.mDao = dao;

    }

    @Override
    public List<PresenceRecord> queryPresence(List<String> listOfSelectClause, List<PresenceQueryClause> aQueryClauses, String aCategoryToReturn) {
        validateQueryClauses(aCategoryToReturn, aQueryClauses);
        // Select terms are joined with single spaces, so ["a","b"] becomes "a b".
        String queryString = listOfSelectClause.stream().collect(Collectors.joining(" "));


        return queryPresence(queryString, aQueryClauses, aCategoryToReturn);

    }

    private List<PresenceRecord> queryPresence(String queryString, List<PresenceQueryClause> aQueryClauses, String aCategoryToReturn) {

        // For a Standard return category, the custom class comes from the clauses if there is one;
        // otherwise the requested category itself is used.
        Optional<String> customQueryClass = "Standard".equalsIgnoreCase(aCategoryToReturn) ? getCustomCategoryClass(aQueryClauses) : Optional.of(aCategoryToReturn);

        if ("Standard".equalsIgnoreCase(aCategoryToReturn) && !customQueryClass.isPresent()) {
            // Reached only when Standard records are requested and no clause names a custom
            // category.
            return mDao.queryOnStandard(queryString, aQueryClauses);
        } else {
            return mDao.query(queryString, aQueryClauses, aCategoryToReturn, customQueryClass.get());
        }

    }

    private Optional<String> getCustomCategoryClass(List<PresenceQueryClause> aQueryClauses) {
        List<String> categoryList = aQueryClauses.stream()
                .filter(c -> !c.getAttributeCategory().equalsIgnoreCase("Standard"))
                .map(PresenceQueryClause::getAttributeCategory).distinct().collect(Collectors.toList());
        // Picks the first custom category in clause order; validation has already limited the
        // clauses to one custom category, ignoring case.
        return categoryList.isEmpty() ? Optional.empty() : Optional.of(categoryList.get(0));
    }


}
