package com.lanritec.belvarex.engine.search;

import com.lanritec.apache.lucene.analysis.Analyzer;
import com.lanritec.apache.lucene.analysis.CharTokenizer;
import com.lanritec.apache.lucene.analysis.LowerCaseFilter;
import com.lanritec.apache.lucene.analysis.StopFilter;
import com.lanritec.apache.lucene.analysis.Token;
import com.lanritec.apache.lucene.analysis.TokenFilter;
import com.lanritec.apache.lucene.analysis.TokenStream;
import com.lanritec.apache.lucene.analysis.standard.StandardFilter;
import com.lanritec.apache.lucene.document.Document;
import com.lanritec.apache.lucene.index.IndexReader;
import com.lanritec.apache.lucene.index.IndexWriter;
import com.lanritec.apache.lucene.index.Term;
import com.lanritec.apache.lucene.store.Directory;
import com.lanritec.apache.lucene.store.FSDirectory;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.etier.engine.InitializationParameters;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PerfTimer;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is the driver for indexing the indexable rules in the BelvaRex application. The index type determines
 * the type of index created/updated - rule, data and work indices are currently suported. 
 */
public class RuleIndexer implements IndexerAPI
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Inc.";
   public static final String VERSION = ModuleVersion.register("$Id: RuleIndexer.java,v 1.50.2.1 2007/05/11 19:01:10 devuser Exp $");

   // logging instance for the class
   private static final LogHelper oLog = new LogHelper(RuleIndexer.class);

   /** Tracks the running time of the loop through the rules to be indexed. */
   private PerfTimer mTimer = new PerfTimer(true);

   /** Tracks the overall running time for an indexing operation. */
   private PerfTimer mOverallTimer = new PerfTimer(true);

   /** Tracks the number of rules indexed */
   private static int mNumRulesIndexed = 0;
   
   private boolean mIsIndexBuilding = false;

   private int mIndexBuilding = 0;

   /** Set when the last batch build did not complete. */
   private boolean mIndexBuildFailed = false;
   
   private static int mTotalRulesCount = 0;
   
   /** Handle on the IndexWriter instance which writes to the rule index */
   private static IndexWriter mIndexWriter = null;

   /** Map containing runtime parameters for the rule indexer.  */
   private static StringMap params = new HashStringMap();
   
   /** The rulesets to optionally index */
   private static Object[] oRulesSetsToIndex; // target ruleset(s) to index

   // Analysers in Lucene are responsible for grabbing the content to be indexed from a given piece of data.
   // The Analyser builds a TokenStream, which analyzes the text of a document and produces a sequence of Tokens.

   protected static final Analyzer PEGA_ANALYZER = new Analyzer() {
      public TokenStream tokenStream(String fieldName, Reader reader) {
         // Used for query-side analysis. Unlike the default analyzer it splits on '-' and '_', and
         // it also removes IndexUtil.PEGA_STOP_WORDS. A term such as "ITEM-1234" is split into
         // "item" and "1234", and then "1234" is dropped because it is all digits.
         return new StandardFilter(new StopFilter(new LowerCaseFilter(new PRNumberFilter(new PRLetterDigitTokenizer(reader))), IndexUtil.PEGA_STOP_WORDS));
      }
   };

   /** PEGA_ANALYZER_WITHOUT_STOPWORDS is used as the default analyzer for the lucene index
    *  PRLetterDigitDashUnderscoreTokenizer - builds tokens from letters, digits, "-" and "_",
    *  so a value such as "ITEM-1234" is kept as a single token.
    *  PRNumberFilter - Drops tokens that consist only of digits
    *  LowerCaseFilter - Converts all the tokens to lower case
    */
   protected static final Analyzer PEGA_ANALYZER_WITHOUT_STOPWORDS = new Analyzer() {
      public TokenStream tokenStream(String fieldName, Reader reader) {
         // This analyzer is used by every IndexWriter here, so searches have to tokenize the same
         // way: "ITEM-1234" is kept as the single token "item-1234", while a bare "1234" is
         // dropped.
         return new LowerCaseFilter(new PRNumberFilter(new PRLetterDigitDashUnderscoreTokenizer(reader)));
      }
   };

   // Settings on indexing

   /** Index enabled flag.  Default is true. */
   protected static final String XML_SETTING_INDEX_ENABLED = "indexing/enabled";

   /** Index rule objects flag.  Default is true. */
   protected static final String XML_SETTING_RULE_INDEX_ENABLED = "indexing/ruleenabled";

   /** Index work objects flag.  Default is false. */
   protected static final String XML_SETTING_WORK_INDEX_ENABLED = "indexing/workenabled";

   /** Index data objects flag.  Default is false. */
   protected static final String XML_SETTING_DATA_INDEX_ENABLED = "indexing/dataenabled";
  
   /** The explicit directory where the index is located.  If not set, this becomes the 
    *  default location from which to load class specific indexes if any.
    */
   protected static final String XML_SETTING_EXPLICIT_DIR = "indexing/explicitindexdir";
   
   /** Defines whether to use nested settings for class specific indices */
   protected static final String XML_SETTING_NESTED = "indexing/nested";
   
   // the next member variables declare where the index files are to be stored

   /** The directory where the default rule indexes are located. */
   public static final String DEFAULT_INDEX_DIR;

   public static final String DEFAULT_RULE_INDEX_DIR;

   public static final String DEFAULT_WORK_INDEX_DIR;

   public static final String DEFAULT_DATA_INDEX_DIR;
   
   public static final int TYPE_NONE = 0;
   
   /**
    * Defines the rough minimum number of documents which must be in the Rule index before
    * the default indexer considers that it has actually indexed a reasonable number of rules.  
    */
   protected static final long MIN_DOCS_IN_INDEX = 15000L;

   /** Utilized for caching stop words for a given object class. */
   private static HashMap oStopWordMap = new HashMap<java.lang.String,java.lang.String[]>();
   
   /** Utilized to store the computed index dirs for a given Rule- type.  This map is built as
    *  calls to getIndexDir are made.
    */
   private static HashMap oIndexDirMap = new HashMap<java.lang.String,java.lang.String>();
   
   /** Utilized to explitly exclude a given class from being indexed.
    *  By default, "Rule-System-Generated-Access" and "Data-Agent-Queue" are excluded.
    */
   private static List oDoNotIndexList = new ArrayList<java.lang.String>();
   
   private static RuleIndexer oIndexer = new RuleIndexer();
   
   private static String indexAvailable = null;
   
   private static int gIndexType = -1;

   /** 
    *  The message interval, in rules (default is 100 rules).
    */
   private static final int MESSAGE_INTERVAL = 100;
   
   /** 
    * The current message count
    */
   private static int messageCount = MESSAGE_INTERVAL;
   
   static
   {
      // Make sure a thread is available
      PRThread thread = ThreadContainer.get();
    
      if (thread == null)
    	  thread = PREnvironment.getThreadAndInitialize(new Initilize());
      
      // check if data is initalized
      ClassInfo oClass = thread.getDictionary().getClassInfo("Data-Admin-System-Settings");

      // Indexing settings are loaded only once the Data-Admin-System-Settings class is defined.
      // Until then, Settings.getSetting falls back to the defaults passed in below.
      if (!oClass.isUndefined())
      {
         Settings.setIndexingSettings();
      }

      // Get the name of index folders from config file
      DEFAULT_INDEX_DIR = Settings.getSetting(XML_SETTING_EXPLICIT_DIR, Settings.getTempPath() + PREnvironment.sFileSeparator + "BelvaRexIndex");
     
      DEFAULT_RULE_INDEX_DIR = DEFAULT_INDEX_DIR + PREnvironment.sFileSeparator + "RuleIndex";
      DEFAULT_WORK_INDEX_DIR = DEFAULT_INDEX_DIR + PREnvironment.sFileSeparator + "WorkIndex";
      DEFAULT_DATA_INDEX_DIR = DEFAULT_INDEX_DIR + PREnvironment.sFileSeparator + "DataIndex";
      
      final String[] indexDirs = new String[]{DEFAULT_RULE_INDEX_DIR, DEFAULT_WORK_INDEX_DIR, DEFAULT_DATA_INDEX_DIR};
      Directory indexDir = null;
      // isIndexLocked is not reset inside the loop, so once one index reports a lock the later
      // ones are also unlocked unless their lock check throws.
      boolean isIndexLocked = false;

      // When PRS loads, delete stale lock on indices if any because an indexer is not running initially.
      for (int i = 0; i < indexDirs.length; i++)
      {
         try
         {
            indexDir = null;
            // Getting the directory with create=false leaves a missing index alone, so an
            // IOException just means nothing is there to unlock yet. indexDir is reset first so a
            // failure here does not reuse the previous entry's directory.
            indexDir = FSDirectory.getDirectory(indexDirs[i], false);
         }
         catch (IOException io)
         {
            // Mute message as indices don't have to be already initialized at start up.
         }

         if (indexDir != null)
         {
            try
            {
               isIndexLocked = IndexReader.isLocked(indexDir);
            }
            catch (IOException ioe)
            {
               oLog.warn("Failed to find the lock file on index - " + indexDirs[i]);
            }

            if (isIndexLocked)
            {
               try
               {
                  IndexReader.unlock(indexDir);
               }
               catch (IOException ioe)
               {
                  oLog.warn("Failed to delete stale lock on index - " + indexDirs[i]);
               }
            }
         }
      }

      // Instances of these classes are always rejected by isIndexingRequired, whatever the
      // indexing settings say.
      oDoNotIndexList.add("Rule-System-Generated-Access");
      oDoNotIndexList.add("Data-Agent-Queue");
   }
   
   /**
    *  main()
    *  Inputs:
    *    Target rulesets -  Optional ruleset information specifying which rules are to be indexed.
    *  
    *  If no targetrulesets are given, all rulesets are indexed.
    */
   public static void main(String[] args)
   {
      if ((args != null) && (args.length != 0))
      {
         List rulesetList = new ArrayList();
         String rulesetCandidate = null;        
         RuleSetSpecificationImpl validRuleSet = null;
         
         for (int i = 0; i < args.length; i++)
         {
            rulesetCandidate = args[i];
            try
            {
               // Returns a valid ruleset instance, or throws
               validRuleSet = RuleSetSpecificationImpl.getInstance(rulesetCandidate);
               rulesetList.add(validRuleSet);
            }
            catch (BadRulesetException e)
            {
               // Possibly a nonexistant ruleset
               oLog.error("Specified ruleset - " + rulesetCandidate + " is invalid and will be ignored.");
            }
         }

         // If every ruleset argument was invalid, the list is set to null and the whole rule base
         // is indexed rather than nothing.
         oRulesSetsToIndex = (rulesetList.size() != 0) ? rulesetList.toArray() : null;
      }

      // Default to building the main rule index
      RuleIndexer.getInstance().buildIndex(TYPE_RULE);
   }

   /** 
    * Constructor, private to prevent object instantiation.
    */
   private RuleIndexer()
   {
   }

   /**
    * Get a handle on the RuleIndexer instance.
    * @return the reference to the RuleIndexer instance
    */
   public static RuleIndexer getInstance()
   {
      return oIndexer;
   }

   /**
    * Private method which is the entry point for rule indexing activity.  Called from buildIndex which
    * handles the handshake with the requestor lock.
    *
    * @param aIndexType - flag which determines the type of indexing operation ; i.e. rules, cases, data
    * @pre requestor lock is held for current thread
    */
   private synchronized void doIndexing(int aIndexType)
   {
      mOverallTimer.clear();
      mOverallTimer.start();
      
      // Set index build times in dataa instance.
      updateLastIndexBuiltDateTime();
      
      // Index rules
      mIndexBuildFailed = false;
      indexRuleType(aIndexType);

      // Set status of index build in data instance.
      setIndexBuildStatus(!mIndexBuildFailed);
   	 
      // Setting the cached flag directly avoids reading System-Status-Nodes again on the next
      // availability check.
      indexAvailable = mIndexBuildFailed ? "false" : "true";
	  mOverallTimer.stop();
		
	  if (oLog.isInfoEnabled())
	     oLog.info("Indexing operation completed in " + mOverallTimer.formatProcessCPU(true) + " seconds CPU time and " + mOverallTimer.formatWall(true) + " elapsed seconds");
   }
   
   // Impl for inner loop on Rule Instances, called by RuleScanner for each Rule Instance
   // from a given Rule Type
   public static int handleOne(PublicAPI aTools) 
   {
      ClipboardPage thePage = aTools.getStepPage();
      String objClass = thePage.getString("pxObjClass");
      try 
      {
         // An I/O failure on one instance is logged and skipped so the scan carries on. The return
         // value is always 1 whatever happens.
         mIndexWriter.addDocument(RuleDocument.getDocument(thePage, getStopWords(objClass)));
         mNumRulesIndexed++;
      }
      catch (IOException ioe)
      {
         oLog.error("I/O Exception indexing rule " + thePage.getString("pzInsKey"), ioe);
      }
      // The scan receives 1 even when the add failed.
      return 1;
   }

   /**
    * Building the index involves stepping to each indexable rule type from the top
    * to the bottom of the rule base and then indexing all rules.
    * @param aIndexType determines the type of rules that will be parsed (rule, work or data)
    */
   public synchronized void buildIndex(int aIndexType)
   {
      PRThread currentThread = ThreadContainer.get();
      
      try
      {
         mIndexBuilding = aIndexType;
    	  mIsIndexBuilding = true;
    	  initializeTotalRulesCount(aIndexType);
          // gIndexType has to be set before doWithRequestorLocked, because the callback has no
          // other way to learn which index to build.
          RuleScanner.establishEnvironment(params);
          gIndexType = aIndexType;
          PREnvironment.doWithRequestorLocked(RuleScanner.mPRRequestor, 0, 0L, this, null, null, null, 
             PREnvironment.getRunnableMethod(RuleIndexer.class, "buildIndex")); 
          // These flags are cleared only on normal return. If an exception escapes,
          // mIsIndexBuilding stays true and only gIndexType is reset in the finally block.
          mIsIndexBuilding = false;
          mIndexBuilding = TYPE_NONE;
       }
       finally
       {
          gIndexType = -1;
          
          try
          {
             RAClientContainer.cleanup();
          }
          catch (Exception ex)
          {
             oLog.error("Error cleaning up RAClient after building index", ex);
          }
          
          // The thread context is cleared and then the caller's thread is put back, because the
          // indexing run may have changed ThreadContainer.
          ThreadContainer.clear();

          if (currentThread != null)
          {
             ThreadContainer.put(currentThread);
          }
       }
   }

   /**
    * Called from  PREnvironment.doWithRequestorLocked, called from buildIndex
    */
   public synchronized void buildIndex(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) 
   {
      if (gIndexType == TYPE_RULE) 
      {
         doIndexing(TYPE_RULE);
      }
      else if (gIndexType == TYPE_WORK) 
      {
          doIndexing(TYPE_WORK);
      }
      else if (gIndexType == TYPE_DATA) 
      {
          doIndexing(TYPE_DATA);
      }
      else 
      {
       String errMsg = "Cannot perform indexing - Unrecognized index type: " + gIndexType;
       oLog.error(errMsg);       
      }
   }

   /**
    * Called from indexRuleType in order to get the set of concrete classes (e.g., Rule-HTML-Property)
    * to be scanned as part of the overall indexing process.
    * @param aRuleType int value determining the type of classes to retrieve
    * @return array of class names, or null if no rule types were found
    */
   private static Object[] getRuleTypes(int aRuleType)
   {
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
      
      if (thread == null)
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }
      
      try
      {
         Database db = thread.getDatabase();
  
         ClipboardPage listPage = thread.createPage("Code-Pega-List", "");
         listPage.putString("pyObjClass", "Rule-Obj-Class");
         // Setting pyMaxRecords to "0" is passed as the list limit for Rule-Obj-Class.
         listPage.putString("pyMaxRecords", "0");
         
         // Create list def returning the class names
         ClipboardPage listDef = thread.createPage("Rule-Obj-List", "");
         listDef.putString("pyClassName", "Rule-Obj-Class");
         listDef.putString(".pyLines(1).pxObjClass", "Embed-ListFields");
         listDef.putString(".pyLines(1).pyLinesFieldHdr", "Property");
         listDef.putString(".pyLines(1).pyLinesFieldName", "pyClassName");
   
         listPage.putPage(".pyListDef", listDef);
   
         int resultCount = 0;
         
         try
         {
            resultCount = db.list(listPage, false);
            
         }
         catch (Exception e)
         {
            // Log error and continue
            oLog.error("Error getting list of rule types", e);
         }
         
         // A database error leaves resultCount at 0, so it ends up on this same null return.
         if (resultCount <= 0)
         {
            oLog.infoForced("No rule types found in the database.");
            return null;
         }
  
         ClipboardProperty ruleTypeResults = listPage.getProperty(".pxResults");
         ClipboardPage rulePage = null;
         ArrayList rulesToIndex = new ArrayList(); 
         String className = "";
         ClassDefinition classDef = null;
         ClassDefinition parentDef = null;
                

         // Parent class for work and data types
         if (aRuleType == RuleIndexer.TYPE_WORK)
         {
            parentDef = db.getClassDef("Work-");
         }
         else if (aRuleType == RuleIndexer.TYPE_DATA)
         {
            parentDef = db.getClassDef("Data-");
         }
                
  
         for (Iterator ruleIter = ruleTypeResults.iterator(); ruleIter.hasNext(); )
         {
            rulePage = ((ClipboardProperty) ruleIter.next()).getPageValue();
            className = rulePage.getString("pyClassName"); 
            classDef = db.getClassDef(className);
  
            if ((classDef != null) && classDef.isConcrete())
            {
               switch (aRuleType)
               {
                  case RuleIndexer.TYPE_RULE : 
                     if (classDef.isRule())
                     {
                        rulesToIndex.add(className);
                     }
                     break;
      
                  case RuleIndexer.TYPE_WORK : 
                  case RuleIndexer.TYPE_DATA : 
                     // parentDef is set only for work and data, which is why these cases are the
                     // only ones that use it.
                     if (parentDef.isAncestorOf(className))
                     {
                        rulesToIndex.add(className);
                     }
                     break;
      
                  default : 
               }
            }
         }
         
         // Remove the rule types that must not be indexed.
         filterTypesToIndex(rulesToIndex, aRuleType);
         
         return rulesToIndex.toArray();
      }
      finally
      {
          if (borrowedThread != null) 
          {
             PREnvironment.returnThread(borrowedThread);
          }
      }
     
   }
   
   /**
    * Only TYPE_RULE lists are filtered. Rule-System-Generated-Access is also in oDoNotIndexList,
    * but that list is checked only in the isIndexingRequired paths, not during the batch scan.
    */
   private static void filterTypesToIndex(ArrayList aRulesToIndex, int aRuleType)
   {
      if (aRuleType == TYPE_RULE)
      {
         aRulesToIndex.remove("Rule-System-Generated-Access");
      }
   }
   
   /**
    * Index the given ClipboardPage instance
    * @param aPage a reference to a ClipboardPage instance to be indexed
    * @param aIsDelete flag indicating if the document is to be removed from the index
    * @param aAddToIndexQueue flag indicating if the page should be added to the Index queue for indexing instead
    * @pre aPage is indexable
    * @pre aPage is not null
    */
   private void indexPage(ClipboardPage aPage, boolean aIsDelete, boolean aAddToIndexQueue) 
   {
      if (aPage == null)
      {
         oLog.error("A not-null ClipboardPage must be specified.");
         throw new PRRuntimeException("A not-null ClipboardPage must be specified.");
      }
      
      if (!isIndexingEnabled())
      {
         return;
      }
      
      String objClass = aPage.getString("pxObjClass");
      
      // Check for exclusion.
      if (!isIndexingRequired(aPage))
      {
         return;
      }
      
      if (aAddToIndexQueue)
      {
         // Add the index data to a cache of updates pending indexing.
         PRThread thread = ThreadContainer.get();
         PRThread borrowedThread = null;
    
         if (thread == null)
         {
            borrowedThread = PREnvironment.borrowThread(null);
            thread = borrowedThread;
         }

         try
         {
            thread.getDatabase().addToUpdatesCache("Index", aPage, (aIsDelete ? "true" : "false"), true, true);
         }
         catch (DatabaseException e)
         {
            // A failed queue write is only logged, so that change is never indexed.
            oLog.error("Cache update failed for rule change - " + aPage.getString("pzInsKey"));
         }
         finally
         {
            if (borrowedThread != null)
            {
               PREnvironment.returnThread(borrowedThread);
            }
         }
      }
      else
      {
         indexPage(aPage, getIndexDir(objClass), aIsDelete, getStopWords(objClass));
      }
   }
  
   /**
    * Index the given ClipboardPage instance
    * @param aPageToIndex reference to the page instance to be indexed
    * @param aIndexDir determines which index the document will be added to ; whether the main rule index or the customer dir
    * @param isDelete determines whether the rule is being deleted from the index
    * @param aStopFields properties that are not to be indexed
    */
   private synchronized void indexPage(ClipboardPage aPageToIndex, String aIndexDir, boolean isDelete, String[] aStopFields)
   {
      try 
      {
         Directory indexDir = FSDirectory.getDirectory(aIndexDir, false);
         
         indexPage(aPageToIndex, indexDir, isDelete, aStopFields, false);
      }
      catch (IOException e) 
      {
         oLog.warn("Failed to update index : " + e.getMessage());

         try 
         {               
            oLog.info("Creating index directory: " + aIndexDir);           
            
            // Create the index directory.
            Directory indexDir = FSDirectory.getDirectory(aIndexDir, true);

            // Index the page into the new index
            indexPage(aPageToIndex, indexDir, isDelete, aStopFields, true);
            
            oLog.info("Successfully created index directory: " + aIndexDir);           
         }
         catch (IOException ioe) 
         {
            oLog.error("Attempt to create index dir failed - ", ioe);
            throw new PRRuntimeException("Error occured creating index directory", ioe);
         }
      }
   }

   /**
    * Index the given ClipboardPage instance
    * @param aPageToIndex reference to the document instance to be indexed
    * @param aIndexDir is a Lucene Directory instance ; determines which index the document will be indexed into
    * @param isDelete determines whether the document is being deleted from the specified index
    * @param isNewIndex determines whether this document is being added to a newly created index
    */
   private synchronized void indexPage(ClipboardPage aPageToIndex, Directory aIndexDir, boolean isDelete, String[] aStopFields, boolean isNewIndex) throws IOException
   {         
      if (!isNewIndex)
      {
         // if the document is part of a newly created index, remove operations are not necessary.
         IndexReader reader = IndexReader.open(aIndexDir);
         
         // if there's an existing instance in the index, delete it out so it can be replaced
         // the Term is the unique identifier of the document in the index - (pzInsKey)
         String pzInsKey = aPageToIndex.getString("pzInsKey");
         reader.delete(new Term("inskey", pzInsKey));
         reader.close();
      }

      if (!isDelete)
      {
         // The create parameter set to true will cause the index to be overwritten 
         // (taking over any existing index in the directory where the fsdir that the index writer is built off of is pointing to)
         // isNewIndex determines if this index is being rebuilt or if this action is incremental
         IndexWriter writer = new IndexWriter(aIndexDir, PEGA_ANALYZER_WITHOUT_STOPWORDS, isNewIndex);

         Document doc = RuleDocument.getDocument(aPageToIndex, aStopFields);
         writer.addDocument(doc);  

         // The close() method completes the write of the index and closes out the directory
         writer.close(); 
      }
   }
   
   /** 
    * @param aObjClass - the class of the clipboard page reference that we wish to compute the stopwords array for
    * @precondition aObjClass != null
    */
   protected static String[] getStopWords(String aObjClass)
   {
      // Check to see if the value has already been cached.
      String[] cachedStopWords = (String[])oStopWordMap.get(aObjClass);
      
      if (cachedStopWords != null)
      {
         return cachedStopWords;
      }
      
      // If it's not cached, compute it.
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
   
      if ( thread == null )
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }

      String[] stopWordsFromConfiguration = null;
      ClipboardPage configDefinition = null;
      
      // configDefinition is always null here, so stopWordsFromConfiguration stays null and no
      // property exclusions are applied.
      if (configDefinition != null)
      {
         ClipboardProperty propsToIndex = configDefinition.getProperty("pyPropertiesNotToIndex");

         if ((propsToIndex != null) && (propsToIndex.size() != 0))
         {
            stopWordsFromConfiguration = new String[propsToIndex.size()];

            // populate the stop words array
            Iterator iter = propsToIndex.iterator();
            int i = 0;
            while (iter.hasNext())
            {
               String propertyNotToIndex = ((ClipboardProperty)iter.next()).getStringValue();
               if (propertyNotToIndex.startsWith("."))
               {
                  propertyNotToIndex = propertyNotToIndex.substring(1);
               }
               stopWordsFromConfiguration[i] = propertyNotToIndex;
               i++;
            }
         }
      }

      if (borrowedThread != null) 
      { 
         PREnvironment.returnThread(borrowedThread); 
      }

      // The value cached is cachedStopWords, which is null on this path, so the cache never gets a
      // hit and each call runs this computation again.
      oStopWordMap.put(aObjClass, cachedStopWords);
      return stopWordsFromConfiguration;
   }

   /**
    * @param pxObjClass the class of the instance to be indexed
    */
   protected static String getIndexDir(String pxObjClass)
   {
      // First check to see if the value has been cached.
      String cachedIndexDir = (String)oIndexDirMap.get(pxObjClass);
      
      if (cachedIndexDir != null)
      {
         return cachedIndexDir;
      }
      
      // If the index directory is not cached, compute it.
      String defaultIndexDir = null;
      int ruleType = getRuleType(pxObjClass);
      
      switch (ruleType)
      {
         case TYPE_RULE : defaultIndexDir = DEFAULT_RULE_INDEX_DIR; break;
         case TYPE_WORK : defaultIndexDir = DEFAULT_WORK_INDEX_DIR; break;
         case TYPE_DATA : defaultIndexDir = DEFAULT_DATA_INDEX_DIR; break;
         default        : defaultIndexDir = DEFAULT_INDEX_DIR;
      }
      
      // indexConfig is always null, so the default-directory branch is the only one taken.
      ClipboardPage indexConfig = null;
      
      // The index configuration has not been found.
      if (indexConfig == null)
      {
         // class does not have an index configuration associated with it, so use the default
         oIndexDirMap.put(pxObjClass, defaultIndexDir);
         return defaultIndexDir;
      }
      else
      {
         // Get the name of the index.
         String configIndexDir = (indexConfig != null) ? indexConfig.getString("pyIndexName") : null;
         
         if ((configIndexDir == null) || (configIndexDir.length() == 0))
         {
            // class does not have an index configuration associated with it, so use the default
            oIndexDirMap.put(pxObjClass, defaultIndexDir);
            return defaultIndexDir;
         }
      
         boolean isNested = Settings.getAsBoolean(XML_SETTING_NESTED, false);
         String indexDir = null;
         if (isNested)
         {
            indexDir = Settings.getSetting(XML_SETTING_EXPLICIT_DIR, defaultIndexDir);
            String nestedIndexDir = Settings.getSetting("indexing/" + configIndexDir);
            
            if (nestedIndexDir != null && nestedIndexDir.length() > 0)
            {               
               // Nested layout: a per-index name configured under "indexing/<pyIndexName>" is
               // placed under the explicit directory, for example base "/idx" plus "sales" gives
               // "/idx/sales".
               indexDir = indexDir + "/" + nestedIndexDir;
            }
         }
         else
         {
            indexDir = Settings.getSetting("indexing/" + configIndexDir, defaultIndexDir);
         }
         
         oIndexDirMap.put(pxObjClass, indexDir);
         
         return indexDir;
      }
   }
   
   // Private version which derives the index directory from the type, not object class.
   private static String getIndexDir(int aIndexType)
   {
      String objClassForType = "";
      
      switch (aIndexType)
      {
         case TYPE_RULE : objClassForType = "Rule-"; break;
         case TYPE_WORK : objClassForType = "Work-"; break;
         case TYPE_DATA : objClassForType = "Data-"; break;
         default        : objClassForType = "Rule-";
      }
      
      return getIndexDir(objClassForType);
   }
   
   protected static ClipboardPage getIndexConfiguration(String aObjClass)
   {
      // to find the right index configuration in the right RuleSet context
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
   
      if ( thread == null )
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }

      Dictionary dictionary = thread.getDictionary();
      ClassInfo classInfo = dictionary.getClassInfo(aObjClass);

      String indexConfig = classInfo.fromDefinition("pyClassIndexConfig");
      ClipboardPage configDefinition = null;
      
      // A class with no pyClassIndexConfig returns null without reading the database, and a failed
      // open also returns null.
      if (!indexConfig.equals(""))
      {
         Database db = thread.getDatabase();
         StringMap keys = new HashStringMap();
         keys.putString("pxObjClass", "Rule-IndexConfig");
         keys.putString("pyClassName", aObjClass);
         keys.putString("pyConfigName", indexConfig);
         
         try
         {
            configDefinition = db.open(keys, false);
         }
         catch (DatabaseException e)
         {
            oLog.error("Failed to open Rule-IndexConfig definition for class: " + aObjClass, e);
         }
      }
      
      if (borrowedThread != null) 
      {
          PREnvironment.returnThread(borrowedThread);
      }
      
      return configDefinition;
   }
   
   /**
    * Rule- is tested before Work- and Data-, so only the first matching ancestor decides the type.
    * A class outside all three gives TYPE_NONE.
    */
   protected static int getRuleType(String aObjClass)
   {
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
   
      if ( thread == null )
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }

      Dictionary dictionary = thread.getDictionary();
      
      int ruleType = TYPE_NONE;
      
      // Check to see if it is a Rule collection or component.
      if (dictionary.getClassInfo("Rule-").isAncestorOf(aObjClass))
      {
         ruleType = TYPE_RULE;
      }
      else if (dictionary.getClassInfo("Work-").isAncestorOf(aObjClass))
      {
         ruleType = TYPE_WORK;
      }
      else if (dictionary.getClassInfo("Data-").isAncestorOf(aObjClass))
      {
         ruleType = TYPE_DATA;
      }
      
      if (borrowedThread != null) 
      {
          PREnvironment.returnThread(borrowedThread);
      }
      
      return ruleType;
   }
   
   /**
    * Optimizes the rule index.
    */
   public synchronized void optimizeIndices() throws Exception
   {
      optimizeIndex("Rule-");
   }
   
   /**
    * Optimizes the index by merging segments in the index and doing away with references to deleted documents.
    * @param aRuleType is the class prefix of the Rule Type to be indexed
    */
   private void optimizeIndex(String aRuleType) throws Exception
   {
      String indexDir = getIndexDir(aRuleType);
      
      // If seedIndexDir had to create the index, it is empty, and optimizing it is skipped.
      if (seedIndexDir(indexDir))
      {
    	  
         IndexWriter writer = null;

         try
         {
            writer = getOptimizedIndexWriter(indexDir, false);
            writer.optimize();
         }
         finally
         {
            if (writer != null)
            {
               writer.close();
            }
      
         }     
      }
   }
   
   /**
    * Method which does the actual parsing of the rule repository and indexing of rules into Lucene
    * @param aRuleType - the type of rules to be indexed (rules, work, data)
    * @pre DB is available
    */
   private void indexRuleType(int aRuleType)
   {
      String indexDir = null;
      
      switch (aRuleType)
      {
         case TYPE_RULE : indexDir = getIndexDir("Rule-"); break;
         case TYPE_WORK : indexDir = getIndexDir("Work-"); break;
         case TYPE_DATA : indexDir = getIndexDir("Data-"); break;
         default : break;
      }
     
      try { 
         Method useMethod = null;
         // Inner loop code, invoked by RuleScanner.performScan
         try { 
            Class[] parameterTypes = { PublicAPI.class };
            // handleOne has to stay public static and take exactly one PublicAPI parameter, or
            // this lookup fails and no index is built.
            useMethod = RuleIndexer.class.getMethod("handleOne", parameterTypes);
         } catch (NoSuchMethodException ex) {
            oLog.error("Invalid method...",ex);
            return;
         }
	      
        // The shared writer is assigned before scanning because handleOne reads it statically.
        mIndexWriter = getOptimizedIndexWriter(indexDir, true);
        mTimer.clear();
        mTimer.start();
        // getRuleTypes returns null when no classes are found, which is treated as a failed build.
        Object[] rulesToIndex = RuleIndexer.getRuleTypes(aRuleType);
        if (rulesToIndex == null)
        {
           throw new IOException("No rule types found to index");
        }
          
        for (int i = 0; i < rulesToIndex.length; i++) {
           String ruleClass = (String)rulesToIndex[i];
             // params is static and shared, so the pega.class value and any pega.ruleset values
             // from an earlier iteration stay in place until overwritten.
             params.put("pega.class", ruleClass);
             if(oRulesSetsToIndex != null) {
                for(int j = 0; j < oRulesSetsToIndex.length; j++) {
                   RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl) oRulesSetsToIndex[j];
                   params.put("pega.ruleset", ruleset.getName());
                   params.put("pega.rulesetversion", ruleset.getVersionString());
                   RuleScanner.newParameters(params);
                   RuleScanner.performScan(useMethod);
                }
             }
             else {
          	   RuleScanner.newParameters(params);
          	    RuleScanner.performScan(useMethod);
             }
          }

          mTimer.stop();

          if (oLog.isInfoEnabled())
          {
             oLog.info("indexed " + mNumRulesIndexed + " rules in " + mTimer.formatProcessCPU(true) + " seconds CPU time and " + mTimer.formatWall(true) + " elapsed seconds");
          }

          if (oLog.isInfoEnabled())
          {
             oLog.info("Optimizing index..."); 
          }

          mTimer.clear();
          mTimer.start();
          mIndexWriter.optimize();
          mTimer.stop();
    	     
          if (oLog.isInfoEnabled())
          {
             oLog.info("optimized index in " + mTimer.formatProcessCPU(true) + " seconds CPU time and " + mTimer.formatWall(true) + " elapsed seconds");
          }

          // Reset the number of rules indexed for next indexing operation.
          mNumRulesIndexed = 0;
       }
       catch (IOException ioe)
       {
          oLog.error("I/O error during indexing", ioe);
          mIndexBuildFailed = true;
       }
       finally
       {
          try
          {
             if(mIndexWriter != null)
                mIndexWriter.close();
          }
          catch (IOException e)
          {
          }
       }
     }
   
   /**
    * A rule has been changed, check if we need to update an index for it 
    */
   public void noteChange(ClipboardPage aPage,boolean isDelete)
   {
      indexPage(aPage, isDelete, true);
   }

   /**
    * Check to see if we need to index the rule.
    */
   public static boolean isIndexingRequired(ClipboardPage aCandidatePage)
   {
      return ((aCandidatePage != null) ? isIndexingRequired(aCandidatePage.getString("pxObjClass")) : false);
   }

   /**
    * Check to see if we need to index the instance.
    */
   public static boolean isIndexingRequired(String aObjClass)
   {
      if ((aObjClass == null) || oDoNotIndexList.contains(aObjClass))
      {
         return false;
      }
      
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
   
      if ( thread == null )
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }
      
      try
      {
         Dictionary dictionary = thread.getDictionary();

         boolean isRule = dictionary.getClassInfo("Rule-").isAncestorOf(aObjClass);
         boolean isWork = dictionary.getClassInfo("Work-").isAncestorOf(aObjClass);
         boolean isData = dictionary.getClassInfo("Data-").isAncestorOf(aObjClass);

         if (isRule || isWork || isData)
         {
            if (isRule)
            {
               return Settings.getAsBoolean(RuleIndexer.XML_SETTING_RULE_INDEX_ENABLED, true);
            }
            else if (isWork)
            {
               return Settings.getAsBoolean(RuleIndexer.XML_SETTING_WORK_INDEX_ENABLED, false);
            }
            else
            {
               return Settings.getAsBoolean(RuleIndexer.XML_SETTING_DATA_INDEX_ENABLED, false);
            }
         }
      }
      finally
      {
         if (borrowedThread != null) 
         {
            PREnvironment.returnThread(borrowedThread);
         }
      }

      return false;
   }
   
   /**
    * Checks to see if indexing is enabled.
    */
   private boolean isIndexingEnabled()
   {
      return Settings.getAsBoolean(RuleIndexer.XML_SETTING_INDEX_ENABLED, true);
   }

   /**
    * Update the index by adding, modifying, or deleting the rules specified.
    *
    * Index updates are stored in a map of pzInsKey to a String that contains "true" or "false" depending on whether the entry is a delte request.
    *
    * @param aListOfIndexUpdates
    */
   public void updateIndex(Map aListOfIndexUpdates)
   {
      if ((aListOfIndexUpdates == null) || (aListOfIndexUpdates.size() == 0))
      {
         oLog.warn("Cannot update index without new update entries");
         return;
      }
     
      if (!isIndexingEnabled())
      {
         return;
      }
      
      PRThread thread = ThreadContainer.get();
      // This assumes the caller's thread has a PRThread, because no thread is borrowed here.
      Database db = thread.getDatabase();
      Map batchIndexUpdates = new HashMap();
      
      // First open all pages.
      for (Iterator updateIter = aListOfIndexUpdates.entrySet().iterator(); updateIter.hasNext(); )
      {
         Map.Entry indexUpdateEntry = (Map.Entry)updateIter.next();
         String pzInsKey = (String)indexUpdateEntry.getKey();
         
         if ((pzInsKey == null) || (pzInsKey.length() == 0))
         {
            continue;
         }
         
         boolean isDelete = StringUtils.interpretBoolean( (String)indexUpdateEntry.getValue() );

         try
         {
            ClipboardPage instancePage = null;
            
            // don't open the instance if it has been deleted... just add the pzInsKey
            if (!isDelete)
            {
               // open the page and add it to the map of pages to be indexed
               instancePage = db.open(pzInsKey, false);
            }
            else
            {
               StringTokenizer tokenizer = new StringTokenizer(pzInsKey);
               String pxObjClass = tokenizer.nextToken();
               instancePage = thread.createPage(pxObjClass, "");
               instancePage.putString("pzInsKey", pzInsKey);
            }
               
            if (instancePage != null)
            {
               // The pages are the keys and the delete flag is the value as a string, which is the
               // shape indexPages expects.
               batchIndexUpdates.put(instancePage, String.valueOf(isDelete));
            }
         }
         catch (DatabaseException e)
         {
            oLog.error("Index update failed because of a database problem - " + e.getMessage());
            continue;
         }
      }

      // Issue a batch index operation from a single thread.
      if (batchIndexUpdates.size() > 0)
      {
         indexPages(batchIndexUpdates);
      }
   }
   
   /**
    * Missing or non-integer values give aDefaultValue; a bad value is also logged as a warning.
    */
   private static int getSystemProperty(String aPropName, int aDefaultValue)
   {
      String strSystemProp = System.getProperty(aPropName);
      int propValue = 0;

      if ((strSystemProp != null) && (strSystemProp.length() > 0))
      {
         try
         {
            propValue = Integer.parseInt(strSystemProp);
         }
         catch (NumberFormatException nfe)
         {
            oLog.warn("Invalid value specified for " + aPropName + " system property - expected integer value; found " + strSystemProp);
            propValue = aDefaultValue;
         }
      }
      else
      {
         propValue = aDefaultValue;
      }
      
      return propValue;
   }
   
   /**
    * Update the index by adding, modifying, or deleting the pages specified.
    *
    * @param aIndexUpdates - contains the page to index (either opened copy or just a pzInsKey) as well as a boolean that describes whether it is a delete
    */
   public void indexPages(Map aIndexUpdates)
   {
      if (aIndexUpdates == null)
      {
         throw new PRRuntimeException("No pages specified for index update.");
      }
      
      if (!isIndexingEnabled() || (aIndexUpdates.size() == 0))
      {
         return;
      }

      // Divide the indexing into 3 piles for batch indexing
      ArrayList ruleDeleteEntries = null;
      ArrayList dataDeleteEntries = null;
      ArrayList workDeleteEntries = null;
      
      ArrayList ruleUpdateEntries = null;
      ArrayList dataUpdateEntries = null;
      ArrayList workUpdateEntries = null;

      // Sort all pages to be indexed into the appropriate batch
      // Iterate over the entries and push the cases into their respective buckets.
      for (Iterator updateIter = aIndexUpdates.entrySet().iterator(); updateIter.hasNext(); )
      {
         Map.Entry indexUpdateEntry = (Map.Entry)updateIter.next();
         ClipboardPage pageToIndex = (ClipboardPage)indexUpdateEntry.getKey();

         // See if this entry is appropriate for indexing.
         if ((pageToIndex == null) || !isIndexingRequired(pageToIndex))
         {
            continue;
         }

         String objClass = pageToIndex.getString("pxObjClass");
         int ruleType = getRuleType(objClass);
         boolean isDelete = StringUtils.interpretBoolean((String)indexUpdateEntry.getValue());
         
         // Pages of TYPE_NONE match no case and are dropped quietly.
         switch (ruleType)
         {
            case TYPE_RULE:
            {
               // First delete each instance from the index.
               if (!isDelete)
               {
                  if (ruleUpdateEntries == null)
                  {
                     ruleUpdateEntries = new ArrayList();
                     // Each list is sized to the whole batch because that is the upper bound on
                     // how many entries of one type it can hold.
                     ruleUpdateEntries.ensureCapacity(aIndexUpdates.size());
                  }
                  
                  ruleUpdateEntries.add(pageToIndex);
               }
               
               // Even in the case of delete, delete the index entry first.
               if (ruleDeleteEntries == null)
               {
                  ruleDeleteEntries = new ArrayList();
                  ruleDeleteEntries.ensureCapacity(aIndexUpdates.size());
               }
               
               ruleDeleteEntries.add(pageToIndex);
               break;
            }
            
            case TYPE_WORK:
            {
               // First delete each instance from the index.
               if (!isDelete)
               {
                  if (workUpdateEntries == null)
                  {
                     workUpdateEntries = new ArrayList();
                     workUpdateEntries.ensureCapacity(aIndexUpdates.size());
                  }
                  
                  workUpdateEntries.add(pageToIndex);
               }
               
               // Even in the case of delete, delete the index entry first.
               if (workDeleteEntries == null)
               {
                  workDeleteEntries = new ArrayList();
                  workDeleteEntries.ensureCapacity(aIndexUpdates.size());
               }
               
               workDeleteEntries.add(pageToIndex);
               break;
            }
            
            case TYPE_DATA:
            {
               // First delete each instance from the index.
               if (!isDelete)
               {
                  if (dataUpdateEntries == null)
                  {
                     dataUpdateEntries = new ArrayList();
                     dataUpdateEntries.ensureCapacity(aIndexUpdates.size());
                  }
                  
                  dataUpdateEntries.add(pageToIndex);
               }
               
               // Even in the case of delete, delete the index entry first.
               if (dataDeleteEntries == null)
               {
                  dataDeleteEntries = new ArrayList();
                  dataDeleteEntries.ensureCapacity(aIndexUpdates.size());
               }
               
               dataDeleteEntries.add(pageToIndex);
               break;
            }
         }
      }
      
      // Now process each of the pieces of the index.
      try
      {
         // First delete all rules that are already in the index 
         // regardless of whether they will be used for a new index.
         if ((ruleDeleteEntries != null) && (ruleDeleteEntries.size() > 0))
         {
            removeFromIndex(ruleDeleteEntries, "Rule-");
         }
         
         // Now index the new instances.
         if ((ruleUpdateEntries != null) && (ruleUpdateEntries.size() > 0))
         {
            addToIndex(ruleUpdateEntries, "Rule-");
         }
         
         // First delete all data that are already in the index 
         // regardless of whether they will be used for a new index.
         if ((dataDeleteEntries != null) && (dataDeleteEntries.size() > 0))
         {
            removeFromIndex(dataDeleteEntries, "Data-");
         }
         
         // Now index the new instances.
         if ((dataUpdateEntries != null) && (dataUpdateEntries.size() > 0))
         {
            addToIndex(dataUpdateEntries, "Data-");
         }

         // First delete all work that are already in the index 
         // regardless of whether they will be used for a new index.
         if ((workDeleteEntries != null) && (workDeleteEntries.size() > 0))
         {
            removeFromIndex(workDeleteEntries, "Work-");
         }
         
         // Now index the new instances.
         if ((workUpdateEntries != null) && (workUpdateEntries.size() > 0))
         {
            addToIndex(workUpdateEntries, "Work-");
         }
      }
      catch (IOException e)
      {
         oLog.error("Failed to update ClipboardPages in the BelvaRex index - " + e.getMessage());
         throw new PRRuntimeException("Failed to update the BelvaRex index - " + e.getMessage(), e);
      }
   }
   
   /**
    * Method which removes the set of page instances specified from the Rule index specified
    * @param aPagesToRemove - contains the set of page instances to remove from the index
    */
   private synchronized void removeFromIndex(List aPagesToRemove, String aRuleType) throws IOException
   {
      String indexDir = getIndexDir(aRuleType);

      boolean indexExists = seedIndexDir(indexDir);

      if (!indexExists)
         return;
      
      FSDirectory fsDir = FSDirectory.getDirectory(indexDir, false);
      IndexReader reader = IndexReader.open(fsDir);
      
      String pzInsKey = null;
      ClipboardPage pageToRemove = null;

      // Remove all the pages from the index.
      for (Iterator iter = aPagesToRemove.iterator(); iter.hasNext(); )
      {
         pageToRemove = (ClipboardPage)iter.next();
         pzInsKey = pageToRemove.getString("pzInsKey");
         
         reader.delete(new Term("inskey", pzInsKey));
      }
      
      reader.close();
   }
   
   /**
    * Method which adds the set of page instances specified to the index for the given class prefix
    */
   private synchronized void addToIndex(List aPagesToAdd, String aRuleType) throws IOException
   {
      String indexDir = getIndexDir(aRuleType);
      // The result is ignored because this only ensures an index exists to append to; create=false
      // below would fail on a missing index.
      seedIndexDir(indexDir);

      IndexWriter writer = null;
      
      try
      {
         writer = getOptimizedIndexWriter(indexDir, false);

         // Now insert the documents into the index.
         Document doc = null;
         ClipboardPage pageToAdd = null;
         
         for (Iterator iter = aPagesToAdd.iterator(); iter.hasNext(); )
         {
            pageToAdd = (ClipboardPage)iter.next();

            doc = RuleDocument.getDocument(pageToAdd, getStopWords(pageToAdd.getString("pxObjClass")));
            writer.addDocument(doc);
         }
      }
      finally
      {
         if (writer != null)
         {
            writer.close();
         }
      }
   }
   
   /** Make sure that the specified index has been seeded with an index directory that can be searched.
    *  This method returns true if the index already existed. If the index doesn't exist, it will create the index.
    *  If any exception is thrown, a PRRuntimeException is thrown.
    *  
    * @param aIndexDir
    * @return true if the index already existed otherwise false
    */
   private synchronized boolean seedIndexDir(String aIndexDir)
   {
      boolean indexExists = IndexReader.indexExists(aIndexDir);

      if (!indexExists)
      {
    	  
         oLog.warn("Index dir : " + aIndexDir + " does not exist.");           
         IndexWriter writer = null;

         try 
         {               
            oLog.info("Creating index directory: " + aIndexDir);           

            writer = getOptimizedIndexWriter(aIndexDir, true);

            oLog.info("Successfully created index directory: " + aIndexDir);           
            return false;
         }
         catch (IOException ioe) 
         {
            oLog.error("Attempt to create index dir failed - ", ioe);
            throw new PRRuntimeException("Error occured creating index directory", ioe);
         }
         finally
         {
            try
            {
               if (writer != null)
               {
                  writer.close();
               }

            }
            catch (IOException e)
            {
            }
         }
      }
      
      return true;
   }
   
   /** Create an index writer with the default optimization settings.
    *  If an exception occurs, an IO exception is thrown.
    *  
    * @param aIndexDir
    * @param aCreateIndex create the index if true otherwise append
    * @return IndexWriter from the specified directory
    * @throws IOException if the index could not be opened for writing
    */
   private synchronized IndexWriter getOptimizedIndexWriter(String aIndexDir, boolean aCreateIndex) throws IOException
   {
     IndexWriter retWriter = null;

      FSDirectory fsDir = FSDirectory.getDirectory(aIndexDir, aCreateIndex);
      
      retWriter = new IndexWriter(fsDir, PEGA_ANALYZER_WITHOUT_STOPWORDS, aCreateIndex);
                  
      // Both values default to 750 and can be overridden with the pega.mergeFactor and
      // pega.minMergeDocs system properties. Raising them means fewer merges while writing but
      // more segments before optimize.
      retWriter.mergeFactor = getSystemProperty("pega.mergeFactor", 750);
      retWriter.minMergeDocs = getSystemProperty("pega.minMergeDocs", 750);
      retWriter.setUseCompoundFile(true);
      
      return retWriter;
   }
   
   /**
    * The build status is read once from this node's System-Status-Nodes and cached in
    * indexAvailable until resetIndexBuildStatus. Database failures return false without caching.
    */
   private static boolean isIndexAvailableForSearch(int aIndexType)
   {
      if(indexAvailable == null)
      {
    	 
         // Open the System-Status-Nodes instance of the current node to find out whether the batch index was built
         PRThread thread = ThreadContainer.get();
         PRThread borrowedThread = null;
      
         if ( thread == null )
         {
            borrowedThread = PREnvironment.borrowThread(null);
            thread = borrowedThread;
         }
         
         ClipboardPage processPage = thread.getNodePage();

         try
         {

            StringMap openPage = new HashStringMap();
            openPage.putString("pxObjClass", "System-Status-Nodes");
            openPage.putString("pySystemName", processPage.getString("pxSystemName"));
            openPage.putString("pyNodeName", processPage.getString("pxSystemNode"));
            String nodeId = processPage.getString("pxSystemNodeID");
            // The node ID is uppercased before the lookup. setIndexBuildStatus and
            // updateLastIndexBuiltDateTime build their keys the same way.
            nodeId = nodeId.toUpperCase();
            openPage.putString("pySysNodeID", nodeId);

            Database db = thread.getDatabase();

            ClipboardPage statusPage = null;

            try
            {
               statusPage = db.open(openPage, false);
            }
            catch (DatabaseException e)
            {
               oLog.error("Unable to open System-Status-Node instance: " + e.getMessage());
               return false;
            }

            if (statusPage == null)
            {
               oLog.error("No System-Status-Nodes instance found for this node - no information available about index availability.");
               return false;
            }

            // If a completed index exists, access will be granted to it. Otherwise the index is unavailable.
            String pyBatchIndexBuilt = statusPage.getString("pyBatchIndexBuilt"); 
            
            // An empty or unrecognized flag is cached as "false", so search stays off until a
            // build succeeds.
            if(pyBatchIndexBuilt.length() == 0)  // on upgrade we need to initialize the flag
            {
               indexAvailable = "false";
            }
            else if(pyBatchIndexBuilt.equals("true") || pyBatchIndexBuilt.equals("false"))
            {
               indexAvailable = pyBatchIndexBuilt;
            }
            else
            {
               indexAvailable = "false";
            }
            
            // Produce additional information about an index not having been built.
            if (!StringUtils.interpretBoolean(indexAvailable) && oLog.isDebugEnabled())
            {
               String indexType;
               
               switch (aIndexType)
               {
                  case TYPE_RULE : indexType = "Rule"; break;
                  case TYPE_WORK : indexType = "Work"; break;
                  case TYPE_DATA : indexType = "Data"; break;
                  default        : indexType = "Rule";
               }
               
               oLog.debug("The batch " + indexType + " index has not been built on this node.");
            }
         }
         finally
         {
            if (borrowedThread != null) 
            {
               PREnvironment.returnThread(borrowedThread);
            }
         }
      }
      
      // Check that if for some reason it is marked as available that existing results aren't returned if the dir doesn't exist.
      if (StringUtils.interpretBoolean(indexAvailable))
      {
         String indexDir = getIndexDir(aIndexType);
         
         if ( !IndexReader.indexExists(indexDir) )
         {
            return false;
         }

         if (aIndexType == TYPE_RULE)
         {
            IndexReader reader = null;
            
            try
            {
               // now make sure that there are a reasonable number of documents in the index to satisfy the search.
               FSDirectory fsDir = FSDirectory.getDirectory(indexDir, false);
               reader = IndexReader.open(fsDir);
               
               int numberOfDocs = reader.numDocs();
               
               // only make the index available for search if the number of documents in the index satisfies the min. threshold.
               if (numberOfDocs < MIN_DOCS_IN_INDEX)
               {
                  return false;
               }
            }
            catch (IOException e)
            {
               return false;
            }
            finally
            {
               try
               {
                  if (reader != null)
                  {
                     reader.close();
                  }
               }
               catch (IOException e)
               {
                  
               }
            }
         }
         
         return true;
      }
      else
         return false;
   }
   
   protected static boolean isIndexAvailableForSearch()
   {
      return RuleIndexer.isIndexAvailableForSearch(TYPE_RULE);
   }
   
   /**
    * Stores the batch index build status in the System-Status-Nodes instance of the current node.
    */
   private static void setIndexBuildStatus(boolean aStatus)
   {
      // Open the System-Status-Nodes instance of the current node.
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
      
      if ( thread == null )
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }
      
      ClipboardPage processPage = thread.getNodePage();
      StringMap openPage = new HashStringMap();
      openPage.putString("pxObjClass", "System-Status-Nodes");
      openPage.putString("pySystemName", processPage.getString("pxSystemName"));
      openPage.putString("pyNodeName", processPage.getString("pxSystemNode"));
      String nodeId = processPage.getString("pxSystemNodeID");
      nodeId = nodeId.toUpperCase();
      openPage.putString("pySysNodeID", nodeId);
      
      Database db = thread.getDatabase();
      ClipboardPage statusPage = null;
      
      try
      {
         statusPage = db.open(openPage, false);
         
         if (statusPage != null)
         {
            String currentDateTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
            
            statusPage.putString("pyBatchIndexBuilt", String.valueOf(aStatus));
            statusPage.putString("pxUpdateDateTime", currentDateTime);
            db.save(statusPage, false, false);
         }
      }
      catch (DatabaseException e)
      {
         oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
      }
      
      if (borrowedThread != null) 
      {
         PREnvironment.returnThread(borrowedThread);
      }
   }
   
   private static void updateLastIndexBuiltDateTime()
   {
      // Open the System-Status-Nodes instance of the current node.
      PRThread thread = ThreadContainer.get();
      PRThread borrowedThread = null;
      
      if ( thread == null )
      {
         borrowedThread = PREnvironment.borrowThread(null);
         thread = borrowedThread;
      }
      
      ClipboardPage processPage = thread.getNodePage();
      StringMap openPage = new HashStringMap();
      openPage.putString("pxObjClass", "System-Status-Nodes");
      openPage.putString("pySystemName", processPage.getString("pxSystemName"));
      openPage.putString("pyNodeName", processPage.getString("pxSystemNode"));
      String nodeId = processPage.getString("pxSystemNodeID");
      nodeId = nodeId.toUpperCase();
      openPage.putString("pySysNodeID", nodeId);
      
      Database db = thread.getDatabase();
      ClipboardPage statusPage = null;
      
      try
      {
         statusPage = db.open(openPage, false);
         
         if (statusPage != null)
         {
            String currentDateTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
            
            statusPage.putString("pyLastIndexBuildDateTime", currentDateTime);
            statusPage.putString("pxUpdateDateTime", currentDateTime);
            db.save(statusPage, false, false);
         }
      }
      catch (DatabaseException e)
      {
         oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
      }
      
      if (borrowedThread != null) 
      {
         PREnvironment.returnThread(borrowedThread);
      }
   }
   
   // ************************************************** Accessors **************************************************
   
   /**
    * Resets the index available flag so that it is read again from the node status.
    */
   public static void resetIndexBuildStatus()
   {
      indexAvailable = null;
   }
   
   /**
    * @return the number of rules that have been indexed so far in the current operation
    */
	 public int getIndexedRulesCount()
	 {
	    return mNumRulesIndexed;
	 }
	 
	 /**
	  * @return the status of the index build
	  */
	 public boolean getIndexingStatus()
	 {
		 return mIsIndexBuilding;
	 }
	 
	 public String getIndexingType()
	 {
		 if (gIndexType == TYPE_RULE) {
		    return "RULE";
		 } else if (gIndexType == TYPE_WORK) {
		    return "WORK";
		 } else if (gIndexType == TYPE_DATA) {
		    return "DATA";
		 } else
		    return "NONE";
	 }
	 /**
	  * return the total number of rules in the rule base
	  */
	 public int getTotalRulesCount()
	 {
		return mTotalRulesCount;
	 }
	 
	 public boolean isIndexAvailable(int aIndexType)
	 {
		// Check that the correct index type is specified.
		if ((aIndexType == TYPE_RULE) || (aIndexType == TYPE_DATA) || (aIndexType == TYPE_WORK))
		{
		   return RuleIndexer.isIndexAvailableForSearch(aIndexType);
		}
		else
		{
		   throw new PRRuntimeException("Failed to get age of index; cannot recognize index type specified - " + aIndexType);
		}		   
	 }
	 /**
	  * return the age of the index in seconds
	  */
	 public long getAgeOfIndex(int aIndexType)
	 {
		// Check that the correct index type is specified.
		if ((aIndexType == TYPE_RULE) || (aIndexType == TYPE_DATA) || (aIndexType == TYPE_WORK))
		{
		   // Default to no index.
		   String currentTime = null, lastUpdateTime = null;
		   double age = 0;
		   
		   if (isIndexAvailableForSearch(aIndexType))
		   {
			  // The age is measured from the modification time of the index's "segments" file, not
			  // from the recorded build time.
			  lastUpdateTime = RuleIndexer.getIndexLastUpdatedTimeFromFile(aIndexType);
			  currentTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();	
			  age = PRDateTimeUtils.getInstance().dateTimeDifference(lastUpdateTime, currentTime, "S");
			  return (long) age;
		   }
		   else
		   {
			  String indexType;
			   
			  switch (aIndexType)
			  {
			     case TYPE_RULE : indexType = "Rule"; break;
			     case TYPE_WORK : indexType = "Work"; break;
			     case TYPE_DATA : indexType = "Data"; break;
			     default        : indexType = "Rule";
			  }
			   
			  throw new PRRuntimeException("Failed to get age of index - " + indexType + " index is unavailable.");
		   }
		}
		else
		{
		   throw new PRRuntimeException("Failed to get age of index; cannot recognize index type specified - " + aIndexType);
		}		   
	 }
	 
	 private static String getIndexLastUpdatedTimeFromFile(int aIndexType)
	 {
		String indexDir = getIndexDir(aIndexType);
		
		indexDir = indexDir + PREnvironment.sFileSeparator + "segments";
		File segmentsFile = new File(indexDir);
		return PRDateTimeUtils.getInstance().formatDateTimeStamp(new Date(segmentsFile.lastModified()));
	 }
	 
	 // Initializes the total rules count for the given index type.
	 public void initializeTotalRulesCount(int aIndexType)
	 {
	   // Default to no rules.
	   mTotalRulesCount = 0;
	   
	   String sql = "";
	   
	   PRThread thread = ThreadContainer.get();
	   PRThread borrowedThread = null;
	    
	   if ( thread == null )
	   {
		  borrowedThread = PREnvironment.borrowThread(null);
		  thread = borrowedThread;
	   }
	   
	   try
	   {
	   
		   ClipboardPage ruleCount = thread.createPage("Code-Pega-List", "RuleCount");
		  
	       if (aIndexType == TYPE_RULE)
	       {
	    	  ruleCount.putString("pyObjClass", "Rule-");
	    	  sql = "select count(*) as \".pyCount\" from pr4_rule where pzInsKey like 'Rule-%'";
	    	  thread.getDatabase().executeRDB(sql, ruleCount);
	    	  // The count is summed across the rule tables. A non-numeric or empty result throws
	    	  // NumberFormatException, which is not caught.
	    	  mTotalRulesCount = Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	    	  
	    	  sql = "select count(*) as \".pyCount\" from pr4_rule_file where pzInsKey like 'Rule-%'";
	    	  thread.getDatabase().executeRDB(sql, ruleCount);
	    	  mTotalRulesCount += Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	    	  
	    	  
	    	  sql = "select count(*) as \".pyCount\" from pr4_rule_flow where pzInsKey like 'Rule-%'";
	          thread.getDatabase().executeRDB(sql, ruleCount);
	          mTotalRulesCount += Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	          
	          sql = "select count(*) as \".pyCount\" from pr4_rule_property where pzInsKey like 'Rule-%'";
		      thread.getDatabase().executeRDB(sql, ruleCount);
		      mTotalRulesCount += Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
		          
		      sql = "select count(*) as \".pyCount\" from pr4_fieldvalue where pzInsKey like 'Rule-%'";
		      thread.getDatabase().executeRDB(sql, ruleCount);
		      mTotalRulesCount += Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	          
		      sql = "select count(*) as \".pyCount\" from pr4_base where pzInsKey like 'Rule-%'";
		      thread.getDatabase().executeRDB(sql, ruleCount);
		      mTotalRulesCount += Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	       }
	       else if (aIndexType == TYPE_WORK)
	       {
	    	   ruleCount.putString("pyObjClass", "Work-");
	    	   sql = "select count(*) as \".pyCount\" from pc_work where pzInsKey like 'Work-%' ";
	     	   thread.getDatabase().executeRDB(sql, ruleCount);
	     	   mTotalRulesCount = Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	     	   
	           sql = "select count(*) as \".pyCount\" from pr_other where pzInsKey like 'Work-%'";
	           thread.getDatabase().executeRDB(sql, ruleCount);
	           mTotalRulesCount += Integer.parseInt(ruleCount.getString(".pxResults(1).pyCount")); 
	       }
	   }
	   catch (DatabaseException e)
	   {
		    oLog.error("Failed to get the rules count: " + e.getMessage());
	   }
	   finally
	   {
		   if (borrowedThread != null)
		   {
		      PREnvironment.returnThread(borrowedThread);
		   }
	   }
	 
	 }
	 
	 
	 
   /**
    * A filter which drops tokens made only of digits
    */
   static class PRNumberFilter extends TokenFilter
   {
      protected PRNumberFilter(TokenStream in) 
      {
         super(in);
      }

      /**
       * @return Returns null if a matching word can't be found or the next token otherwise if the term consists of 
       *         non-numeric characters
       */
      public final Token next() throws IOException 
      {
         Token token = null;
         String termText = null;
         boolean isNotNumeric = false;

         // This skips tokens made only of digits. An empty term has no non-digit character, so it
         // is skipped too. For example, "42" is dropped while "a42" is kept.
         for (token = input.next(); token != null; token = input.next()) 
         {
            termText = token.termText();
            int length = termText.length() ;

            isNotNumeric = false;
            
            // Check whether any character in the term is not numeric.
            for (int i = 0; i < length; i++)
            {
               char c = termText.charAt(i) ;
               isNotNumeric |= (!Character.isDigit(c));
            }
            
            if (isNotNumeric)
            {
               return token;
            }
         }
         
         return null;
      }
   }
   
   /**
    * Override for CharTokenizer.isTokenChar() method.
    * A token consists of letters, digits, '-' and '_'.
    */
   static class PRLetterDigitDashUnderscoreTokenizer extends CharTokenizer
   {
      PRLetterDigitDashUnderscoreTokenizer(Reader r)
      {
         super(r);
      }

      protected boolean isTokenChar(char c)
      {
         return Character.isLetter(c) || Character.isDigit(c) || (c == '-') || (c == '_');
      }
   }
   
   /**
    * Override for CharTokenizer.isTokenChar() method.
    * A token is delimited by non-letter, non-numeric characters.
    */
   static class PRLetterDigitTokenizer extends CharTokenizer
   {
      PRLetterDigitTokenizer(Reader r)
      {
         super(r);
      }
      
      protected boolean isTokenChar(char c)
      {
         return Character.isLetter(c) || Character.isDigit(c);
      }
   }
   private static class Initilize extends InitializationParameters
   {
     Initilize()
     {
       setParameter(67108864);
       setParameter(Integer.MIN_VALUE);
      }
   }
}
