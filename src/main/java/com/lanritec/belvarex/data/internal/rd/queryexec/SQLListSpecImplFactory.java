/*
 * Creates SQLListSpecImpl objects, so SqlQueryExecutor can be given a different factory through
 * its second constructor.
 */
package com.lanritec.belvarex.data.internal.rd.queryexec;

import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.access.SQLListSpecImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

/**
 * Factory class for SQLListSpecImpl
 */
public class SQLListSpecImplFactory {
    /**
     * Builds the spec from a query creator rather than from finished SQL text.
     */
    public SQLListSpecImpl create(ClipboardPage aListPage, Database aDB, ISQLSelectQueryCreator queryCreator) throws DatabaseException {

        return new SQLListSpecImpl(aListPage,aDB,queryCreator);

    }

    /**
     * SqlQueryExecutor calls this with SQL that is already preprocessed and with the
     * prepared-statement inserts collected during preprocessing; the list is passed on as given.
     */
    public SQLListSpecImpl create(ClipboardPage aListPage, Database aDB, String queryText,
                                  List<PreparedStatementInsert> insertsList) throws DatabaseException {

        return new SQLListSpecImpl(aListPage,aDB,queryText,insertsList);
    }
}
