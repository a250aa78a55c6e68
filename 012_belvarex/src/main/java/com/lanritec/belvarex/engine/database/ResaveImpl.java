package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.search.RuleIndexer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Resave</code> is a perl-like script that can be run off the command line.
 * It will resave all instances or all instances of a given class.
 *
 * It should be a Java equivalent to the following perl:
 *

 * for all keys in <select keys from PegaUser>
 *   open key
 *   save
 *
 */
public class ResaveImpl implements EngineRunnable {

 public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ResaveImpl.java,v 1.9 2006/06/13 16:08:02 jdoe Exp $");

    private ArrayList mClassList = null;
    private int mThisClassNum = -1;
    private int mTotalClassNum = -1;
    private ImpExpLog iLog = null;
    private boolean mLockInstances = false;
    /**
     * This equals 10 * 2^20 = 10,485,760 bytes.
     */
    private static final int MAX_BYTES_IN_MEMORY = 10 * (int) Math.pow(2.0, 20.0);

    /**
     * Specifies whether or not to lock each instance that is resaved.  The
     * default action is not to lock instances that are resaved.
     */
    public void setLockInstances (boolean aLockInstances) {
      mLockInstances = aLockInstances;
    }

    /**
     * Construct a service for resaving instances.
     */
    public ResaveImpl(OutputStream os) throws IOException {
      PREnvironment.getThreadAndInitialize(1);
      mClassList = new ArrayList();
      iLog = new ImpExpLog(null, "resave", os, null);
    }

    /**
     * Construct a service for resaving instances.
     */
    public ResaveImpl(ImpExpLog aLog) throws IOException {
      PREnvironment.getThreadAndInitialize(1);
      mClassList = new ArrayList();
      iLog = aLog;
    }

    /**
     * Construct a service for resaving an instance.
     */
    public ResaveImpl(OutputStream os, String aClassName, int thisNum, int totalNum) throws IOException {
      PREnvironment.getThreadAndInitialize(1);
      mClassList = new ArrayList();
      mClassList.add(aClassName);
      mThisClassNum = thisNum;
      mTotalClassNum = totalNum;
      iLog = new ImpExpLog(null, "resave", os, null);
    }

    /**
     * Returns an array list of class names for the underlying class list interanl
     * to this resave instance.
     */
    public ArrayList getClassList() {
        return mClassList;
    }

    // Class List Handling Methods

    /**
     * Append <i>classList</i> to the internal class list
     *
     * @param classList an ArrayList of class names
     * @param includeDescendants include descendants of these classes
     */
    public void appendClassList(ArrayList classList, boolean includeDescendants) throws IOException {
      if (classList == null) {
        throw new IOException("Failed to append class list: List is null");
      }

      if (includeDescendants) {
        mClassList.addAll(expandDescendants(classList));
      } else {
        mClassList.addAll(classList);
      }
      // The list is re-sorted after every append, so it stays ordered and free of duplicates
      // between calls.
      sortClassList();
    }

    /**
     * Strips <i>classList</i> from the internal class list
     *
     * @param classList an ArrayList of class names to strip from the export list
     * @param includeDescendants include descendants of these classes
     */
    public void stripClassList(ArrayList classList, boolean includeDescendants) throws IOException {
      if (classList == null) {
        throw new IOException("Failed to strip class list: List is null");
      }

      ArrayList tmpList = null;
      if (includeDescendants) {
        tmpList = expandDescendants(classList);
      } else {
        tmpList = classList;
      }

      Iterator iter = tmpList.iterator();
      while (iter.hasNext()) {
        String stripClass = ((String)iter.next());
        // Only one copy is removed per name, which is enough because sortClassList leaves none.
        if (mClassList.remove(stripClass) == false) {
          iLog.logError("Failed to strip\t"+stripClass+" (not found in class list)", "resave");
        }
      }
      // This is re-sorted even though a removal keeps the existing order.
      sortClassList();
    }

    /**
     * Expands <i>aList</i> to include all of the descendants of the classes in <i>aList</i>.
     *
     * @param aList the list to expand
     */
    ArrayList expandDescendants (ArrayList aList) throws IOException {
      // The caller's list is changed in place and also returned; a caller that keeps its own
      // reference sees the expanded contents.
      if (aList == null) {
        throw new IOException("Failed to expand class list descendants: List is null");
      }

      // totalCt grows as children are inserted, so the loop also visits each newly added child and
      // pulls in its own descendants, giving a depth-first expansion in which every child sits
      // right after its parent.
      int totalCt = aList.size();
      for (int iterCt=0; iterCt<totalCt; iterCt++) {
        String aClass = (String)aList.get(iterCt);
        ClassDefinitionImpl parentClassDefn = ClassDefinitionImpl.getClass(aClass);
        if (parentClassDefn != null) {
          Collection classDefns = parentClassDefn.getChildren();
          Iterator classDefnIter = classDefns.iterator();
          int childCt = 0;
          while (classDefnIter.hasNext()) {
            ClassDefinitionImpl classDefn = (ClassDefinitionImpl)classDefnIter.next();
            // A class already present anywhere in the list is not inserted again, so overlapping
            // hierarchies add each name only once.
            if (aList.indexOf(classDefn.getName()) == -1) {
              // The insert offset is taken before childCt is incremented, so the first child lands
              // at iterCt+1, the second at iterCt+2, and so on.
              aList.add(iterCt+(childCt++)+1, classDefn.getName());
            }
          }
          // Only children that were actually inserted are counted, so skipped duplicates do not
          // stretch the loop past the list's end.
          totalCt += childCt;
          classDefns = null;
          classDefnIter = null;
        }
      }
      return aList;
    }

    /**
     * Utility method for sorting and removing duplicates
     * from a class list.  Sorted class list is maintained in alphabetical
     * order.
     */
    private void sortClassList() throws IOException {
      if (mClassList == null) {
        throw new IOException("Failed to sort class list: List is null");
      }

      List sortClassList = null;

      try {
        sortClassList = new ArrayList(mClassList);
        mClassList.clear();

        // Insert sorted names
        Iterator outerIter = sortClassList.iterator();
        while (outerIter.hasNext()) {
          String outerName = (String)outerIter.next();

          // classCt counts how many already-placed names sort at or before this one; stopping at
          // the first larger name finds the insertion point.
          int classCt = 0;

          Iterator innerIter = mClassList.iterator();
          while (innerIter.hasNext()) {
            String innerName = (String)innerIter.next();

            if (outerName.compareTo(innerName) >= 0) {
              classCt++;
            } else {
              break;
            }
          }

          // Inserting after equal names keeps duplicates next to each other, which the duplicate
          // pass below depends on.
          mClassList.add(classCt, outerName);
        }
        sortClassList = null;


        // Remove duplicates
        int listLen = mClassList.size();
        // listLen is lowered whenever an element is removed, so iter never reads past the shrunken
        // list.
        for (int iter=0; iter<listLen; iter++) {
          String aClassName = (String)mClassList.get(iter);
          int firstIndex = mClassList.indexOf(aClassName);
          int lastIndex = mClassList.lastIndexOf(aClassName);
          // This removes every later copy of the name until the first and last match point at the
          // same entry.
          while (firstIndex != lastIndex) {
            mClassList.remove(lastIndex);
            lastIndex = mClassList.lastIndexOf(aClassName);
            listLen--;
          }
        }
      } finally {
          sortClassList = null;
      }
    }


    // Resave Spec Methods

    /**
     * Resave all instances of all class and subclasses specified.
     *
     */
    public boolean resaveSpec () {
        // run() returns either TRUE or FALSE. Anything else, for example a null if the locked call
        // does not complete, is reported as failure.
        Object status = PREnvironment.doWithRequestorLocked(null, 1, 10L, null, null, null, null, this);
        if (status instanceof Boolean) {
            return ((Boolean) status).booleanValue();
        }

        return false;
    }

    /**
     * Code to be executed inside of database commands
     *
     * @return Object either an Exception or Boolean
     */
    public Object run(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
        PRThread mThread = ThreadContainer.get();

        DatabaseImpl db = null;
        db = (DatabaseImpl)mThread.getDatabase();
        if (db == null) {
          throw new PRRuntimeException("Database instance is not initialized");
        }

        // A value of -1 means no position was set by the constructor, so numbering starts at 1 and
        // the total becomes the size of the list.
        if (mThisClassNum == -1) {
          mThisClassNum = 1;
        }
        if (mTotalClassNum == -1) {
          mTotalClassNum = mClassList.size();
        }
        String aClass = "";
        Iterator aIter = mClassList.iterator();

        int classCount = mThisClassNum;
        // Caches are turned off for the whole run and turned back on in the finally block, even
        // when the run is cancelled or throws.
        CacheContainer.getInstance().disable();

        boolean requiredLocks = true;
        if (mLockInstances == false) {
          // The previous setting is saved so the finally block can put it back; if instances are
          // locked, the setting is never changed.
          requiredLocks = db.setRequireLocksForCommit(false);
        }
        try {
          while (aIter.hasNext()) {
              int instanceCount = 0;
              // Cancellation is checked before each class and returns FALSE. The finally block
              // still restores the caches and the lock setting.
              if (iLog.isCancelled()) {
                iLog.logFatalError("Deployment cancelled.");
                return Boolean.FALSE;
              }

              aClass = (String)aIter.next();

              ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(aClass);
              if (aClassDefn == null) {
                  iLog.getOLog().info("Bypassing " + aClass + " (does not exist)");
              } else if (! aClassDefn.isConcrete()) {
                  iLog.getOLog().info("Bypassing " + aClassDefn.getName() + " (is abstract)");
              } else if (! aClassDefn.canWriteInstances()) {
                  iLog.getOLog().info("Bypassing " + aClassDefn.getName() + " (not writable)");
              } else if (ClassDefinitionImpl.getClass("System-").isAncestorOf(aClassDefn)) {
                  iLog.getOLog().info("Bypassing " + aClassDefn.getName() + " (inherits from System-)");
              } else {
                  iLog.setOpStatus("Resaving instances of "+aClassDefn.getName()+" (Class: "+classCount+" of "+mTotalClassNum+")");
                  iLog.setStepName("Resaving "+aClassDefn.getName());

                  instanceCount += resaveSpecForClass(db, aClassDefn);
              }
              // The count is logged for skipped classes as well; it is 0 for them.
              iLog.setOpStatus("Resaved " + instanceCount + " instances for " + ((aClassDefn == null) ? "<unknown>" : aClassDefn.getName()));

              classCount++;
              instanceCount = 0;
          }
        } finally {
            // Re-enable the caches
            CacheContainer.getInstance().enable();
            if (mLockInstances == false) {
              db.setRequireLocksForCommit(requiredLocks);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Resave instances of the class specified.
     *
     * @param aClassDefn  Contains the class for which all instances should be re-saved.
     *
     * @return int  Number of saved instances
     */
    private int resaveSpecForClass (DatabaseImpl aDBImpl, ClassDefinitionImpl aClassDefn) {
      String pageClass = "";
      ArrayList aKeyList = null;
      int count = 0;

      ClipboardPage specPage = null;

      // Create and run a list request to return all records of a given class.
      specPage = ClipboardPageFactory.acquire();
      specPage.putString("pxObjClass", "Code-Pega-List");
      // A pyMaxRecords of "0" is passed so the list is not limited to a fixed number of rows.
      specPage.putString("pyMaxRecords", "0");
      try {
        // All keys are gathered and the packager is closed before any instance is opened, so the
        // list's result set is not held open while saves and commits run.
        aKeyList = new ArrayList();

        // Specify list class
        pageClass = aClassDefn.getName();
        specPage.putString("pyObjClass", pageClass);

        PageListSpecification listSpec = new PageListSpecification(specPage, false, false, aDBImpl);

        ResultIteratorResultPackager packager = listSpec.getResultIteratorResultPackager();
        try {
          aDBImpl.list(listSpec, packager);

          ResultPageIterator  resultIter = packager.getResultIter();
          while (resultIter.hasNext()){
              // When the run is cancelled during listing, the keys gathered so far are dropped and
              // 0 is returned.
              if (iLog.isCancelled()) {
                iLog.logFatalError("Deployment cancelled.");
                return count;
              }
              ClipboardPage aPage = null;
              try {
                aPage = (ClipboardPage)resultIter.next();

                // A page without pzInsKey is not checked for here, so getIfPresent would have to
                // return null-safe; an empty key is logged and skipped.
                String aKey = aPage.getIfPresent("pzInsKey").getStringValue();
                if ("".equals(aKey)) {
                  iLog.logError("Key for page is null", "Resave");
                } else {
                  aKeyList.add(aKey);
                }
              } catch (DatabaseException e) {
                iLog.logError("Failure opening page of "+pageClass+": "+e.getMessage(), "Resave");
                aPage = null;
              } finally {
                  aPage = null;
              }
          }
        } finally {
            listSpec = null;
            packager.close();
            packager = null;
        }
      } catch (DatabaseException e) {
        iLog.logError("Failure resaving "+pageClass+": "+e.getMessage(), "Resave");
      }

      // A lock is only taken when locking was requested and the class itself allows locking.
      boolean takeOutLocks = mLockInstances && aClassDefn.allowsLocking();

      boolean needIndexing = RuleIndexer.isIndexingRequired(pageClass);
      try {
          // Open and save each record of specified type.
          Iterator aKeyListIter = aKeyList.iterator();
          while (aKeyListIter.hasNext()){
              String aKey = ((String)aKeyListIter.next());
              count += resavePage(aDBImpl, aKey, needIndexing, takeOutLocks);
          }
      } finally {
          aKeyList.clear();
          aKeyList = null;
      }

      iLog.logMessage("\tSaved "+count+" instances of "+pageClass);
      return count;
    }

    /**
     * Resaves the instance with key aPageKey.  The instance must exist in the
     * database.
     *
     * @param   aPageKey              Key of the instance to resave
     *
     * @return int                    1 if successful, 0 otherwise
     */
    private int resavePage (DatabaseImpl aDBImpl, String aPageKey, boolean aIndexPage, boolean aLock) {
        ClipboardPage aPage = null;

        if (aPageKey == null) {
            iLog.logError("Page resave failed: Page is null", "Resave");
            return 0;
        }

        try {
          try {
            // Each instance is committed on its own, so a failure affects only that key; the rest
            // still get saved.
            aPage = aDBImpl.open(aPageKey, false, aLock, true, null);
            if (aPage == null) {
              throw new DatabaseException("Openened instance is null: "+aPageKey);
            }

            // Now do the actual resave
            aPage.putString("pzReindex", "true");

              try {
                  aDBImpl.saveDeferred(aPage, false, false);
              } catch (DatabaseException ex) {
                  // must diligently rollback if things go bad.
                  aDBImpl.rollback();
                  throw ex;
              }
              aDBImpl.commit();
          } catch (Exception e) {
            iLog.logError("Failed to resave page: "+e.getMessage()+" "+aPageKey, "Resave");
            return 0;
          }

          aPage = null;
        } finally {
            aPage = null;
        }

        return 1;
    }

    // Command Line Utility Methods

    /**
     * Procedural wrapper for the code contained in <code>Resave</code>.  If an error
     * occurs during execution an error message is printed to stderr and the script
     * exits.
     *
     */
    public static void main(String[] args) {

        ArrayList classesDesc           = null;
        ArrayList classesNoDesc         = null;
        ArrayList excludeClassesDesc    = null;
        ArrayList excludeClassesNoDesc  = null;

        // In "C+c+X+x", a letter followed by '+' is a flag that must have a value; the string
        // lists only the flags that are accepted.
        Properties argHash = getCommandLineHash(args, "C+c+X+x");

        if (argHash == null) {
          showUsage();
          return;
        }

        // First check to see if the argument has a valid value.
        classesDesc = getClassListArg(argHash.getProperty("C"));
        classesNoDesc = getClassListArg(argHash.getProperty("c"));
        excludeClassesDesc = getClassListArg(argHash.getProperty("X"));
        excludeClassesNoDesc = getClassListArg(argHash.getProperty("x"));
        if (classesDesc == null && classesNoDesc == null) {
          System.err.println("ERROR: At least one of the following must be specified (-C,-c)");
          showUsage();
          return;
        }

        // Run the resave
        ResaveImpl aResave = null;
        try {
          aResave = new ResaveImpl(new ImpExpLog(null, "Resave", System.out, null));

          if (classesDesc != null) {
            aResave.appendClassList(classesDesc, true);
          }
          if (classesNoDesc != null) {
            aResave.appendClassList(classesNoDesc, false);
          }
          if (excludeClassesDesc != null) {
            aResave.stripClassList(excludeClassesDesc, true);
          }
          if (excludeClassesNoDesc != null) {
            aResave.stripClassList(excludeClassesNoDesc, false);
          }

          // Caches are disabled here as well as in run(); the run re-enables them in its own
          // finally, and this finally enables them again.
          CacheContainer.getInstance().disable();

          aResave.resaveSpec();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            // Re-enable the caches
            CacheContainer.getInstance().enable();
            aResave = null;
        }
    }

    private static void showUsage() {
        System.out.print("\nUsage: com.lanritec.belvarex.engine.database.Resave");
        System.out.println("\nwhere");
        System.out.println("\t-c <classes>        Comma delimited list of classes to resave");
        System.out.println("\t-C <classes>        Comma delimited list of classes to resave with descendants");
        System.out.println("\t-x <classes>        Comma delimited list of classes to exclude from resave");
        System.out.println("\t-X <classes>        Comma delimited list of classes to exclude from resave with descendants");
    }


    /**
     * Utility method for parsing an arguments delimited
     * class list into an ArrayList.
     */
    private static ArrayList getClassListArg (String aClassStr) {

        if (aClassStr == null) {
            return null;
        }

        ArrayList aClassList = new ArrayList();
        // Empty tokens are dropped, so ",,A" gives [A]; a string made only of commas gives null,
        // just like a missing flag.
        StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);
        while (parser.hasMoreTokens()) {
            aClassList.add(parser.nextToken());
        }

        if (aClassList.size() > 0) {
            return aClassList;
        }

        return null;
    }


    /**
     * Utility method for parsing command line flags
     * into a Properties object.
     */
    static private Properties getCommandLineHash (String[] args, String flags) {

        Properties argHash = new Properties();
        char flag = 0;
        String value = null;
        for (int curArg=0; curArg < args.length; curArg++) {

            // Get this argument
            if (args[curArg].length() != 2) {
                System.err.println("Invalid argument: "+args[curArg]);
                return null;
            }
            if (args[curArg].charAt(0) == '-') {
                flag = args[curArg].charAt(1);
            }
            // capture the argument's value
            curArg++;
            if (curArg >= args.length) {
                value = "";
            } else if (args[curArg].charAt(0) == '-') {
                value = "";
                curArg--;
            } else {
                value = args[curArg];
            }

            if (flags.indexOf(flag) < 0) {
                System.err.println("Unrecognized flag: -"+flag);
                return null;
            }
            if (flags.indexOf(flag+"+") >= 0 && value.equals("")) {
                System.err.println("Missing value for: -"+flag+" option");
                return null;
            }

            // When a flag is repeated, the last value wins.
            argHash.setProperty(String.valueOf(flag), value);
        }

        return argHash;
    }


}
