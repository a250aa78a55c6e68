package com.lanritec.belvarex.exec.internal.basic.conclusions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableDatum;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used to represent field value data of Rule-Obj-FieldValue definitions.
 */
public class FieldValueDatum
  extends AbstractClassResolvableDatum
  implements Serializable
{
  /** The version string. */
  private final static String VERSION = ModuleVersion.register("$Id: FieldValueDatum.java 73147 2013-11-05 09:30:45Z asmith $");

  /** The Serialization version number for instances of this class. */
  private static final long serialVersionUID = 5834727938411246206L;

  // -----------------------------------------------------------
  // Static Features


  /**
   * Used to create an instance of FieldValueDatum relative to the Database using the
   * supplied definition.
   *
   * @param aDefinition A StringMap containing the information used to define this
   * instance of FieldValueDatum.
   * @param aDatabase The Database that owns the definition and becomes the source of the new instance.
   * @return A newly constructed instance of FieldValueDatum that is a reflection of this def.
   */
  public static FieldValueDatum createFromDefinition(StringMap aDefinition,
    Database aDatabase)
  {
    String sInsKey = aDefinition.getString("pzInsKey");
    RuleSetSpecification rssForDef = null;
    try
    {
      // The ruleset specification is resolved from name plus version against the given database; a
      // bad ruleset is rethrown unchecked with the instance key for context.
      rssForDef = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aDatabase, aDefinition.getString("pyRuleSet"), aDefinition
        .getString("pyRuleSetVersion"));
    }
    catch (final BadRulesetException brsEx)
    {
      throw new PRRuntimeException("Detected Bad RuleSet (" + aDefinition.getString("pyRuleSet") + ":" + aDefinition.getString("pyRuleSetVersion")
        + ") from a Definition of: " + aDefinition.getString("pzInsKey"), brsEx);
    }
    String sRuleAvail = aDefinition.getString("pyRuleAvailable");
    String sTenantID = aDefinition.getString("pzTenantId");
    // A blank tenant ID falls back to the default shared tenant hash, so every datum built here
    // carries a tenant hash.
    if (StringUtils.isBlank(sTenantID))
    {
      sTenantID = TenantIdentifier.oDefaultShared.getTenantHash();
    }
    String sAppliesTo = aDefinition.getString("pyClassName");
    ClassDefinition fieldValueClassDef = PREngineProvider.getData().getClass("Rule-Obj-FieldValue");
    // The family name is computed from the Rule-Obj-FieldValue class definition and the whole
    // definition map, not read from a single property.
    String sFamilyName = PREngineProvider.getData().getInstanceName().getFamilyName(fieldValueClassDef, aDefinition);
    String sFieldName = aDefinition.getString("pyFieldName");
    String sFieldValue = aDefinition.getString("pyFieldValue");
    String sLocalizedValue = aDefinition.getString("pyLocalizedValue");
    String sUpdateDateTime = aDefinition.getString("pxUpdateDateTime");
    return new FieldValueDatum(sInsKey, rssForDef, sRuleAvail, sTenantID, sAppliesTo, sFamilyName, sFieldName, sFieldValue, sLocalizedValue,
      sUpdateDateTime);
  }


  /**
   * Used to create an instance of FieldValueDatum relative to the Cache using the supplied
   * information in serialized form.
   *
   * @param aSource A List containing the serialized fields used to define this
   * instance of FieldValueDatum.
   * @return A newly constructed instance of FieldValueDatum that is a reflection of this def.
   */
  public static FieldValueDatum createFromSerializedContent(List<Object> aSource)
  {
    // Index order must match the list written for serialization: key, ruleset, availability,
    // tenant hash, applies-to, then the five fields collectFieldsForSerialization adds in that
    // same order.
    String sInsKey = (String) aSource.get(0);
    RuleSetSpecification rssForDef = null;
    try
    {
      // Here the ruleset is resolved from a single serialized string, unlike the database path
      // that passes name and version separately.
      rssForDef = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance((String) aSource.get(1));
    }
    catch (final BadRulesetException brsEx)
    {
      throw new PRRuntimeException("Detected Bad RuleSet (" + aSource.get(1) + ") from a Serialized Definition of: " + sInsKey, brsEx);
    }
    // Slots 2 to 4 are assumed to come from the superclass serialization in this order; a change
    // there shifts every later index.
    String sRuleAvail = (String) aSource.get(2);
    String sTenantID = (String) aSource.get(3);
    String sAppliesTo = (String) aSource.get(4);
    String sFamilyName = (String) aSource.get(5);
    String sFieldName = (String) aSource.get(6);
    String sFieldValue = (String) aSource.get(7);
    String sLocalizedValue = (String) aSource.get(8);
    String sUpdateDateTime = (String) aSource.get(9);
    return new FieldValueDatum(sInsKey, rssForDef, sRuleAvail, sTenantID, sAppliesTo, sFamilyName, sFieldName, sFieldValue, sLocalizedValue,
      sUpdateDateTime);
  }


  /**
   * Used to create an instance of FieldValueDatum relative to the Database using the information
   * supplied.
   *
   * @param aInsKey The value of the internal primary key on the def.
   * @param aRuleSetIdent The rule set specification of the def.
   * @param aAvailability The value for the availability flag on the def.
   * @param aTenantHash The value for the effective tenant ID hash for the def
   * @param aAppliesTo The name of the class that is matched by this pattern
   * @param aFamilyName The value for the family name on the def
   * @param aFieldName The Field Name
   * @param aFieldValue The Field Value
   * @param aLocalizedValue The Localized String Value (optional)
   * @param aUpdateDateTime The value for the update timestamp on the def
   */
  public FieldValueDatum(String aInsKey, RuleSetSpecification aRuleSetIdent, String aAvailability, String aTenantHash, String aAppliesTo,
    String aFamilyName, String aFieldName, String aFieldValue, String aLocalizedValue, String aUpdateDateTime)
  {
    // The class name is fixed, so every instance is tied to Rule-Obj-FieldValue regardless of the
    // caller.
    super(aInsKey, aRuleSetIdent, aAvailability, aTenantHash, aAppliesTo, "Rule-Obj-FieldValue");
    mFamilyName = aFamilyName;
    mFieldName = aFieldName;
    mFieldValue = aFieldValue;
    mLocalizedValue = aLocalizedValue;
    mUpdateDateTime = aUpdateDateTime;
  }


  // -----------------------------------------------------------
  // Instance Features

  /** The value for the family name on the def */
  private final String mFamilyName;
  
  /** The FieldName property value from the def */
  private final String mFieldName;

  /** The FieldValue from the def */
  private final String mFieldValue;

  /** The optional Localized String Value */
  private final String mLocalizedValue;

  /** The value for the update timestamp on the def */
  private final String mUpdateDateTime;

  /** The family name for this rule. */
  public final String getFamilyName() { return mFamilyName; }
  
  /** The name of the field to which this class will be applied. */
  public final String getFieldName() { return mFieldName; }

  /** The value for that field to which this class will be applied. */
  public final String getFieldValue() { return mFieldValue; }

  /** The value for the Localized String for the field value */
  public final String getLocalizedValue() { return mLocalizedValue; }

  /** The value for the update timestamp on the def */
  public final String getUpdateDateTime() { return mUpdateDateTime; }

  /**
   * Append additional, subclass specific data onto the overall representation
   * @param aTarget The buffer onto which we're writing a representative string
   */
  @Override
  public void dumpExtensions(StringBuilder aTarget)
  {
    aTarget.append(", ");
    aTarget.append(mFieldName);
    aTarget.append(", ");
    aTarget.append(mFieldValue);
    aTarget.append(", ");
    // A missing localized value is appended as the text "null".
    aTarget.append(mLocalizedValue);
  }

  /**
   * Return a diagnostic description of this datum.
   *
   * @return see above.
   */
  @Override
  public String toString()
  {
    StringBuilder sbDiagDef = new StringBuilder();
    sbDiagDef.append("FieldValueDatum ").append(getAppliesToClass()).append(".").append(mFieldName).append(".").append(mFieldValue).append(" (").append(
      getRuleset().toString()).append(")\n");
    sbDiagDef.append("\tTenant Hash = ").append(getTenantIDHash()).append("\n");
    sbDiagDef.append("\tpzInsKey = ").append(getHandle()).append("\n");
    sbDiagDef.append("\tAvailability = ").append(getAvailability()).append("\n");
    sbDiagDef.append("\tLocalized Value = ").append(mLocalizedValue).append("\n");

    return sbDiagDef.toString();
  }

  // -----------------------------------------------------------
  // AbstractClassResolvableDatum required implementations

  /**
   * Answers the question of whether or not the qualifiers specified will
   * return a positive match, or not.
   *
   * @param aArgs The arguments which we allow our qualifiers to be "strongly typed" to.
   * @return Whether this instance matches the specified qualifier arguments.
   */
  @Override
  public boolean matchesQualifiers(String[] aArgs)
  {
    // Only the first argument is used and the match ignores case; an empty array throws, and a
    // null field name throws NullPointerException.
    return (mFieldName.equalsIgnoreCase(aArgs[0]));
  }

  /**
   * Simply packs up the stuff that we know, for this particular block of
   * FieldValue data, to a list for later reconstitution as a FieldValueDatum
   * from a Java cache.
   *
   * @param aTarget The list to which we want to add the FieldValue data
   */
  @Override
  public void collectFieldsForSerialization(List<Object> aTarget)
  {
    // The order of these five adds must stay in step with indexes 5 to 9 in
    // createFromSerializedContent.
    aTarget.add(mFamilyName);
    aTarget.add(mFieldName);
    aTarget.add(mFieldValue);
    aTarget.add(mLocalizedValue);
    aTarget.add(mUpdateDateTime);
  }
}
