/*
 * Holds, for one property name and tenant, the property definitions read from the database as
 * PropertyInfoDatumImpl entries, plus summary flags computed over all of them. initialize runs the
 * query, turns each row into a datum, and folds each datum into the summary through updateSummary.
 * When nothing is found, it falls back to a null-object conclusion with a dependency key built
 * from a dummy page. Per-class questions go through findMatch, which picks a datum using a ruleset
 * list and may cache that pick on the root stack frame of the current request. Some queries check
 * the summary flags first so they can skip that lookup. Custom writeObject and readObject carry
 * the state across serialization in one fixed order.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.BasicReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableConclusion;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyInfoConclusionImpl extends AbstractClassResolvableConclusion<PropertyInfoDatumImpl> implements PropertyInfoConclusion.I {
  private static final String VERSION =
    ModuleVersion.register("$Id: PropertyInfoConclusionImpl.java 182112 2016-03-16 14:15:05Z jsample $");

  private static final LogHelper oLog = new LogHelper(PropertyInfoConclusionImpl.class);

  private static final long serialVersionUID = 3208573459760816187L;

  public static final String sType = "Property";

  static final String sVersion = "56";

  /**
   * A prototype instance is registered with the conclusion cache when the class loads, and the id
   * it hands back is what getTypeID reports. sType and sVersion are compile-time constants, so
   * they are already set when this constructor runs during static initialization.
   */
  static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new PropertyInfoConclusionImpl());

  // Entry Columns
  static final int TABLEEDITINFO_INDEX_ENTRYCODE = 0;
  static final int TABLEEDITINFO_INDEX_TABLEOPTION = 1;
  static final int TABLEEDITINFO_INDEX_FIELDNAME = 2;
  static final int TABLEEDITINFO_INDEX_FIELDCLASS = 3;
  static final int TABLEEDITINFO_INDEX_TABLESELECTOR = 4;
  static final int TABLEEDITINFO_INDEX_USEFORLOCALIZATION = 5;
  static final int TABLEEDITINFO_INDEX_TABLECLASS = 6;

  // Prompt list columns.
  static final int PROMPTLIST_STANDARDVALUE = 0;
  static final int PROMPTLIST_LOCALIZEDVALUE = 1;

  /**
   * Stays -1 until initialize stamps it with the wall-clock time in milliseconds. It is carried
   * through serialization as a boxed Long.
   */
  private long mCreationTime = -1L;

  /**
   * Set only by initialize. validate passes it to the conclusion cache, and it appears in the
   * runtime exception raised when listing fails.
   */
  public String mName;

  /**
   * A one-slot array. initialize fills it from the first matching definition, or from a dummy page
   * when none match. getDependencies hands out this same array, not a copy.
   */
  private String[] mDependencyKeyList = new String[1];

  // Family name derived from the first matching definition.
  private String mFamilyName;

  // If this attribute is true, all the definitions are of the one type and mode.
  private boolean mSameTypeAndMode = true;

  // List of classes where this property is defined.
  private String[] mClassesDefinedOn;

  // If there are any definitions of this property which define association metadata.
  private boolean mIsAnyAssoc = false;

  // If there are any definitions of this property which defines the property to be a reference
  private boolean mIsAnyReference = false;

  // True if no property info datum is lightweight.
  private boolean mAreAllDefsNotLightweight = true;

  // True if no property info datum is a reference.
  private boolean mAreAllDefsNotReferences = true;

  // If false then none of the entries define the edit property and the customer editValidate
  // method need not be called for this property.
  private boolean mAreAnyEditValidatesDefined = true;

  /**
   * When initialize gets no tenant, this falls back to the default shared tenant's name, so after
   * initialization it is never left unset by a null argument.
   */
  private String mTenantName;

  /**
   * Set in two cases: the name fails the identifier check, or no definitions end up stored. It is
   * not written explicitly in writeObject, so it travels only through defaultWriteObject.
   */
  private boolean isNullObject;

  public long getCreationTime() {
    return mCreationTime;
  }

  public String getName() {
    return mName;
  }

  public String getTypeName() {
    return sType;
  }

  public int getTypeID() {
    return sTypeID;
  }

  public String getVersion() {
    return sVersion;
  }

  public String[] getDependencies() {
    return mDependencyKeyList;
  }

  public int getAbsoluteMinSize() {
    return 21000;
  }

  /**
   * The write order here is the contract readObject depends on. Primitive summary fields are
   * boxed, the datums follow as a count and then one field list per datum, and the tenant name
   * comes last. For example, two datums produce an Integer 2 followed by two lists. Adding a field
   * means adding it at the same position in both methods.
   */
  private void writeObject(ObjectOutputStream aTarget) throws IOException {
    aTarget.defaultWriteObject();
    aTarget.writeObject(mName);
    aTarget.writeObject(mDependencyKeyList);
    aTarget.writeObject(new Long(mCreationTime));
    aTarget.writeObject(mFamilyName);
    aTarget.writeObject(new Boolean(mSameTypeAndMode));
    aTarget.writeObject(mClassesDefinedOn);
    aTarget.writeObject(new Boolean(mIsAnyAssoc));
    aTarget.writeObject(new Boolean(mIsAnyReference));
    aTarget.writeObject(new Boolean(mAreAllDefsNotLightweight));
    aTarget.writeObject(new Boolean(mAreAllDefsNotReferences));
    aTarget.writeObject(new Boolean(mAreAnyEditValidatesDefined));

    // Each datum is reduced to its serializable field list rather than written as an object.
    // readObject rebuilds it with createFromSerializedContent.
    List<PropertyInfoDatumImpl> lstFieldValues = getContentsForSerialization();

    aTarget.writeObject(new Integer(lstFieldValues.size()));

    for (PropertyInfoDatumImpl pidEntry : lstFieldValues) {
      aTarget.writeObject(pidEntry.getFieldsForSerialization());
    }
    aTarget.writeObject(mTenantName);
  }

  /**
   * Reads back in exactly the order writeObject used. The casts unbox the Long, Boolean and
   * Integer wrappers, so a stream written in a different order fails with a ClassCastException.
   */
  private void readObject( ObjectInputStream aSource ) throws IOException, ClassNotFoundException {
    aSource.defaultReadObject();
    mName = (String)aSource.readObject();
    mDependencyKeyList = (String[])aSource.readObject();
    mCreationTime = (Long)aSource.readObject();
    mFamilyName = (String)aSource.readObject();
    mSameTypeAndMode = (Boolean)aSource.readObject();
    mClassesDefinedOn = (String[])aSource.readObject();
    mIsAnyAssoc = (Boolean)aSource.readObject();
    mIsAnyReference = (Boolean)aSource.readObject();
    mAreAllDefsNotLightweight = (Boolean)aSource.readObject();
    mAreAllDefsNotReferences = (Boolean)aSource.readObject();
    mAreAnyEditValidatesDefined = (Boolean)aSource.readObject();
    int nContentSize = (Integer)aSource.readObject();
    for (int i = 0; i < nContentSize; i++) {
      @SuppressWarnings("unchecked")
      List<Object> lstContent = ( List )aSource.readObject();
      PropertyInfoDatumImpl pidEntry = PropertyInfoDatumImpl.createFromSerializedContent(lstContent);
      // Calls the superclass addDatum directly. This class's addDatum would throw on the first
      // entry because the conclusion is still empty, and it would also recompute summary flags
      // that were just restored from the stream.
      super.addDatum(pidEntry);
    }
    mTenantName = (String)aSource.readObject();
  }

  public int estimateSize() {
    return -1;
  }

  public boolean validate( PRThread aThread, PrintWriter aWriter ) {
    // Delegates to the conclusion cache, passing the property name and the current entry count
    // along with this conclusion.
    return PREngineProvider.getExec().getConclusionCache().validate(aThread, aWriter, mName, getNumberOfEntries(), this);
  }

  public Conclusion newInstance() {
    return new PropertyInfoConclusionImpl();
  }

  public void initialize( String aPropertyName, TenantIdentifier tenant) {
    // Forwards with no init parameters. The tenant may still be null; the full overload handles
    // that.
    initialize(aPropertyName, null, tenant);
  }

  /**
   * The order of steps matters. First the name and creation time are stamped. Then an active
   * thread is required, since its database and flags drive the query. The tenant is resolved, and
   * rows are listed only when the name is a valid identifier. Those rows become datums and are
   * folded into the summary. If no entries end up stored, the conclusion becomes a null object.
   */
  public void initialize( String aPropertyName, Map aInitParams, TenantIdentifier aTenant) {
    mName = aPropertyName;
    mCreationTime = System.currentTimeMillis();
    // The thread is fetched before any other work so that a missing thread fails fast with a
    // PRRuntimeException instead of a null dereference later.
    IPRThread thread = ((IPRThread)ThreadContainer.get());
    if( thread == null){
      throw new PRRuntimeException( "no active thread during PropertyInfoConclusion construction");
    }
    // Looked up once and reused below to choose between the default tenant filter and an explicit
    // pzTenantId condition.
    boolean isMT = DataProviderBridge.get().isMultiTenantEnvironment();
    if (null != aTenant) {
      mTenantName = aTenant.getTenantName();
    }else {
      mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
    }

    List<ClipboardPage> lstResults = new ArrayList<ClipboardPage>();
    // Avoid trying to initialize numerous null object PropertyInfoConclusions by checking whether
    // the property name could be a valid identifier.
    if (BasicReferenceImpl.isValidIdentifier(aPropertyName)) {
      // We will do only a single-pass read of properties, using ResultIteratorResultPackager directly for it.
      try {
        // The instance key matched against pxInsId is built from "!" and the property name. Every
        // definition of this name shares this key whatever class it applies to.
        String insId = StringUtils.concat(0, "!", mName);
        // Lists instances of the property rule class against the thread's database. The two
        // boolean flags are passed as false.
        BasicListSpecification blsContents = DataProviderBridge.get().ctorBasicListSpecification("Rule-Obj-Property", null, false, false, thread.getDatabase());
        blsContents.addEqualsCondition("pxInsId", insId);
        // Rows whose pyRuleAvailable is like "No" are left out, so switched-off definitions never
        // become datums.
        blsContents.addNotLikeCondition("pyRuleAvailable", "No");
         // In a multitenant setup the default tenant filter is replaced with an explicit
         // pzTenantId match. A null tenant uses the default shared tenant, as above.
         if (isMT) {
          blsContents.disableTenantQualifier();
          blsContents.addEqualsCondition("pzTenantId", (aTenant != null ? aTenant : TenantIdentifier.oDefaultShared).getTenantHash());
        }
        // We need the tenant id in the result
        blsContents.fetchTenantId();
        ResultIteratorResultPackager rirpMatchingRules = null;
        // The current flag is saved so the finally block restores the caller's setting rather than
        // forcing it off. Nested initializations therefore keep the outer value.
        boolean bDisableAdvDictLookup = thread.getDisableConclusionCacheLookup();
        try {
          thread.setDisableConclusionCacheLookup(true); // Avoid a potentially recursive call back in to the advanced dictionary
          rirpMatchingRules = blsContents.getResultIteratorPackager();
          ((EngineDatabase)thread.getDatabase()).list(blsContents, rirpMatchingRules);

          // return a list of the rule pages found for later processing
          ResultPageIterator rpi = rirpMatchingRules.getResultIter();
          // All pages are copied into lstResults before the finally block closes the packager,
          // because datums are built only after the read has finished.
          while (rpi.hasNext()) {
            lstResults.add((ClipboardPage)rpi.next());
          }
        }
        finally {
          // The packager can still be null if getResultIteratorPackager threw, so close is
          // guarded.
          if (rirpMatchingRules != null) {
            rirpMatchingRules.close();
          }
          thread.setDisableConclusionCacheLookup(bDisableAdvDictLookup);
        }
      }
      catch (DatabaseException ex) {
        // Walks the whole cause chain looking for an SQLException. A value-too-large state backs
        // out the worst step status and logs a warning, leaving the result list empty, and that
        // empty list then leads into the null-object path below. Any other DatabaseException is
        // rethrown as a runtime exception.
        boolean bValueTooLarge = false;
        // The loop scans every link in the cause chain rather than stopping at the first
        // SQLException. A matching state found anywhere in the chain sets bValueTooLarge.
        for (Throwable t = ex; t != null; t = t.getCause()) {
          if (t instanceof SQLException) {
            SQLException sqle = (SQLException)t;
            String sqlState = sqle.getSQLState();
            // Check for SQL state 22001, 72000 which is a SQL value too large exception
            if ("22001".equals(sqlState) || "72000".equals(sqlState)) {
              // The step status may be absent on this thread. Backing out is skipped in that case,
              // but the warning is still logged.
              ProcessingStatus stepStatus = thread.getStepStatus();
              if (stepStatus != null) {
                stepStatus.backoutWorst();
              }
              oLog.warn("Ignoring SQLException with SQL state 22001", ex);
              bValueTooLarge = true;
            }
          }
        }
        // Reached with the flag false when no link in the chain carried one of the two states. The
        // original DatabaseException is kept as the cause.
        if (!bValueTooLarge) {
          throw new PRRuntimeException("Unable to list definitions of property " + mName, ex);
        }
      }
    }else {
      // No query is run for an invalid name. lstResults stays empty, so the zero-entry block below
      // also runs and sets the dependency key.
      isNullObject = true;
      if (oLog.isDebugEnabled()) {
        oLog.debug("Skipping initialization of PropertyInfoConclusion because given property name \"" + aPropertyName + "\" is not a valid property name.");
      }
    }


    List<PropertyInfoDatumImpl> currentPidList = new ArrayList<PropertyInfoDatumImpl>();

    // Datums are built only from rows actually read. An invalid name or a swallowed too-large
    // error leaves currentPidList empty.
    if (lstResults.size() > 0) {
      EngineDatabase edSession = (EngineDatabase)thread.getDatabase();

      // See if we need to check for whether this property is eligible to be the source or target for declarative changes.
      boolean isAnyDeclarativeSource = true;
      // pxObjClass is never treated as a declarative target. For every other name, target and
      // source both start as true.
      boolean isAnyDeclarativeTarget = !"pxObjClass".equals(aPropertyName);
      DeclarativeCacheManager declarativeCacheManager = PREngineProvider.getExec().getDeclarativeCacheManager();
      // When declarative info is not yet initialized, both flags keep their defaults. For example,
      // pxObjClass before initialization ends up with source true and target false, while any
      // other name gets true and true.
      if (declarativeCacheManager.isgDeclarativeInfoInitialized()) {
        isAnyDeclarativeSource = declarativeCacheManager.isPropertyDeclarativeSource(thread, aPropertyName);
        if (isAnyDeclarativeTarget) {
          isAnyDeclarativeTarget = declarativeCacheManager.isPropertyDeclarativeTarget(thread, aPropertyName);
        }
      }

      // The first matching definition supplies the family name and the dependency key.
      boolean bIsFirst = true;
      for (ClipboardPage cpEntry : lstResults) {
        if (bIsFirst) {
          // The family name and dependency key come only from the first page in query order. Later
          // pages contribute datums but do not change them.
          ClassDefinition sPropertyClass = DataProviderBridge.get().getClass("Rule-Obj-Property");
          mFamilyName = DataProviderBridge.get().getInstanceName().getFamilyName(sPropertyClass, cpEntry);
          mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(cpEntry, false);
          bIsFirst = false;
        }

        // Each page becomes one datum, and every datum receives the same declarative source and
        // target flags computed above for the whole name.
        PropertyInfoDatumImpl pidEntry = PropertyInfoDatumImpl.createFromDefinition(edSession, cpEntry, isAnyDeclarativeSource, isAnyDeclarativeTarget);
        currentPidList.add(pidEntry);
      }
    }


    // These null characters are only placeholders. The first datum overwrites them before any
    // comparison takes place.
    char cCommonType = '\0';
    char cCommonMode = '\0';
    List<String> lstClassesDefinedOn = new ArrayList<String>();
    boolean bIsFirst = true;

    // The first datum is compared against its own type and mode, so a single definition always
    // leaves mSameTypeAndMode true.
    for (PropertyInfoDatumImpl pidEntry : currentPidList) {
      // The first datum's type and mode are the ones the others are compared with.
      if (bIsFirst){
        bIsFirst = false;
        cCommonType = pidEntry.getPropertyInfo().getType();
        cCommonMode = pidEntry.getPropertyInfo().getMode();
      }
      updateSummary(pidEntry, cCommonType, cCommonMode, lstClassesDefinedOn);
      // Uses the superclass addDatum because this class's override rejects an empty conclusion,
      // and the summary was already updated on the line above.
      super.addDatum(pidEntry);
    }

    // Becomes an empty array when no datums were stored, so getClassesDefinedOn returns empty
    // rather than null after initialization.
    mClassesDefinedOn = lstClassesDefinedOn.toArray(new String[0]);

    // The zero-entry case covers an invalid name, a query that failed on a too-large value, and a name that simply has
    // no definitions.
    if (getNumberOfEntries() == 0) {
      // No definitions found.
      isNullObject = true;
      // The dummy page exists only to derive a dependency key for a name that has no stored
      // definition.
      ClipboardPage dummyInstance = ClipboardPageFactoryImpl.acquire();

      // Derive the dependency key from a dummy property instance.
      boolean bDisableAdvDictLookup = thread.getDisableConclusionCacheLookup();
      try{
          thread.setDisableConclusionCacheLookup(true); // Avoid a potentially recursive call back in to the advanced dictionary
          
        // pxObjClass and pyPropertyName are the same keys getNameFromDependency reads for property
        // rules. The derived key therefore points back to this property name.
        dummyInstance.putString("pxObjClass", "Rule-Obj-Property");
        dummyInstance.putString("pyPropertyName", aPropertyName);
      }
      finally{
          thread.setDisableConclusionCacheLookup(bDisableAdvDictLookup);
      }

      // Overwrites the slot even though the first-definition branch never ran here, so the
      // dependency list always holds one key after initialization.
      mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(dummyInstance, false);
      // Only blank conclusions for PX, PY and PZ properties are saved to the database.
      if (aPropertyName.startsWith("PX")
          || aPropertyName.startsWith("PY")
          || aPropertyName.startsWith("PZ")) {
        oLog.debug("Blank property conclusion " + aPropertyName + " will be saved");
      } else {
        oLog.debug("Blank property conclusion " + aPropertyName + " will NOT be saved");
        setShouldBeReflectedInDatabase(false);
      }
    }
  }

  /**
   * Folds one datum into the running summary. mSameTypeAndMode can only go from true to false, and
   * the association and reference flags can only go from false to true. The class list keeps
   * first-seen order and drops duplicates using a linear contains check. For example, definitions
   * on classes A and B where B differs in type give mSameTypeAndMode false and a class list of A,
   * B.
   */
  private void updateSummary(PropertyInfoDatumImpl pidEntry, char cCommonType, char cCommonMode, List<String> lstClassesDefinedOn ) {
    if (mSameTypeAndMode) {
      if ((cCommonType != pidEntry.getPropertyInfo().getType()) || (cCommonMode != pidEntry.getPropertyInfo().getMode())) {
        mSameTypeAndMode = false;
      }
    }
    // The applies-to class of each datum is what ends up in mClassesDefinedOn.
    String sDefinedOn = pidEntry.getAppliesToClass();
    if (!lstClassesDefinedOn.contains(sDefinedOn)) {
      lstClassesDefinedOn.add(sDefinedOn);
    }
    if( !mIsAnyAssoc ){
      mIsAnyAssoc = pidEntry.isAssociation();
    }
    if( !mIsAnyReference ){
      mIsAnyReference = pidEntry.isReference();
    }
    // These two flags are ANDed, so a single reference or lightweight datum clears them for good.
    // isReference and isLightweight rely on that to short-circuit.
    mAreAllDefsNotReferences &= !pidEntry.isReference();
    mAreAllDefsNotLightweight &= !pidEntry.isLightweight();
    mAreAnyEditValidatesDefined |= (pidEntry.getEditValidate() != null);
  }

  /**
   * Adds a datum to a conclusion that already has entries and keeps the summary in step. The new
   * datum's type and mode are compared with those of the first stored datum, and the class array
   * is rebuilt so it includes the new applies-to class.
   */
  public void addDatum(PropertyInfoDatumImpl aRuleDatum) {
    boolean isFirst = getNumberOfEntries() == 0; 

    List<String> lstClassesDefinedOn = new ArrayList<String>();

    // Datums may only be added to conclusions that already have entries.
    if (isFirst) {
      throw new PRRuntimeException("We should not add datums to emtpy conclusions");
    }

    // Type and mode come from the first stored datum, which is the same reference point initialize
    // used.
    char cCommonType = isFirst ? aRuleDatum.getPropertyInfo().getType() : getDatums().get(0).getPropertyInfo().getType();
    char cCommonMode = isFirst ? aRuleDatum.getPropertyInfo().getMode() : getDatums().get(0).getPropertyInfo().getMode();

    if (!isFirst) {
      // The existing classes are copied in first so that updateSummary's duplicate check sees them
      // and the order is preserved.
      lstClassesDefinedOn.addAll(Arrays.asList(mClassesDefinedOn));
    }

    updateSummary(aRuleDatum, cCommonType, cCommonMode, lstClassesDefinedOn);

    super.addDatum(aRuleDatum);

    // A fresh array replaces the old one, so arrays already returned by getClassesDefinedOn are
    // left untouched.
    mClassesDefinedOn = lstClassesDefinedOn.toArray(new String[0]);
  }

  /**
   * Maps a changed rule's keys to the property name it affects. For a property rule this is
   * pyPropertyName; for a System-Declare-Changes rule it is pxChangeProperty. For example, keys
   * with pxObjClass System-Declare-Changes and pxChangeProperty Amount give Amount. Any other
   * class gives null.
   */
  public String getNameFromDependency( StringMap aPotentialDependencyKeys ) {
    String ruleClass = aPotentialDependencyKeys.getString("pxObjClass");
    if ("Rule-Obj-Property".equals(ruleClass)) {
      return aPotentialDependencyKeys.getString("pyPropertyName");
    } else if ("System-Declare-Changes".equals(ruleClass)) {
      return aPotentialDependencyKeys.getString("pxChangeProperty");
    } else {
      return null;
    }
  }

  @Override
  public void getAdditionalDumpReportHeaders(StringBuilder aTarget) {
    // The text starts with a comma because it is appended after headers supplied elsewhere. Its
    // column order has to match the order in which rows are written.
    aTarget.append(", Name, Entry Code, Edit Validate, Is Lightweight, StreamName, Table Option, Gateway Key, Field Name, ")
           .append("Is Reference, Is Auto-Populate, Auto-Populate Use Key At Runtime, Auto-Populate Use Declare Template, ")
           .append("Auto-Populate Declare Template, Auto-Populate Use Reference Key, Auto-Populate Reference Key, Field Class, ")
           .append("Table Class, Table Selector, Use For Localization, Local List, Prompt List, On Input, ")
           .append("On Obj Change, Comparator, Expected Size, Serialize Java Object, Max Length");
  }

  /**
   * Find the PropertyInfoDatum which best matches the given class, caching the answer on the root
   * stack frame when possible.
   *
   * @param aClassName Name of the class to match against.
   * @param aSource Instance from which the context of this request is taken
   * @return The best matching datum, if any.
   */
  private PropertyInfoDatumImpl findMatch(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aSource) {
    // Two paths exist. If the dictionary supplies a ruleset context, its ruleset list is used
    // directly and the frame cache is neither read nor written. Otherwise the root frame of the
    // thread's public API is checked for an earlier answer, and a miss falls back to the
    // authorization's rulesets.
    boolean bCachable = false;
    IPRStackFrame psfiRef = null;

    // If ruleset list is available from EngineDictionary, use it.
    IRulesetContext rciRef = (IRulesetContext)aSource.getRulesetContext();
    RulesetList rslRef = null;
    IPRThread prtiRef = null;

    PropertyInfoDatumImpl pidResult = null;

    // Specifically look to enforce any rulesets, if we have them available.
    if(rciRef != null) {
      rslRef = rciRef.getRulesetList();
    }else {

      // See if there is an AUTH request in play.
      prtiRef = (IPRThread)ThreadContainer.get();
      if (prtiRef != null) {
        PublicAPI paRef = prtiRef.getPublicAPINoUsageValidation();
        if (paRef != null) {
          // Try to find the FRAME for the AUTH request. Note that since the AUTH can be run from with
          // another AUTH request we need to find the top level frame.

          psfiRef = ((IPRStackFrame)paRef.getStackFrame().getRootOfStack());

          // See if there is an answer from a previous lookup request for this class instance
          // during the current thread of execution.
          pidResult = (PropertyInfoDatumImpl)psfiRef.getCachedMatch(this, aClassName);
          bCachable = true;
        }
      }
    }

    if (pidResult == null) {
      if (prtiRef != null) {
        // Only the thread path fills the list here. On the context path prtiRef stays null, so the
        // list taken from the context is kept.
        rslRef = ((IAuthorization)prtiRef.getAuthorization()).getRuleSets();
      }

      // Calls the ruleset-list overload, which does the actual choice among the stored datums.
      pidResult = findMatch(aForTenant, aClassName, rslRef);

      // Cache our answer if we were able.
      if (bCachable && psfiRef != null
          && pidResult != null) {
        psfiRef.cacheMatch(this, aClassName, pidResult);
      }
    }

    return pidResult;
  }

  /** {@inheritDoc} */
  public boolean areAllTheSameTypeAndMode() {
    return mSameTypeAndMode;
  }

  /** {@inheritDoc} */
  public String assocDeclareTemplateName(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // Resolves the datum for the class through findMatch and returns null when no definition
    // applies.
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getAssocDeclareTemplate();
  }

  /** {@inheritDoc} */
  public boolean assocUseKeyAtRuntime(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // Falls back to false when no definition matches the class.
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.getAssocUseKeyAtRuntime();
  }

  /** {@inheritDoc} */
  public boolean assocUseReferenceKey(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.getAssocUseReferenceKey();
  }

  /** {@inheritDoc} */
  public String getAssocReferenceKey(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getAssocReferenceKey();
  }

  /** {@inheritDoc} */
  public String[] getAssocReferenceOneKeyList(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getAssocReferenceOneKeyList();
  }

  /** {@inheritDoc} */
  public String[] getAssocReferenceManyKeyList(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getAssocReferenceManyKeyList();
  }

  /** {@inheritDoc} */
  public String getClass(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // Returns the matched datum's applies-to class rather than echoing aClassName back.
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getAppliesToClass();
  }

  /** {@inheritDoc} */
  public String[] getClassesDefinedOn() {
    // Returns the internal array itself, so a caller that changes an element changes this
    // conclusion's summary.
    return mClassesDefinedOn;
  }

  /** {@inheritDoc} */
  public String getComparator(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getComparator();
  }

  /** {@inheritDoc} */
  public Map<String, String> getDataObjectParamsIfAny(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getDataObjectParamsIfAny();
  }

  /** {@inheritDoc} */
  public Map<String, String> getDataObjectKeysIfAny(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getDataObjectKeysIfAny();
  }

  /** {@inheritDoc} */
  public String getDataObjectUsedIfAny(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getDataObjectUsedIfAny();
  }

  /** {@inheritDoc} */
  public String getDataTransformUsedIfAny(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getDataTransformUsedIfAny();
  }

  public String getEditValidate(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // The summary flag lets this return before any findMatch lookup when it is false.
    if (!mAreAnyEditValidatesDefined) {
      // None of the definitions define editValidate, save database time.
      return null;
    }
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getEditValidate();
  }

  /** {@inheritDoc} */
  public String getExpectedSize(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getExpectedSize();
  }

  /** {@inheritDoc} */
  public String getFamilyName() {
    return mFamilyName;
  }

  /** {@inheritDoc} */
  public String getFieldName(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getFieldName();
  }

  /** {@inheritDoc} */
  public String getGatewayClass(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getGatewayClass();
  }

  /** {@inheritDoc} */
  public Map<String, String> getGatewayPropertyMap(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getGatewayPropertyMap();
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public HashMap getHTMLPropertyParams(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    Map<String, String> mapResults = pidEntry.getHTMLPropertyParams();
    if (mapResults == null) {
      return null;
    }
    // The values are copied into a new raw HashMap, so the caller can modify the result without
    // touching the datum's map.
    HashMap hmRetVal = new HashMap();
    hmRetVal.putAll(mapResults);
    return hmRetVal;
  }

  /** {@inheritDoc} */
  public String getInstanceKey(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getHandle();
  }


  /**
   * Goes straight to the ruleset-list overload, bypassing both the ruleset context and the
   * stack-frame cache.
   */
  public String getInstanceKey(TenantIdentifier aForTenant, String aClassName, RulesetList aRuleSetList) {
     PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aRuleSetList);
     if (pidEntry == null) {
       return null;
     }
     return pidEntry.getHandle();
  }

  /** {@inheritDoc} */
  public String getLabel(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getLabel();
  }

  public String[] getLocalList(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getLocalList();
  }

  /** {@inheritDoc} */
  public String getMaxLength(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getMaxLength();
  }

  /** {@inheritDoc} */
  public String getOnInput(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getOnInput();
  }

  /** {@inheritDoc} */
  public String getOnObjChange(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getOnObjChange();
  }

  public String[][] getPromptList(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      // Returns null when no definition matches the class.
      return (String[][])null;
    }
    return pidEntry.getPromptList();
  }

  /** {@inheritDoc} */
  public PropertyInfoDatumImpl getPropertyInfoDatum(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry;
  }

  /** {@inheritDoc} */
  public ImmutablePropertyInfo getPropertyInfo(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getPropertyInfo();
  }

  /** {@inheritDoc} */
  public String getPropertyName(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getPropertyName();
  }

  /** {@inheritDoc} */
  public String getQualifier(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary, String aQualifierName) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    // The datum may have no qualifier map at all. That case and an unknown qualifier name both
    // yield null.
    Map<String, String> mapQual = pidEntry.getQualifiers();
    if (mapQual == null) {
      return null;
    }

    return mapQual.get(aQualifierName);
  }

  /** {@inheritDoc} */
  public String getRuleSet(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    // The ruleset name and the version returned below both come from the same matched datum's
    // ruleset.
    return pidEntry.getRuleset().getName();
  }

  /** {@inheritDoc} */
  public String getRuleSetVersion(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getRuleset().getVersionString();
  }

  /** {@inheritDoc} */
  public String getStreamName(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getStreamName();
  }

  public String[] getTableEditInfo(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getTableEditInfo();
  }

  /** {@inheritDoc} */
  public String getTableOption(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getTableOption();
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public Map getTransformParamsIfAny(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getTransformParamsIfAny();
  }

  /** {@inheritDoc} */
  public String getUpdateDateTime(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getUpdateDateTime();
  }

  /**
   * Returns false when no definition matches.
   */
  public boolean getUseForLocalization(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.getUseForLocalization();
  }

  /**
   * Takes a DictionaryImpl and passes it to findMatch in the same way the EngineDictionary.I
   * overloads do.
   */
  public String getXSDName(TenantIdentifier aForTenant, String aClassName, DictionaryImpl aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return null;
    }
    return pidEntry.getXSDName();
  }

  public boolean isXSDAttribute(TenantIdentifier aForTenant, String aClassName, DictionaryImpl aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.isXSDAttribute();
  }

  /** {@inheritDoc} */
  public boolean isAnyPropertyAssoc() {
    return mIsAnyAssoc;
  }

  /** {@inheritDoc} */
  public boolean isAnyPropertyReference() {
    return mIsAnyReference;
  }

  /** {@inheritDoc} */
  public boolean isAssociation(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // Without any association definition there is nothing to look up, so false is returned without
    // calling findMatch.
    if( !mIsAnyAssoc ){
      return false;
    }
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.isAssociation();
  }

  /** {@inheritDoc} */
  public boolean isLightweight(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // The summary shows no lightweight definition anywhere, so the per-class lookup can be
    // skipped.
    if( mAreAllDefsNotLightweight ){
      return false;
    }
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.isLightweight();
  }

  /** {@inheritDoc} */
  public boolean isReference(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // The same short-circuit, this time using the flag cleared by any reference definition.
    if( mAreAllDefsNotReferences ){
      return false;
    }
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.isReference();
  }

  /** {@inheritDoc} */
  public boolean isTransientProperty(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.isTransientProperty();
  }

  /** {@inheritDoc} */
  public boolean isVisible(TenantIdentifier aForTenant, String aClassName, RulesetList aRuleSetList) {
    // A property counts as visible for a class when the ruleset list lets some definition match.
    // No datum is needed beyond that test.
    return (findMatch(aForTenant, aClassName, aRuleSetList) != null);
  }

  /** {@inheritDoc} */
  public boolean serializeJavaObject(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      // The property doesn't exist, so there's no property info datum, so the default is true.
      return true;
    }
    return pidEntry.serializeJavaObject();
  }

  /** {@inheritDoc} */
  public boolean isRetrieveEachPageSeperately(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    // Returns false when no definition matches.
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.isDefinedAsRetrieveEachPageSeperately();
  }

  /** {@inheritDoc} */
  public boolean shouldSkipLocalization(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.skipLocalization();
  }

  /** {@inheritDoc} */
  public boolean hasWhenChangesDefined(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary) {
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      return false;
    }
    return pidEntry.hasWhenChanges();
  }

  /** {@inheritDoc} */
  public String getMethodStatus(TenantIdentifier aForTenant, String aClassName, EngineDictionary.I aDictionary){
    PropertyInfoDatumImpl pidEntry = findMatch(aForTenant, aClassName, aDictionary);
    if (pidEntry == null) {
      //The property does not exist, return status as ""
      return "";
    }
    return pidEntry.getMethodStatus();
  }
  /**
   * Hands out fresh, uninitialized instances. The caller must call initialize before querying one.
   */
  public static class StaticHelper implements PropertyInfoConclusion.StaticI {
    public PropertyInfoConclusion.I get() {
      return new PropertyInfoConclusionImpl();
    }

    public String getType() {
      return sType;
    }
  }

  @Override
  public boolean canResolveKeyFromDependentRule(){
    // Allows the cache to derive keys straight from a changed rule's data through
    // getKeysFromDependentRule.
    return true;
  }

  @Override
  public String[] getKeysFromDependentRule(StringMap aRuleData){
    // Uses the same derivation, with the same false flag, that initialize applies to the first
    // definition and to the dummy page. This keeps the keys from the two sources comparable.
    return new String[] {PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(aRuleData, false)};
  }

  @Override
  public boolean checkIfDependentRule(String aClassName) {
    // Accepts exactly the two rule classes that getNameFromDependency can map to a property name.
    return ("Rule-Obj-Property".equals(aClassName) || "System-Declare-Changes".equals(aClassName));
  }

  public String getTenantName() {
    return mTenantName;
  }
  

  @Override
  public boolean isNullObject() {
    return isNullObject;
  }
}
