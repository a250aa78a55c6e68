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
import com.lanritec.apache.lucene.search.Sort;
import com.lanritec.apache.lucene.search.TermQuery;
import com.lanritec.apache.lucene.store.Directory;
import com.lanritec.belvarex.engine.database.BaseDBConnInfo;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PerfTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleSearch
{

  // -------------------------------------------------------------------------
  //   Version Information
  // -------------------------------------------------------------------------
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register( "$Id: RuleSearch.java,v 1.30.2.1 2007/05/23 16:47:45 devuser Exp $" );


  // -------------------------------------------------------------------------
  //   Attributes
  // -------------------------------------------------------------------------
  private static final LogHelper oLog = new LogHelper(RuleSearch.class);

  private static PerfTimer mTimer = new PerfTimer(true);
  private static Directory mLuceneDirectory = null;
  private static IndexWriter mIndexSearcher = null;

  private static Map gSortFieldList = new HashMap();


  private static final String[] oAllIndexDir  = { RuleIndexer.getIndexDir("Rule-"), RuleIndexer.getIndexDir("Data-"),  RuleIndexer.getIndexDir("Work-") };
  private static final String[] oRuleIndexDir = { RuleIndexer.getIndexDir("Rule-") };
  private static final String[] oDataIndexDir = { RuleIndexer.getIndexDir("Data-") };
  private static final String[] oWorkIndexDir = { RuleIndexer.getIndexDir("Work-") };



  private static final int MAX_RESULTS = 250;
  private static final int DEFAULT_PAGE_INDEX = 1;


  /* Sort field name constants */
  private static final String DESCENDING_ORDER = "Descending";
  private static final String ASCENDING_ORDER = "Ascending";



  // -------------------------------------------------------------------------
  //   Public Operations
  // -------------------------------------------------------------------------

  private RuleSearch()
  {
  }


  private void run()
  {
    try
    {
      Searcher oSearcher      = new IndexSearcher(RuleIndexer.DEFAULT_INDEX_DIR);
      Analyzer oPegaAnalyzer   = new StandardAnalyzer(IndexUtil.PEGA_STOP_WORDS);
      BufferedReader oStdIn    = new BufferedReader( new InputStreamReader( System.in ) );

      // Interactive loop: an empty query line ends it.
      for (;;)
      {
        System.out.print( "Query: " );
        String oRuleQuery = oStdIn.readLine();
        if ( oRuleQuery.length() <= 0 )
        {
          break;
        }

        Query oQuery = QueryParser.parse(oRuleQuery, "contents", oPegaAnalyzer);
        System.out.println("Searching for: " + oQuery.toString("contents"));

        mTimer.clear();
        mTimer.start();
        Hits oHits = oSearcher.search(oQuery);
        mTimer.stop();

        System.out.println("found " + oHits.length()
                           + " matching rules in " + mTimer.formatProcessCPU(true)
                           + " seconds CPU time and " + mTimer.formatWall(true)
                           + " elapsed seconds");

        final int HITS_PER_PAGE = 20;
        for (int iStart=0; iStart < oHits.length(); iStart += HITS_PER_PAGE)
        {
          // The last page may be shorter than HITS_PER_PAGE. 45 hits give pages of 20, 20 and 5.
          int iEnd = Math.min(oHits.length(), iStart + HITS_PER_PAGE);
          for (int iItem=iStart; iItem<iEnd; iItem++)
          {
            Document aDoc = oHits.doc(iItem);
            String inskey = aDoc.get("inskey");
            String rule = aDoc.get("insruleset");
            String rulesetversion = aDoc.get("insrulesetver");

            System.out.println( iItem + ". " +
                                (inskey==null ? "--No pzInsKey--" : inskey) + "  " +
                                (rule==null ? " " : rule)  + "  " +
                                (rulesetversion==null ? " " : rulesetversion)
                                );
          }

          if (oHits.length() > iEnd)
          {
            System.out.print("more (y/n) ? ");
            String oYN = oStdIn.readLine();
            // An empty answer or one starting with 'n' stops paging. Any other answer shows the
            // next 20 hits.
            if (oYN.length() == 0 || oYN.charAt(0) == 'n')
            {
              break;
            }
          }
        }
      }
      oSearcher.close();
    }
    catch (Exception e)
    {
      System.out.println(" caught a " + e.getClass() +
                         "\n with message: " + e.getMessage());
    }
  }


  /**
   * Check if using the Pega rule engine with an instance of Apache Derby
   * (i.e., Derby edition)
   *
   */
  private static boolean isPersonalEdition()
  {
    String databaseProduct;
    try
    {
      BaseDBConnInfo dbConnInfo = new BaseDBConnInfo(2);
      String dBName = dbConnInfo.getDatabaseConfiguration().getName();
      ConnectionManager connectionManager = DatabaseImpl.getConnectionManager();
      DatabaseInformationImpl databaseInformation = connectionManager.getDBMetaInfo(dBName);
      databaseProduct = databaseInformation.getProductName();
    }
    catch (Exception e)
    {
      // If the database metadata cannot be obtained, assume it is not Derby.
      oLog.error("Unable determine database product name - assuming it is not Apache Derby.", e);
      databaseProduct = "";
    }

    // Only an exact product name match counts. The empty string set on failure therefore yields
    // false.
    if (databaseProduct.equals("Apache Derby"))
    {
      return true;
    }

    return false;
  }


  public static List searchForString(StringMap aSearchParams)
  {
    if (aSearchParams == null || aSearchParams.get("pega.searchstring") == null)
    {
      // Throw an exception here...this is a required parameter
      throw new PRRuntimeException("pega.searchstring is a required key and must be specified.");
    }

    List resultList = null;
    String[] oSearchDirectories = null;

    // Loop thru search directories; the result of the last directory is returned
    try
    {
      // Determine the Index Directory to perform the search on
      String oSearchClass = (String)aSearchParams.get("pega.searchtype");
      if (oSearchClass != null)
      {
        if (oSearchClass.equalsIgnoreCase("Rule"))
        {
          oSearchClass = "Rule-";
        }
        else if (oSearchClass.equalsIgnoreCase("Data"))
        {
          oSearchClass = "Data-";
        }
        else if (oSearchClass.equalsIgnoreCase("Work"))
        {
          oSearchClass = "Work-";
        }
        else
        {
          oSearchClass = "Rule-";
        }
      }
      else // oSearchClass = null
      {
        oSearchClass = "Rule-";
      }

      // should the batch index check be invoked?
      String bypassCheckParam = (String)aSearchParams.get("pega.bypassbatchindexcheck");
      boolean bypassBatchIndexCheck = StringUtils.interpretBoolean(bypassCheckParam);

      // For rule searches, make sure that an index is available for search
      // (not required on Apache Derby).

      if ( (oSearchClass.equals("Rule-")) && !bypassBatchIndexCheck )
      {
        // This check applies only to Rule- searches. A failed database lookup counts as "not the
        // embedded database", so the missing-index error is still raised.
        if ( !RuleIndexer.isIndexAvailableForSearch() && !isPersonalEdition() )
        {
          String errorString = "The BelvaRex Index is not available to perform searches. Please build the index through the PRMonitorServlet.";
          oLog.error(errorString);
          // This IOException is caught below and rethrown as a PRRuntimeException, so callers only
          // ever see the runtime exception.
          throw new IOException("The BelvaRex index has not been built; Rule searches require an viable index.");
        }
      }

      String searchAllRules = (String)aSearchParams.get("pega.searchallrules");

      oSearchDirectories = getSearchDirectories(oSearchClass, StringUtils.interpretBoolean(searchAllRules));
      for (int iIndex = 0; iIndex < oSearchDirectories.length; iIndex++)
      {
        /* set the searcher to search in the proper index */
        Searcher oSearcher = null;
        try
        {
          oSearcher = new IndexSearcher(oSearchDirectories[iIndex]);
        }
        catch (IOException e)
        {
          oLog.error("Search failed because index directory - " + oSearchDirectories[iIndex] + " does not exist.");
          throw e;
        }
        try
        {
        // Build org.apache.lucene.search.Query from parameters
        Query oQuery         = null;
        int MaxHits          = 0;

        String WorkType = (String) aSearchParams.get("pega.WorkType");
        // A non-empty pega.WorkType switches to the work query builder. In that case
        // pega.WorkStatus, pega.WorkTypePropName, pega.WorkSearchPropNames and a numeric
        // pega.MaxHits must all be present.
        if((WorkType != null) && (!WorkType.equals("")))
        {
          String WorkStatus       = (String) aSearchParams.get("pega.WorkStatus");
          String WorkTypePropName = (String) aSearchParams.get("pega.WorkTypePropName");
          String WorkSearchPropNames  = (String) aSearchParams.get("pega.WorkSearchPropNames");
          // MaxHits is only parsed in this branch. Every other search passes 0.
          MaxHits = Integer.parseInt((String) aSearchParams.get("pega.MaxHits"));
          String tempQueryText  = (String)aSearchParams.get("pega.searchstring");
          String queryText      = "";
          String StatusQueryText = "";
          String TypeQueryText   = "";
          // parse the space separated property names into query text
          if(WorkSearchPropNames.equals("") == false)
          {
            // Trimming first keeps indexOf from returning 0 on a leading space, which would skip
            // the loop and use the whole string as one name.
            WorkSearchPropNames = WorkSearchPropNames.trim();
            int idx = WorkSearchPropNames.indexOf(' ');
            if (idx > 0)
            {
              // Each space-separated property name gets its own clause. For names "pyLabel pyID"
              // and text foo this builds "pyLabel:(foo) pyID:(foo)", and the last name is appended
              // once no space remains.
              while((idx > 0) && (WorkSearchPropNames.length() > 0))
              {
                queryText = queryText + WorkSearchPropNames.substring(0, idx) + ":(" + tempQueryText + ") ";
                // Trimming the remainder collapses runs of spaces between names.
                WorkSearchPropNames = (WorkSearchPropNames.substring(idx)).trim();
                idx = WorkSearchPropNames.indexOf(' ');
                if(idx < 0) {
                  queryText = queryText + WorkSearchPropNames + ":(" + tempQueryText + ")";
                }
              }
            }
            else
            {
              queryText = WorkSearchPropNames + ":(" + tempQueryText + ")";
            }
          }
          else
          {
            queryText = "pyDescription:(" + tempQueryText + ")";
          }
          // parse the status into query text
          if(WorkStatus.equals("All") == false)
          {
            if(WorkStatus.equals("Open"))
            {
              StatusQueryText = "(pyStatusWork:Open OR pyStatusWork:New)";
            }
            else if(WorkStatus.equals("Resolved"))
            {
              StatusQueryText = "pyStatusWork:(Resolved)";
            }
          }
          // parse the work type into query text
          if(WorkTypePropName.equals("")){
            WorkTypePropName = "pxObjClass";
          }
          if(WorkType.equals("All") == false)
          {
            if(WorkType.equals("Bug"))
            {
              TypeQueryText = "" + WorkTypePropName + ":(bug)";
            }
            else if(WorkType.equals("Enhancement"))
            {
              // The quotes make this a phrase match on the type property, unlike the parenthesised
              // terms of the other work types.
              TypeQueryText = WorkTypePropName + ":\"task-task\"";
            }
            else if(WorkType.equals("Cover"))
            {
              TypeQueryText = WorkTypePropName + ":(Project)";
            }
            else if(WorkType.equals("Support"))
            {
              TypeQueryText = WorkTypePropName + ":(Support)";
            }
          }
          // combine the status and and work type query text
          tempQueryText = "";
          if(StatusQueryText.length() > 0)
          {
            tempQueryText = StatusQueryText + " AND ";
          }
          if(TypeQueryText.length() > 0)
          {
            tempQueryText = tempQueryText + TypeQueryText + " AND ";
          }
          if(tempQueryText.length() > 0)
          {
            // Status and type are ANDed in front of the property clauses. Open plus Bug gives
            // "(pyStatusWork:Open OR pyStatusWork:New) AND pxObjClass:(bug) AND (pyLabel:(foo)
            // pyID:(foo))".
            queryText = tempQueryText + "(" + queryText + ")";
          }
          // "final" parsing of the query text and create query object
          StandardAnalyzer stopAnalyzer =
            new StandardAnalyzer(IndexUtil.PEGA_STOP_WORDS);
          // Terms with no field name fall back to pyDescription.
          QueryParser QueryTextQueryParser =
            new QueryParser("pyDescription",stopAnalyzer);
          oQuery = QueryTextQueryParser.parse(queryText);
        }
        else
        {
          oQuery = getQuery(aSearchParams);
        }

        // Build org.apache.lucene.search.Sort from parameters
        String sortFieldName = (String)aSearchParams.get("pega.sortfield");
        Sort oSort = null;
        if(sortFieldName != null && sortFieldName.length() > 0)
        {
          String sortMode = (String)aSearchParams.get("pega.sortmode");
          // Only an exact "D" sorts descending. Any other or missing mode sorts ascending.
          boolean reverse = (sortMode != null && sortMode.equals("D"));
          oSort = getSortField(sortFieldName, reverse, oSearchClass);
        }
        else
        {
          oSort = null;
        }
        // Execute search against Lucene Indices
        Hits oHits = oSearcher.search(oQuery, oSort);

        // Transfer Lucene Results into SearchResults
        resultList = packageResults(oHits, oSearchClass, MaxHits, aSearchParams);

        // The searcher is closed after packaging because packaging still reads documents from the
        // Hits.
        }
        finally
        {
          oSearcher.close();
        }
      }

    } catch (Exception e)
    {
      oLog.error("Search failed with message: " + e.getMessage());
      throw new PRRuntimeException("Error occured during search.", e);
    }

    return resultList;
  }


  /**
   * This method is responsible for packaging search results. The objects
   * that are returned depend on the search type.  <br>
   * <br>
   * Returns null when there are no hits.
   */
  private static List packageResults(Hits aSearchHits, String aSearchType, int MaxHits, StringMap aSearchParams) throws IOException
  {
    int hitCount = aSearchHits.length();

    // A search with no hits returns null rather than a list holding a zero count, so callers must
    // check for null.
    if (hitCount == 0)
    {
      return null;
    }

    List resultList = null;

    int ruleType = RuleIndexer.getRuleType(aSearchType);
    switch (ruleType)
    {
      // Data results have the same fields as rule results and are packaged the same way.
      case 3:
        // There is no difference in rule packaging between DATA and RULE searches
        // Fall through to RULE case.
      case 1:
        resultList = packageRuleResults( aSearchHits, aSearchParams );
      break;

      case 2:
        resultList = packageWorkResults( aSearchHits, MaxHits, aSearchParams );
      break;
    }

    return resultList;
  }


  /**
   * The purpose of this method is to pull the relevant data from the
   * org.apache.lucene.search.Hits object and pack the data into
   * com.lanritec.belvarex.engine.search.SearchResultImpl objects.
   */
  private static List packageRuleResults( Hits aSearchHits, StringMap aSearchParams ) throws IOException
  {
    int hitCount = aSearchHits.length();

    /*
     * The number of hits which will be returned.
     */
    int hitsToReturn = 0;

    /*
     * The size of the resultant results list. Initialized to the size
     * of the items that will be returned to the client. The first element
     * of this list will store the total number of hits which would be
     * returned if the entire search result set was sent across the wire.
     */
    int resultListSize = 0;

    /*
     * Defaults to 0.
     * For pagination scenarios when we wish to return only a
     * subset of the hits, this value will hold the beginning
     * index of that subset.
     */
    int indexStart = 0;

    String pagingEnabledParam = aSearchParams.getString("pega.pagingenabled");
    boolean pagingEnabled = (pagingEnabledParam != null && pagingEnabledParam.length() > 0) ? StringUtils.interpretBoolean(pagingEnabledParam) : false;
    if (pagingEnabled)
    {
      String pageSizeParam = aSearchParams.getString("pega.pagesize");
      String pageIndexParam = aSearchParams.getString("pega.pageindex");

      // When no page size is given it falls back to the capped hit count, so an unsized page holds
      // at most 250 hits.
      int pageSize = (pageSizeParam != null && pageSizeParam.length() > 0) ? Integer.parseInt(pageSizeParam) : Math.min(hitCount, RuleSearch.MAX_RESULTS);
      int pageIndex = (pageIndexParam != null && pageIndexParam.length() > 0) ? Integer.parseInt(pageIndexParam) : RuleSearch.DEFAULT_PAGE_INDEX;

      // Paging works on 1-based page numbers. With 45 hits, pageSize 20 and pageIndex 3, this
      // gives hitsToReturn 45, resultListSize 5 and indexStart 40, so hits 40 to 44 are returned.
      hitsToReturn = (hitCount < (pageIndex * pageSize)) ? hitCount : (pageIndex * pageSize);
      // A page past the end makes this negative. With 45 hits, pageSize 20 and pageIndex 4 it is
      // 45 - 60 = -15, which the Math.max below clamps to an empty page.
      resultListSize = (hitCount > (pageIndex * pageSize)) ? pageSize : (hitCount - (pageIndex - 1) * pageSize);
      // indexStart can exceed hitsToReturn (60 against 45 in the example above). The loop then
      // adds nothing and only the total-count slot is returned.
      indexStart = (pageIndex - 1) * pageSize;
    }
    else
    {
      // Without paging, at most MAX_RESULTS hits are copied, always starting at hit 0.
      hitsToReturn = Math.min(hitCount, RuleSearch.MAX_RESULTS);
      resultListSize = hitsToReturn;
    }

    // Note: The 1st 'slot' in the list stores the total # of hits
    // (a page beyond the last hit yields an empty page)
    List resultList = new ArrayList( Math.max(resultListSize, 0) + 1 );

    // The first element of this list stores the actual number of hits;
    // note that this may not be the same as the number of items returned.
    // Typically, this would be true only in the instance where a substantial
    // result set has been returned and some sort of display result limit (e.g.,
    // 15 items per page) is imposed.
    resultList.add( new Integer( hitCount ) );

    // Slot 0 already holds the total hit count, so hit i ends up at list position i - indexStart +
    // 1.
    for (int iIndex=indexStart; iIndex < hitsToReturn; iIndex++)
    {
      Document oDoc = aSearchHits.doc(iIndex);
      // Build a SearchResult object for this hit
      SearchResultImpl oneResult = new SearchResultImpl();
      oneResult.setRuleClass( oDoc.get("insobjclass") );
      oneResult.setRuleInsKey( oDoc.get("inskey") );
      oneResult.setRuleInsName( oDoc.get("insname") );

      String ruleset = oDoc.get("insruleset");
      oneResult.setRuleset( (ruleset != null ? ruleset : "") );
      String rulesetVersion = oDoc.get("insrulesetver");
      oneResult.setRulesetVersion( (rulesetVersion != null ? rulesetVersion : "") );
      String updatedBy = oDoc.get("insupdatedby");
      oneResult.setUpdatedBy( (updatedBy != null ? updatedBy : "") );
      String updatedOn = oDoc.get("insupdatedOn");
      oneResult.setUpdatedOn( (updatedOn != null ? updatedOn : "") );
      String ruleAvailability = oDoc.get("insruleavailable");
      oneResult.setAvailability( (ruleAvailability != null ? ruleAvailability : "") );

      resultList.add( oneResult );
    }
    return resultList;
  }


  /**
   * The purpose of this method is to pull the relevant data from the
   * org.apache.lucene.search.Hits object and pack the data into
   * com.lanritec.belvarex.engine.search.SearchResultImpl objects
   * describing work items.
   */
  private static List packageWorkResults( Hits aSearchHits, int MaxHits, StringMap aSearchParams ) throws IOException
  {
    int hitCount = aSearchHits.length();

    /*
     * The number of hits which will be returned.
     */
    int hitsToReturn = 0;

    /*
     * The size of the resultant results list. Initialized to the size
     * of the items that will be returned to the client. The first element
     * of this list will store the total number of hits which would be
     * returned if the entire search result set was sent across the wire.
     */
    int resultListSize = 0;

    /*
     * Defaults to 0.
     * For pagination scenarios when we wish to return only a
     * subset of the hits, this value will hold the beginning
     * index of that subset.
     */
    int indexStart = 0;

    String pagingEnabledParam = aSearchParams.getString("pega.pagingenabled");
    boolean pagingEnabled = (pagingEnabledParam != null && pagingEnabledParam.length() > 0) ? StringUtils.interpretBoolean(pagingEnabledParam) : false;
    if (pagingEnabled)
    {
      String pageSizeParam = aSearchParams.getString("pega.pagesize");
      String pageIndexParam = aSearchParams.getString("pega.pageindex");

      // The paging arithmetic here is the same as in packageRuleResults, so the two methods must
      // be changed together.
      int pageSize = (pageSizeParam != null && pageSizeParam.length() > 0) ? Integer.parseInt(pageSizeParam) : Math.min(hitCount, RuleSearch.MAX_RESULTS);
      int pageIndex = (pageIndexParam != null && pageIndexParam.length() > 0) ? Integer.parseInt(pageIndexParam) : RuleSearch.DEFAULT_PAGE_INDEX;

      hitsToReturn = (hitCount < (pageIndex * pageSize)) ? hitCount : (pageIndex * pageSize);
      resultListSize = (hitCount > (pageIndex * pageSize)) ? pageSize : (hitCount - (pageIndex - 1) * pageSize);
      indexStart = (pageIndex - 1) * pageSize;
    }
    else
    {
      hitsToReturn = Math.min(hitCount, RuleSearch.MAX_RESULTS);
      resultListSize = hitsToReturn;
    }

    // Note: The 1st 'slot' in the list stores the total # of hits
    // (a page beyond the last hit yields an empty page)
    List resultList = new ArrayList( Math.max(resultListSize, 0) + 1 );

    // The first element of this list stores the actual number of hits;
    // note that this may not be the same as the number of items returned.
    // Typically, this would be true only in the instance where a substantial
    // result set has been returned and some sort of display result limit (e.g.,
    // 15 items per page) is imposed.
    resultList.add( new Integer( hitCount ) );

    for (int iIndex=indexStart; iIndex < hitsToReturn; iIndex++)
    {
      Document oDoc = aSearchHits.doc(iIndex);
      // Build a SearchResult object for this hit
      SearchResultImpl oneResult = new SearchResultImpl();
      oneResult.setScore( aSearchHits.score( iIndex ) );
      oneResult.setRuleInsKey( oDoc.get("inskey") );
      oneResult.setWorkId( oDoc.get("workid") );
      oneResult.setWorkLabel( oDoc.get("worklabel") );
      oneResult.setWorkStatus( oDoc.get("workstatus") );
      oneResult.setWorkClass( oDoc.get("insobjclass") );

      String originator = oDoc.get("workcreator");
      oneResult.setWorkOriginator( (originator != null ? originator : "") );
      String createdOn = oDoc.get("workcreatedon");
      oneResult.setWorkCreatedOn( (createdOn != null ? createdOn : "") );
      String updatedOn = oDoc.get("insupdatedOn");
      oneResult.setUpdatedOn( (updatedOn != null ? updatedOn : "") );
      String updatedBy = oDoc.get("insupdatedby");
      oneResult.setUpdatedBy( (updatedBy != null ? updatedBy : "") );

      resultList.add( oneResult );
    }

    return resultList;
  }


  /**
   * Build an appropriate org.apache.lucene.search.Query object
   * using the supplied parameter map. The following keys are supported.<br>
   * <br>
   *
   * - pega.searchstring<br>
   * - pega.searchproperty<br>
   * - pega.searchclass (rule class)<br>
   * - pega.searchappliesto ('Applies To' class)<br>
   * - pega.searchruleset (ruleset)<br>
   * - pega.searchallrules (optional[Y/N] - ignore class for search)<br>
   *
   *
   * @param aQueryParams
   * @return oQuery
   * @throws Exception
   */
  private static Query getQuery(StringMap aQueryParams) throws Exception
  {
    Query oQuery = null;

    // Pull out the various search query values
    String searchString = (String)aQueryParams.get("pega.searchstring");
    String searchClass = (String)aQueryParams.get("pega.searchclass");
    String searchAllRules = (String)aQueryParams.get("pega.searchallrules");
    if (StringUtils.interpretBoolean(searchAllRules))
    {
      searchClass = "";
    }
    String searchAppliesToClass = (String)aQueryParams.get("pega.searchappliesto");
    // pega.searchproperty, pega.searchclass, pega.searchappliesto and pega.searchruleset must be
    // non-null, since their length or prefix is read without a null check. An empty value means
    // "no restriction" (or the contents field for the property).
    String searchInProperty = (String)aQueryParams.get("pega.searchproperty");
    // Strip off "." in the search property
    if(searchInProperty.startsWith("."))
    {
      searchInProperty = searchInProperty.substring(1);
    }

    String searchRuleSet = (String)aQueryParams.get("pega.searchruleset");

    // Determine the approprate QueryParser to use.
    // If the search string is a double quoted string,
    // use an analyzer which will not remove stop words.
    // Create an instance of QueryParser to parse the query string
    QueryParser oQP = null;
    // A quoted search string is parsed with the analyzer that keeps stop words, so those words
    // still count inside a quoted phrase.
    if(!isQuotedString(searchString))
    {
      oQP = new QueryParser(
        searchInProperty.length() > 0 ?
          searchInProperty : "contents",
            RuleIndexer.PEGA_ANALYZER);
    }
    else
    {
      oQP = new QueryParser(
        searchInProperty.length() > 0 ?
          searchInProperty : "contents",
            RuleIndexer.PEGA_ANALYZER_WITHOUT_STOPWORDS);
     }
    oQP.setOperator(1);
    oQuery = oQP.parse(searchString);

    BooleanQuery bq = null;

    // Process any refinement criteria.
    boolean isSearchClassPresent = (searchClass.length() > 0);
    boolean isSearchAppliesToPresent = (searchAppliesToClass.length() > 0);
    boolean isSearchRulesetPresent = (searchRuleSet.length() > 0);

    if (isSearchAppliesToPresent || isSearchClassPresent || isSearchRulesetPresent)
    {
      bq = new BooleanQuery();
      // Each clause is added as required and not prohibited, so a hit must match the text query
      // and every refinement given.
      bq.add(oQuery, true, false);

      if (isSearchClassPresent)
      {
        // TermQuery is not analyzed, so the class, applies-to and ruleset values must equal the
        // indexed terms exactly, including case.
        Term pxObjClassTerm = new Term( "insobjclass", searchClass );
        TermQuery classQuery = new TermQuery(pxObjClassTerm);
        bq.add(classQuery, true, false);
      }

      if (isSearchAppliesToPresent)
      {
        Term pyClassNameTerm = new Term( "insappliesto", searchAppliesToClass );
        TermQuery classNameQuery = new TermQuery(pyClassNameTerm);
        bq.add(classNameQuery, true, false);
      }

      if (isSearchRulesetPresent)
      {
        Term rulesetTerm = new Term( "insruleset", searchRuleSet );
        TermQuery rulesetQuery = new TermQuery(rulesetTerm);
        bq.add(rulesetQuery, true, false);
      }

      oQuery = bq;
    }

    // Debug the final query itself
    oLog.debug( "Query is: " + oQuery );

    return oQuery;
  }


  /**
   * Determine repository set to search from the supplied class name.
   *
   * @param aSearchClass
   * @return searchDirectories
   */
  private static String[] getSearchDirectories(String  aSearchClass, boolean aSearchAll)
  {
    String[] searchDirectories = null;

    // When the type is not 1, 2 or 3 the method returns null, and the caller fails on .length()
    // inside its try block.
    int ruleType = RuleIndexer.getRuleType(aSearchClass);
    switch (ruleType)
    {
      case 1:
        searchDirectories = oRuleIndexDir;
      break;

      case 2:
        searchDirectories = oWorkIndexDir;
      break;

      case 3:
        searchDirectories = oDataIndexDir;
      break;
    }

    return searchDirectories;
  }


  private static Sort getSortField(String aSortFieldName, boolean aReverse, String aSearchType)
  {
    // Build a key value for the sort field
    String sortKey = "";
    if(aReverse)
    {
      // The cache key is built from the type, the field name without its leading dot and the
      // order. A descending rule sort on .pxInsName gives "RulepxInsNameDescending". Data shares
      // the Rule prefix because it uses the same fields.
      sortKey = (aSearchType.equals("Rule-") || aSearchType.equals("Data-") ? "Rule" : "Work") + aSortFieldName.substring(1) + DESCENDING_ORDER;
    }
    else
    {
      sortKey = (aSearchType.equals("Rule-") || aSearchType.equals("Data-") ? "Rule" : "Work") + aSortFieldName.substring(1) + ASCENDING_ORDER;
    }
    return createAndgetSortField(sortKey, aSortFieldName, aReverse, aSearchType);
  }


  private static synchronized Sort createAndgetSortField(String aSortKey, String aSortFieldName, boolean aReverse, String aSearchType)
  {
    // Sort objects are cached in a static map shared by all callers, keyed as built in
    // getSortField.
    Sort sortField = (Sort) gSortFieldList.get(aSortKey);
    if(sortField == null)
    {
      if(aSearchType.equals("Rule-") || aSearchType.equals("Data-"))
      {
        if(aSortFieldName.equals(".pxInsName"))
        {
          sortField = new Sort("insname", aReverse);
        }
        else if(aSortFieldName.equals(".pyClass"))
        {
          sortField = new Sort("insobjclass", aReverse);
        }
        else if(aSortFieldName.equals(".pyRuleSet"))
        {
          sortField = new Sort("insruleset", aReverse);
        }
        else if(aSortFieldName.equals(".pyRuleSetVersion"))
        {
          sortField = new Sort("insrulesetver", aReverse);
        }
        else if(aSortFieldName.equals(".pxUpdateOperator"))
        {
          sortField = new Sort("insupdatedby", aReverse);
        }
        else if(aSortFieldName.equals(".pxUpdateDateTime"))
        {
          sortField = new Sort("insupdatedOn", aReverse);
        }
        else if(aSortFieldName.equals(".pyRuleAvailable"))
        {
          sortField = new Sort("insruleavailable", aReverse);
        }
        else
        {
          oLog.warn("Invalid sort field received from RuleSearch Activity for sorting results");
        }
      }
      else if(aSearchType.equals("Work-"))
      {
        if(aSortFieldName.equals(".pyClass"))
        {
          sortField = new Sort("insobjclass", aReverse);
        }
        else if(aSortFieldName.equals(".pyID"))
        {
          sortField = new Sort("workid", aReverse);
        }
        else if(aSortFieldName.equals(".pyLabel"))
        {
          sortField = new Sort("worklabel", aReverse);
        }
        else if(aSortFieldName.equals(".pyStatus"))
        {
          sortField = new Sort("workstatus", aReverse);
        }
        else if(aSortFieldName.equals(".pyOriginator"))
        {
          sortField = new Sort("workcreator", aReverse);
        }
        else if(aSortFieldName.equals(".pyCreatedOn"))
        {
          sortField = new Sort("workcreatedon", aReverse);
        }
        else if(aSortFieldName.equals(".pyUpdateOperator"))
        {
          sortField = new Sort("insupdatedby", aReverse);
        }
        else
        {
          oLog.warn("Invalid sort field received from RuleSearch Activity for sorting results");
        }
      }
      // An unknown field is cached as null. The next call with that key misses the cache again, so
      // the warning is logged on each call and the search runs unsorted.
      gSortFieldList.put(aSortKey, sortField);
    }

    return sortField;
  }


  /**
   * Returns true if the search string is a double quoted string.
   *
   * @param aSearchString
   * @return
   */
  private static boolean isQuotedString(String aSearchString)
  {
    // A lone double quote both starts and ends with a quote, so it also counts as quoted.
    return (aSearchString.startsWith("\"") &&
      aSearchString.endsWith("\"")) ? true : false;
  }

}
