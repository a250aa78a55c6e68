package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Runs a data export into a ParFile archive. Instances are chosen by class list plus filter
 * criteria, by an explicit key list, or by raw template entries. Progress and errors are recorded
 * in one ImpExpLog shared by all export calls.
 */
public class ExportImpl
{
   public static final String COPYRIGHT = "Copyright (c) 2002  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: ExportImpl.java,v 1.10 2006/05/22 20:00:22 devuser Exp $");
   private static final LogHelper oLog = new LogHelper(classForName("com.lanritec.belvarex.engine.database.ExportImpl"));
   private DatabaseImpl mDB = null;
   private ParFile mParFile;
   private ImpExpLog mLog = null;
   /**
    * This is static, so every instance shares it. The constructor of the most recently built
    * ExportImpl decides whether locks are cleared for all of them.
    */
   private static boolean mClearLocks = true;
   private ArrayList mClassList = null;
   private ClipboardPage mSpec = null;
   private ClipboardPage mSpecForRule = null;
   private ClipboardPage mSpecForRuleResolved = null;
   private String    mRuleSetNameForSpec = "";
   public ExportImpl(ParFile parFile, boolean clearLocks, OutputStream logStream)
      throws IOException
   {
      mParFile = parFile;
      if (mParFile == null)
      {
         throw new IOException("ParFile is not initialized");
      }
      PRThread aThread = PREnvironment.getThreadAndInitialize(1);
      mDB = (DatabaseImpl)aThread.getDatabase();
      if (mDB == null)
      {
         throw new IOException("Database instance is not initialized");
      }
      mLog    = new ImpExpLog((ClipboardPageAPI)ClipboardPageFactory.acquire(), "Export", logStream, null);
      (CacheContainer.getInstance()).disable();
      mClearLocks = clearLocks;
      mClassList = new ArrayList(); 
      // Filter pages form a chain. mSpec applies to non-rule classes, mSpecForRule to rule
      // classes, and mSpecForRuleResolved to rule classes that use rule resolution. The copies are
      // taken here, before any criteria exist, so each later page starts from the same base.
      mSpec = ClipboardPageFactory.acquire();
      mSpec.putString("pxObjClass", "Code-Pega-List");
      mSpec.putString("pyMaxRecords", "0");
      mSpecForRule = ClipboardPageFactory.acquire();
      // The copy takes only what mSpec holds at this point. Criteria added to mSpec later do not
      // reach this page. The applySpec* cascade is what keeps the pages in step.
      mSpecForRule.putAll(mSpec,(byte) 1);
      mSpecForRuleResolved = ClipboardPageFactory.acquire();
      mSpecForRuleResolved.putAll(mSpecForRule,(byte) 1);
   }
   public ImpExpLog getLog()
   {
      return mLog;
   }
   public void closeLog()
   {
   }
   public void clearClassList()
   {
      mClassList.clear();
   }
   /**
    * Classes are appended, then the whole list is re-sorted and duplicates are removed. Adding a
    * class that is already present leaves a single entry.
    */
   public void appendClassList(ArrayList classList, boolean includeDescendants)
      throws BadInputException
   {
      if (classList == null)
      {
         throw new BadInputException("Failed to append class list: List is null");
      }
      if (includeDescendants)
      {
         // expandDescendants changes the list passed in as well as returning it. The caller's list
         // ends up holding the descendants too.
         mClassList.addAll(expandDescendants(classList));
      }
      else 
      {
         mClassList.addAll(classList);
      }
      sortClassList();
   }
   /**
    * Each name is removed once from the current class list. A name that is not present is logged
    * and skipped rather than treated as a failure.
    */
   public void stripClassList(ArrayList classList, boolean includeDescendants)
      throws BadInputException
   {
      if (classList == null)
      {
         throw new BadInputException("Failed to strip class list: List is null");
      }

      ArrayList tmpList = null;
      if (includeDescendants)
      {
         tmpList = expandDescendants(classList);
      }
      else 
      {
         tmpList = classList;
      }
      Iterator iter = tmpList.iterator();
      while (iter.hasNext())
      {
         String stripClass = (String)iter.next();
         if (!mClassList.remove(stripClass))
         {
            oLog.error("Failed to strip\t" + stripClass + " (not found in class list)");
         }
      }
      sortClassList();
   }
   /**
    * Expands the list in place to include every descendant of each listed class. Each child is
    * inserted directly after its parent and the loop bound grows by the number inserted, so
    * children are visited in turn and the whole subtree is added. Names already in the list are
    * not added again, which also stops a class from being expanded twice. Names with no class
    * definition are kept but not expanded.
    */
   ArrayList expandDescendants(ArrayList aList)
      throws BadInputException
   {
      String aClass;
      ClassDefinitionImpl parentClassDefn;
      Iterator classDefnIter;
      ClassDefinitionImpl classDefn;
      Collection classDefns;
      int iterCt, childCt, totalCt;
      if (aList == null)
      {
         throw new BadInputException("Failed to expand class list descendants: List is null");
      }

      totalCt = aList.size();
      for (iterCt = 0; iterCt < totalCt; iterCt++)
      {
         aClass = (String)aList.get(iterCt);
         if ((parentClassDefn = ClassDefinitionImpl.getClass(aClass)) != null)
         {
            classDefns = parentClassDefn.getChildren();
            classDefnIter = classDefns.iterator();
            childCt = 0;
            while (classDefnIter.hasNext())
            {
               classDefn = (ClassDefinitionImpl)classDefnIter.next();
               // This check runs against the list as it grows. A child that was already listed, or
               // was inserted earlier, is skipped.
               if (aList.indexOf(classDefn.getName()) == -1)
               {
                  // The offset childCt keeps siblings in discovery order right after the parent.
                  // For example, [A] with children becomes [A, A-1, A-2], and the loop
                  // then visits.
                  aList.add(iterCt + childCt + 1, classDefn.getName());
                  childCt++;
               }
            }
            totalCt += childCt;
            classDefns = null;
            classDefnIter = null;
         }  
      }
      return aList;
    }
	/**
	 * The list is sorted by insertion sort on String.compareTo into a fresh list, then duplicates
	 * are dropped. The order is plain lexical order, so a parent class sorts before names that
	 * extend it by a suffix.
	 */
	private void sortClassList()
      throws BadInputException
	{
      if (mClassList == null)
      {
         throw new BadInputException("Failed to sort class list: List is null");
      }
      List sortClassList = null;
      try
      {
         sortClassList = new ArrayList(mClassList);
         mClassList.clear();
         Iterator outerIter = sortClassList.iterator();
         while (outerIter.hasNext())
         {
            String outerName = (String)outerIter.next();
            Iterator innerIter = mClassList.iterator();
            int classCt = 0;
            while (innerIter.hasNext())
            {
               String innerName = (String)innerIter.next();
               // The insert point lands after all equal names, so duplicates end up next to each
               // other. The cleanup pass below relies on that.
               if (outerName.compareTo(innerName) < 0)
               {
                  break;
               }
               classCt++;
            }
            mClassList.add(classCt, outerName);
         }

         sortClassList = null;

         // Remove multiple entries 
         int listLen = mClassList.size();
         // For each name, later copies are removed until its first and last index match. listLen
         // is reduced for each removal so the loop does not read past the shortened list.
         for (int iter = 0; iter < listLen; iter++)
         {
            String aClassName = (String)mClassList.get(iter);
            int firstIndex = mClassList.indexOf(aClassName);
            int lastIndex = mClassList.lastIndexOf(aClassName);
            while (firstIndex != lastIndex)
            {
               mClassList.remove(lastIndex);
               lastIndex = mClassList.lastIndexOf(aClassName);
               listLen--;
            }
         }
      } finally {
         sortClassList = null;
      }

      if (oLog.isDebugEnabled())
      {
         oLog.debug("Post Sort Class List");
         Iterator aIter = mClassList.iterator();
         while (aIter.hasNext())
         {
           String aClass = (String)aIter.next();
            oLog.debug("Class: " +  aClass);
         }
      }
	}
   /**
    * A criterion added here applies to all three filter pages. applySpecForRule adds it to the two
    * rule pages, and applySpecForRuleResolved only to the resolved page.
    */
   public void applySpec(String aPropertyName, String aOp, Object aVal1, Object aVal2)
   {
      Lister.addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpec);
      applySpecForRule(aPropertyName, aOp, aVal1, aVal2);
   }
   public void applySpecForRule(String aPropertyName, String aOp, Object aVal1, Object aVal2)
   {
      Lister.addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForRule);
      applySpecForRuleResolved(aPropertyName, aOp, aVal1, aVal2);
   }
   public void applySpecForRuleResolved(String aPropertyName, String aOp, Object aVal1, Object aVal2)
   {
      Lister.addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForRuleResolved);
   }
   /**
    * Sets the rule set filter. The name is required. Version bounds are optional, but they must be
    * given together. An empty string counts as not given.
    */
   public void applyRuleSetSpec(String ruleSetName, String minVersion, String maxVersion)
      throws BadRulesetException, BadInputException
   {
      StringBuffer checkVersion;

      if ((ruleSetName == null) || (ruleSetName.equals("")))
      {
         throw new BadInputException("RuleSet Name not specified"); 
      }
      
      // This is stored before validation. If the checks below throw, exportSpec still filters
      // non-rule classes by this name.
      mRuleSetNameForSpec = ruleSetName;
      
      if ((minVersion != null) && (minVersion.equals("")))
      {
         minVersion = null;
      }
      if ((maxVersion != null) && (maxVersion.equals("")))
      {
         maxVersion = null;
      }

      // The XOR is true when exactly one bound is present, which is the case rejected here.
      if (((minVersion == null) ^ (maxVersion == null)) != false)
      {
         throw new BadInputException("When specifying a rule set version, both min and max versions are required");
      }
   
      if (minVersion == null)
      {
         // Verify RSN is valid
         RuleSetSpecificationImpl.getInstance(ruleSetName);
      }
      else
      {
         // Verify RSN:Ver is valid
         RuleSetSpecificationImpl.getInstance(ruleSetName + ":" + minVersion);
         RuleSetSpecificationImpl.getInstance(ruleSetName + ":" + maxVersion);
      }

      // The rule set name is a criterion for both rule pages. Non-rule classes are filtered by the
      // name instead, in exportSpec.
      applySpecForRule("pyRuleSet", "=", ruleSetName, null);

      if (minVersion != null)
      {
         // A partial version is padded to a full three-part value so that plain string comparison
         // works. Minimums are padded low and maximums high. For example, min "02" becomes
         // "02-01-01", and max "05-03" becomes "05-03-99".
         checkVersion = new StringBuffer("01-01-01");
         checkVersion.replace(0, minVersion.length(), minVersion);
         StringBuffer absoluteMin = checkVersion;
         checkVersion = new StringBuffer("99-99-99");
         checkVersion.replace(0,  maxVersion.length(), maxVersion);
         StringBuffer absoluteMax = checkVersion;
         // This is a lexical comparison of the padded strings. It matches numeric order only while
         // each part has the same number of digits.
         if (absoluteMin.toString().compareTo(absoluteMax.toString()) > 0)
         {
            throw new BadInputException("Minimum version must be smaller than or equal to the maximum version");
         }
         // Version bounds go only to the rule-resolved page. Rule classes without rule resolution
         // are filtered by name alone.
         applySpecForRuleResolved("pyRuleSetVersion", ">=", absoluteMin.toString(), null);
         applySpecForRuleResolved("pyRuleSetVersion", "<=", absoluteMax.toString(), null);

         absoluteMin = null;
         absoluteMax = null;
      }    
   }
   /**
    * Lists every instance of one class that matches specPage and writes each one to the archive.
    * specPage is changed here: pyObjClass is overwritten with this class for each call. A failure
    * on one page is logged and the loop carries on. A failure of the list itself is logged and
    * ends this class only.
    */
   private void exportSpecForClass(DatabaseImpl aDBImpl, ClassDefinitionImpl aClassDefn, ClipboardPage specPage)
   {
      String pageClass = "";
      int startCount = mLog.getWriteCount();
      try
      {
         pageClass = aClassDefn.getName();
         specPage.putString("pyObjClass", pageClass);
         // The status line reports the change in write count since entry. Pages that failed are
         // not counted.
         PageListSpecification listSpec = new PageListSpecification(specPage, false, false, aDBImpl);
   
         ResultIteratorResultPackager packager = listSpec.getResultIteratorResultPackager();
         try 
         {
            aDBImpl.list(listSpec, packager);
            ResultPageIterator resultIter = packager.getResultIter();
            ClipboardPage aPage;
            String aPageKey;
            while (resultIter.hasNext())
            {
               aPage = null;
               try {
                  aPage = (ClipboardPage)resultIter.next();
                  exportPage(aPage);
                  aPage = null;
               } catch (BadInstanceDataException e) {
                  aPageKey = "Page Is Null";
                  if (aPage != null)
                  {
                     aPageKey = aPage.getString("pzInsKey");
                  }
                  mLog.logError("Failed to export page of " + pageClass  + ": " + e.getMessage(), aPageKey);
                  aPage = null; // Try to free up the resource
               } catch (DatabaseException  e) {
                  aPageKey = "Page Is Null";
                  if (aPage != null)
                  {
                     aPageKey = aPage.getString("pzInsKey");
                  }
                  mLog.logError("Failed to export page of " + pageClass  + ": " + e.getMessage(), aPageKey);
                  aPage = null; // Try to free up the resource
               } finally {
                  aPage = null; // Free up the resource
               }
            }
         } finally {
            // The packager is closed even if iteration throws, so the result set is released for
            // each class.
            packager.close();
         }
      } catch (DatabaseException e) {
         mLog.logError("Failure exporting " + pageClass + ": " + e.getMessage(), "");
      } 
      mLog.setOpStatus("Saved " + (mLog.getWriteCount() - startCount) + " instances of " + pageClass);
   }
   /**
    * Exports every class in the current list that passes the filters. The bypass checks run in
    * order and the first one that matches wins. Missing classes are logged as errors, the other
    * bypasses only at debug level.
    */
   public boolean exportSpec()
   {
      ClassDefinitionImpl aClassDefn;
      String aClass = "";
      Iterator aIter = mClassList.iterator();

      mLog.setOpStatus("Exporting specification");
      while (aIter.hasNext())
      {
         aClass = (String)aIter.next();
         aClassDefn = ClassDefinitionImpl.getClass(aClass);
         if (aClassDefn == null)
         {
            oLog.error("Bypassing " + aClass + " (does not exist)");
         }
         else if (!aClassDefn.isConcrete())
         {
            oLog.debug("Bypassing " + aClassDefn.getName() + " (is abstract)");
         }
         else if (!aClassDefn.canWriteInstances())
         {
            oLog.debug("Bypassing " + aClassDefn.getName() + " (not writable)");
         }
         else if (ClassDefinitionImpl.getClass("System-").isAncestorOf(aClassDefn))
         {
            oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from System-)");
         }
         else if (ClassDefinitionImpl.getClass("Rule-System-Generated-Access").isAncestorOf(aClassDefn))
         {
            oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from Rule-System-Generated-Access)");
         }
         else if (ClassDefinitionImpl.getClass("Rule-Generated-Activity").isAncestorOf(aClassDefn))
         {
            oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from Rule-Generated-Activity)");
         }
         else 
         {
            // Rule classes choose a filter page by whether they use rule resolution. Non-rule
            // classes use mSpec, after the rule set name check below.
            if (aClassDefn.isRule())
            {
               oLog.debug("Exporting spec for " + aClassDefn.getName());
               if (aClassDefn.usesRuleResolution())
               {
                  exportSpecForClass(mDB, aClassDefn, mSpecForRuleResolved);
               }
               else
               {
                  exportSpecForClass(mDB, aClassDefn, mSpecForRule);
               }
            }
            else
            {
               // Non-rule classes are filtered by the class's own rule set
               if (mRuleSetNameForSpec.length() != 0 && 
                     !mRuleSetNameForSpec.equals(aClassDefn.getRuleSetName()))
               {
                  oLog.debug("Bypassing " + aClassDefn.getName() + 
                        " (not member of " + mRuleSetNameForSpec + ")");
                  continue;
               }
               oLog.debug("Exporting spec for " + aClassDefn.getName());
               exportSpecForClass(mDB, aClassDefn, mSpec);
            }
         }
      }
      // The result reflects the log's error count since the log was created, not just this call.
      // Errors from earlier calls also make this return false.
      mLog.save();
      if (mLog.getErrorCount() == 0)
      {
         return true;
      }
      return false;
   }   
   /**
    * Opens each key and exports it. Missing pages and failures are logged, and the loop continues.
    * bFailOnError is not read here. The return value reports the cumulative error count, as in
    * exportSpec.
    */
   public boolean exportKeys(List aKeyArray, boolean bFailOnError)
   {
      String aKey = null;
      ClipboardPage aPage = null;
      int startCount = mLog.getWriteCount();
      mLog.setOpStatus("Exporting key collection");

      if (aKeyArray == null)
      {
          mLog.logError("No keys exported: Invalid key collection", "");
          return false;
      } 
      Iterator keyIter = aKeyArray.iterator();
      while (keyIter.hasNext())
      {
         aKey = (String)keyIter.next();
         try {
            aPage = mDB.open(aKey, false);
         
            if (aPage == null)
            {
               mLog.logError("Page not found", aKey);
            } else {
               exportPage(aPage);
            }
            aPage = null; // Free memory as soon as possible
         } catch (DatabaseException e) {
            mLog.logError("Failed to export page: " + e.getMessage(), aKey);
            aPage = null; // Free memory regardless
         } finally {
            aPage = null; // Free memory regardless
         }
      }
      mLog.setOpStatus("Saved " + (mLog.getWriteCount() - startCount) + " instances of key collection");
      mLog.save();
      if (mLog.getErrorCount() == 0)
      {
         return true;
      }
      return false;
   }
   /**
    * Exports the pages embedded in pxResults of a Code-Pega-List page. A page with no pxResults
    * exports nothing and still succeeds if the log holds no errors.
    */
   public boolean exportCPLPage(ClipboardPage listPage)
   {
      ClipboardPage aPage = null;
      Iterator resultIter = null; 
      int startCount = mLog.getWriteCount();
      mLog.setOpStatus("Exporting Code-Pega-List page");

      if (!listPage.getClassName().equals("Code-Pega-List"))
      {
          mLog.logError("No keys exported: Page class is not of Code-Pega-List", "");
          return false;
      }
      try {
         ClipboardProperty pxResults = listPage.getIfPresent("pxResults");
         if (pxResults != null)
         {
            resultIter = pxResults.iterator();
            while (resultIter.hasNext())
            {
               ClipboardProperty pageEmb = (ClipboardProperty)resultIter.next();
               aPage = pageEmb.getPageValue();
               exportPage(aPage);
               aPage = null;
            }
         }
      } finally {
         resultIter = null;
      }
      mLog.setOpStatus("Saved " + (mLog.getWriteCount() - startCount) + " instances of Code-Pega-List page");
      mLog.save();
      if (mLog.getErrorCount() == 0)
      {
         return true;
      }
      return false;
   }
   /**
    * Writes one page to the archive. Pages with an empty pzInsKey are refused. Locks are either
    * reset or kept, according to mClearLocks. Returns false after logging when the page is
    * rejected or the archive write fails.
    */
   public boolean exportPage(ClipboardPage aPage)
   {
      String pageKey = null;
      if (aPage == null)
      {
         mLog.logError("Page export failed: Page is null", "");
         return false;
      }
      
      // The page must contain pzInsKey, because the result of getIfPresent is dereferenced without
      // a check.
      pageKey = aPage.getIfPresent("pzInsKey").getStringValue();
      if ("".equals(pageKey))
      {
         mLog.logError("Page export failed: Key for page is null", "");
         return false;
      }

      ClipboardProperty propLockedBy = aPage.getIfPresent("pxInstanceLockedBy");
      if (propLockedBy != null && propLockedBy.getStringValue().length() != 0)
      {
         if (mClearLocks)
         {
            mLog.logMessage("Lock reset in: " + pageKey + " (Owner: " + propLockedBy.getStringValue() + ")");
            // Clearing changes the page passed in, not a copy. The lock date and lock key are
            // blanked only when those properties are present.
            propLockedBy.setValue("");
            ClipboardProperty aProp = aPage.getIfPresent("pxInstanceLockedDateTime");
            if (aProp != null)
            {
               aPage.putString("pxInstanceLockedDateTime", "");
            }
            aProp = aPage.getIfPresent("pxInstanceLockedKey");
            if (aProp != null)
            {
               aPage.putString("pxInstanceLockedKey", "");
            }
         } else {
            mLog.logMessage("Lock preserved in: " + pageKey + " (Owner: " + propLockedBy.getStringValue() + ")");
         }  
      }

      try {
         if (oLog.isDebugEnabled())
         {
            oLog.debug("\tExporting Page: " + pageKey);
         }
         mParFile.putPage(aPage, false);
      } catch(PRException e) {
         mLog.logError("Failed to save page to archive: " + e.getMessage(), pageKey);
         return false;
      }
      // The write count grows only after putPage succeeds.
      mLog.incrementWriteCount(pageKey);
      // The log is saved every 100 writes, so progress is preserved during long exports.
      if ((mLog.getWriteCount() % 100) == 0)
      {
         mLog.setOpStatus("Saved " + mLog.getWriteCount() + " instances");
         mLog.save();
      }
      return true;
   }
   /**
    * Command-line entry point. The order of steps is: build the include lists, strip the
    * exclusions, apply the rule set filter, then export specs, keys and template entries into one
    * archive.
    */
   public static void main(String args[])
   {
      String outFile = null;
      boolean clearLocks = true;
      boolean storageXml = false;
      ArrayList classesDesc = null;
      ArrayList classesNoDesc = null;
      ArrayList excludeClassesDesc = null;
      ArrayList excludeClassesNoDesc = null;
      String ruleSetName = "";
      String ruleSetVerMin = "";
      String ruleSetVerMax = "";
      File keyFile = null;
      BufferedReader keyFileReader = null;
      ArrayList keyList = null;
      JarFile templateFile = null;
      String aLine = null;
      
      // In the flag spec, each letter is an allowed option, and a trailing '+' means it needs a
      // value. So -L and -b are bare switches.
      Properties argHash = getCommandLineHash(args, "o+LbC+c+X+x+n+v+V+k+t+");
      if (argHash == null)
      {
         showUsage();
         return;
      }

      // Extract values from hash 
      outFile = argHash.getProperty("o");
      if (outFile == null || outFile.length() == 0)
      {
         System.err.println("ERROR: Output file must be specified");
         showUsage();
         return;
      }

      // Non required values ---
      if (argHash.getProperty("L") != null)
      {
         clearLocks = false;
      }
      // -b selects byte[] storage. Without it, the archive stores XML.
      if (argHash.getProperty("b") != null)
      {
         storageXml = false;
      } else {
         storageXml = true;
      }

      classesDesc = getClassListArg(argHash.getProperty("C"));
      classesNoDesc = getClassListArg(argHash.getProperty("c"));
      excludeClassesDesc = getClassListArg(argHash.getProperty("X"));
      excludeClassesNoDesc = getClassListArg(argHash.getProperty("x"));

      ruleSetName = argHash.getProperty("n");
      ruleSetVerMin = argHash.getProperty("v");
      ruleSetVerMax = argHash.getProperty("V");

      try {
         keyFile = getFileArg(argHash.getProperty("k"));
         if (keyFile != null)
         {
            keyList = new ArrayList();
            keyFileReader = new BufferedReader(new FileReader(keyFile));
            aLine = keyFileReader.readLine();
            while (aLine != null)
            {
               if (!aLine.equals(""))
               {
                  keyList.add(aLine);
               }
               aLine = keyFileReader.readLine();
            }
            keyFileReader.close();
         }
         File tmpFile = getFileArg(argHash.getProperty("t"));
         if (tmpFile != null)
         {
            templateFile = new JarFile(tmpFile);
         }
      } catch (IOException e) {
         System.err.println(e.getMessage());
         showUsage();
         return;      
      } finally {
         keyFileReader = null;
      }

      argHash = null; // Done with raw arg info
      
      // getClassListArg returns null for an empty list, so an empty -c or -C counts as absent
      // here.
      if (classesDesc == null && classesNoDesc == null &&
         keyList == null && templateFile == null)
      {
         System.err.println("ERROR: At least one of the following must be specified (-C,-c,-k,-t)");
         showUsage();
         return;      
      }


      // More sanity checks

      if (classesDesc == null && classesNoDesc == null &&
          ruleSetName != null)
      {
         System.err.println("ERROR: A class list must be specified (-C,-c) if a rule set is specified (-n)");
         showUsage();
         return;      
      }

      // Ready to do the actual work 
      ParFile parFile = null;
      ExportImpl aExport = null;
 
      try {
 
         // The second ParFile argument is passed as null.
         parFile = new ParFile(new File(outFile), null, storageXml);
         aExport = new ExportImpl(parFile, clearLocks, System.out);


         if (classesDesc != null)
         {
            aExport.appendClassList(classesDesc, true);
         }
         if (classesNoDesc != null)
         {
            aExport.appendClassList(classesNoDesc, false);
         }
         if (excludeClassesDesc != null)
         {
            aExport.stripClassList(excludeClassesDesc, true);
         }
         if (excludeClassesNoDesc != null)
         {
            aExport.stripClassList(excludeClassesNoDesc, false);
         }
         if (ruleSetName != null)
         {
            aExport.applyRuleSetSpec(ruleSetName, ruleSetVerMin, ruleSetVerMax);
         }
         if (classesDesc != null || classesNoDesc != null)
         {
            aExport.exportSpec();
         }
         if (keyList != null)
         {
            aExport.exportKeys(keyList, true);
         }
         if (templateFile != null)
         {
            JarEntry aEntry = null;
            Enumeration entries = null;
            ByteArrayOutputStream byteArray = null;
            byte[] buffer = null;
            InputStream in = null;
            ClipboardPageAPI aPage = null;
            try {
               entries = templateFile.entries();
               while (entries.hasMoreElements())
               {
                  aEntry = (JarEntry)entries.nextElement();
                  // Directory entries and anything under META-INF are skipped. Every other entry
                  // is read whole and parsed as the XML form of a page.
                  if (!aEntry.isDirectory() && !aEntry.getName().startsWith("META-INF"))
                  {
                      byteArray = new ByteArrayOutputStream();
                      buffer = new byte[1024];
                      in = templateFile.getInputStream(aEntry);
                      int len;
                      try {
                         while ((len = in.read(buffer)) >= 0)
                         {
                            byteArray.write(buffer, 0, len);
                         }
                         aPage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
                         // The bytes are decoded with the platform default charset.
                         aPage.adoptXMLForm(byteArray.toString(), true);
                         parFile.putPage(aPage, true);
                      } finally {
                         if (in != null)
                         {
                            in.close();
                            in = null;
                         }
                         buffer = null;
                         byteArray = null;
                         aPage = null;
                      }
                  }
               }
            } finally {
               if (templateFile != null)
               {
                  templateFile.close();
               }
               aEntry = null;
               entries = null;
            }
          
         }
         aExport.closeLog();
      } catch (Exception e) {
         System.err.println(e.getMessage());
         e.printStackTrace();
         // System.exit stops the JVM at this point, so the finally block below does not run on
         // this path.
         System.exit(-1);
      } finally {
         if (parFile != null)
         {
            try {
               parFile.close();
               parFile = null;
            } catch (IOException ioEx) {
               ioEx.printStackTrace();
               parFile = null;
            } finally {
               parFile = null;
            }
         }
         // The summary is printed whenever the exporter was built. Time is shown in seconds, from
         // elapsed milliseconds divided by 1000.
         if (aExport != null) {
            ImpExpLog aLog = aExport.getLog();
            aLog.getErrorCount();
            System.out.println("\nDuration: " + ((float)(aLog.getTimeElapsed())/1000) + " seconds");
            if (!aLog.getFatalError().equals(""))
            {
               System.out.println("Fatal Error: " + aLog.getFatalError());
            }
            System.out.println("Write Count: " + aLog.getWriteCount());
            System.out.println("Error Count: " + aLog.getErrorCount());
            System.out.print("Message Count: " + aLog.getMessageCount());
         }
         parFile = null;
         aExport = null;
      }

   }
   private static void showUsage()
   {
      System.out.print("\nUsage: com.lanritec.belvarex.engine.database.Export"); 
      System.out.println(" -o <output file> [-L] [-b] -k <key file> [-s <schema file>] [-t <template file>]");
      System.out.println("\nwhere");
      System.out.println("\t-o <output file>    The archive file in which to store the instances");
      System.out.println("\t-L                  Preserve locks on checked out instances");
      System.out.println("\t-b                  Use byte[] storage form (XML storage if not specified)");
      System.out.println("\t-c <classes>        Comma delimited list of classes to export");
      System.out.println("\t-C <classes>        Comma delimited list of classes to export with descendants");
      System.out.println("\t-x <classes>        Comma delimited list of classes to exclude from export");
      System.out.println("\t-X <classes>        Comma delimited list of classes to exclude from export with descendants");
      System.out.println("\t-n <rsn>            Apply a ruleset name filter to Rule- instances");
      System.out.println("\t-v <min rsv>        Apply a min ruleset version filter to Rule- Rule Resolved instances");
      System.out.println("\t-V <max rsv>        Apply a max ruleset version filter to Rule- Rule Resolved instances");
      System.out.println("\t-k <key file>       A file containing a list of pzInsKeys");
      System.out.println("\t-t <template file>  A formatted template archive");
   }
   /**
    * Returns null for an absent or empty name. Throws if the path is not an existing regular file,
    * so a directory is rejected.
    */
   private static File getFileArg(String aFileName)
      throws IOException
   {
      File aFile = null;

      if (aFileName != null && aFileName.length() != 0)
      {
         aFile = new File(aFileName);
         if (!aFile.isFile())
         {
            throw new IOException("ERROR: Invalid file specified: " + aFileName);
         }
      }
      return aFile;
   }
   /**
    * Splits on commas and drops empty tokens. Returns null, not an empty list, when no class names
    * remain, for example for ",,".
    */
   private static ArrayList getClassListArg(String aClassStr)
   {
      if (aClassStr == null)
      {
         return null;
      }
      ArrayList aClassList = new ArrayList();
      StringTokenizer parser = new StringTokenizer(aClassStr, ",", false); 
      while (parser.hasMoreTokens())
      {
         aClassList.add(parser.nextToken());
      }
      if (aClassList.size() > 0)
      {
         return aClassList;
      }
      return null; 
   }
   /**
    * Parses arguments as pairs of a two-character flag and an optional value. Every argument,
    * values included, must be exactly two characters long, or parsing fails with null. A repeated
    * flag keeps its last value.
    */
   private static Properties getCommandLineHash(String args[], String flags)
   {
      Properties argHash = new Properties();
      char  flag = 0;
      String value = null;

      for (int curArg = 0; curArg < args.length; curArg++)
      {
         if (args[curArg].length() != 2)
         {
            System.err.println("Invalid argument: " + args[curArg]);
            return null;
         }
         if (args[curArg].charAt(0) == '-') 
         {
            flag = args[curArg].charAt(1);
         }
         // If the next argument starts with '-', the current flag has no value, and curArg is
         // stepped back so that argument is read as the next flag.
         if ((++curArg >= args.length) || args[curArg].charAt(0) == '-')
         {
            value = "";
            if (curArg < args.length)
            {
               curArg--;
            }
         } 
         else
         {
            value = args[curArg];
         }
         // The check runs only after the value has been read. A flag that needs a value is
         // rejected when the value is empty.
         if (flags.indexOf(flag) < 0)
         {
            System.err.println("Unrecognized flag: -" + flag);
            return null;
         } else if (flags.indexOf(String.valueOf(flag) + "+") >= 0) {
            if (value.equals(""))
            {
               System.err.println("Missing value for: -" + flag + " option");
               return null;
            }
         }
         argHash.setProperty(String.valueOf(flag), value);
      }
      return argHash;
   }

/**
 *  Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
 */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
