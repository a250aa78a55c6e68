package com.lanritec.belvarex.exec.internal.basic.toggle;

import com.lanritec.belvarex.exec.external.util.toggle.Toggle;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Reads Data-Admin-Toggle instances into a cache keyed by instance name, with override instances
 * attached to their parent toggle.
 */
public class ToggleDAOImpl implements ToggleDAO {

    private static final String VERSION = ModuleVersion.register("$Id: ToggleDAOImpl.java 207693 2016-08-11 23:17:59Z JordanSample $"); //$NON-NLS-1$
    private static final LogHelper oLog = new LogHelper(ToggleDAOImpl.class);

    public static final String TOGGLE_STATE_OVERRIDE = "ToggleOverride";

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO#loadToggle(java
     * .lang.String, java.lang.String)
     */
    @Override
    public Toggle loadToggle(String type, String name) {
        return loadToggle(Toggle.getKey(type, name));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO#
     * loadToggle(java.lang.String)
     */
    @Override
    public Toggle loadToggle(String toggleKey) {
        // Get the thread so we can access the database and create pages
        PRThread thread = ThreadContainer.get();

        if (oLog.isDebugEnabled()) {
            oLog.debug("[ ToggleDAOImpl] loading toggle based on generated key: " + toggleKey);
        }

        // create the page into which the toggles will be loaded
        ClipboardPage browsePage = thread.createPage("Code-Pega-List", "");
        // set the max size for the page list
        browsePage.putString("pyMaxRecords", "10000");

        // quote-escape the key before placing it into the SQL literal
        String escapedKey = toggleKey == null ? null : toggleKey.replace("'", "''");

        // A failed query leaves pxResults empty, so the returned cache has no entries and every
        // toggle then reads as off.
        try {
            // execute an select * from toggles where key matches
            thread.getDatabase().executeRDB(
                    StringUtils.concat(0, "select * from {CLASS:", "Data-Admin-Toggle", "}", //
                            " where pxinsname like '", escapedKey, "!%' or pxinsname ='", escapedKey, "' order by pxobjclass asc"), //
                    browsePage);
        } catch (DatabaseException e) {
            // if the query fails, we log a warning that everything will
            // be turned off.
            oLog.warn("Failed to load toggles from the database. The system will execute with all toggle references turned OFF.");
        }

        // The map is built from both the exact toggle row and any rows whose name begins with the
        // key followed by '!', so overrides come back attached to it.
        return createCache(browsePage).get(toggleKey);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO#loadAllToggles()
     */
    @Override
    public ConcurrentMap<String, Toggle> loadAllToggles() {
        // Get the thread so we can access the database and create pages
        PRThread thread = ThreadContainer.get();
        // create the page into which the toggles will be loaded
        ClipboardPage browsePage = thread.createPage("Code-Pega-List", "");
        // set the max size for the page list
        browsePage.putString("pyMaxRecords", "10000");

        // Ordering by class ascending puts Data-Admin-Toggle rows ahead of their subclass rows, so
        // parents are cached before the overrides that look them up.
        try {
            // execute an select * from data-admin-toggle where obj class =
            // 'data-admin-toggle*'
            thread.getDatabase().executeRDB(
                    StringUtils.concat(0, "select * from {CLASS:", "Data-Admin-Toggle", "} where ", "pxObjClass", " like '",
                            "Data-Admin-Toggle", "%' order by ", "pxObjClass", " asc"), //
                    browsePage);
        } catch (DatabaseException e) {
            // if the query fails, we log a warning that everything will
            // be turned off.
            oLog.warn("Failed to load toggles from the database. The system will execute with all toggle references turned OFF.");
        }

        // check to see if any command line overrides for toggles were given
        Map<String, String> commandLineToggleChanges = commandLineToggleChanges();
        // retrieve the map of toggles
        ConcurrentMap<String, Toggle> toggles = createCache(browsePage);

        // Iterate through all the toggle values and modify the value if
        // any modifications to the toggle value were passed in via command line.
        if (null != toggles) {
            // Command line overrides replace the stored value of every loaded toggle; a name given
            // on the command line that matches no loaded key is ignored.
            Iterator<Toggle> itr = toggles.values().iterator();
            Toggle toggle = null;
            String toggleState = null;
            while (itr.hasNext()) {
                toggle = itr.next();
                toggleState = toggle.isEnabled() ? "true" : "false";
                toggle.setToggleValue(
                        changeToggleValue(toggleState, commandLineToggleChanges, toggle.getKey()));
            }
        }

        return toggles;
    }

    /**
     * Returns null only for a null page; otherwise a new, possibly empty map.
     */
    protected ConcurrentMap<String, Toggle> createCache(ClipboardPage cbPage) {
        ConcurrentHashMap<String, Toggle> cache = null;

        if (null != cbPage) {
            cache = new ConcurrentHashMap<String, Toggle>();
            ClipboardProperty results = cbPage.getProperty("pxResults");

            Iterator<ClipboardProperty> itr = results.iterator();
            ClipboardPage toggleInstance = null;

            String parentToggleKey = null;
            Toggle parentToggle = null;

            // Toggles are cached by name; any other instance is treated as an
            // override and attached to its parent toggle if that is already cached.
            while (itr.hasNext()) {
                toggleInstance = itr.next().getPageValue();

                // Only rows of exactly the base class become toggles; rows of any other class are
                // treated as overrides.
                if (toggleInstance.getString("pxObjClass").equals("Data-Admin-Toggle")) {

                    cache.put(toggleInstance.getString("pxInsName"), new Toggle(
                            toggleInstance.getString("pyToggleType"),
                            toggleInstance.getString("pyToggleIdentifier"),
                            toggleInstance.getString("pyExternalID"),
                            toggleInstance.getString("pySetting"),
                            !StringUtils.isBlank(toggleInstance.getString("pzInsKey")),
                            toggleInstance.getDate("pyExpirationDate")));

                    if (oLog.isDebugEnabled()) {
                        oLog.debug(String.format("Adding %s to toggle cache with value %s",
                                toggleInstance.getString("pxInsName"),
                                toggleInstance.getString("pySetting")));
                    }
                } else {
                    parentToggleKey = Toggle.getKey(toggleInstance.getString("pyToggleType"),
                            toggleInstance.getString("pyToggleIdentifier"));
                    // An override whose parent appears later in the results, or not at all, is
                    // dropped; this depends on the class ordering of the query.
                    parentToggle = cache.get(parentToggleKey);
                    if (null != parentToggle) {
                        parentToggle.addOverride(toggleInstance.getString("pxObjClass"),
                                toggleInstance.getString("pyPurpose"),
                                toggleInstance.getString("pySetting"), true);
                    } else {
                        oLog.debug("Unable to cache toggle override, parent toggle unavailable : "
                                + toggleInstance.getString("pxInsName"));
                    }

                }
            }
        }
        return cache;
    }

    /**
     * Determines if there are any specific modifications to this Toggle value passed via the command
     * line.
     *
     * @return A map containing the valid toggles to have there values changed via a command line
     *         argument.
     */
    private Map<String, String> commandLineToggleChanges() {
        String setting = System.getProperty(TOGGLE_STATE_OVERRIDE);

        // setting default to empty map, if the default isn't returned at all we
        // should avoid further processing.
        Map<String, String> toggleChanges = new HashMap<String, String>();

        // An unset or blank property yields an empty map, so no toggle is changed.
        if (StringUtils.isBlank(setting)) {
            return toggleChanges;
        }

        return parseCommandLine(setting);
    }

    /**
     * Parse a command line string into a list of Toggle changes. An
     * IllegalArgumentException is thrown if specified toggle names or values are invalid.
     *
     * @param command
     *            A string specifying overriding toggles. Entries are separated by ';' and
     *            each entry has the form name=value
     * @return Map containing each valid toggle override
     */
    protected Map<String, String> parseCommandLine(String command) {
        // For example "A=true;B= False" gives {A=true, B=false}: names are upper-cased and
        // trimmed, values lower-cased and trimmed.
        Map<String, String> toggleChanges = new HashMap<String, String>();

        StringTokenizer tokenizer = new StringTokenizer(command, ";");
        while (tokenizer.hasMoreTokens()) {
            String current = tokenizer.nextToken();
            String toggleInfo[] = current.split("=");
            // An entry without exactly one '=' aborts the whole parse, so one bad entry discards
            // every override.
            if (toggleInfo.length == 2) {
                String tValue = toggleInfo[1].trim().toLowerCase();
                if (!tValue.equals("true") && !tValue.equals("false")) {
                    throw new IllegalArgumentException("Toggle value is not true or false");
                }
                String tKey = toggleInfo[0].toUpperCase().trim();
                Toggle.validateKey(tKey);

                // A later entry for the same name replaces an earlier one.
                if (!StringUtils.isBlank(tKey) && !StringUtils.isBlank(tValue)) {
                    toggleChanges.put(tKey, tValue);
                }
            } else {
                throw new IllegalArgumentException("Setting: " + current + " is not the correct format. Missing '=' "
                        + "or detected additional ';'. " + "Toggle names with '=',';', or '!' are not supported.");
            }
        }
        return toggleChanges;
    }

    protected String changeToggleValue(String currentVal,
            Map<String, String> commandLineToggleChanges, String currentKey) {
        // Keys must match the case of the cached keys, since command line names were upper-cased.
        String newValue = commandLineToggleChanges.get(currentKey);

        if (newValue != null) {
            oLog.infoForced("Overriding toggle '" + currentKey + "' with value '" + newValue + "' ");
            return newValue;
        }
        return currentVal;
    }
}
