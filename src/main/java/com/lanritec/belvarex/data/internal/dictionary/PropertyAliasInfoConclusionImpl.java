package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.dictionary.PropertyAliasInfoConclusion;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.BasicReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableConclusion;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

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
 * This class is used to implement the PropertyAliasI interface for the Conclusion Cache.
 *
 */


public class PropertyAliasInfoConclusionImpl extends AbstractClassResolvableConclusion<PropertyAliasInfoDatum> implements PropertyAliasInfoConclusion.I
{

  private static final String VERSION = ModuleVersion.register("$Id: PropertyAliasInfoConclusionImpl.java 182112 2016-03-16 14:15:05Z JohnSmith $");

  private static final LogHelper oLog = new LogHelper(PropertyAliasInfoConclusionImpl.class);

  static final long serialVersionUID = 1605070119251920005L;

  public final static String sType = "PropertyAlias";
  // Cache version number of this conclusion type
  // *** The String sVersion must be bumped when the serialized form of your conclusion changes ***
  static final String sVersion = "35";
  static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new PropertyAliasInfoConclusionImpl());

  private String mName;
  private long mCreationTime = -1;
  private String[] mDependencyKeyList = new String[1];
  private String mTenantName;
  private boolean isNullObject = false;

  /**
   * Builds the conclusion from the property alias definitions known at the time of creation.
   * Postconditions:
   * 1. mName, mTenantName, mDependencyKeyList, and mCreationTime should be set to their final values
   *
   * @param aPropertyName :  name of property to lookup PropertyAlias for
   */
  @Override
  public void initialize(String aPropertyName, TenantIdentifier tenant) {
    initialize(aPropertyName, null, tenant);
  }
  /**
   * Builds the conclusion from the property alias definitions known at the time of creation.
   * Postconditions:
   * 1. mName, mTenantName, mDependencyKeyList, and mCreationTime should be set to their final values
   */
  @Override
  public void initialize(String aPropertyName, Map aInitParams, TenantIdentifier aTenant)
  {

    mName = aPropertyName;

    // Retrieve the current thread context
    IPRThread thread = (IPRThread) ThreadContainer.get();
    if (thread == null)
    {
      throw(new PRRuntimeException("no active thread during PropertyAliasInfo construction"));
    }

    mCreationTime = System.currentTimeMillis();

    // Remember the tenant this conclusion was evaluated for, rather than the current thread tenant
    boolean isMT = DataProviderBridge.get().isMultiTenantEnvironment();
    if (null != aTenant) {
      mTenantName = aTenant.getTenantName();
    } else {
      mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
    }

    int nResultCount = 0;
    List<ClipboardPage> lstResults = new ArrayList<ClipboardPage>();

    // Attempt list to find the rule type; if it exists, we'll find it
    if (BasicReferenceImpl.isValidIdentifier(aPropertyName)) {
      try {
        // The LIKE value is "!" plus the property name, so the search matches instance keys that
        // contain that suffix form; the name must already have passed the identifier check above.
        String insId = StringUtils.concat(0, "!", mName);
        BasicListSpecification blsContents = DataProviderBridge.get().ctorBasicListSpecification("Rule-Obj-Property-Alias", null, false, false, thread.getDatabase());
        blsContents.addCondition("pxInsId",ListCondition.Operator.LIKE, insId);
        blsContents.addCondition("pyRuleAvailable",ListCondition.Operator.NOT_LIKE, "No");

        // In a multi-tenant system a null tenant uses the default shared tenant, as above.
        if(isMT){
          // need to disable the tenant qualifier before adding tenant Id equality condition
          blsContents.disableTenantQualifier();
          // The built-in tenant qualifier is turned off first so this explicit equality on the
          // evaluated tenant's hash is the only tenant filter applied to the query.
          blsContents.addEqualsCondition("pzTenantId", (aTenant != null ? aTenant : TenantIdentifier.oDefaultShared).getTenantHash());
          blsContents.fetchTenantId();
        }


        ResultIteratorResultPackager rirpMatchingRules = null;

        try
        {
          rirpMatchingRules = blsContents.getResultIteratorPackager();
          ((EngineDatabase)thread.getDatabase()).list(blsContents, rirpMatchingRules);
          // Obtain the collection of property definitions
          ResultPageIterator rpi = rirpMatchingRules.getResultIter();

          while (rpi.hasNext())
          {
            lstResults.add((ClipboardPage) rpi.next());
          }
        }
        finally 
        {
          // The packager is closed even when listing or iteration throws, so database resources
          // are released before any exception reaches the catch below.
          if (rirpMatchingRules != null) rirpMatchingRules.close();
        }

        nResultCount = lstResults.size();
      }
      catch (DatabaseException ex) {
        // Ignore SQLExceptions with state 22001 or 72000, and back off this step's status
        boolean ignored = false;
        for (Throwable t = ex; t != null; t = t.getCause()) {
          if (t instanceof SQLException) {
            SQLException sqle = (SQLException) t;
            String sqlState = sqle.getSQLState();
            if ("22001".equals(sqlState) || "72000".equals(sqlState)) {
              ProcessingStatus stepStatus = thread.getStepStatus();
              if (stepStatus != null) {
                stepStatus.backoutWorst();
              }
              oLog.warn("Ignoring SQLException with SQL state " + sqlState, ex);
              ignored = true;
            }
          }
        }
        if (!ignored) {
          PRRuntimeException rte = new PRRuntimeException("unable to list property alias definitions for " + mName);
          rte.initCause(ex);
          throw rte;
        }
      }

    }

    // A tolerated failure or an invalid identifier leaves nResultCount at zero, which falls through to the
    // empty-conclusion branch below.
    if (nResultCount > 0)
    {
      // Walk through provided clipboard pages and construct PropertyAliasInfo data object(s)
      EngineDatabase edSession = (EngineDatabase)thread.getDatabase();
      Iterator iter = lstResults.iterator();
      boolean firstTime = true;
      while (iter.hasNext())
      {
        ClipboardPage propDef = (ClipboardPage) iter.next();

        // Only the first definition supplies the dependency key; the array holds exactly one key,
        // so later definitions must share it for change tracking to work.
        if (firstTime) {
          // Capture the dependency key from the first definition
          mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(propDef, false);

          firstTime = false;
        }

        // For each definition, construct one of our fully-threadsafe datum objects
        addDatum(PropertyAliasInfoDatum.createFromDefinition(edSession, propDef));

      }
    }


    // An empty conclusion still needs a dependency key, built from a page with only class and
    // property name, so adding an alias rule for this name later invalidates the cached blank
    // result.
    if (getNumberOfEntries() == 0 )
    {
      isNullObject = true;
      // Build a dependency key for the empty conclusion so that we can track when property Alias Rules are added.

      // Build up a dummy instance
      ClipboardPage dummyInstance = ClipboardPageFactoryImpl.acquire();
      dummyInstance.putString( "pxObjClass" , "Rule-Obj-Property-Alias" );
      dummyInstance.putString( "pyPropertyName", aPropertyName );

      mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(dummyInstance, false);

      // When Property name begins with PX PY or PZ, we will always save the blank conclusion
      if (aPropertyName.startsWith("PX") || aPropertyName.startsWith("PY") || aPropertyName.startsWith("PZ")) {
        oLog.debug("Blank property conclusion " + aPropertyName + " will be saved");
      }
      else {
        // Otherwise, don't save it.
        oLog.debug("Blank property conclusion " + aPropertyName + " will NOT be saved");
        setShouldBeReflectedInDatabase(false);
      }
    }

  }

  @Override
  public int getAbsoluteMinSize()
  {
    return 0;
  }

  @Override
  public String getTypeName()
  {
    return PropertyAliasInfoConclusionImpl.sType;
  }

  @Override
  public PropertyAliasInfoConclusionImpl newInstance()
  {
    return new PropertyAliasInfoConclusionImpl();
  }

  @Override
  public int getTypeID()
  {
    return PropertyAliasInfoConclusionImpl.sTypeID;
  }

  @Override
  public String getVersion()
  {
    return PropertyAliasInfoConclusionImpl.sVersion;
  }

  /**
   * Field order must mirror writeObject exactly: name, dependency keys, creation time, datum
   * count, each datum's field list, then tenant name. Changing it requires bumping sVersion.
   */
  private void readObject(ObjectInputStream aSource)
    throws IOException, ClassNotFoundException
  {
    aSource.defaultReadObject();

    mName = (String)aSource.readObject();
    mDependencyKeyList = (String[])aSource.readObject();
    mCreationTime = ((Long)aSource.readObject()).longValue();

    // The count written by writeObject drives how many field lists are read back; a mismatch
    // desynchronises the rest of the stream, including the tenant name read last.
    int nContentSize = ((Integer)aSource.readObject()).intValue();
    for (int i=0; i < nContentSize; i++)
    {
      List<Object> lstContent = (List<Object>)aSource.readObject();
      addDatum(PropertyAliasInfoDatum.createFromSerializedContent(lstContent));
    }


    mTenantName = (String)aSource.readObject();
  }

  private void writeObject(ObjectOutputStream aTarget)
    throws IOException
  {
    aTarget.defaultWriteObject();

    aTarget.writeObject(mName);
    aTarget.writeObject(mDependencyKeyList);
    // The creation time is boxed so it can be read back with readObject as a Long rather than
    // readLong.
    aTarget.writeObject(new Long(mCreationTime));

    List<PropertyAliasInfoDatum> lstPropAliases = getContentsForSerialization();
    Object objTemp = new Integer(lstPropAliases.size());
    aTarget.writeObject(objTemp);
    for (PropertyAliasInfoDatum paidEntry : lstPropAliases)
    {
      objTemp = paidEntry.getFieldsForSerialization();
      aTarget.writeObject(objTemp);
    }

    aTarget.writeObject(mTenantName);
  }

  public ImmutablePropertyAliasInfo getPropertyAliasInfo(TenantIdentifier aForTenant, String aClassName,RulesetList aRuleSetList) {

    // Return the matched object or null
    ImmutablePropertyAliasInfo bestMatch = findMatch(aForTenant,aClassName,aRuleSetList);
    return bestMatch;
  }

  @Override
  public String getNameFromDependency(StringMap aPotentialDependencyKeys)
  {
    // A map without pxObjClass would make getString's result the receiver of equals, so callers
    // are expected to supply that key.
    if (aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-Property-Alias"))
    {
      return aPotentialDependencyKeys.getString("pyPropertyName");
    }
    return null;
  }

  /**
   * Each datum's serialized fields are all counted as strings, so every value from
   * getFieldsForSerialization must be a String (or null) for the casts to hold.
   */
  public int estimateSize()
  {
    MemoryEstimation memoryEstimator = PREngineProvider.getExec().getMemoryEstimator();
    int nSize = 0;
    nSize += memoryEstimator.estimateString(mName, true);
    nSize += memoryEstimator.estimateArrayOfStrings(mDependencyKeyList, false, true);
    nSize += memoryEstimator.getSizeOfLong();

    List<PropertyAliasInfoDatum> lstPropAliases = getContentsForSerialization();
    for (PropertyAliasInfoDatum paidEntry : lstPropAliases)
    {
      List<Object> lstContent = paidEntry.getFieldsForSerialization();
      for (Object objValue : lstContent)
      {
        nSize += memoryEstimator.estimateString((String)objValue, false);
      }
    }
    return nSize;
  }

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String[] getDependencies()
  {
    return mDependencyKeyList;
  }

  @Override
  public boolean validate(PRThread aThread, PrintWriter aWriter)
  {
    return(PREngineProvider.getExec().getConclusionCache().validate(aThread, aWriter, mName, getNumberOfEntries(), this));
  }

  @Override
  public long getCreationTime()
  {
    return mCreationTime;
  }

  @Override
  public void getAdditionalDumpReportHeaders(StringBuilder aTarget)
  {
    aTarget.append(", Entry Code, Uses Expression?, Reference, Property Name, Comparator, Stream Name");
  }

  public static class StaticHelper implements PropertyAliasInfoConclusion.StaticI
  {
    @Override
    public PropertyAliasInfoConclusion.I get()
    {
      return(new PropertyAliasInfoConclusionImpl());
    }

    @Override
    public String getType()
    {
      return(sType);
    }

  }

  @Override
  public boolean canResolveKeyFromDependentRule() {
    return true;
  }

  @Override
  public String[] getKeysFromDependentRule(StringMap aRuleData) {
    // The single key returned here must be in the same form as the key stored in
    // mDependencyKeyList for invalidation to match.
    String[] retVal = { PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForFieldValue(aRuleData) };
    return retVal;
  }

  @Override
  public boolean checkIfDependentRule(String aClassName) {
    return "Rule-Obj-Property-Alias".equals(aClassName);
  }

  @Override
  public String getTenantName() {
    return mTenantName;
  }

  @Override
  public boolean isNullObject() {
    return isNullObject;
  }
}
