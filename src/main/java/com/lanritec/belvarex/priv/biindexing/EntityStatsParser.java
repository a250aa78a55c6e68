/*
 * Turns the index statistics page returned by the REST client into a map from entity name to
 * document count. The raw JSON text is read from the page's pyRawMessage property. The parser then
 * walks the object under the entities key, taking each entry's count.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static com.lanritec.belvarex.priv.biindexing.BIConstants.COUNT;
import static com.lanritec.belvarex.priv.biindexing.BIConstants.ENTITIES;
import static com.lanritec.belvarex.priv.biindexing.BIConstants.PYRAWMESSAGE;

public class EntityStatsParser
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: EntityStatsParser.java 0 2019-10-10 14:59:41Z - $");

    public final static LogHelper oLog = new LogHelper(EntityStatsParser.class);

    /**
     * Filled by parseEntityStats and returned directly, so a second call on the same parser adds
     * to the results of the first; BIStatusInfoAPI creates a new parser each time.
     */
    private Map<String, Long> entityVSDocCount = new HashMap<>();

    public Map<String, Long> parseEntityStats(ClipboardPage entityStats) {
        JSONParser parser = new JSONParser();
        try {
            JSONObject json = (JSONObject)parser.parse(entityStats.getString(PYRAWMESSAGE));
            if (oLog.isDebugEnabled()) {
                oLog.debug("Entity Stats : " + json);
            }
            // Expected shape is {"entities": {"Orders": {"count": 42}}}, which yields Orders ->
            // 42; without an entities key the map is returned without new entries.
            JSONObject entityStatMap = (JSONObject)json.get(ENTITIES);
            if (entityStatMap == null) {
                return entityVSDocCount;
            }
            for (Object entity : entityStatMap.keySet()) {
                String entityName = entity.toString();
                JSONObject entityStat = (JSONObject)entityStatMap.get(entityName);
                // The count goes through toString and Long.parseLong, so a missing count, or one
                // that is not a whole number such as 42.0, is not caught here and surfaces as a
                // runtime exception.
                String count = entityStat.get(COUNT).toString();
                entityVSDocCount.put(entityName, Long.parseLong(count));
            }
        } catch (ParseException e) {
            oLog.error("Error while parsing entity stats", e);
        }
        return entityVSDocCount;
    }
}
