/*
 * Returns its DDL statement formatted for the database platform it was given, caching the
 * formatted text. The cache lasts until the underlying statement changes. The three constructors
 * pass their arguments to the matching parent forms and only add the platform.
 */
package com.lanritec.platform.schemageneration.internal.table.ddl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.ddl.DDLFormatter;

import java.util.List;

public class FormattedDDLExecutionWrapper
    extends DDLExecutionWrapper
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The pair is valid only while super.getStatement() still equals
     * cachedStatementAsOfLastFormat. Both start as null, so the first call always formats.
     */
    private String cachedStatementAsOfLastFormat = null;
    private String cachedFormattedStatement = null;
    private final DBPlatform platform;

    public FormattedDDLExecutionWrapper(DBPlatform aPlatform, String aStatement, int aExecuteAs)
    {
        super(aStatement, aExecuteAs);
        platform = aPlatform;
    }

    public FormattedDDLExecutionWrapper(DBPlatform aPlatform, String aStatement)
    {
        super(aStatement);
        platform = aPlatform;
    }

    public FormattedDDLExecutionWrapper(
        DBPlatform aPlatform,
        String aStatement,
        int aExecuteAs,
        List<Object> aInsertValues)
    {
        super(aStatement, aExecuteAs, aInsertValues);
        platform = aPlatform;
    }

    @Override
    public String getStatement()
    {
        String statement = super.getStatement();
        // The statement from super must be non-null, because equals is called on it. An unchanged
        // statement returns the cached text without formatting again.
        if (statement.equals(cachedStatementAsOfLastFormat))
        {
            return cachedFormattedStatement;
        }

        cachedStatementAsOfLastFormat = statement;
        cachedFormattedStatement = DDLFormatter.formatDDL(platform, statement);

        return cachedFormattedStatement;
    }
}
