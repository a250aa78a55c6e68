package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.basic.conclusions.FieldValueDatum;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cached set of field value rules sharing one name; each datum is one rule instance, resolved by
 * class, ruleset list and field name.
 */
public class FieldValueConclusion extends AbstractClassResolvableConclusion<FieldValueDatum> implements Conclusion
  {
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: FieldValueConclusion.java 0 2019-10-10 14:58:59Z - $");
    private static final LogHelper oLog = new LogHelper(FieldValueConclusion.class); //get the logger

    private static final long serialVersionUID = 3571155072537766553L;
    /**
     * Compared by the conclusion cache when looking up entries, so a changed value makes
     * conclusions built under the old one count as stale.
     */
    static final String sVersion = "28"; // change me if the underlying conclusion results look different
    public static final String sType = "FieldValue";
    /**
     * Registration runs during class initialization by calling the no-arg constructor, so the
     * constructor must not touch thread or database state.
     */
    static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new FieldValueConclusion());

    public String mName;
    /**
     * Holds one key, filled from the first loaded row; it stays null when no rows were loaded.
     */
    private String[] mDependencyKeyList = new String[1]; // really there is only one fval per (class) key
    private long mCreationTime = -1;
    private String mTenantName = null;
    /**
     * Set only when initialize finds no datum, so callers can tell a miss from an unloaded
     * conclusion.
     */
    private boolean isNullObject= false;
    /**
     * Read once per JVM at class load; the private initialize reads the setting again on every
     * call.
     */
    private static boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();

    //returns instance of field value conclusion
    public Conclusion newInstance()
    {
        return new FieldValueConclusion();
    }

    /**
     * @return field value conclusion name.
     */
    public String getName()
    {
      return mName;
    }

    /**
     * @return field value conclusion type.
     */
    public String getTypeName()
    {
      return sType;
    }

    /**
     * @return field value conclusion  type identifier.
     */
    public int getTypeID()
    {
      return sTypeID;
    }

    /**
     * @return field value conclusion  version.
     */
    public String getVersion()
    {
      return sVersion;
    }

    /**
     * @return field value abosolute age of conclusion (how long will a conclusion be kept around before it is dropped).
     */
    public long getPruneAtAge()
    {
      // Long.MAX_VALUE means entries never expire by age.
      return Long.MAX_VALUE;
    }

    /**
     * @return min size of field value conclusion.
     */
    public int getAbsoluteMinSize()
    {
      // Integer.MAX_VALUE for both bounds means the cache for this type never prunes by size.
      return Integer.MAX_VALUE; // cache must grow
    }

    /**
     * @return max size of field value conclusion.
     */
    public int getAbsoluteMaxSize()
    {
      return Integer.MAX_VALUE; // cache must grow
    }

    /**
     * @return field value dependencies.
     */
    public String[] getDependencies()
    {
      return mDependencyKeyList;
    }

    /**
     * @return field value size
     */
    protected int getSize()
    {
      return getNumberOfEntries();
    }

    /**
     * @return field value  creation time of conclusion
     */
    public long getCreationTime()
    {
      return mCreationTime;
    }

    /**
     * @param aSource the instance of <code>ObjectInputStream</code>
     * @throws ClassNotFoundException if class not found
     * @throws IOException if i/o error occurs
     */
    private void readObject(ObjectInputStream aSource) throws ClassNotFoundException, IOException
    {
        // Read order must match writeObject exactly: name, dependency keys, creation time, datum
        // count, each datum's fields, then tenant name.
        aSource.defaultReadObject();
        mName = (String)aSource.readObject();
        mDependencyKeyList = (String[])aSource.readObject();
        // Unboxing here throws NullPointerException if the stream holds null, which writeObject
        // never writes.
        mCreationTime = (Long)aSource.readObject();

        int nContentSize = ((Integer)aSource.readObject()).intValue();

        for (int i = 0; i < nContentSize; ++i)
          {
            List<Object> lstContent = (List<Object>) aSource.readObject();
            // Datums are rebuilt from their serialized field lists, not Java-serialized, so
            // FieldValueDatum need not be Serializable.
            addDatum(FieldValueDatum.createFromSerializedContent(lstContent));
          }
        // Written last, so any stream must hold the tenant after the datum list.
        mTenantName=(String)aSource.readObject();
    }

    /**
     * @param aTarget the instance of <code>ObjectOutputStream</code>
     * @throws IOException if i/o error occurs
     */
    private void writeObject(ObjectOutputStream aTarget) throws IOException
    {
        aTarget.defaultWriteObject();
        aTarget.writeObject(mName);
        aTarget.writeObject(mDependencyKeyList);
        // Boxed so it can be read back with readObject and cast to Long.
        aTarget.writeObject(new Long(mCreationTime));

        // The count written next must equal the number of entries written, or readObject will
        // misalign.
        List<FieldValueDatum> lstFieldValues = getContentsForSerialization();
        aTarget.writeObject(new Integer(lstFieldValues.size()));

        for (FieldValueDatum fvdEntry : lstFieldValues)
          {
            aTarget.writeObject(fvdEntry.getFieldsForSerialization());
          }
        aTarget.writeObject(mTenantName);
    }
  
    /**
     * Initializes with list of hash string maps and conclusion init params.
     * @param lstResults the list of objects of <code>HashStringMap<code>.
     * @param aInitParams the instance of <code>Map</code>
     * @throws PRRuntimeException if null object.
     */
    public void initialize_preload(List<HashStringMap> lstResults, Map aInitParams)
    {
      // set explicitly false so that no reflection to database is ever attempted.
      setShouldBeReflectedInDatabase(false);
      // Only checks that a thread exists; the thread is not used further in this method.
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
        {
          throw new PRRuntimeException("no active thread during FieldValueConclusion construction");
        }

      mCreationTime = System.currentTimeMillis();
      HashStringMap propDef;
      Iterator iter;

      // An empty list leaves name, tenant and dependency key unset.
      if (lstResults.size() > 0)
        {
          iter = lstResults.iterator();
          boolean firstTime = true;

          while (iter.hasNext())
            {
              propDef = (HashStringMap)iter.next();
              // Name, tenant and dependency key are taken from the first row only, on the basis
              // that every row shares one field value name and one class key.
              if (firstTime)
                {
                  mName = propDef.getString("pzUCShortInsId");
                  String tenantID = propDef.getString("pzTenantId");
                  String tenantName = null;
                  if(isMTEnv)
                  {
                    // The row's tenant hash is mapped back to a tenant name; an unknown hash falls
                    // through to the shared tenant.
                    ITenantInformation tenantInformation = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantID);
                    if(tenantInformation!=null)
                    {
                      tenantName=tenantInformation.getTenantName();
                    }
                  }
                  // A blank or unresolved tenant name falls back to the default shared tenant, so
                  // mTenantName is never null after a non-empty preload.
                  mTenantName=(!StringUtils.isBlank(tenantName)) ?tenantName: TenantIdentifier.oDefaultShared.getTenantName();
                  mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForFieldValue(propDef);
                  firstTime = false;
                }
              addDatum(FieldValueDatum.createFromDefinition(propDef));
            }
        }
    }

    /**
     * @param aFieldValue
     * @param tenant the instance of <code>TenantIdentifier</code>
     */
    public void initialize(String aFieldValue, TenantIdentifier tenant)
    {
      initialize(aFieldValue, null, tenant);
    }

    /**
     * @param aFieldValue the field value name
     * @param aInitParams the instance of <code>Map</code>.
     * @param tenant the instance of <code>TenantIdentifier</code>
     */
    public void initialize(String aFieldValue, Map aInitParams, TenantIdentifier tenant)
    {
      initialize(aFieldValue, aInitParams, false, tenant);
    }

    /**
     * Initializes with the field value , initialization params, a boolean variable identifying whether to load new field value or not and the tenant object.
     * @param aFieldValue is copy of <code>String</code> object
     * @param aInitParams is copy of <code>java.util.Map</code> object
     * @param loadNewFV is a boolean
     * @param aTenant is copy of <code>TenantIdentifier<code> object
     * @throws PRRuntimeException if null object
     */
    private void initialize(String aFieldValue, Map aInitParams, boolean loadNewFV, TenantIdentifier aTenant)
    {
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
        {
          throw new PRRuntimeException("no active thread during FieldValueConclusion construction");
        }

      setShouldBeReflectedInDatabase(false);
      // Kept in the case the caller passed; the query below uses the upper-cased form.
      mName = aFieldValue;
      
      boolean isMT=PREngineProvider.getData().isMultiTenantEnvironment();
      if (null!=aTenant)
      {
        // A null tenant maps to the shared tenant, but in a multi-tenant setup the query below
        // still calls aTenant.getTenantHash(), so a null tenant there throws NullPointerException.
        mTenantName=aTenant.getTenantName();
      } 
      else
      {
        mTenantName=TenantIdentifier.oDefaultShared.getTenantName();
      }

      mCreationTime = System.currentTimeMillis();

      List<HashStringMap> lstResults = new ArrayList<HashStringMap>();
      HashStringMap propDef;
      Iterator iter;
      // Stays 0 when loadNewFV is false or the query fails, which leaves the conclusion empty and
      // marks it a null object.
      int resultCount = 0;

      if (loadNewFV)
        {
          ClipboardPage fvc = null;
          try
            {
              // create the place-holder page, 'fieldValuePage', to be used in the 'WHERE' clause
              fvc = thread.createPage("Code-Pega-List", "fieldValuePage");
              // Bound into the WHERE clause as pyRuleAvailable != 'No', so rules marked
              // unavailable are left out.
              fvc.putString("pyRuleAvailable", "No");
              fvc.putString("pzUCShortInsId", aFieldValue.toUpperCase());
              fvc.putString("pxObjClass", "Rule-Obj-FieldValue");
              if(isMT)
              {
                // Rows are limited to the caller's tenant only in a multi-tenant setup.
                fvc.putString("pzTenantId", aTenant.getTenantHash());
              }
         
              // create the default results page, '.pyMapping' page of this page controls what properties get returned
              ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");
              // A zero maximum is passed to the database layer for the result page.
              resultListPage.putString("pyMaxRecords", "0");
              resultListPage.putString(".pyObjClass", "Rule-Obj-FieldValue");
              // Each <append> adds a mapping row and the following <last> sets the class on that
              // same row, so each pair must stay together and in this order.
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyFieldName");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyFieldValue");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyLocalizedValue");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleSet");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleSetVersion");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyClassName");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pyRuleAvailable");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzInsKey");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pxUpdateDateTime");
              resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              if(isMT)
              {
                // Must match the optional pzTenantId column added to the SELECT below.
                resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzTenantId");
                resultListPage.putString(".pyMapping(<last>).pyClassName", "Rule-Obj-FieldValue");
              }
              StringBuilder query = new StringBuilder();
              
              query.append("SELECT ");
              query.append("pyFieldName AS \"pyFieldName\", ");
              query.append("pyFieldValue AS \"pyFieldValue\", ");
              query.append("pyLocalizedValue AS \"pyLocalizedValue\", ");
              query.append("pyRuleSet AS \"pyRuleSet\", ");
              query.append("pyRuleSetVersion AS \"pyRuleSetVersion\", ");
              query.append("pyClassName AS \"pyClassName\", ");
              query.append("pyRuleAvailable AS \"pyRuleAvailable\", ");
              query.append("pzInsKey AS \"pzInsKey\", ");
              query.append("pxUpdateDateTime AS \"pxUpdateDateTime\" ");
              if(isMT)
              {
                query.append(", pzTenantId AS \"pzTenantId\" ");
              }
              // Braced tokens are resolved by executeRDB: the class to its table, fieldValuePage
              // references to bound values from that named page.
              query.append("FROM {Class: Rule-Obj-FieldValue} ");
              query.append("WHERE pyRuleAvailable != {fieldValuePage.pyRuleAvailable} ");
              query.append("AND pzUCShortInsId = {fieldValuePage.pzUCShortInsId} ");
              if(isMT)
              {
                query.append("AND pzTenantId = {fieldValuePage.pzTenantId} ");
              }
                
              if (oLog.isDebugEnabled())
                {
                  oLog.debug("query = " + query + " bind data " + fvc.toString());
                }

              // run the query
              // true specifies that results will be returned using aliases
              // true specified that joins resolve the first one to the '@' rule, not where the property is
              ((EngineDatabase)thread.getDatabase()).executeRDB(query.toString(), resultListPage, false, true);

              ClipboardPage virtualResultListPage;
              ClipboardProperty cpResults = resultListPage.getProperty("pxResults");
              iter = cpResults.iterator();

              StringMap fvcMap;

              // With no rows the list stays empty and resultCount stays 0.
              if (iter != null)
                {
                  while (iter.hasNext())
                    {
                      // copy the results into StringMap objects needed by the FieldValueDatum node
                      virtualResultListPage = ((ClipboardProperty)iter.next()).getPageValue();
                      fvcMap = new HashStringMap();
                      fvcMap.putString("pxObjClass", "Rule-Obj-FieldValue");
                      fvcMap.putString("pyFieldName", virtualResultListPage.getString("pyFieldName", true));
                      fvcMap.putString("pyFieldValue", virtualResultListPage.getString("pyFieldValue", true));
                      fvcMap.putString("pyLocalizedValue", virtualResultListPage.getString("pyLocalizedValue", true));
                      fvcMap.putString("pyRuleSet", virtualResultListPage.getString("pyRuleSet", true));
                      fvcMap.putString("pyRuleSetVersion", virtualResultListPage.getString("pyRuleSetVersion", true));
                      fvcMap.putString("pyClassName", virtualResultListPage.getString("pyClassName", true));
                      fvcMap.putString("pyRuleAvailable", virtualResultListPage.getString("pyRuleAvailable", true));
                      fvcMap.putString("pzInsKey", virtualResultListPage.getString("pzInsKey", true));
                      fvcMap.putString("pxUpdateDateTime", virtualResultListPage.getString("pxUpdateDateTime", true));
                      // Copied even when the column was not selected; the page then returns its
                      // default for a missing property.
                      fvcMap.putString("pzTenantId", virtualResultListPage.getString("pzTenantId", true));
                      lstResults.add((HashStringMap)fvcMap);
                    }
                }
              resultCount = lstResults.size();
            }
          catch (DatabaseException ex)
            {
              // Walks the whole cause chain, because the SQLException is usually wrapped inside
              // the DatabaseException.
              boolean absorbed = false;
              Throwable t = ex;
              while (t != null)
                {
                  if (t instanceof SQLException)
                    {
                      SQLException sqle = (SQLException)t;
                      String sqlState = sqle.getSQLState();
                      // 22001 is the standard SQL state for string data right truncation. Any
                      // other database failure is logged and rethrown below, so no empty
                      // conclusion is built for it.
                      if ("22001".equals(sqlState) || "72000".equals(sqlState))
                        {
                          absorbed = true;
                          // The field value is too long for the database column (Oracle reports 72000).
                          // Back out the worst step status so that resolution can continue.
                          ProcessingStatus stepStatus = thread.getStepStatus();
                          if (stepStatus != null)
                            {
                              stepStatus.backoutWorst();
                            }
                          // The message names 22001 even when the state matched was 72000.
                          oLog.warn("Ignoring SQLException with SQL state 22001", ex);
                        }
                    }
                  t = t.getCause();
                }
              if (!absorbed)
                {
                  String msg = "Failed to load field value conclusions for " + aFieldValue;
                  oLog.error(msg, ex);
                  throw new PRRuntimeException(msg, ex);
                }
            }
          finally
            {
              if (fvc != null)
                {
                  // The placeholder page is removed even when the query fails, so it does not stay
                  // on the thread's clipboard.
                  thread.removePage(fvc);
                }
            }
        }

      // at the end of this, either loadNewFV was false and lstResults is empty - or
      // it was true and lstResults may contain stuff coming from the database
      if (resultCount > 0)
        {
          iter = lstResults.iterator();
          boolean firstTime = true;

          while (iter.hasNext())
            {
              propDef = (HashStringMap)iter.next();
              if (firstTime)
                {
                  // The dependency key comes from the first row only; every row shares the same
                  // field value name.
                  mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForFieldValue(propDef);
                  firstTime = false;
                }
              addDatum(FieldValueDatum.createFromDefinition(propDef));
            }
        }
      // Marks an empty result as a null object, so the name stays known as one with no matching
      // rules.
      if(getSize()==0)
      {
        isNullObject=true;
      }
      setShouldBeReflectedInDatabase(false);
      oLog.info("new loaded " + resultCount + " field value conclusions for " + aFieldValue + " in " + (System.currentTimeMillis() - mCreationTime) + " milliseconds");
      if (oLog.isTraceEnabled())
      {
        // The Throwable records the caller's stack in the trace, without being thrown.
        oLog.trace("New field value conclusions loaded (count:" + resultCount + ") for " + aFieldValue + " in " + (System.currentTimeMillis() - mCreationTime) + " milliseconds", new Throwable());
      }
    }

    /**
     * @param aKeys
     * @return the field value name, or null if the keys are not of a field value rule
     */
    public String getNameFromDependency(StringMap aKeys)
    {
      String result = null;

      // Returns null for any other class, so those dependency changes do not map to this
      // conclusion type.
      if ("Rule-Obj-FieldValue".equals(aKeys.getString("pxObjClass")))
        {
          result = aKeys.getString("pyFieldValue");
        }

      return result;
    }

    /**
     * Returns localized value.
     * @param aForTenant
     * Tenant on which to search for field value.
     * @param aClassName 
     * Starting class for search. resolver will go up through parent classes if no match found
     * @param aFieldName
     * Name of field to retrieve value of. Case insensitive.
     * @param aRuleSetList 
     * List of RuleSets to search for matches. Usually the RuleSets from the application context.
     * @param aDepInfo 
     * Dependency info object. If it is present - then it has been created by the callee for the purpose
     * of being filled by this method - so that it may be recorded by the caller for the purpose of
     * doing something with all the info collected, like caching of results and building of more accurate
     * dependency maps. If it is not present then no collection of information about the custodian
     * rule of the field value is done.
     * @return
     * Rule resolution result, or null if no match found.
     */
    public String getLocalizedValue(TenantIdentifier aForTenant, String aClassName, String aFieldName, RulesetList aRuleSetList, RuleDependencyInformation aDepInfo)
    {
      // The request is recorded before the lookup, so a caller sees what was asked for even when
      // no match is found.
      if (aDepInfo != null)
        {
          aDepInfo.setRequestedClassName(aClassName);
          aDepInfo.setRequestedFieldValue(mName);
          aDepInfo.setRequestedObjClass("Rule-Obj-FieldValue");
          aDepInfo.setRequestedProperty(aFieldName);
        }
      FieldValueDatum fvdResult = findMatch(aForTenant, aClassName, aRuleSetList, new String[] {aFieldName});

      if (fvdResult == null)
        {
          return null;
        }
      if (aDepInfo != null)
        {
          aDepInfo.setInsKey(fvdResult.getHandle());
          aDepInfo.setRuleSet(fvdResult.getRuleset().getName());
          aDepInfo.setRulesetVersion(fvdResult.getRuleset().getVersionString());
          aDepInfo.setFamilyName(fvdResult.getFamilyName());
          aDepInfo.setUpdateDateTime(fvdResult.getUpdateDateTime());
        }
      // Recorded only when a match is found.
      recordFieldValuesForOffline(fvdResult, aClassName);
      return fvdResult.getLocalizedValue();
    }

    private  void recordFieldValuesForOffline(FieldValueDatum fvdResult, String referredFromClass)
    {
      // Both reads take the same thread from ThreadContainer; a missing thread throws
      // NullPointerException here.
      PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
      IPRThread thread = (IPRThread)ThreadContainer.get();
      IAutoStreamRuntime auto = thread.getAutoStreamRuntimeContext();
      boolean packagingEnabled;

      if (thread.getPackageRuntimeContext() != null)
      {
        packagingEnabled = thread.getPackageRuntimeContext().canPackage();
      }

      else
      {
        packagingEnabled = false;
      }

      if (packagingEnabled)
      {
        char templatingStatus;

        if (auto != null &&  auto.getUIComponentRuntime() != null)
        {
          templatingStatus= auto.getUIComponentRuntime().getTemplatingUIStatus();
        }

        else
        {
          // A missing runtime counts as 'N' (not templating), so nothing is recorded.
          templatingStatus = 'N';
        }

        if (templatingStatus == 'Y')
        { 
          ClipboardPage FieldValuesPg = tools.findPage("RecordFieldValuesList");

          if (FieldValuesPg == null)
          {
            FieldValuesPg = tools.createPage("Code-Pega-List", "RecordFieldValuesList");
          }
          ClipboardProperty FieldValueListPl =  FieldValuesPg.getProperty("pxResults");
          ClipboardPage tempPg = tools.createPage("RULE-OBJ-FIELDVALUE","");
          // The handle's class is the first token after the "RULE-OBJ-FIELDVALUE " prefix; e.g.
          // "RULE-OBJ-FIELDVALUE MYCLASS F V" gives "MYCLASS".
          String className = fvdResult.getHandle().replaceFirst("RULE-OBJ-FIELDVALUE ", "").split(" ")[0];
          String insName = className+"!"+fvdResult.getFieldName() + "!" +fvdResult.getFieldValue();
          tempPg.putString("pxInsName", insName);
          tempPg.putString("pxReferredFromClass", referredFromClass);            
          FieldValueListPl.add(tempPg);
        }
      }
    }

    /**
     * Returns field value.
     * @param aForTenant
     * Tenant on which to search for field value.
     * @param aClassName 
     * Starting class for search. resolver will go up through parent classes if no match found
     * @param aFieldName
     * Name of field to retrieve value of. Case insensitive.
     * @param aRuleSetList 
     * List of RuleSets to search for matches. Usually the RuleSets from the dependent rule context.
     * @return value
     * Rule resolution result, or null if no match found.
     */
    public String getFieldValue(TenantIdentifier aForTenant, String aClassName, String aFieldName, RulesetList aRuleSetList)
    {

      FieldValueDatum fvdResult = findMatch(aForTenant, aClassName, aRuleSetList, new String[] {aFieldName});

      if (fvdResult == null)
        {
          return null;
        }

      return fvdResult.getFieldValue();
    }

    /**
     * Returns field value conclusion.
     * @param aFieldValue
     * Name of conclusion to instantiate
     * @return
     * Field Value Conclusion instance, or null if the name is longer than 4000 characters
     */
    public static FieldValueConclusion getFieldValueConclusion(String aFieldValue)
    {
      // A null name throws NullPointerException here. Names over 4000 characters are never looked
      // up or cached, and callers get null.
      if (aFieldValue.length() > 4000)
        {
          return null; // have to keep this particular ridiculously-long FieldValue out of the cache!
        }

      // Upper-cased so that cache keys do not depend on case, matching the upper-cased
      // pzUCShortInsId used in the query.
      aFieldValue = StringUtils.toUpperCase(null, aFieldValue);
      return (FieldValueConclusion)(PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aFieldValue, sVersion));
    }

    public boolean validate(PRThread aThread, PrintWriter aWriter)
    {
      return ConclusionCommon.validate(aThread, aWriter, mName, getNumberOfEntries(), this);
    }

  /**
   * @param aTarget
   */
  public void getAdditionalDumpReportHeaders(StringBuilder aTarget)
  {
    aTarget.append(", Field Name, Field Value, Localized Value");
  }

  /**
   * @return boolean value
   */
  public boolean dropEntry()
  {
    // Always false, so entries are not dropped through this hook.
    return false;
  }

  // --- for class dependency tracking

  /**
   * @return boolean value
   */
  public boolean canResolveKeyFromDependentRule()
  {
    return true;
  }

  /**
   * @return boolean value
   */
  public boolean isPreLoad()
  {
    // True tells the cache to build new entries through preLoad.
    return true;
  }

  /**
   * @param aThread
   * @param aKey
   * @param aTenant the instance of <code>TenantIdentifier</code>
   * @param aInitParams the instance of <code>Map</code>
   * @return the instance of conclusion.
   */
  public Conclusion preLoad(PRThread aThread, String aKey, TenantIdentifier aTenant, Map aInitParams)
  {
    // Returned empty and not marked a null object when property info lookup is required but
    // disabled on the thread.
    FieldValueConclusion conclusion = new FieldValueConclusion();

    // field values are loaded with property info lookup disabled
    if (!conclusion.mustCheckPropertyInfoLookupEnabled() || (((IPRThread)aThread).getPropertyInfoLookupEnabled()))
    { 
      // Saved so the finally block can restore the thread's settings once loading ends, even if it
      // throws.
      boolean acDisabled = false;
      boolean ieEnabled = false;
      if (aThread != null)
      {
        acDisabled = ((IPRThread)aThread).getDisableAutoChaining();
        ieEnabled = ((IPRThread)aThread).getInferenceEngineEnabled();
        ((IPRThread)aThread).setDisableAutoChaining(true);
        ((IPRThread)aThread).setInferenceEngineEnabled(false);
      }

      try
      {
        // aThread is dereferenced here and in the finally blocks without the null guard used
        // above, so a null thread throws NullPointerException.
        boolean originalPropertyInfoLookupEnabled = ((IPRThread)aThread).getPropertyInfoLookupEnabled();
        if(conclusion.mustCheckPropertyInfoLookupEnabled())
        {
          ((IPRThread)aThread).setPropertyInfoLookupEnabled(false);
        }

        try
        {
          conclusion.initialize(aKey, aInitParams, true, aTenant);
        }
        finally
        {
          ((IPRThread)aThread).setPropertyInfoLookupEnabled(originalPropertyInfoLookupEnabled);    
        }     
      }
      finally
      {
        ((IPRThread)aThread).setDisableAutoChaining(acDisabled);
        ((IPRThread)aThread).setInferenceEngineEnabled(ieEnabled);
      }
    }
    // Handed back to the cache, which stores it under aKey.
    return conclusion;
  }

  /**
   * @param aClassName
   * @return boolean value
   */
  public boolean checkIfDependentRule(String aClassName)
  {
    // Matches case-sensitively, unlike the upper-cased names used for lookups.
    return aClassName.equals("Rule-Obj-FieldValue");
  }

  /**
   * @return the tenant name.
   */
  public String getTenantName()
  {
    return mTenantName;
  }

  public boolean isNullObject()
  {
    return isNullObject;
  }

  public boolean isCacheDataStoreRequired()
  {
    return false;
  }

  }
