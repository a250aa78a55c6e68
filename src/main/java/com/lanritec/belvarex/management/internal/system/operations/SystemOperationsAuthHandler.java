/*
 * Stateless singleton: getInstance always returns the one instance built at class load, and the
 * private constructor prevents others. Each check parses both JSON texts with json-simple and
 * compares them as collections of parsed values. Element order and repeated entries therefore do
 * not change the outcome.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.systemoperation.ISystemOperationsAuthorizationHelper;

import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Decides access to a system operation from two JSON lists: the access entries that the
 * repository snapshot of the operation's rules requires, and those the requestor holds. The
 * requestor has access when it holds every required entry; a list that is not a JSON array
 * denies access.
 */
public final class SystemOperationsAuthHandler implements ISystemOperationsAuthorizationHelper
{
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper O_LOG = new LogHelper(SystemOperationsAuthHandler.class);

    private static final SystemOperationsAuthHandler INSTANCE = new SystemOperationsAuthHandler();

    private SystemOperationsAuthHandler()
    {
    }

    public static SystemOperationsAuthHandler getInstance()
    {
        return INSTANCE;
    }

    @Override
    public boolean hasAccessToSystemOperation(final String ruleIARepoSnapshotJsonList, final String ruleIARequestorJsonList)
    {
        Collection<?> required = parse(ruleIARepoSnapshotJsonList);
        Collection<?> held = parse(ruleIARequestorJsonList);
        // Example: required ["a","b"] with held ["b","c","a"] gives true. Required [] gives true
        // for any held array, and a null, unparsable or non-array held list gives false.
        return required != null && held != null && held.containsAll(required);
    }

    private static Collection<?> parse(String aJsonList)
    {
        if (aJsonList == null)
        {
            return null;
        }
        try
        {
            Object parsed = new JSONParser().parse(aJsonList);
            // A valid JSON object or scalar parses without error but is not a JSONArray, so it
            // yields null just as a parse failure does, though nothing is logged.
            return parsed instanceof JSONArray ? (JSONArray) parsed : null;
        }
        catch (ParseException e)
        {
            // Only syntax errors reach this log; null input returns before any parsing.
            O_LOG.error("Not a JSON list: " + aJsonList, e);
            return null;
        }
    }
}
