/*
 * Holds one property alias definition as a cache entry that answers type and reference queries
 * without reloading the rule. An instance is built in one of two ways: createFromDefinition reads
 * a clipboard page returned by a database listing, and createFromSerializedContent rebuilds it
 * from a positional list of strings. collectFieldsForSerialization writes the alias-specific
 * fields in the order that list expects. Every hasType query is delegated to a PropertyInfoBase
 * built from the entry code. Only the pyWhenChange references are fetched lazily, on the first
 * getPropertyReferences call, and are then kept.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableDatum;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public class PropertyAliasInfoDatum extends AbstractClassResolvableDatum implements ImmutablePropertyAliasInfo
{

  private static final String VERSION = ModuleVersion.register("$Id: PropertyAliasInfoDatum.java 151238 2015-08-31 08:59:46Z MaryMajor $");

  private static final LogHelper oLog = new LogHelper(PropertyAliasInfoDatum.class);

  // As we do not know how to build a new instance of the Property Entry Type container - have one as a member.
  private final PropertyInfoBase mEntryTypeContainer;
  /**
   * Not final because it stays null until getPropertyReferences fills it in; that method is
   * synchronized, so reads and writes of this field happen under the instance lock.
   */
  private ClipboardProperty mPropertyReferences;
  private final boolean mUsesExpression;
  private final String mReference;

  private final String mPropertyName;
  private final String mComparator;
  private final String mStreamName;
  public PropertyAliasInfoDatum(String aInsKey, RuleSetSpecification aRuleSetIdent, String aAvailability, String aTenantHash, String aAppliesTo, String aEntryCode, boolean aUsesExpression, String aReference, String aPropertyName, String aComparator, String aStreamName)
  {
    // The rule class is fixed here, so every datum built by this class reports the property alias
    // rule class to the base, whatever page it came from.
    super(aInsKey, aRuleSetIdent, aAvailability, aTenantHash, aAppliesTo, "Rule-Obj-Property-Alias");

    // Only the entry code is kept; the PropertyInfoBase derived from it answers getType and all
    // the hasType predicates below.
    mEntryTypeContainer = new PropertyInfoBase(aEntryCode);
    mPropertyReferences = null;
    mUsesExpression = aUsesExpression;
    mReference = aReference;
    mPropertyName = aPropertyName;
    mComparator = aComparator;
    mStreamName = aStreamName;
  }

  public static PropertyAliasInfoDatum createFromDefinition(EngineDatabase aDatabase, ClipboardPage aDefinition)
  {

    // Fetch the fields from the clipboard page
    String sInsKey = aDefinition.getString("pzInsKey");

    RuleSetSpecification rssForDef = null;

    try
    {
      // The ruleset name and version from the page are turned into a RuleSetSpecification through
      // the shared cache. A bad ruleset becomes an unchecked exception whose message carries the
      // ruleset, version and pzInsKey, so the whole conclusion build fails.
      rssForDef = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aDefinition.getString("pyRuleSet"), aDefinition.getString("pyRuleSetVersion"));
    }
    catch(BadRulesetException brsEx)
    {
      throw(new PRRuntimeException("Detected Bad RuleSet (" + aDefinition.getString("pyRuleSet") + ":" + aDefinition.getString("pyRuleSetVersion") + ") from a Definition of: " + aDefinition.getString("pzInsKey"), brsEx));
    }

    String sRuleAvail = aDefinition.getString("pyRuleAvailable");
   
    // A page that carries no tenant id is treated as belonging to the default shared tenant,
    // matching the tenant fallback used when the conclusion is built.
    String sTenantID = ((ClipboardPageAPI)aDefinition).getTenantId();
    if (sTenantID == null )
    {
      sTenantID = TenantIdentifier.oDefaultShared.getTenantHash();
    }
    
   
    String sAppliesTo = aDefinition.getString("pyClassName");

    String sEntryCode = aDefinition.getString("pzEntryCode");
    // When the page has no entry code yet, it is computed onto the page first. The value is then
    // read again below, because sEntryCode still holds the value from before the computation.
    if (sEntryCode.length() == 0) {
      // pzEntryCode may not be set yet, so calculate it here.
      ClassInfoImpl.setEntryCodeWithoutSideEffects(aDefinition);
    }
    sEntryCode = aDefinition.getString("pzEntryCode");

    String sPropertyName = aDefinition.getString("pyPropertyName");

    String category = aDefinition.getString("pyCategory");
    boolean bUsesExpression = false;
    String sReference = null;
    // The category match ignores case. For example, "expression" or "EXPRESSION" sets
    // usesExpression to true and leaves the reference null; any other category takes pyReference
    // from the page.
    if (category.equalsIgnoreCase("Expression"))
    {
      bUsesExpression = true;
      sReference = null;
    }
    else
    {
      sReference = aDefinition.getString("pyReference");
      bUsesExpression = false;
    }

    String sComparator = aDefinition.getString("pyComparator");
    String sStreamName = aDefinition.getString("pyStreamName");

    // Build and return the new object
    PropertyAliasInfoDatum newDatum = new PropertyAliasInfoDatum(sInsKey, rssForDef, sRuleAvail, sTenantID, sAppliesTo, sEntryCode, bUsesExpression, sReference, sPropertyName, sComparator, sStreamName);

    return(newDatum);

  }

  /**
   * Factory method for reallocating this Datum from serialized field values.
   * Order of fields must match the order of "collectFieldsForSerialization".
   *
   * @param  aSource   List of Objects defining the fields to this Datum
   * @return           Newly allocated, filled Datum object
   */
  public static PropertyAliasInfoDatum createFromSerializedContent(List<Object> aSource)
  {
    // Pull out key fields
    String sInsKey = (String) aSource.get(0);
    RuleSetSpecification rssForDef = null;
    try
    {
      // The serialized form keeps the ruleset as one string, so the single-argument lookup is used
      // here rather than the name-and-version lookup in createFromDefinition.
      rssForDef = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance((String) aSource.get(1));
    }
    catch(BadRulesetException brsEx)
    {
      throw(new PRRuntimeException("Detected Bad RuleSet (" + aSource.get(1) + ") from a Serialized Definition of: " + sInsKey, brsEx));
    }
    String sRuleAvail = (String) aSource.get(2);
    String sTenantID = (String) aSource.get(3);
    String sAppliesTo = (String) aSource.get(4);
    String sEntryCode = (String) aSource.get(5);

    // This pairs with Boolean.toString in collectFieldsForSerialization. Only "true", in any case,
    // reads back as true; anything else, including null, gives false.
    boolean bUsesExpression = Boolean.parseBoolean((String) aSource.get(6));
    String sReference = (String) aSource.get(7);

    String sPropertyName = (String) aSource.get(8);
    String sComparator = (String) aSource.get(9);
    String sStreamName = (String) aSource.get(10);

    // Build and return the object
    PropertyAliasInfoDatum newDatum = new PropertyAliasInfoDatum(sInsKey, rssForDef, sRuleAvail, sTenantID, sAppliesTo, sEntryCode, bUsesExpression, sReference, sPropertyName, sComparator, sStreamName);

    return(newDatum);
  }

  /**
   * Method to add this Datum specific fields for serialized storage.
   * Adds the field information to the list provided.
   */
  @Override
  public final void collectFieldsForSerialization(List<Object> aTarget)
  {
    // These six values must stay in this order, because createFromSerializedContent reads them
    // back by position as indices 5 to 10, after the five key fields at 0 to 4. Changing the
    // layout also requires bumping the conclusion's cache version string.
    aTarget.add(mEntryTypeContainer.getEntryCode());
    aTarget.add(Boolean.toString(mUsesExpression));
    aTarget.add(mReference);
    aTarget.add(mPropertyName);
    aTarget.add(mComparator);
    aTarget.add(mStreamName);
  }

  // Override toString() to provide more information in the dump reports
  @Override
  public final String toString()
  {
    StringBuilder sbDiagDef = new StringBuilder();

    // The first line identifies the alias as applies-to class, a dot and the property name,
    // followed by the ruleset; the remaining lines list one field each for dump reports.
    sbDiagDef.append("PropertyAliasInfoDatum ").append(getAppliesToClass()).append(".").append(mPropertyName).append(" (").append(getRuleset().toString()).append(")\n");
    sbDiagDef.append("\tTenant Hash = ").append(getTenantIDHash()).append("\n");

    sbDiagDef.append("\tpzInsKey = ").append(getHandle()).append("\n");
    sbDiagDef.append("\tAvailability = ").append(getAvailability()).append("\n");

    sbDiagDef.append("\tEntry Code = ").append(mEntryTypeContainer.getEntryCode()).append("\n");
    sbDiagDef.append("\tUses Expression = ").append(mUsesExpression).append("\n");
    sbDiagDef.append("\tReference = ").append(mReference).append("\n");
    sbDiagDef.append("\tComparator = ").append(mComparator).append("\n");
    sbDiagDef.append("\tStream Name = ").append(mStreamName).append("\n");

    return(sbDiagDef.toString());
  }

  @Override
  public final void dumpExtensions(StringBuilder aTarget)
  {
    // The six comma-prefixed values line up, in order, with the six extra column headers that the
    // conclusion adds in getAdditionalDumpReportHeaders. Reordering one side without the other
    // misaligns the dump columns.
    aTarget.append(", ");
    aTarget.append(mEntryTypeContainer.getEntryCode());
    aTarget.append(", ");
    aTarget.append(mUsesExpression);
    aTarget.append(", ");

    aTarget.append(mReference);
    aTarget.append(", ");
    aTarget.append(mPropertyName);
    aTarget.append(", ");

    aTarget.append(mComparator);
    aTarget.append(", ");
    aTarget.append(mStreamName);
  }

  // No qualifiers are applied; every data instance matches
  @Override
  public final boolean matchesQualifiers(String[] aArgs)
  {
    return(true);
  }

  @Override
  public final char getType()
  {
    // The type character comes from the entry code held in mEntryTypeContainer, so it is fixed
    // once the datum is constructed.
    return(mEntryTypeContainer.getType());
  }

  @Override
  public final boolean hasTypeUnknown()
  {
    return(mEntryTypeContainer.hasTypeUnknown());
  }

  @Override
  public final boolean hasTypeFreeform()
  {
    return(mEntryTypeContainer.hasTypeFreeform());
  }

  @Override
  public final boolean hasTypeText()
  {
    return(mEntryTypeContainer.hasTypeText());
  }

  @Override
  public final boolean hasTypeIdentifier()
  {
    return(mEntryTypeContainer.hasTypeIdentifier());
  }

  @Override
  public final boolean hasTypePassword()
  {
    return(mEntryTypeContainer.hasTypePassword());
  }

  @Override
  public final boolean hasTypeTextEncrypted()
  {
    return(mEntryTypeContainer.hasTypeTextEncrypted());
  }

  @Override
  public final boolean hasTypeDateTime()
  {
    return(mEntryTypeContainer.hasTypeDateTime());
  }

  @Override
  public final boolean hasTypeDate()
  {
    return(mEntryTypeContainer.hasTypeDate());
  }

  @Override
  public final boolean hasTypeTimeOfDay()
  {
    return(mEntryTypeContainer.hasTypeTimeOfDay());
  }

  @Override
  public final boolean hasTypeTrueFalse()
  {
    return(mEntryTypeContainer.hasTypeTrueFalse());
  }

  @Override
  public final boolean hasTypeYesOrNo()
  {
    return(mEntryTypeContainer.hasTypeYesOrNo());
  }

  @Override
  public final boolean hasTypeNumber()
  {
    return(mEntryTypeContainer.hasTypeNumber());
  }

  @Override
  public final boolean hasTypeInteger()
  {
    return(mEntryTypeContainer.hasTypeInteger());
  }

  @Override
  public final boolean hasTypeDecimal()
  {
    return(mEntryTypeContainer.hasTypeDecimal());
  }

  @Override
  public final boolean hasTypeDouble()
  {
    return(mEntryTypeContainer.hasTypeDouble());
  }

  @Override
  public final boolean hasTypeAmount()
  {
    return(mEntryTypeContainer.hasTypeAmount());
  }

  /**
   * The method is synchronized, so concurrent first callers load the references only once. The
   * result is cached even after a database failure, so the load is never retried for this datum.
   */
  @Override
  public final synchronized ClipboardProperty getPropertyReferences()
  {

    if (mPropertyReferences == null)
    {
      // Need to access the property alias definition for the data we need - fetch it from the database

      PRThread prtCurrent = ThreadContainer.get();

      // A new page of the alias class serves as the container. The returned property then belongs
      // to this page rather than to the page opened from the database.
      ClipboardPage cpRuntimeContainer = prtCurrent.createPage("Rule-Obj-Property-Alias", null);

      try
      {

        // The definition is opened by this datum's handle, which holds the pzInsKey it was built
        // with. When the open returns null, nothing is copied and the container stays empty.
        ClipboardPage cpContentSource = prtCurrent.getDatabase().open(getHandle(), false);

        if (cpContentSource != null)
        {
          // Pull over the property data
          cpRuntimeContainer.put(cpContentSource.getProperty("pyWhenChange"));

        }

      }
      catch(DatabaseException dbEx)
      {
        // If we cannot load data from the database, we still return the best data we were able to build
        oLog.warn("Unable to load Property-Alias definition!", dbEx);
      }

      // This runs whether or not the copy succeeded, so after a failed or empty load, whatever the
      // fresh page yields for pyWhenChange is what gets cached.
      mPropertyReferences = cpRuntimeContainer.getProperty("pyWhenChange");
    }

    return(mPropertyReferences);
  }

  @Override
  public final String getEntryCode() {
    return mEntryTypeContainer.getEntryCode();
  }

  @Override
  public final boolean usesExpression() {
    return mUsesExpression;
  }

  @Override
  public final String getReference() {
    return mReference;
  }

  @Override
  public final String getName() {
    // This returns the aliased property name, not the instance key; the key is available through
    // getHandle.
    return mPropertyName;
  }

  @Override
  public final String getClassName() {
    // The class name is the applies-to class, which createFromDefinition took from pyClassName on
    // the definition page.
    return getAppliesToClass();
  }

  @Override
  public final String comparator() {
    return mComparator;
  }

  @Override
  public final String getStreamName() {
    return mStreamName;
  }
}
