/*
 * Wraps database access for one class whose instances are keyed by class name and profile name.
 * keys builds that key map, openPage and exists look an instance up, save stores and commits, and
 * remove deletes and commits. Lookup and removal failures are logged rather than thrown, while
 * save failures are raised as MobileClientRegistrationException.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.MobileClientRegistrationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Opens, saves and removes the instances of one class keyed by their profile name (pyProfileName),
 * as the OAuth 2.0 client registrations are.
 */
class DatabaseHandler {

    private static final LogHelper oLog = new LogHelper(DatabaseHandler.class);

    private final PegaAPI tools;
    private final String className;

    DatabaseHandler(PegaAPI tools, String className) {
        this.tools = tools;
        this.className = className;
    }

    private HashStringMap keys(String name) {
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", className);
        keys.putString("pyProfileName", name);
        return keys;
    }

    /**
     * A database error while opening counts as not existing, since openPage returns null for it as
     * well as for a missing instance.
     */
    boolean exists(String name) {
        return openPage(name) != null;
    }

    /**
     * @return the instance, or null when the name is blank, there is none or it cannot be opened
     */
    ClipboardPage openPage(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        try {
            return tools.getDatabase().open(keys(name), false);
        } catch (DatabaseException e) {
            oLog.warn("Cannot open " + className + " instance " + name, e);
            return null;
        }
    }

    /**
     * Every save is committed at once, so it cannot be held back within a caller's larger unit of
     * work. On failure, the message names the page's pyProfileName.
     */
    void save(ClipboardPage page, boolean updateSearch, boolean validateAndSet) throws MobileClientRegistrationException {
        try {
            tools.getDatabase().save(page, updateSearch, validateAndSet);
            tools.getDatabase().commit();
        } catch (DatabaseException e) {
            throw new MobileClientRegistrationException("Cannot save " + className + " instance " + page.getString("pyProfileName"), e);
        }
    }

    /**
     * Removes the instance if there is one; a failure is logged.
     */
    void remove(String name) {
        // A missing instance is not an error and remove simply returns. A delete or commit failure
        // is only logged, so callers cannot tell whether the instance is still there.
        ClipboardPage page = openPage(name);
        if (page == null) {
            return;
        }
        try {
            tools.getDatabase().delete(page, false);
            tools.getDatabase().commit();
        } catch (DatabaseException e) {
            oLog.error("Cannot remove " + className + " instance " + name, e);
        }
    }
}
