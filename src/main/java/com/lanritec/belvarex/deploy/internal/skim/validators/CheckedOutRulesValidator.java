/*
 * validate builds one query on Data-Rule-Summary and reports whether any row comes back. It binds
 * the ruleset name and the optional version bounds as page properties that the {.name}
 * placeholders read. Each bound is appended only when given, so the SQL has zero, one or two
 * version conditions.
 */
package com.lanritec.belvarex.deploy.internal.skim.validators;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Finds whether rules of a ruleset are checked out (hold a checkout lock, pxInstanceLockedBy) in
 * a range of its versions, as a skim must not run over them. Versions ("01-02-03") compare as
 * text; an empty starting or ending version leaves that end of the range open.
 */
public class CheckedOutRulesValidator
{
    private static final String VERSION = ModuleVersion.register("$Id: CheckedOutRulesValidator.java $");

    private final PRThread mThread;

    public CheckedOutRulesValidator(PRThread aThread)
    {
        mThread = aThread;
    }

    /**
     * @return true when a rule of the ruleset in the version range is checked out
     */
    public boolean validate(String aRuleSetName, String aStartingVersion, String aEndingVersion) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        // At most one row is needed, because only whether any checked-out rule exists matters.
        query.putString("pyMaxRecords", "1");
        query.putString("pyRuleSetName", aRuleSetName);
        // A lock counts only when pxInstanceLockedBy is neither null nor empty.
        StringBuilder sql = new StringBuilder("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:Data-Rule-Summary}"
                + " WHERE pyRuleSet = {.pyRuleSetName} AND pxInstanceLockedBy IS NOT NULL AND pxInstanceLockedBy <> ''");
        if (aStartingVersion != null && aStartingVersion.length() > 0)
        {
            query.putString("pyStartingVersion", aStartingVersion);
            // Both bounds are inclusive. Compared as text, "01-02-03" lies between "01-01-01" and
            // "01-02-99".
            sql.append(" AND pyRuleSetVersion >= {.pyStartingVersion}");
        }
        if (aEndingVersion != null && aEndingVersion.length() > 0)
        {
            query.putString("pyEndingVersion", aEndingVersion);
            sql.append(" AND pyRuleSetVersion <= {.pyEndingVersion}");
        }
        mThread.getDatabase().executeRDB(sql.toString(), query);
        // One result row is enough to return true. No rows means the range holds no checked-out
        // rule.
        return query.getProperty("pxResults").size() > 0;
    }
}
