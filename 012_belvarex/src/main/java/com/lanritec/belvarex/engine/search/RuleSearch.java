/*
 * Runs full-text searches over Lucene indexes and turns the hits into result lists for callers.
 * The public entry point reads search keys from a StringMap and maps them to one of three search
 * types: rule, data or work. For rule searches it first checks that the rule index is ready. It
 * then opens an IndexSearcher on that type's directory, builds a query and passes the Hits to a
 * packager chosen by the same type. Rule and data hits become SearchResultImpl objects filled from
 * index fields, work hits add a percentage score and work fields, and every list starts with the
 * total hit count. A private console loop runs ad hoc queries against the default index and pages
 * through the hits.
 */
package com.lanritec.belvarex.engine.search;

import com.lanritec.apache.lucene.analysis.Analyzer;
import com.lanritec.apache.lucene.analysis.standard.StandardAnalyzer;
import com.lanritec.apache.lucene.document.Document;
import com.lanritec.apache.lucene.index.IndexWriter;
import com.lanritec.apache.lucene.index.Term;
import com.lanritec.apache.lucene.queryParser.QueryParser;
import com.lanritec.apache.lucene.search.BooleanQuery;
import com.lanritec.apache.lucene.search.Hits;
import com.lanritec.apache.lucene.search.IndexSearcher;
import com.lanritec.apache.lucene.search.Query;
import com.lanritec.apache.lucene.search.Searcher;
import com.lanritec.apache.lucene.search.TermQuery;
import com.lanritec.apache.lucene.store.Directory;
import com.lanritec.belvarex.util.PerfTimer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RuleSearch {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register(
            "$Id: RuleSearch.java,v 1.24 2006/05/19 15:14:10 devuser1 Exp $"); //$NON-NLS-1$

    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(
            RuleSearch.class);

    /**
     * Class-wide timer used only by the console loop; it is cleared before each query, so one
     * reading never mixes two searches.
     */
    static private PerfTimer m_Timer = new PerfTimer(true);

    private static Directory m_LuceneDirectory = null;

    private static IndexWriter m_IndexSearcher = null;

    private static final String[] oAllIndexDir = { RuleIndexer.getIndexDir("Rule-"), RuleIndexer.getIndexDir("Data-"), //$NON-NLS-3$ //$NON-NLS-1$ //$NON-NLS-2$
            RuleIndexer.getIndexDir("Work-") }; //$NON-NLS-1$

    /**
     * Each per-type array is built once at class load from RuleIndexer, and getSearchDirectories
     * hands back the array itself rather than a new one.
     */
    private static final String[] oRuleIndexDir = { RuleIndexer.getIndexDir("Rule-") }; //$NON-NLS-1$

    private static final String[] oDataIndexDir = { RuleIndexer.getIndexDir("Data-") }; //$NON-NLS-1$

    private static final String[] oWorkIndexDir = { RuleIndexer.getIndexDir("Work-") }; //$NON-NLS-1$

    /**
     * Upper bound on the result objects placed in a list. The total hit count in element 0 is not
     * capped, so 600 hits give a list holding 600 followed by 250 results.
     */
    private static final int MAX_RESULTS = 250;

    // private constructor
    private RuleSearch() {
    }

    /**
     * Interactive loop that reads a query from standard input, parses it against the "contents"
     * field, times the search and prints hits twenty at a time. An empty line ends it, and any
     * exception ends the loop with a printed message instead of propagating.
     */
    private void run() {
        try {

            // Opens the default index directory, not one of the per-type directories that
            // searchForString uses.
            Searcher searcher = new IndexSearcher(RuleIndexer.DEFAULT_INDEX_DIR);
            Analyzer analyzer = new StandardAnalyzer(IndexUtil.PEGA_STOP_WORDS);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                System.out.print("Query: ");
                String line = in.readLine();

                // An empty query line is the only normal way out of the loop, and the searcher is
                // closed only after it.
                if (line.length() <= 0) {
                    break;
                }

                // Words in the line that have no field prefix search the "contents" field,
                // analyzed with the stop-word StandardAnalyzer built above.
                Query query = QueryParser.parse(line, "contents", analyzer); //$NON-NLS-1$
                System.out.println("Searching for: " + query.toString("contents")); //$NON-NLS-1$ //$NON-NLS-2$

                // Only the search call sits between start and stop, so parsing and printing are
                // not counted in the reported CPU and wall times.
                m_Timer.clear();
                m_Timer.start();

                Hits hits = searcher.search(query);

                m_Timer.stop();

                System.out.println("found " + hits.length() + " matching rules in "
                        + m_Timer.formatProcessCPU(true) + " seconds CPU time and "
                        + m_Timer.formatWall(true) + " elapsed seconds");

                final int HITS_PER_PAGE = 20;

                // Prints in pages of twenty. With 45 hits the loop prints 0-19, 20-39 and 40-44,
                // and it asks whether to continue only after the first two pages, because after
                // the last page hits.length() equals end.
                for (int start = 0; start < hits.length(); start += HITS_PER_PAGE) {

                    int end = Math.min(hits.length(), start + HITS_PER_PAGE);

                    for (int idx = start; idx < end; idx++) {
                        Document doc = hits.doc(idx);
                        String inskey = doc.get("inskey");
                        String ruleset = doc.get("insruleset");
                        String rulesetversion = doc.get("insrulesetver");

                        System.out.println(idx + ". " + ((inskey == null) ? "--No pzInsKey--" : inskey) + "  " //$NON-NLS-1$
                                + ((ruleset == null) ? " " : ruleset) + "  " //$NON-NLS-1$
                                + ((rulesetversion == null) ? " " : rulesetversion)); //$NON-NLS-1$
                    }

                    if (hits.length() > end) {

                        System.out.print("more (y/n) ? ");

                        line = in.readLine();

                        // An empty answer or one starting with lower-case 'n' stops paging and
                        // returns to the query prompt. Any other answer, including 'N', shows the
                        // next page.
                        if (line.length() == 0 || line.charAt(0) == 'n') {
                            // then we're done with these hits
                            break;
                        }
                    }
                }
            }

            searcher.close();
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() + "\n with message: " //$NON-NLS-1$ //$NON-NLS-2$
                    + e.getMessage());
        }

    }

    /**
     * searchForString
     * 
     * Search the appropriate Lucene indexes for the search criteria encoded in
     * the input StringMap. If the criteria contained in aSearchParams corretly
     * fill out the criteria needed to build the Lucene query, search and return
     * (via List) an array of com.lanritec.belvarex.pub.util.SearchResult objects.
     * If the required criteria are not contained in aSearchParams, throw the
     * appropriate exception.
     * 
     * @param aSearchParams
     * 
     * @return a List whose first element is the total hit count, followed by
     *         the search results; null when nothing was found
     * 
     * @throws PRRuntimeException
     *             if the required input search keys are missing or other
     *             errors occured during the search.
     */
    static public java.util.List searchForString(com.lanritec.belvarex.pub.util.StringMap aSearchParams) {

        // The search-string key is the only one checked up front. Missing it throws
        // PRRuntimeException directly, outside the catch below, before any index is touched.
        if (aSearchParams == null || aSearchParams.get("pega.searchstring") == null) { //$NON-NLS-1$
            throw new com.lanritec.belvarex.pub.PRRuntimeException(
                    "pega.searchstring is a required key and must be specified."); //$NON-NLS-1$
        }

        java.util.List resultList = null;

        try {
            // Maps the search type case-insensitively to an index prefix: "data" gives "Data-" and
            // "WORK" gives "Work-". A missing or unknown value such as "foo" falls back to
            // "Rule-", so every later step sees one of three prefixes.
            String searchType = (String) aSearchParams.get("pega.searchtype"); //$NON-NLS-1$
            if (searchType != null) {
                if (searchType.equalsIgnoreCase("Rule")) //$NON-NLS-1$
                    searchType = "Rule-"; //$NON-NLS-1$
                else if (searchType.equalsIgnoreCase("Data")) //$NON-NLS-1$
                    searchType = "Data-"; //$NON-NLS-1$
                else if (searchType.equalsIgnoreCase("Work")) //$NON-NLS-1$
                    searchType = "Work-"; //$NON-NLS-1$
                else
                    searchType = "Rule-"; //$NON-NLS-1$
            } else {
                searchType = "Rule-";
            }

            /*
             * If the BelvaRex index hasn't been built, or is somehow corrupted,
             * throw an error indicating that Rule searches cannot be performed.
             */

            String bypassCheck = (String) aSearchParams.get("pega.bypassbatchindexcheck"); //$NON-NLS-1$
            // The bypass flag is interpreted only when it is a non-empty string; null or "" leaves
            // the index check on.
            boolean bBypassIndexCheck = (bypassCheck != null && bypassCheck.length() > 0) ? com.lanritec.belvarex.pub.util.StringUtils
                    .interpretBoolean(bypassCheck) : false;

            // The readiness check applies only to rule searches; data and work searches go
            // straight to their directories. The IOException thrown here is caught below and
            // reaches the caller wrapped in PRRuntimeException.
            if (searchType.equals("Rule-") && !bBypassIndexCheck && !RuleIndexer.isIndexAvailableForSearch()) { //$NON-NLS-1$
                oLog.error("The BelvaRex Index is not available to perform searches. Please build the index through the PRMonitorServlet."); //$NON-NLS-1$
                throw new java.io.IOException("The BelvaRex index has not been built; Rule searches require an viable index."); //$NON-NLS-1$
            }

            String searchAllRules = (String) aSearchParams.get("pega.searchallrules"); //$NON-NLS-1$
            // For the three known types the array holds a single directory, so the loop below runs
            // once and resultList comes from that one search.
            String[] searchDirs = getSearchDirectories(searchType, com.lanritec.belvarex.pub.util.StringUtils
                    .interpretBoolean(searchAllRules));

            for (int i = 0; i < searchDirs.length; i++) {

                Searcher searcher = null;

                try {
                    // A missing index directory is logged with its path and rethrown, then wrapped
                    // by the outer catch like every other failure.
                    searcher = new IndexSearcher(searchDirs[i]);
                } catch (java.io.IOException e) {
                    oLog.error("Search failed because index directory - " + searchDirs[i] + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
                    throw e;
                }
                // MaxHits stays 0 unless a work type is given. Only the work packager reads it,
                // and there 0 means no limit other than MAX_RESULTS.
                int MaxHits = 0;
                String WorkType = (String) aSearchParams.get("pega.WorkType"); //$NON-NLS-1$
                Query query;

                // A non-empty work type switches to a hand-built work query. In this branch the
                // status, type-property, search-properties and max-hits keys must all be present,
                // because equals, trim or parseInt on a missing value throws and the search fails
                // with PRRuntimeException.
                if ((WorkType != null) && !WorkType.equals("")) { //$NON-NLS-1$
                                                                  // A work
                                                                  // search is
                                                                  // performed
                    String WorkStatus = (String) aSearchParams.get("pega.WorkStatus"); //$NON-NLS-1$
                    String WorkTypePropName = (String) aSearchParams.get("pega.WorkTypePropName"); //$NON-NLS-1$
                    String WorkSearchPropNames = (String) aSearchParams.get("pega.WorkSearchPropNames"); //$NON-NLS-1$

                    MaxHits = Integer.parseInt((String) aSearchParams.get("pega.MaxHits"));
                    String tempQueryText = (String) aSearchParams.get("pega.searchstring");
                    String queryText = ""; //$NON-NLS-1$
                    String StatusQueryText = ""; //$NON-NLS-1$
                    String TypeQueryText = ""; //$NON-NLS-1$

                    // build the query text of the property names
                    if (!WorkSearchPropNames.equals("")) { //$NON-NLS-1$
                        // Splits the space-separated property names and wraps the user text once
                        // per name. With names "title summary" and text "disk", the first pass
                        // appends "title:(disk) " and leaves "summary". indexOf then returns -1,
                        // and the last name is appended as "summary:(disk)". The clauses are
                        // separated only by spaces, so they combine under the parser's default
                        // operator.
                        WorkSearchPropNames = WorkSearchPropNames.trim();
                        int idx = WorkSearchPropNames.indexOf(' ');

                        // After trim no leading space remains, so idx is -1 for a single name and
                        // positive when there are several.
                        if (idx > 0) {
                            while (idx > 0 && WorkSearchPropNames.length() > 0) {
                                queryText += WorkSearchPropNames.substring(0, idx) + ":(" + tempQueryText + ") ";
                                WorkSearchPropNames = WorkSearchPropNames.substring(idx).trim();
                                idx = WorkSearchPropNames.indexOf(' ');

                                // The last name is added here, inside the loop, once no space is
                                // left; the negative idx then ends the loop.
                                if (idx < 0) {
                                    queryText += WorkSearchPropNames + ":(" + tempQueryText + ")";
                                }
                            }
                        } else { // the single property choice
                            queryText = WorkSearchPropNames + ":(" + tempQueryText + ")";
                        }
                    } else { // Use the default, which is assumed to be the Work
                             // Description.
                        queryText = "pyDescription:(" + tempQueryText + ")"; //$NON-NLS-2$ //$NON-NLS-1$
                    }

                    // Build the query text for the status, if any.
                    if (!WorkStatus.equals("All")) { //$NON-NLS-1$
                        // "Open" matches both Open and New work. "All", or any status other than
                        // Open and Resolved, adds no status clause.
                        if (WorkStatus.equals("Open")) { //$NON-NLS-1$
                            StatusQueryText = "(pyStatusWork:Open OR pyStatusWork:New)"; //$NON-NLS-1$
                        } else if (WorkStatus.equals("Resolved")) { //$NON-NLS-1$
                            StatusQueryText = "pyStatusWork:(Resolved)"; //$NON-NLS-1$
                        }
                    }

                    // Use the class field if one is not designated
                    if (WorkTypePropName.equals("")) { //$NON-NLS-1$
                        WorkTypePropName = "pxObjClass"; //$NON-NLS-1$
                    }

                    // Build the query text for the type, if any.
                    if (!WorkType.equals("All")) { //$NON-NLS-1$
                        // Only four work types add a type clause; "All" or any unlisted value
                        // leaves the search unrestricted by type. The Enhancement clause is a
                        // quoted phrase, unlike the grouped terms of the others.
                        if (WorkType.equals("Bug")) { //$NON-NLS-1$
                            TypeQueryText = WorkTypePropName + ":(bug)"; //$NON-NLS-1$
                        } else if (WorkType.equals("Enhancement")) { //$NON-NLS-1$
                            TypeQueryText = WorkTypePropName + ":\"task-task\""; //$NON-NLS-1$
                        } else if (WorkType.equals("Cover")) { //$NON-NLS-1$
                            TypeQueryText = WorkTypePropName + ":(Project)"; //$NON-NLS-1$
                        } else if (WorkType.equals("Support")) { //$NON-NLS-1$
                            TypeQueryText = WorkTypePropName + ":(Support)"; //$NON-NLS-1$
                        }
                    }

                    // tempQueryText is reused here to collect the AND-joined filters. For example,
                    // status "Open", type "Bug", an empty type property and empty search
                    // properties with text "disk" give "(pyStatusWork:Open OR pyStatusWork:New)
                    // AND pxObjClass:(bug) AND (pyDescription:(disk))".
                    tempQueryText = ""; //$NON-NLS-1$
                    if (StatusQueryText.length() > 0) {
                        tempQueryText = StatusQueryText + " AND "; //$NON-NLS-1$
                    }

                    if (TypeQueryText.length() > 0) {
                        tempQueryText += TypeQueryText + " AND "; //$NON-NLS-1$
                    }

                    if (tempQueryText.length() > 0) {
                        // The parentheses keep the space-joined property clauses together, so the
                        // status and type filters apply to the whole group.
                        queryText = tempQueryText + "(" + queryText + ")";
                    }

                    // Parse the query
                    StandardAnalyzer stopAnalyzer = new StandardAnalyzer(IndexUtil.PEGA_STOP_WORDS);
                    // The default field is used only for terms without a field prefix; every
                    // clause built above names its own field.
                    QueryParser QueryTextQueryParser = new QueryParser("pyDescription", //$NON-NLS-1$
                            stopAnalyzer);
                    query = QueryTextQueryParser.parse(queryText);
                } else {
                    // Rule and data searches build their query from the search, class, applies-to,
                    // ruleset and property keys instead.
                    query = getQuery(aSearchParams);
                }
                Hits hits = searcher.search(query);

                // Each directory's results replace the previous list, so the value returned comes
                // from the last directory searched, and it is null when that directory had no
                // hits.
                resultList = packageResults(hits, searchType, MaxHits); // This is
                                                                        // also
                                                                        // where
                                                                        // MaxHits
                                                                        // gets
                                                                        // applied

                // release the search resources.
                searcher.close();
            }

        } catch (Exception e) {
            // Every failure in the block is logged and rethrown as PRRuntimeException with the
            // cause attached. This covers a missing index, an unparsable query and a missing key
            // alike.
            oLog.error("Search failed with message: " + e.getMessage()); //$NON-NLS-1$
            throw new com.lanritec.belvarex.pub.PRRuntimeException("Error occured during search.", e); //$NON-NLS-1$
        }

        return resultList;
    }

    /**
     * Chooses the packager by the same type code used to pick the directory. It returns null for
     * zero hits and for any type code other than 1, 2 or 3.
     */
    private static java.util.List packageResults(Hits aSearchHits, String aSearchType, int MaxHits)
            throws java.io.IOException {
        int hitCount = aSearchHits.length();

        if (hitCount == 0) {
            return null;
        }

        java.util.List resultList = null;
        int ruleType = RuleIndexer.getRuleType(aSearchType);

        switch (ruleType) {

        case 1: // rule
        case 3: // data
            resultList = packageRuleResults(aSearchHits);
            break;

        case 2: // work
            resultList = packageWorkResults(aSearchHits, MaxHits);
            break;
        }

        return resultList;
    }

    /**
     * Builds the list for rule and data hits: the total hit count first, then at most MAX_RESULTS
     * results in hit order. Ruleset, version, updater, update time and availability become "" when
     * the document lacks them, while class, key and name stay null.
     */
    private static java.util.List packageRuleResults(Hits aSearchHits) throws java.io.IOException {
        int hitCount = aSearchHits.length();
        int hitsToReturn = Math.min(hitCount, MAX_RESULTS);
        java.util.List resultList = new java.util.ArrayList(hitsToReturn + 1);

        // Element 0 is always the uncapped hit count, so a caller can see that a list of 251
        // entries stands for, say, 900 hits.
        resultList.add(new Integer(hitCount));

        for (int idx = 0; idx < hitsToReturn; idx++) {
            Document doc = aSearchHits.doc(idx);
            SearchResultImpl oneResult = new SearchResultImpl();

            oneResult.setRuleClass(doc.get("insobjclass"));
            oneResult.setRuleInsKey(doc.get("inskey"));
            oneResult.setRuleInsName(doc.get("insname"));

            String ruleset = doc.get("insruleset");
            oneResult.setRuleset(ruleset != null ? ruleset : ""); //$NON-NLS-1$

            String rulesetVersion = doc.get("insrulesetver");
            oneResult.setRulesetVersion(rulesetVersion != null ? rulesetVersion : ""); //$NON-NLS-1$

            String updatedBy = doc.get("insupdatedby"); //$NON-NLS-1$
            oneResult.setUpdatedBy(updatedBy != null ? updatedBy : ""); //$NON-NLS-1$

            String updatedOn = doc.get("insupdatedOn"); //$NON-NLS-1$
            oneResult.setUpdatedOn(updatedOn != null ? updatedOn : ""); //$NON-NLS-1$

            String ruleAvailability = doc.get("insruleavailable"); //$NON-NLS-1$
            oneResult.setAvailability(ruleAvailability != null ? ruleAvailability : ""); //$NON-NLS-1$

            resultList.add(oneResult);
        }
        return resultList;
    }

    /**
     * Builds the list for work hits, which carry a score and work fields. The number of results is
     * the smallest of the hit count, MaxHits when it is positive, and MAX_RESULTS.
     */
    private static java.util.List packageWorkResults(Hits aSearchHits, int MaxHits) throws java.io.IOException {
        int hitsToReturn = 0;
        int hitCount = aSearchHits.length();

        // Examples with the cap of 250: MaxHits 0 with 300 hits gives 250, and MaxHits 50 with 300
        // hits gives 50. MaxHits 400 with 300 hits gives 250, and MaxHits 50 with 20 hits gives
        // 20.
        if (MaxHits <= 0) { // No Max Hits applied. Check against max allowed.
            hitsToReturn = Math.min(hitCount, MAX_RESULTS);
        } else { // a limit > 0 was applied, so check against that and MAX, and
                 // use the smaller.
            if (MaxHits < hitCount) {
                hitsToReturn = Math.min(MaxHits, MAX_RESULTS);
            } else {
                hitsToReturn = Math.min(hitCount, MAX_RESULTS);
            }
        }

        // Capacity is one more than the number of results, to hold the leading total count.
        java.util.List resultList = new java.util.ArrayList(hitsToReturn + 1);

        resultList.add(new Integer(hitCount));

        for (int idx = 0; idx < hitsToReturn; idx++) {
            Document doc = aSearchHits.doc(idx);
            SearchResultImpl oneResult = new SearchResultImpl();

            // setScore turns the float hit score into a percentage string before it is stored.
            oneResult.setScore(aSearchHits.score(idx));
            oneResult.setRuleInsKey(doc.get("inskey"));
            oneResult.setWorkId(doc.get("workid"));
            oneResult.setWorkLabel(doc.get("worklabel"));
            oneResult.setWorkStatus(doc.get("workstatus"));
            oneResult.setWorkClass(doc.get("insobjclass"));

            String originator = doc.get("workcreator");
            oneResult.setWorkOriginator(originator != null ? originator : ""); //$NON-NLS-1$

            String createdOn = doc.get("workcreatedon");
            oneResult.setWorkCreatedOn(createdOn != null ? createdOn : ""); //$NON-NLS-1$

            String updatedOn = doc.get("insupdatedOn");
            oneResult.setUpdatedOn(updatedOn != null ? updatedOn : ""); //$NON-NLS-1$

            String updatedBy = doc.get("insupdatedby");
            oneResult.setUpdatedBy(updatedBy != null ? updatedBy : ""); //$NON-NLS-1$

            resultList.add(oneResult);
        }
        return resultList;
    }

    /**
     * getQuery
     * 
     * Build the appropriate Lucene query object from the contents of
     * aQueryParams.
     * 
     * @param aQueryParams
     *            - contains the search string and (potentially) restricting
     *            keys; pega.searchstring - the content string to search for
     *            (must be) pega.searchclass - the pyObjClass to restrict the
     *            search to (must be) pega.searchruleset - a belvarex ruleset
     *            to restrict the search to (must be) pega.searchappliesto - the
     *            belvarex class to restrict the search to (must be)
     *            pega.searchproperty - the pega property to restrict the search
     *            to occuring within - (must, or null)
     * 
     * @return a Lucene Query object based upon the search criteria contained in
     *         the input StringMap aQueryParams
     * 
     * @throws Exception
     *             if parsing of the search string into a Lucene query object
     *             goes wrong.
     */
    private static Query getQuery(com.lanritec.belvarex.pub.util.StringMap aQueryParams)
            throws Exception {

        String searchString = (String) aQueryParams.get("pega.searchstring"); //$NON-NLS-1$
        String searchClass = (String) aQueryParams.get("pega.searchclass"); //$NON-NLS-1$
        String searchAllRules = (String) aQueryParams.get("pega.searchallrules"); //$NON-NLS-1$

        // When all rules are requested, the class restriction is dropped, but the applies-to and
        // ruleset restrictions still apply.
        if (com.lanritec.belvarex.pub.util.StringUtils.interpretBoolean(searchAllRules)) {
            searchClass = ""; //$NON-NLS-1$
        }
        String searchAppliesToClass = (String) aQueryParams.get("pega.searchappliesto"); //$NON-NLS-1$
        String searchInProperty = (String) aQueryParams.get("pega.searchproperty"); //$NON-NLS-1$
        // The property key must be present, though it may be empty. A leading dot is stripped, so
        // ".title" searches the field "title".
        if (searchInProperty.startsWith(".")) { //$NON-NLS-1$
            searchInProperty = searchInProperty.substring(1);
        }
        String searchRuleSet = (String) aQueryParams.get("pega.searchruleset"); //$NON-NLS-1$

        // An empty property makes the parser default to the "contents" field; otherwise terms
        // without a prefix search only that property.
        QueryParser queryParser = new QueryParser((searchInProperty.length() > 0 ? searchInProperty : "contents"), //$NON-NLS-1$
                RuleIndexer.PEGA_ANALYZER);

        // combine the terms with AND
        queryParser.setOperator(1);

        Query query = queryParser.parse(searchString); //$NON-NLS-1$

        // see if we need to add clauses restricting the class, the
        // applies-to class or the ruleset.
        BooleanQuery booleanQuery = null;
        // The class, applies-to and ruleset keys must be non-null, and an empty string means no
        // restriction. A null makes length() throw, which searchForString reports as a failed
        // search.
        boolean isSearchClassPresent = searchClass.length() > 0;
        boolean isSearchAppliesToPresent = searchAppliesToClass.length() > 0;
        boolean isSearchRulesetPresent = searchRuleSet.length() > 0;

        // With no restriction the parsed text query is returned unwrapped. Otherwise the text
        // query and each present restriction are added as required clauses, so a hit must match
        // all of them.
        if (isSearchAppliesToPresent || isSearchClassPresent || isSearchRulesetPresent) {
            booleanQuery = new BooleanQuery();

            // add the text query clause
            booleanQuery.add(query, true, false);

            if (isSearchClassPresent) {
                // add the pyObjClass query term
                Term pxObjClassTerm = new Term("insobjclass", searchClass); //$NON-NLS-1$
                // TermQuery matches the stored term exactly, with no analysis, so the class value
                // must equal the indexed term character for character, including case.
                TermQuery classQuery = new TermQuery(pxObjClassTerm);
                booleanQuery.add(classQuery, true, false);
            }

            if (isSearchAppliesToPresent) {

                // add the pyClassName query term
                Term pyClassNameTerm = new Term("insappliesto", searchAppliesToClass); //$NON-NLS-1$
                TermQuery classNameQuery = new TermQuery(pyClassNameTerm);
                booleanQuery.add(classNameQuery, true, false);
            }
            if (isSearchRulesetPresent) {
                // add the ruleset query term

                Term rulesetTerm = new Term("insruleset", searchRuleSet); //$NON-NLS-1$
                TermQuery rulesetQuery = new TermQuery(rulesetTerm);
                booleanQuery.add(rulesetQuery, true, false);
            }

            query = booleanQuery;
        }

        oLog.debug("Query is: " + query); //$NON-NLS-1$ //$NON-NLS-2$

        return query;
    }

    /**
     * getSearchDirectories
     * 
     * get the index directories that need to be searched for the type of
     * the input aSearchClass.
     * 
     * @param aSearchClass
     *            - the search type ("Rule-", "Data-" or "Work-")
     * @param aSearchAll
     *            - currently ignored.
     * @return - the directories that need to be searched, or null for an
     *         unknown type.
     */
    private static String[] getSearchDirectories(String aSearchClass, boolean aSearchAll) {
        // Returns the shared per-type array itself; a type code other than 1, 2 or 3 leaves the
        // result null.
        String[] searchDirectories = null;
        int ruleType = RuleIndexer.getRuleType(aSearchClass);

        switch (ruleType) {

        case 1: // rule
            searchDirectories = oRuleIndexDir;
            break;

        case 2: // work
            searchDirectories = oWorkIndexDir;
            break;

        case 3: // data
            searchDirectories = oDataIndexDir;
            break;
        }

        return searchDirectories;
    }
}
