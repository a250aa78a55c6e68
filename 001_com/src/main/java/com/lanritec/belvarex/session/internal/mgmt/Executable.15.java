package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.IInstalledProdsMgmt;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.util.URLAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{

  protected static final LogHelper oLog = new LogHelper(Executable.class);

  protected final IPRThread mThread;


  @Override
  public ClipboardPage findAllReferencingRules(String[] aStartingPoints, String[] aRuleTypes, List aRulesetList, Set aRuleTypesInNonPegaRulesetsOnly, Set aRuleTypesToSkipGettingReferences)
  {
    if (aRuleTypesInNonPegaRulesetsOnly != null) {
      normalizeRuleTypes(this, aRuleTypesInNonPegaRulesetsOnly);
    }
    if (aRuleTypesToSkipGettingReferences != null) {
      normalizeRuleTypes(this, aRuleTypesToSkipGettingReferences);
    }
    final PegaDatabase db = (PegaDatabase) getDatabase();
    final Set blackKeys = new HashSet();
    final Set appliesToClasses = new HashSet();
    final Set visitedAppliesToClasses = new HashSet();

    final ClipboardPage referenceList = createPage("Code-Pega-List", "pyAllReferencingRulesWork");
    final ResultsByType type = new ResultsByType(this, this);
    List nonPegaRulesetList_raw = new ArrayList();
    RulesetList rulesetList = null;
    // If no ruleset list is given, the operator's access group rulesets are used, and the non-Pega
    // subset is built as "name:version" strings. If a list is given, that same list also serves as
    // the non-Pega list.
    if (aRulesetList == null || aRulesetList.size() == 0)
    {
      // The caller didn't tell us what rulesets to look in
      // for this start instance, so default to the rulesets
      // defined in the operator's access group
      // Create the access group ruleset list
      rulesetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(((IAuthorization)getAuthorizationHandle()).getRuleSets());

      // Create the non-pega ruleset list
      nonPegaRulesetList_raw = new ArrayList();
      for (int idx = 0; idx < rulesetList.size(); idx++)
      {
        final RuleSetSpecification rss = rulesetList.get(idx);
        if (!rss.isTypePega())
        {
          nonPegaRulesetList_raw.add(rss.getName() + ":" + rss.getVersionString());
        }
      }
    }
    else
    {
      rulesetList = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(aRulesetList, mThread.getSpecializations(), true);
      nonPegaRulesetList_raw = aRulesetList;
    }

    final RulesetList nonPegaRulesetList = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(nonPegaRulesetList_raw, mThread.getSpecializations(), true);

    HashMap hashExistingDiagrams = new HashMap(1);   // Will be used later only for Docwizard

    boolean bRunningInDocWizard = false;
    // check if running in Docwizard
    final ClipboardPage pgDocWizardPage = findPage("pyWorkPage");
    if (pgDocWizardPage != null)
    {
      if (pgDocWizardPage.getString("pxObjClass").equals("PegaAccel-Task-DocumentApp"))
      {
        bRunningInDocWizard = true;

        //
        // If we are running in the Doc. Wizard, the user may have selected some of the class keys for diagrams beforehand.
        // If so, we need to exclude these from the reference search.
        //
        final ClipboardProperty cpHashOfDiagrams = pgDocWizardPage.getIfPresent(".pyHashOfExistingDiagrams");
        if ((cpHashOfDiagrams != null) && (cpHashOfDiagrams.getObjectValue() != null))
        {
          // Classes that already have diagrams in the Doc Wizard limit how far the walk spreads,
          // as described at the queueing step further below.
          hashExistingDiagrams = (HashMap) cpHashOfDiagrams.getObjectValue();
        }
      }
    }

    // Work- class definition, used to skip other references when the start class is a work class
    final ClassDefinition classDefForWork = db.getClassDef("Work-");
    // The type filter compares upper-case names, so a match ignores case. An empty or null type
    // array means every type is reported.
    final boolean useTypeFilter = aRuleTypes != null && aRuleTypes.length != 0;
    Set typeFilter = null;
    if (useTypeFilter)
    {
      typeFilter = new HashSet();
      for (int i = 0; i < aRuleTypes.length; i++)
        typeFilter.add(aRuleTypes[i].toUpperCase());
    }

    String strRuleSetsSql = "";
    if (bRunningInDocWizard)
    {
      final ClipboardProperty cpRuleSetsToDocument = pgDocWizardPage.getIfPresent(".pyRuleSetsToDocument");
      if (cpRuleSetsToDocument != null)
      {
          final ClipboardProperty cpPreparedValues = referenceList.getProperty(".pyPreparedValues");
          final StringBuilder bufRuleSetSelection = StringBuilderFactory.acquire(128);
          Iterator itRuleSets = cpRuleSetsToDocument.iterator();
          bufRuleSetSelection.append(" AND (");
          int nCounter = 0;
          while (itRuleSets.hasNext())
          {
            final ClipboardProperty cpCurrentRuleSet = (ClipboardProperty) itRuleSets.next();
            if (nCounter != 0)
              bufRuleSetSelection.append(" OR ");
            cpPreparedValues.add(cpCurrentRuleSet.getStringValue());
            final int size = cpPreparedValues.size();
            // Each selected ruleset becomes a bound value in pyPreparedValues, referenced by its
            // 1-based index. With two rulesets the result is " AND (pxReferencingRuleSetName =
            // {..(1)} OR pxReferencingRuleSetName = {..(2)})". An empty property still yields "
            // AND ()".
            bufRuleSetSelection.append("pxReferencingRuleSetName = {pyAllReferencingRulesWork.pyPreparedValues(" + size + ")}");
            nCounter++;
          }
          bufRuleSetSelection.append(")");
          strRuleSetsSql = StringBuilderFactory.exchangeForString(bufRuleSetSelection);
      }
    }

    String otherReferencesSqlStmt =
        "select pxRuleClassName as \"pxRuleClassName\", pxRuleFamilyName as \"pxRuleFamilyName\", pxRuleObjClass as \"pxRuleObjClass\", pyRuleName as \"pyRuleName\" from {Class:Index-Reference} " +
            "where pxRuleClassName = {pyAllReferencingRulesWork.class} " +
            "AND pxReferencingInsName not like {pyAllReferencingRulesWork.classwildcard}" +
            strRuleSetsSql;

    final String sqlStmt =
        "select pxRuleClassName as \"pxRuleClassName\", pxRuleFamilyName as \"pxRuleFamilyName\", pxRuleObjClass as \"pxRuleObjClass\", pyRuleName as \"pyRuleName\" from {Class:Index-Reference} " +
            "where pxInsIndexedKey = {pyAllReferencingRulesWork.key}";

    try
    {
      String startClassName = null;
      String startObjClass = null;
      referenceList.getProperty("pyReturnLightweightResults").setValue(true);
      referenceList.putString("pyObjClass", "Index-Reference");
      // Setting pyMaxRecords to "0" and asking for lightweight results shapes how executeRDB
      // returns its rows. The rows are read back from pxLightweightResults further below.
      referenceList.putString("pyMaxRecords", "0");
      final String[] startCols = new String[]
                                               { "pxObjClass", "pyClassName", "pyRuleName", "pxInsId" };

      for (int keyIdx = 0; keyIdx < aStartingPoints.length; keyIdx++)
      {
        ClipboardPage startPage = null;
        final List insKeys = new LinkedList();

        final String startInsKey = aStartingPoints[keyIdx];
        try
        {
          StringMap keyMap = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(startInsKey);
          // A starting point that cannot be found or opened is logged and skipped. The remaining
          // starting points are still processed.
          startPage = db.openSelectedColumns(keyMap, startCols, false);
          if (startPage == null)
          {
            oLog.info("Could not find starting point " + aStartingPoints[keyIdx]);
            continue;
          }
        }
        catch (final DatabaseException e)
        {
          oLog.error("Could not open starting point " + aStartingPoints[keyIdx], e);
          continue;
        }
        // blackKeys holds every key already reported or queued, across all starting points. A
        // starting point that an earlier start already reached is skipped here, which prevents
        // both duplicate result rows and endless cycles between rules that reference each other.
        if (blackKeys.add(startInsKey))
        {
          startClassName = startPage.getString("pyClassName");
          startObjClass = startPage.getString("pxObjClass");

          //
          // Apply the type filter to the starting point as well.
          //
          if (!useTypeFilter || typeFilter.contains(startObjClass.toUpperCase()))
          {
            // The result page for each rule type is obtained through the Map view of
            // ResultsByType. Each hit is appended as a new row by using index -1.
            final ClipboardPage resultByTypeList = (ClipboardPage) ((Map) type).get(startObjClass);
            final ClipboardPage resultPage = resultByTypeList.getProperty("pxResults").getPageValue(-1);
            resultPage.putString("pyClassName", startClassName);
            resultPage.putString("pyRuleName", startPage.getString("pyRuleName"));
            resultPage.putString("pxObjClass", startObjClass);
            resultPage.putString("pzInsKey", startInsKey);
            resultPage.putString("pxInsId", startPage.getString("pxInsId"));
          }
          insKeys.add(startInsKey);
          while (insKeys.size() > 0)
          {
            // Keys are taken from the head of this list and new ones appended at the tail, so
            // references are explored breadth first. The walk ends once no unseen key is left,
            // because every key passes through blackKeys before it is queued.
            final String curInsKey = (String) insKeys.remove(0);
            int refCount = 0;

            // special handling for Other References for Data Classes
            if (curInsKey.startsWith("GetOtherReferences:"))
            {
              final String currentClassName = curInsKey.substring("GetOtherReferences:".length());
              if (bRunningInDocWizard)
              {
                if (currentClassName != null)
                {
                  if (!visitedAppliesToClasses.contains(currentClassName))
                  {
                    visitedAppliesToClasses.add(currentClassName);
                    // This test looks at the start class, not the current class. When the starting
                    // point lies under Work-, no Other References lookup runs for any class.
                    if (!classDefForWork.isAncestorOf(startClassName))
                    {
                      referenceList.putString("class", currentClassName);
                      // The class name is upper-cased and a "!%" wildcard is appended. For class
                      // "Data-Foo" the pattern becomes "DATA-FOO!%", which excludes references
                      // made by rules defined in that class itself.
                      referenceList.putString("classwildcard", currentClassName.toUpperCase() + "!%");
                      try
                      {
                        refCount = db.executeRDB(otherReferencesSqlStmt, referenceList);
                      }
                      catch (final DatabaseException e)
                      {
                        oLog.error("Could not determine referenced rules for Other References", e);
                      }
                    }
                  }
                }
              }
            }
            else if (aRuleTypesToSkipGettingReferences == null || ! aRuleTypesToSkipGettingReferences.contains(getNormalizedClassName(this, PREngineProvider.getData().getInstanceName().getClassGroupFromHandle(curInsKey))))
            {
              referenceList.putString("key", curInsKey);
              try
              {
                refCount = db.executeRDB(sqlStmt, referenceList);
              }
              catch (final DatabaseException e)
              {
                oLog.error("Could not determine referenced rules for " + curInsKey, e);
              }
            }
            if (refCount > 0)
            {
              final ClipboardProperty refResults = referenceList.getProperty("pxLightweightResults");
              // Clipboard lists are 1-based, so the loop runs from 1 through size inclusive.
              for (int refIdx = 1; refIdx <= refResults.size(); refIdx++)
              {

                final String nxtObjClass = refResults.getStringValue(refIdx, "pxRuleObjClass");
                // Rows with an empty rule object class, and rows whose class is not known to this
                // system, are ignored.
                if (nxtObjClass.length() > 0)
                {
                  final ClassDefinition nxtObjClassDef = db.getClassDef(nxtObjClass);
                  final String nxtObjClassUp = nxtObjClass.toUpperCase();
                  // Our copy of pega-base may know nothing about this rule type
                  if (nxtObjClassDef != null)
                  {

                    /*
                     * Use the class from the reference unless it is unknown or an ancestor of the start class.
                     */
                    final String classNameInTable = refResults.getStringValue(refIdx, "pxRuleClassName");
                    final ClassDefinition classDefInTable = db.getClassDef(classNameInTable);
                    final String nxtClassName;

                    // The class from the index row is used unless it is unknown or an ancestor of
                    // the start class. In those cases the rule is attributed to the start class,
                    // so an inherited reference is resolved where the search began.
                    if (classDefInTable != null && !classDefInTable.isAncestorOf(startClassName))
                    {
                      nxtClassName = classNameInTable;
                    }
                    else
                    {
                      nxtClassName = startClassName;
                    }
                    // Wildcard classes and Rule-/Embed-Pega classes that belong to Pega- rulesets
                    // are dropped. Following these would pull in the platform's own rules.
                    if (nxtClassName.equals("@baseclass") ||
                        nxtClassName.equals("$ANY") ||
                        ((nxtClassName.startsWith("Rule-") ||
                         nxtClassName.startsWith("Embed-Pega")) &&
                             classDefInTable != null &&
                             classDefInTable.getRuleSetName().startsWith("Pega-")))
                    {
                      continue;
                    }

                    if (!visitedAppliesToClasses.contains(nxtClassName))
                    {
                      appliesToClasses.add(nxtClassName);
                    }

                    final String nxtFamily = refResults.getStringValue(refIdx, "pxRuleFamilyName");

                    final String nxtInstanceName;
                    if (nxtFamily != null && nxtFamily.length() > 0)
                    {
                      // The instance name is the upper-cased class, a "!", then the family. For
                      // class "Data-Foo" and family "Lookup", that gives "DATA-FOO!Lookup".
                      nxtInstanceName = nxtClassName.toUpperCase() + "!" + nxtFamily;
                    }
                    else
                    {
                      nxtInstanceName = nxtClassName;
                    }
                    final String nxtRuleName = refResults.getStringValue(refIdx, "pyRuleName");
                    try
                    {
                      if (nxtObjClassDef.usesRuleResolution())
                      {
                        final Iterator nxtIt;
                        // Rule types listed in aRuleTypesInNonPegaRulesetsOnly are resolved only
                        // against non-Pega rulesets, and all other types against the full list.
                        // Both sets were normalized at entry so that contains() matches the
                        // canonical class names.
                        if (aRuleTypesInNonPegaRulesetsOnly != null && aRuleTypesInNonPegaRulesetsOnly.contains(nxtObjClass))
                        {
                          nxtIt = ((EngineDatabase) db).openAllVersions(nxtObjClass, nxtInstanceName, nonPegaRulesetList).iterator();
                        }
                        else
                        {
                          nxtIt = ((EngineDatabase) db).openAllVersions(nxtObjClass, nxtInstanceName, rulesetList).iterator();
                        }
                        while (nxtIt.hasNext()) {
 // begin while
                                     final RuleCharacteristics nxtRuleChar = (RuleCharacteristics) nxtIt.next();
                                     final String nxtPzInsKey = nxtRuleChar.getHandle();
                                     if (blackKeys.add(nxtPzInsKey))
                                     {
                                       if (!useTypeFilter || typeFilter.contains(nxtObjClassUp))
                                       {
                                         final ClipboardPage resultByTypeList = (ClipboardPage) ((Map) type).get(nxtObjClass);
                                         final ClipboardPage resultPage = resultByTypeList.getProperty("pxResults").getPageValue(-1);
                                         resultPage.putString("pyClassName", nxtClassName);
                                         resultPage.putString("pyRuleName", nxtRuleName);
                                         resultPage.putString("pxObjClass", nxtObjClass);
                                         resultPage.putString("pzInsKey", nxtPzInsKey);
                                         resultPage.putString("pxInsId", nxtFamily);
                                         if (nxtRuleChar.getCircumstanceDateProperty() != null)
                                         {
                                           resultPage.getProperty("pyCircumstanceDateProp").setValue(nxtRuleChar.getCircumstanceDateProperty());
                                           resultPage.getProperty("pyCircumstanceDate").setValue(nxtRuleChar.getCircumstanceDate());
                                         }
                                         if (nxtRuleChar.getCircumstanceProperty() != null)
                                         {
                                           resultPage.getProperty("pyCircumstanceProp").setValue(nxtRuleChar.getCircumstanceProperty());
                                           resultPage.getProperty("pyCircumstanceVal").setValue(nxtRuleChar.getCircumstanceVal());
                                         }
                                         if (nxtRuleChar.getEndDate() != null)
                                         {
                                           resultPage.getProperty("pyRuleEnds").setValue(nxtRuleChar.getEndDate());
                                         }
                                         if (nxtRuleChar.getStartDate() != null)
                                         {
                                           resultPage.getProperty("pyRuleStarts").setValue(nxtRuleChar.getStartDate());
                                         }
                                       }
                                       // A rule is always recorded once it is found. However, it
                                       // is explored further only if it sits in the start class or
                                       // in a class that has no diagram already chosen in the Doc
                                       // Wizard, so classes selected beforehand stop the walk at
                                       // their edge.
                                       if (nxtClassName.equals(startClassName) || !hashExistingDiagrams.containsKey(nxtClassName))
                                       {
                                         insKeys.add(nxtRuleChar.getHandle());
                                       }
                                     }
                           } // end while
                                     }
                                       else
                                       {
                                         // Without rule resolution the key is the class name and the instance name.
                                         final String nxtPzInsKey = nxtObjClass + " " + nxtInstanceName;
                                         if (blackKeys.add(nxtPzInsKey))
                                         {
                                           if (!useTypeFilter || typeFilter.contains(nxtObjClassUp))
                                           {
                                             final ClipboardPage resultByTypeList = (ClipboardPage) ((Map) type).get(nxtObjClass);
                                             final ClipboardPage resultPage = resultByTypeList.getProperty("pxResults").getPageValue(-1);
                                             resultPage.putString("pyClassName", nxtClassName);
                                             resultPage.putString("pyRuleName", nxtRuleName);
                                                                                                resultPage.putString("pxObjClass", nxtObjClass);
                                             resultPage.putString("pzInsKey", nxtPzInsKey);
                                             resultPage.putString("pxInsId", nxtFamily);
                                           }
                                           if (nxtClassName.equals(startClassName) || !hashExistingDiagrams.containsKey(nxtClassName)) {
                                             insKeys.add(nxtPzInsKey);
                                           }
                                         }
                                       }
                    }
                    catch (final DatabaseException e)
                    {
                      oLog.warn("Could not open " + nxtObjClass + " " + nxtInstanceName, e);
                    }
                  }
                }
              }
            }
            if (oLog.isDebugEnabled()) oLog.debug("done with " + curInsKey);

            // Newly seen applies-to classes are moved into the work queue as marker keys. A class
            // that has already been visited is never queued a second time.
            while (appliesToClasses.size() > 0)
            {
              final Iterator itClassesToDiscover = appliesToClasses.iterator();
              final String classToDiscover = (String) itClassesToDiscover.next();
              appliesToClasses.remove(classToDiscover);
              if (!visitedAppliesToClasses.contains(classToDiscover))
              {
                insKeys.add("GetOtherReferences:" + classToDiscover);
              }
            }
          }
        }
      }

      final ClipboardPage resultPage = createPage("Code-Pega-List", "");
      final ClipboardProperty pxr = resultPage.getProperty("pxResults");

      for (final Iterator it = ((Map) type).entrySet().iterator(); it.hasNext();)
      {
          final Map.Entry entry = (Map.Entry) it.next();
          final ClipboardPage typePage = (ClipboardPage) entry.getValue();
          pxr.add(typePage);
      }

      return resultPage;
    }
    finally
    {
      // The temporary working page is always removed from the clipboard, including when an
      // exception is thrown.
      if (referenceList != null)
        referenceList.removeFromClipboard();
    }

  }

  /* Public */@Override
          public boolean dispatchToGeneratedMethodInRule(final Object aCaller, final Map aMethodInfoMapping, final Map aMethodCachedMapping)
  {
    return GeneratedMethodRuntime.dispatchToGeneratedMethodInRule(this, aCaller, aMethodInfoMapping, aMethodCachedMapping);
  }

  /**
   * Strips a trailing "_mobile" suffix from the ruleset name; otherwise returns the base non-localized ruleset name.
   *
   * @param aCandidate The ruleset name
   * @return The unspecialized ruleset name, or null if the input is null.
   */
  /* Public */@Override
  public String guessUnspecializedRuleSetName(final String aCandidate)
  {
    if (aCandidate == null) return null;
    final int indexOfMobile = aCandidate.indexOf("_mobile");
    // The "_mobile" suffix is stripped only when it ends the name and does not begin at index 0.
    // For "Sales_mobile" the result is "Sales", while a name that is only "_mobile" goes to the
    // localization check.
    if((indexOfMobile > 0) && (indexOfMobile + "_mobile".length()) == aCandidate.length())
    {
        return aCandidate.substring(0,indexOfMobile);
    }
    return guessUnlocalizedRuleSetName(aCandidate);
  }

  /**
   * @return the IInstalledProdsMgmt object that allows hotfixes to be installed/uninstalled
   */
  /* Public */@Override
  public IInstalledProdsMgmt getHotFixProdsMgmt()
  {
    return PREngineProvider.getDeploy().getHotFixProdsMgmt();
  }


  /**
   * Checks whether the operator holds the pzAccessManagerView privilege of Pega-Landing.
   */
  private boolean isPrivilegeHeld()
  {
    boolean privilegeHeld = true;

    // Use the operator's access rights
    if (!mThread.getAuthorization().havePrivilege(this, "pzAccessManagerView", "Pega-Landing", getPrimaryPage()))
    {
      privilegeHeld = false;
    }

    return privilegeHeld;
  }

  @Override
  public void deleteApplicationInfoFromDatabase(final ClipboardPage aRulePage)
  {

    try
    {
      final StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      final StringMap instance = smFactory.acquire();

      // setting appname and version
      if (aRulePage.getStringIfPresent("pyProductName") != null && aRulePage.getStringIfPresent("pyProductName").length() > 0)
      {
        instance.putString("pzAppName", aRulePage.getString("pyProductName"));
      }
      else if (aRulePage.getStringIfPresent("pyDefaultAppName") != null && aRulePage.getStringIfPresent("pyDefaultAppName").length() > 0)
      {
        instance.putString("pzAppName", aRulePage.getString("pyDefaultAppName"));
      }
      if (aRulePage.getStringIfPresent("pyProductVersion") != null && aRulePage.getStringIfPresent("pyProductVersion").length() > 0)
      {
        instance.putString("pzAppVersion", aRulePage.getString("pyProductVersion"));
      }
      else if (aRulePage.getStringIfPresent("pyDefaultAppVersion") != null && aRulePage.getStringIfPresent("pyDefaultAppVersion").length() > 0)
      {
        instance.putString("pzAppVersion", aRulePage.getString("pyDefaultAppVersion"));
      }

      // The values assembled in this map are never written anywhere. The map is released back to
      // the factory and the method only logs at debug level.
      instance.putString("pzAppHash", "DELETED");

      smFactory.release(instance);

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Trying to use a stubbed method to delete application." +
                "Currently this is not supported");
      }
      return;
    }
    catch (final Exception ex)
    {
      // Any failure is wrapped in an unchecked PRRuntimeException, with the cause's text appended
      // to the message.
      throw new PRRuntimeException(
              "Error when trying to delete application data in the database. " + ex);
    }
  }


  @Override
  public boolean isThereAnyLinkedPropertyInThisPropertyReference(String aClassName,String aPropRef){
    return getDictionary().isThereAnyLinkedPropertyInThisPropertyReference(aClassName, aPropRef);
  }

  @Override
  public boolean validateURL(String actionRequestID, Map mappedQueryData,
      Map additionalRequestParams) {
    return URLAccessUtil.getInstance().validate(actionRequestID, mappedQueryData,
          additionalRequestParams, mThread.getRequestor()).isRequestValid();
  }

  private String getNormalizedClassName(Executable aTools, final String aClassName)        
  {
    final ClassDefinition cd = aTools.getDatabase().getClassDef(aClassName);
    if (cd == null)
    {
      // An unknown class name stops the whole operation. This affects both the normalization of
      // the input sets and the per-key skip check.
      throw new InvalidParameterException("Unknown class name: '" + aClassName + "'");
    }
    else
    {
      return cd.getName();
    }
  }

  private void normalizeRuleTypes(Executable aTools, Set<String> aRuleTypes)
  {
    final Set normalizedSet = new HashSet();

    // Entries whose canonical name differs are removed through the iterator and their canonical
    // form is added back after the loop. This avoids a ConcurrentModificationException, and it
    // means the set the caller passed in is modified in place.
    for (Iterator<String> typeIter = aRuleTypes.iterator(); typeIter.hasNext();)
    {
      String type = typeIter.next();
      String normalizedType = getNormalizedClassName(this, type);
      if (!type.equals(normalizedType))
      {
        type = normalizedType;
        typeIter.remove();
      }
      normalizedSet.add(type);
    }
    aRuleTypes.addAll(normalizedSet);
  }
}
