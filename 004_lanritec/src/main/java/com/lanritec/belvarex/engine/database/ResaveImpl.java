package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.search.RuleIndexer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Responsible for resaving instances in the database
 * May specify a list of class names to resave.  Classes that do not exist,
 * abstract classes, classes whose instances cannot be written and classes
 * inheriting from System- are omitted
 *
 */
public class ResaveImpl implements EngineRunnable {

  public  static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public  static final String VERSION   = ModuleVersion.register("$Id: ResaveImpl.java,v 1.16 2007/04/18 21:20:34 devuser Exp $");
  private static final LogHelper oLog   = new LogHelper(ResaveImpl.class);

  private TreeSet mClassList;
  private int mThisClassNum;
  private int mTotalClassNum;

  private MoveLog mMoveLog;
  private boolean mLockInstances;

  private static final int MAX_BYTES_IN_MEMORY = 10 * (int)Math.pow(2,20);

  private static String mUsageMessage =
    "Usage: com.lanritec.belvarex.engine.database.Resave\n" +
    "where\n" +
    "  -c <classes>        Comma delimited list of classes to resave\n" +
    "  -C <classes>        Comma delimited list of classes to resave with descendants\n" +
    "  -x <classes>        Comma delimited list of classes to exclude from resave\n" +
    "  -X <classes>        Comma delimited list of classes to exclude from resave with descendants\n";

  /**
   * Sets whether instances are locked while they are resaved
   *
   */
  public void setLockInstances(boolean aLockInstances)
  {
    this.mLockInstances = aLockInstances;
  }


  /**
   * Creates a resave with an empty class list that writes its log to the given stream
   */
  public ResaveImpl(OutputStream os) throws IOException
  {
    ParUtils.ensureEngineStarted();

    mClassList    = null;
    mThisClassNum = -1;
    mTotalClassNum = -1;
    mMoveLog = null;
    mLockInstances = false;

    // Initialize
    mClassList = new TreeSet();
    mMoveLog = new MoveLog(null);
    mMoveLog.setOutputStream(os);
  }

  /**  Returns the tree set of class names to resave */
  public TreeSet getClassList() { return mClassList; }

  /**
   * Adds list of class names to be resaved to the list of classes already
   * to be resaved
   * @param classesToAdd The list of clases to add to the resave list
   * @param includeDescendants If true then also add the descendants of each class in the classesToAdd list
   */
  public void addToClassList(
    TreeSet classesToAdd,
    boolean includeDescendants
  ) throws BadInputException
  {
    mClassList.addAll(ExportImpl.ClassListHelper.getAllClasses(classesToAdd, includeDescendants));
  }

  /**
   * Removes classes from the list of classes to resave
   * @param classesToRemove The list of classes to exclude from a resave
   * @param includeDescendants Whether to also remove any descendants of the classes
   * in the classesToRemove list
   */
  public void removeFromClassList(
    TreeSet classesToRemove,
    boolean includeDescendants
  ) throws BadInputException
  {
    mClassList.removeAll(ExportImpl.ClassListHelper.getAllClasses(classesToRemove, includeDescendants));
  }

  /**
   * Runs the resave with the requestor locked; returns true if it completed
   *
   */
  public boolean resaveSpec()
  {
    Object status = PREnvironment.doWithRequestorLocked(
        null,       //RuleSet[] aRuleSets,
        1,          //int aPriv,
        10L,        //long aWait,
        null,       //java.util.Date aCutoffTime,
        null,       //Object aOwner,
        null,       //RequestImpl aRequest,
        null,       //Principal aPrincipal,
        this        //EngineRunnable aProgram
    );
    if(status instanceof Boolean)
      return ((Boolean)status).booleanValue();
    return false;
  }

    //  See EngineRunnable.
    //
    public Object run(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
      PRThread mThread = ThreadContainer.get();
      DatabaseImpl db = null;
      db = (DatabaseImpl)mThread.getDatabase();
      if (db == null) {
          throw new PRRuntimeException("Database instance is not initialized");
      }
      // Progress counters start at -1 so the first run sets them; a later run on the same object
      // reuses the old values, and the total is never recomputed after the class list changes.
      if (mThisClassNum == -1) mThisClassNum = 1;
      if (mTotalClassNum == -1) mTotalClassNum = mClassList.size();

      String aClass       = "";
      Iterator aIter      = mClassList.iterator();
      int classCount  = mThisClassNum;
      // The cache is turned off for the whole pass and turned back on in the finally block, even
      // when a class fails partway through.
      CacheContainer.getInstance().disable();
      boolean requiredLocks = true;
      // When instances are not to be locked, commits must not demand locks; the previous setting
      // is kept so the finally block can restore it.
      if (!mLockInstances) requiredLocks = db.setRequireLocksForCommit(false);
      try {
              while (aIter.hasNext()) {
                int instanceCount = 0;
                aClass = (String)aIter.next();
                // Get class definition and skip classes that cannot be resaved
                ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(aClass);
                if (aClassDefn == null) {
                  oLog.debug("Bypassing " + aClass + " (does not exist)");
                } else if (!aClassDefn.isConcrete()) {
                  oLog.debug("Bypassing " + aClassDefn.getName() + " (is abstract)");
                } else if (!aClassDefn.canWriteInstances()) {
                  oLog.debug("Bypassing " + aClassDefn.getName() + " (not writable)");
                } else if (ClassDefinitionImpl.getClass("System-").isAncestorOf(aClassDefn)) {
                  oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from System-)");
                } else {
                  mMoveLog.setOperationalStatus("Resaving instances of " + aClassDefn.getName() + " (Class: " + classCount + " of " + mTotalClassNum + ")");
                  instanceCount += resaveSpecForClass(db,aClassDefn);
                }
                // This status line is written for every class, bypassed ones too, so a bypassed
                // class reports 0 instances and a missing one is named <unknown>.
                mMoveLog.setOperationalStatus("Resaved " + instanceCount + " instances for " + (aClassDefn == null ? "<unknown>" : aClassDefn.getName()));
                // The class counter advances for bypassed classes as well, so "Class: n of total"
                // matches the position in the sorted list.
                classCount++;
                instanceCount = 0;
            }
      }
      finally{
        CacheContainer.getInstance().enable();
        if (!mLockInstances)
                    db.setRequireLocksForCommit(requiredLocks);
      }
      return Boolean.TRUE;
    }

    // Lists the keys of all instances of the class, then resaves each instance
    //
    private int resaveSpecForClass(DatabaseImpl aDBImpl, ClassDefinitionImpl aClassDefn) {
      String pageClass = "";
      ArrayList aKeyList = null;
      int count=0;
      ClipboardPage specPage  = null;
      specPage = ClipboardPageFactory.acquire();
      specPage.putString("pxObjClass", "Code-Pega-List");
      // A maximum of "0" is passed so the listing is not capped; each page of the result gives one
      // key.
      specPage.putString("pyMaxRecords", "0");
      try {
	      // All keys are collected before any page is resaved, so the result iterator is closed
	      // before the saves and commits start.
	      aKeyList = new ArrayList();
	      pageClass = aClassDefn.getName();

	      specPage.putString("pyObjClass", pageClass);

	      PageListSpecification listSpec = new PageListSpecification(specPage, false, false, aDBImpl);
	      ResultIteratorResultPackager packager = listSpec.getResultIteratorResultPackager();
	      try {
	        aDBImpl.list(listSpec, packager);
	        ResultPageIterator resultIter = packager.getResultIter();
	        while(resultIter.hasNext()){
	            ClipboardPage aPage  = null;
	            String aKey    = ""; //One single key
	            try {
	                aPage  = (ClipboardPage) resultIter.next();
	                aKey = aPage.getIfPresent("pzInsKey").getStringValue();
	                // An empty key is logged and left out of the key list, so that page is never
	                // resaved.
	                if ("".equals(aKey)) {
	                   mMoveLog.logError(aDBImpl, "Resave", "null", "Key for page is null");
	                } else {
	                   aKeyList.add(aKey);
	                }
	            } catch (DatabaseException e2) {
	               mMoveLog.logError(aDBImpl, "Resave", aKey, "Failure opening page of " + pageClass + ": " + e2.getMessage());
	            } finally {
	               aPage  = null;
	            }
	        }
		  } finally {
			 listSpec = null;
			 // The packager is always closed, even when listing throws, so the database result is
			 // released.
			 packager.close();
			 packager = null;
		  }
      } catch (DatabaseException e1) {
	           mMoveLog.logError(aDBImpl, "Resave", "null", "Failure resaving " + pageClass + ": " + e1.getMessage());
      }

	  // Locks are taken only when locking was asked for and the class allows it.
	  boolean takeOutLocks = mLockInstances && aClassDefn.allowsLocking();
	  // Whether indexing is needed is passed to resavePage for every key in this class.
	  boolean needIndexing = RuleIndexer.isIndexingRequired(pageClass);

	  try {
			Iterator aKeyListIter = aKeyList.iterator();
			while (aKeyListIter.hasNext()) {
			    String aKey = (String)aKeyListIter.next();
			    count += resavePage(aDBImpl, aKey, needIndexing, takeOutLocks);
		    }
	  } finally {
	    	aKeyList.clear();
			aKeyList = null;
      }

      mMoveLog.logMessage("Saved " + count + " instances of " + pageClass);
      // The count is the number of pages that resavePage actually saved, not the number of keys
      // listed.
      return count;
    }

    /**
     * Opens the instance with the given key and saves it again
     *
     * @param aDBImpl
     * @param aPageKey
     * @param aIndexPage
     * @param aLock
     * @return  1 if the instance was resaved, 0 otherwise
     */
    private int resavePage(DatabaseImpl aDBImpl, String aPageKey, boolean aIndexPage, boolean aLock) {
    	ClipboardPage aPage  = null;
        if (aPageKey==null) {
            mMoveLog.logError(aDBImpl, "Resave", "null", "Key for page is null");
            return 0;
        }
	      try {
        try {
            // Open the old page
            aPage = aDBImpl.open(aPageKey, false, aLock, true, null);
            if (aPage==null) throw new DatabaseException("Openened instance is null: "+aPageKey);
            // Resave the page
            aPage.putString("pzReindex", aIndexPage ? "true" : "false");
            try {
                aDBImpl.saveDeferred(aPage, false, false);
            } catch (DatabaseException ex) {
                // Only a failed save is rolled back here; the exception is then thrown again so
                // the outer catch logs it.
                aDBImpl.rollback();
                throw ex;
            }
            // Each page is committed by itself, so a failure on one page never undoes pages that
            // were already saved.
            aDBImpl.commit();
        } catch (Exception e) {
          mMoveLog.logError(aDBImpl, "Resave", aPageKey, "Failed to resave page: "+e.getMessage()+" "+aPageKey);
          e.printStackTrace();
          return 0;
        }
      } finally {
		aPage = null;
      }
      return 1;
    }

  /**
   * Command line entry point: Run the resave
   *
   * @param args Command arguments
   */
  public static void main(String[] args) {

    TreeSet classesDesc = null;
    TreeSet classesNoDesc = null;
    TreeSet excludeClassesDesc = null;
    TreeSet excludeClassesNoDesc = null;


    // The option string names the flags -C, -c, -X and -x; a null result means the arguments could
    // not be parsed, so the usage text is printed.
    Properties argHash = ParUtils.getCommandLineHash(args, "C+c+X+x");

    if (argHash == null)
    {
      oLog.infoForced(mUsageMessage);
      return;
    }

    // Get the class lists from command line
    classesDesc = getClassListArg(argHash.getProperty("C"));
    classesNoDesc = getClassListArg(argHash.getProperty("c"));
    excludeClassesDesc = getClassListArg(argHash.getProperty("X"));
    excludeClassesNoDesc = getClassListArg(argHash.getProperty("x"));

    // Exclusions alone are not enough; at least one include list must be given.
    if (classesDesc == null && classesNoDesc == null)
    {
      oLog.error("ERROR: At least one of the following must be specified (-C,-c)");
      oLog.infoForced(mUsageMessage);
      return;
    }
    ResaveImpl aResave = null;

    try {
      aResave = new ResaveImpl(System.out);

      // Add and exclude classes from command line
      if (classesDesc != null) aResave.addToClassList(classesDesc, true);
      if (classesNoDesc != null) aResave.addToClassList(classesNoDesc, false);
      if (excludeClassesDesc != null) aResave.removeFromClassList(excludeClassesDesc, true);
      if (excludeClassesNoDesc != null) aResave.removeFromClassList(excludeClassesNoDesc, false);

      // Do the resave
      CacheContainer.getInstance().disable();
      // The result of resaveSpec is ignored here, so a run that could not get the requestor lock
      // ends without an error message.
      aResave.resaveSpec();
    }
    catch (Exception e) {
      oLog.error(e.getMessage());
      e.printStackTrace();
    }
   finally{
     CacheContainer.getInstance().enable();
     aResave = null;
   }
  }

  /** Generate class list from command line arguement */
  private static TreeSet getClassListArg(String aClassStr)
  {
    if (aClassStr == null) return null;

    TreeSet aClassList = new TreeSet();
    StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);
    // Empty tokens are dropped, so input such as "A,,B" gives {A, B}.
    while (parser.hasMoreTokens())
      aClassList.add(parser.nextToken());
    // A list that holds only commas gives null, the same as a missing flag, so "-c ," counts as no
    // include list.
    if (aClassList.size() > 0) return aClassList;
    else return null;
  }
}
