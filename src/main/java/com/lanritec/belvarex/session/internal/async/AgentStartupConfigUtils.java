/*
 * Turns agent and access-group startup settings into maps keyed by ruleset name, then removes the
 * entries that have no match in the database. getMapFromString parses a comma-separated
 * "ruleset:value" string and uppercases both sides. The resulting map goes to validateAgents in
 * the multi-entry form, where values are Sets, or to validateAccessGroup in the single-entry form,
 * where values are Strings. Both validators edit the passed map in place, append a message for
 * each rejection to the caller's StringBuilder, and return null instead of an empty map. A ruleset
 * counts as valid when a Rule-RuleSet-Name instance opens, and an agent when it is listed in the
 * ruleset's newest available Rule-Agent-Queue.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility to validate includeAgents and excludeAgents from server startup
 *
 */
public class AgentStartupConfigUtils {
    private static final String VERSION = ModuleVersion.register("$Id: AgentStartupConfigUtils.java 167720 2015-12-15 12:29:42Z DevUserA $");
    private static final LogHelper oLog = new LogHelper(AgentStartupConfigUtils.class);
    
    /**
     * Validates the ruleset and agent names specified in aMap
     * @param aThread
     * @param aMap Ruleset to Agent Name map.
     * @param aErrors StringBuilder which can be populated with error messages that can be displayed to the user. 
     * @return a map with validated ruleset and agents
     */
    public static Map validateAgents(PRThread aThread, Map aMap, StringBuilder aErrors) {
        // A null map yields null and leaves aErrors untouched.
        if(aMap == null) return null;
        // Removals go through this iterator rather than aMap.remove, so keys can be dropped during
        // the loop without a ConcurrentModificationException.
        Iterator iter = aMap.keySet().iterator();
        // Looked up once and reused for every ruleset to build the queue's instance name.
        ClassDefinition classDef = aThread.getDatabase().getClassDef("Rule-Agent-Queue");
        while(iter.hasNext()) {
            String rulesetName = (String) iter.next();
            // An unknown ruleset drops the whole entry, and its agents are never checked.
            if(!isValidRuleSet(aThread, rulesetName)) {
                iter.remove();
                aErrors.append("Invalid Ruleset name specified: "+ rulesetName).append(", ");
            } else {
                // The values must be Sets, as getMapFromString builds them with aMultipleEntries
                // true; a String value would fail this cast.
                Set agents = (Set) aMap.get(rulesetName);
                Iterator agentsIter = agents.iterator();
                // One query per valid ruleset. If it fails, the list is empty, so every agent
                // except "*" is rejected.
                List agentsList = getAgentsInRuleSet(aThread, rulesetName, classDef);
                while(agentsIter.hasNext()) {
                    String agentName = (String) agentsIter.next();
                    if(!isValidAgent(agentName, agentsList)) {
                        aErrors.append("Agent name "+ agentName + " is invalid and does not exist in the specified ruleset " + rulesetName).append(", ");
                        agentsIter.remove();
                    }
                }
                // A ruleset whose agents were all rejected is removed, e.g. {APP1=[X]} with X
                // unknown leaves nothing for APP1.
                if(agents.isEmpty()) {
                    iter.remove();
                } else {
                    // Putting back an existing key is not a structural change, so the key iterator
                    // stays valid.
                    aMap.put(rulesetName, agents);
                }               
            }
        }       
        // Callers get null both for null input and when no entry survived validation.
        if(aMap.isEmpty()) {
            return null;
        }
        return aMap;
    }

    /**
     * Validates the ruleset
     * @param aRuleSet
     * @return
     */
    private static boolean isValidRuleSet(PRThread aThread, String aRuleSet) {
        // A blank name is invalid without any database call.
        if (StringUtils.isBlank(aRuleSet))
            return false;
        if(oLog.isDebugEnabled()) {
            oLog.debug("Agent ruleset to be validated " + aRuleSet);
        }
        // The key map names the instance by class and ruleset name; only whether a page comes back
        // matters, and the page itself is discarded.
        StringMap map = new HashStringMap();
        map.put("pxObjClass",  "Rule-RuleSet-Name");
        map.put("pyRuleSetName", aRuleSet);
        ClipboardPage rsPage = null;
        try {
            rsPage = aThread.getDatabase().open(map, false);
        } catch (DatabaseException e) {
            // A DatabaseException is logged and treated like a missing instance, so the ruleset
            // counts as invalid.
            oLog.error("DatabaseException while opening the ruleset " + aRuleSet, e);
        }
        return rsPage != null ;
    }

    /**
     * Validates the agent
     * @param aAgentName
     * @param aAgentsList
     * @return
     */
    private static boolean isValidAgent(String aAgentName, List aAgentsList) {
        // The wildcard "*" passes without a lookup. Any other name must equal an entry exactly,
        // and the list holds uppercased names, so the caller must pass uppercase names.
        return "*".equals(aAgentName) || aAgentsList.contains(aAgentName);
    }
    
    /**
     * Returns the uppercased pyAgentName of each pyFutureQueues entry in the ruleset's agent-queue
     * rule at its highest pyRuleSetVersion among rows whose pyRuleAvailable is Yes or Final. It
     * returns an empty list on a database error or when no row matches.
     */
    private static List getAgentsInRuleSet(PRThread aThread, String aRuleSet, ClassDefinition aClassDef) {
        // The page is named qp because the query reads its prepared value as
        // {qp.pyPreparedValues(1)}, so the page name and the value added below must stay in step.
        ClipboardPage resultPage = aThread.createPage("Code-Pega-List","qp");
        resultPage.putString("pxObjClass",  "Code-Pega-List");
        resultPage.putString("pyClassName", "Rule-Agent-Queue");    
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass",  "Rule-Agent-Queue");
        keys.put("pyRuleSet", aRuleSet);
        // The same instance name feeds both the outer query and the subquery, so the maximum
        // version is taken only among rows of this one instance.
        String instanceName = PREngineProvider.getData().getInstanceName().getInstanceName(keys, aClassDef);        
        resultPage.getProperty("pyPreparedValues").add(instanceName);
        // The factory buffer is turned into the query string by exchangeForString below.
        StringBuilder query = StringBuilderFactory.acquire(400);
        query.append("SELECT ").append("pzPVStream");
        query.append(" FROM {CLASS:").append("Rule-Agent-Queue");
        query.append("}");
        query.append(" WHERE ").append("pxObjClass").append(" = '").append("Rule-Agent-Queue").append("' AND ");
        query.append("pxInsName").append(" = ").append("{qp.pyPreparedValues(1)}").append(" AND ");        
        query.append("pyRuleSetVersion").append(" = ");
        // The subquery keeps only the highest available version, so one rule version is read
        // rather than all of them.
        query.append("(SELECT MAX(").append("pyRuleSetVersion").append(")");
        query.append(" FROM {CLASS:").append("Rule-Agent-Queue");
        query.append("}");
        query.append(" WHERE ").append("pxObjClass").append(" = '").append("Rule-Agent-Queue");
        query.append("' AND ").append("pyRuleAvailable").append(" IN ('Yes', 'Final')");
        query.append(" AND ").append("pxInsName").append(" = ").append("{qp.pyPreparedValues(1)}").append(")");
        try {
            String queryString = StringBuilderFactory.exchangeForString(query);
            if(oLog.isDebugEnabled()) {
                oLog.debug("QueryString to get valid agents in ruleset with pxInsName " + instanceName + " is " + queryString);
            }
            aThread.getDatabase().executeRDB(queryString, resultPage);
        } catch (DatabaseException e1) {
            oLog.error("Database exception while fetching agents in ruleset " + aRuleSet, e1);
            // Collections.EMPTY_LIST is immutable, so callers must only read the result.
            return Collections.EMPTY_LIST;
        }
        if(resultPage.getInteger("pxResultCount")== 0 ) {
            oLog.debug("No Rule-Agent-Queue found for the ruleset "+aRuleSet);
            return Collections.EMPTY_LIST;
        }
        // Only the first result row is read, which the version subquery has narrowed to the newest
        // version.
        ClipboardPage queuePage = resultPage.getProperty("pxResults").getPageValue(1);
        Iterator queueIter = queuePage.getProperty("pyFutureQueues").iterator();
        List agentsList = new ArrayList();
        while (queueIter.hasNext()) {
            queuePage = ((ClipboardProperty) queueIter.next()).getPageValue();
            // Uppercased so it can match the uppercased names that getMapFromString produces.
            agentsList.add(queuePage.getString("pyAgentName").toUpperCase());
        }       
        return agentsList;
    }
    
    /**
     * Validate the access groups specified in AccessGroupsParam server start up property
     * @param aThread
     * @param aMap Ruleset and Corresponding Access Group map.
     * @param aErrors StringBuilder which can be populated with error messages that can be displayed to the user. 
     * @return a map with validated ruleset and Access Group
     */
    public static Map validateAccessGroup(PRThread aThread, Map aMap, StringBuilder aErrors) {
        // A null map yields null without touching aErrors.
        if(aMap == null) return null;
        Iterator iter = aMap.keySet().iterator();
        while(iter.hasNext()) {
            String rulesetName = (String) iter.next();
            // An invalid ruleset removes the entry before its access group is looked up.
            if(!isValidRuleSet(aThread, rulesetName)) {
                iter.remove();
                aErrors.append("Invalid Ruleset name specified: "+ rulesetName);
            } else {
                // Values must be Strings, as getMapFromString builds them with aMultipleEntries
                // false.
                String accessGroupName = (String) aMap.get(rulesetName);
                if(!isValidAccessGroup(aThread, accessGroupName)) {
                    aErrors.append("Invalid Access group name specified: "+ accessGroupName);
                    iter.remove();
                }
            }
        }
        // Returns null when every entry was rejected.
        if(aMap.isEmpty()) {
            return null;
        }
        return aMap;
    }
    
    private static boolean isValidAccessGroup(PRThread aThread, String aAccessGroup) {
        // A blank name is invalid without a database call; otherwise existence is checked the same
        // way as for rulesets, against the Data-Admin-Operator-AccessGroup class.
        if (StringUtils.isBlank(aAccessGroup)) return false;
        if(oLog.isDebugEnabled()) {
            oLog.debug("Accessgroup to be validated " + aAccessGroup);
        }
        ClipboardPage cPage = null;
        StringMap map = new HashStringMap();
        map.put("pxObjClass",  "Data-Admin-Operator-AccessGroup");
        map.put("pyAccessGroup", aAccessGroup);
        try{
            cPage = aThread.getDatabase().open(map, false);
        } catch (DatabaseException e) {
            // A database error counts as a missing access group.
            oLog.error("DatabaseException while opening the accessgroup " + aAccessGroup, e);
        }
        return cPage != null;
    }
    
     /**
      * 
      * @param aStr
      * @param aMultipleEntries If true, aStr can have multiple ruleset and agent/access group entries. <br>
      * The format of aStr should be &lt;RulesetName&gt;:&lt;AgentName&gt;,&lt;RulesetName2&gt;:&lt;AgentName2&gt; -> Set(&lt;AgentName&gt;, &lt;AgentName2&gt;) eg: App1:QueueClass1,App2:QueueClass2<br>
      *      If false, aStr should have only one ruleset and one agent/access group entry. <br>
      *     The format should be &lt;Ruleset_name&gt;:&lt;Agent_name&gt; -> &lt;Access_Group_name&gt;  eg: App1:QueueClass1
      * @param aErrors StringBuilder which can be populated with error messages that can be displayed to the user. 
      * @return Modified string as a map. Key=&lt;Ruleset_name&gt; -> Value=&lt;Agent_name&gt; or &lt;Access_Group_name&gt;
     */
    public static Map getMapFromString(String aStr, boolean aMultipleEntries, StringBuilder aErrors) {
        if (StringUtils.isBlank(aStr))
            return null;
        // Each comma-separated piece must contain a colon.
        String[] arr = aStr.split(",");
        Map map = new HashMap();
        String entry;
        int l;
        for (int i = 0; i < arr.length; i++) {
            entry = arr[i];
            // The first colon splits the entry, e.g. "app1: q:x" has its colon at 4, giving key
            // APP1 and value Q:X.
            l = entry.indexOf(':');
            // An entry without a colon is reported and skipped, and parsing goes on with the next
            // entry.
            if (l == -1) {
                aErrors.append(
                        "Invalid syntax in " + entry + ". Please use the format <RulesetName>:<AgentName> or <RulesetName>:<AccessGroupName>")
                        .append(", ");

            } else {
                Set set;
                // Both halves are trimmed and uppercased, so keys and values compare
                // case-insensitively with the validators' uppercased data.
                String rulesetName = entry.substring(0, l).trim().toUpperCase();
                String val = entry.substring(l + 1).trim().toUpperCase();
                if (aMultipleEntries) {
                    // Repeated rulesets merge into one Set, e.g. "a:x, A:y" gives {A=[X, Y]}.
                    set = (map.get(rulesetName) != null ? (Set) map.get(rulesetName) : new HashSet());
                    set.add(val);
                    map.put(rulesetName, set);
                } else {
                    // In single-entry mode a repeated ruleset keeps the last value, e.g.
                    // "a:g1,a:g2" gives {A=G2}.
                    map.put(rulesetName, val);
                }
            }
        }
        // Returns null when every entry lacked a colon.
        if (map.isEmpty()) {
            return null;
        }
        return map;
    }
}
