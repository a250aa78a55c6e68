/*
 * Moves application configuration values between three forms: stored instances, nested clipboard
 * pages and nested JSON. Saving always goes through the JSON form: a page is first turned into
 * JSON, then each leaf value is saved as its own instance, and all saves in one call commit or
 * roll back together. Reading goes the other way: the stored rows of an application, sorted by
 * tool, configuration and key, are grouped into tool and configuration pages, which exportJSON
 * then turns into JSON text. All database access uses the current thread's database.
 */
package com.lanritec.belvarex.deploy.internal.appconfig;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationConfigurationManager;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Application configurations: values by application, tool, configuration and key, each stored as a
 * Data-Application-Configuration instance (pyApplicationName, pyToolName, pyConfigName, pyKey,
 * pyValue). As JSON they are {application: {tool: {configuration: {key: value}}}}; on a page an
 * application (pyApplicationName) has tools (pyTools: pyToolName), a tool configurations
 * (pyConfigurations: pyConfigName) and a configuration values (pyValues: pyKey, pyValue). The
 * JSON text of a page is its pyJSON.
 */
public class AppConfigManagerImpl implements ApplicationConfigurationManager
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AppConfigManagerImpl.class);

    static final String CONFIG_CLASS = "Data-Application-Configuration";

    private Database getDatabase()
    {
        // ThreadContainer must hold a thread whenever a public method runs.
        return ThreadContainer.get().getDatabase();
    }

    /**
     * fetchAppConfigValue opens by these four fields and saveValue writes them, so the same
     * application, tool, configuration and key always address the same instance.
     */
    private static ClipboardPage template(String aApp, String aTool, String aConfig, String aKey)
    {
        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", CONFIG_CLASS);
        page.putString("pyApplicationName", aApp);
        page.putString("pyToolName", aTool);
        page.putString("pyConfigName", aConfig);
        page.putString("pyKey", aKey);
        return page;
    }

    @Override
    public ClipboardPage fetchAppConfigValue(String sAppName, String sToolName, String sConfigName, String sKey) throws PRException
    {
        return getDatabase().open(template(sAppName, sToolName, sConfigName, sKey), false);
    }

    private void saveValue(Database aDB, String aApp, String aTool, String aConfig, String aKey, String aValue) throws DatabaseException
    {
        ClipboardPage page = template(aApp, aTool, aConfig, aKey);
        page.putString("pyValue", aValue);
        // The value is saved without a commit; saveConfigurations commits or rolls back the whole
        // batch.
        aDB.save(page, false, false);
    }

    @Override
    public void saveConfigurations(JSONObject appConfigs, MgmtLog log) throws PRException
    {
        Database db = getDatabase();
        int count = 0;
        try
        {
            // Each level must be a Map with String keys; anything else raises a
            // ClassCastException, which is caught below and triggers the rollback.
            for (Object app : appConfigs.entrySet())
            {
                Map.Entry appEntry = (Map.Entry) app;
                for (Object tool : ((Map) appEntry.getValue()).entrySet())
                {
                    Map.Entry toolEntry = (Map.Entry) tool;
                    for (Object config : ((Map) toolEntry.getValue()).entrySet())
                    {
                        Map.Entry configEntry = (Map.Entry) config;
                        for (Object value : ((Map) configEntry.getValue()).entrySet())
                        {
                            Map.Entry valueEntry = (Map.Entry) value;
                            // Leaf values go through String.valueOf, so a JSON number 5 is stored
                            // as "5", true as "true", and a JSON null as "null".
                            saveValue(db, (String) appEntry.getKey(), (String) toolEntry.getKey(), (String) configEntry.getKey(),
                                    (String) valueEntry.getKey(), String.valueOf(valueEntry.getValue()));
                            count++;
                        }
                    }
                }
            }
            // There is one commit after all values, so a failure at any value leaves none of this
            // call's values saved.
            db.commit();
        }
        catch (DatabaseException | ClassCastException e)
        {
            db.rollback();
            throw new PRException("Unable to save the application configurations: " + e.getMessage(), e);
        }
        // The count is logged only on success and only when a log is passed; loadConfigurations
        // passes none.
        if (log != null)
            log.logMessage("Saved " + count + " application configuration values");
    }

    @Override
    public void saveConfigurations(ClipboardPage pgApp, MgmtLog log) throws PRException
    {
        // Only configurations reachable through the page's pyTools lists are saved; a page with no
        // tools commits an empty batch.
        saveConfigurations(toJSON(pgApp), log);
    }

    /** The page's configurations as JSON. */
    @SuppressWarnings("unchecked")
    private static JSONObject toJSON(ClipboardPage aApp)
    {
        // Names repeated at one level collapse into one JSON key, with the later page's content
        // replacing the earlier.
        JSONObject tools = new JSONObject();
        for (ClipboardPage tool : pages(aApp, "pyTools"))
        {
            JSONObject configs = new JSONObject();
            for (ClipboardPage config : pages(tool, "pyConfigurations"))
            {
                JSONObject values = new JSONObject();
                for (ClipboardPage value : pages(config, "pyValues"))
                    values.put(value.getString("pyKey"), value.getString("pyValue"));
                configs.put(config.getString("pyConfigName"), values);
            }
            tools.put(tool.getString("pyToolName"), configs);
        }
        JSONObject app = new JSONObject();
        // The result always has a single top-level key: the page's application name.
        app.put(aApp.getString("pyApplicationName"), tools);
        return app;
    }

    private static List<ClipboardPage> pages(ClipboardPage aPage, String aList)
    {
        List<ClipboardPage> pages = new ArrayList<ClipboardPage>();
        // A missing list property yields an empty list instead of an error; list values are
        // indexed from 1.
        ClipboardProperty list = aPage.getIfPresent(aList);
        if (list != null)
            for (int i = 1; i <= list.size(); i++)
                pages.add(list.getPageValue(i));
        return pages;
    }

    /** The stored values of the application (and tool, when given), in key order. */
    private List<ClipboardPage> storedValues(String aApp, String aTool) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyApplicationName", aApp);
        StringBuilder sql = new StringBuilder("SELECT pyToolName AS \"pyToolName\", pyConfigName AS \"pyConfigName\","
                + " pyKey AS \"pyKey\", pyValue AS \"pyValue\" FROM {Class:" + CONFIG_CLASS + "} WHERE pyApplicationName = {.pyApplicationName}");
        // A null tool selects every tool of the application. The ORDER BY is what fillTool and
        // populateConfigurations rely on to group the rows.
        if (aTool != null)
        {
            query.putString("pyToolName", aTool);
            sql.append(" AND pyToolName = {.pyToolName}");
        }
        sql.append(" ORDER BY pyToolName, pyConfigName, pyKey");
        getDatabase().executeRDB(sql.toString(), query);
        List<ClipboardPage> rows = new ArrayList<ClipboardPage>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            rows.add(results.next());
        return rows;
    }

    /** Fills the tool page's pyConfigurations from the stored values of the tool (rows in tool, configuration order). */
    private static void fillTool(ClipboardPage aTool, List<ClipboardPage> aRows)
    {
        ClipboardProperty configs = aTool.getProperty("pyConfigurations");
        ClipboardPage config = null;
        for (ClipboardPage row : aRows)
        {
            // A new configuration page starts whenever the name differs from the previous row's,
            // so rows must arrive grouped by configuration. For rows (A,k1), (A,k2), (B,k1) this
            // builds A with two values, then B with one.
            if (config == null || !config.getString("pyConfigName").equals(row.getString("pyConfigName")))
            {
                config = ClipboardPageFactory.acquire();
                config.putString("pyConfigName", row.getString("pyConfigName"));
                configs.add(config);
                // Later values are added to the page read back from the list's last entry, not to
                // the page acquired above.
                config = configs.getPageValue(configs.size());
            }
            ClipboardPage value = ClipboardPageFactory.acquire();
            value.putString("pyKey", row.getString("pyKey"));
            value.putString("pyValue", row.getString("pyValue"));
            config.getProperty("pyValues").add(value);
        }
    }

    @Override
    public void populateConfigurations(ClipboardPage pgImport) throws PRException
    {
        String app = pgImport.getString("pyApplicationName");
        List<ClipboardPage> rows = storedValues(app, null);
        ClipboardProperty tools = pgImport.getProperty("pyTools");
        int start = 0;
        // Each pass takes the run of consecutive rows [start, end) that share a tool name and
        // makes one tool page from it. For tools X, X, Y the runs are [0,2) and [2,3).
        while (start < rows.size())
        {
            String toolName = rows.get(start).getString("pyToolName");
            int end = start;
            while (end < rows.size() && rows.get(end).getString("pyToolName").equals(toolName))
                end++;
            ClipboardPage tool = ClipboardPageFactory.acquire();
            tool.putString("pyToolName", toolName);
            // Tools are appended to whatever pyTools already holds; nothing already there is
            // removed.
            tools.add(tool);
            // As in fillTool, the tool is filled through the entry read back at the list's last
            // index.
            fillTool(tools.getPageValue(tools.size()), rows.subList(start, end));
            start = end;
        }
    }

    @Override
    public void exportJSON(ClipboardPage pgExport) throws PRException
    {
        // Because a fresh page is used, the export holds only stored values, whatever tools
        // pgExport already carries.
        ClipboardPage app = ClipboardPageFactory.acquire();
        app.putString("pyApplicationName", pgExport.getString("pyApplicationName"));
        populateConfigurations(app);
        pgExport.putString("pyJSON", toJSON(app).toJSONString());
    }

    @Override
    public void loadConfigurations(ClipboardPage pgTarget) throws PRException, ParseException
    {
        // The text must parse to a JSON object at the top level, or the cast fails. Parse errors
        // surface as ParseException before anything is saved.
        JSONObject configs = (JSONObject) new JSONParser().parse(pgTarget.getString("pyJSON"));
        saveConfigurations(configs, null);
    }

    @Override
    public void populateAppConfigDatapage(String sAppName, String sToolName, ClipboardPage pgTool) throws PRException
    {
        pgTool.putString("pyToolName", sToolName);
        // Only the given tool's rows are read, and they are appended to the page's
        // pyConfigurations rather than replacing them.
        fillTool(pgTool, storedValues(sAppName, sToolName));
    }
}
