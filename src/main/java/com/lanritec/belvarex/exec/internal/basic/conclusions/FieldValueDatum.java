/*
 * Builds immutable field-value rule records, either from a definition map read from the database
 * or from a flat list rebuilt from serialized content. Both factories resolve the ruleset
 * specification through the engine's ruleset cache. They pass the shared rule attributes (key,
 * ruleset, availability, tenant hash, applies-to class) to the superclass and keep family name,
 * field name, field value, localized value and update time here. The last five entries that
 * createFromSerializedContent reads follow the order in which collectFieldsForSerialization
 * appends them.
 */
package com.lanritec.belvarex.exec.internal.basic.conclusions;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.conclusions.AbstractClassResolvableDatum;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class FieldValueDatum extends AbstractClassResolvableDatum implements Serializable
{
    public static final String COPYRIGHT = 
      "Copyright (c) 2006  Example Vendor Ltd.";

    public static final String VERSION = 
      ModuleVersion.register("$Id: FieldValueDatum.java 0 2019-10-10 14:58:58Z - $");

    private static final long serialVersionUID = 5834727938411246206L;



    // Create a new FieldValueDatum from a retrieved copy of coresponding Definition Object
    public static FieldValueDatum createFromDefinition( StringMap aDefinition )
    {
        // Elements pulled from DatabaseDefinition
        String sInsKey = aDefinition.getString("pzInsKey");
        // Declared outside the try so the value assigned inside it is still in scope when the
        // constructor is called below.
        RuleSetSpecification oRuleSetIdent = null;
        try
        {
            // Ruleset name and version are passed as two strings here. A BadRulesetException is
            // rethrown unchecked, with a message that shows ruleset:version and the pzInsKey.
            oRuleSetIdent = PREngineProvider.getExec().getRuleSetSpecificationCache().
                getInstance(aDefinition.getString("pyRuleSet"),
                            aDefinition.getString("pyRuleSetVersion"));
        }
        catch (BadRulesetException brsEx)
        {
            throw new PRRuntimeException("Detected Bad RuleSet (" + aDefinition.getString("pyRuleSet") + 
                                         ":" + aDefinition.getString("pyRuleSetVersion") + 
                                         ") from a Definition of: " + aDefinition.getString("pzInsKey"), brsEx);
        }
        String sRuleAvail = aDefinition.getString("pyRuleAvailable");
        String sTenantID = aDefinition.getString("pzTenantId");
        // An empty tenant id means the rule lives in the default shared store, so that store's
        // hash is stored in its place.
        if (StringUtils.isBlank(sTenantID))
            sTenantID = TenantIdentifier.oDefaultShared.getTenantHash(); // absence == Default Shared Store
        String sAppliesTo = aDefinition.getString("pyClassName");
        // The family name is not read from a single property; it is computed from the
        // Rule-Obj-FieldValue class definition together with this whole definition map.
        ClassDefinition oFieldValueClassDef = PREngineProvider.getData().getClass("Rule-Obj-FieldValue");
        String sFamilyName = PREngineProvider.getData().getInstanceName().
                    getFamilyName(oFieldValueClassDef, aDefinition);

        // Elements of Rule-Obj-FieldValue -extension- Definition
        String sFieldName = aDefinition.getString("pyFieldName");
        String sFieldValue = aDefinition.getString("pyFieldValue");
        String sLocalizedValue = aDefinition.getString("pyLocalizedValue");
        String sUpdateDateTime = aDefinition.getString("pxUpdateDateTime");


        return new FieldValueDatum(sInsKey, oRuleSetIdent, sRuleAvail, sTenantID, sAppliesTo, sFamilyName, 
                                   sFieldName, sFieldValue, sLocalizedValue, sUpdateDateTime);
    }

    // Create a new FieldValueDatum from serialized content
    public static FieldValueDatum createFromSerializedContent( List<Object> aSource )
    {
        // Entries are consumed strictly in sequence, so order matters. A list with fewer than ten
        // entries ends in NoSuchElementException, and an entry that is not a String ends in
        // ClassCastException.
        Iterator<Object> oContents = aSource.iterator();
        // Definition Object
        String sInsKey = (String) oContents.next();
        RuleSetSpecification oRuleSetIdent = null;
        try
        {
            // Unlike the database path, the ruleset arrives as one serialized string and is
            // resolved with the single-argument lookup.
            oRuleSetIdent = PREngineProvider.getExec().getRuleSetSpecificationCache().
                getInstance((String)oContents.next());
        }
        catch (BadRulesetException brsEx)
        {
            // aSource.get(1) re-reads the same ruleset string the iterator has just consumed, so
            // the message can show it.
            throw new PRRuntimeException("Detected Bad RuleSet (" + aSource.get(1) + ") from a Serialized Definition of: " + sInsKey, brsEx);
        }
        String sRuleAvail = (String) oContents.next();
        String sTenantID = (String) oContents.next();
        String sAppliesTo = (String) oContents.next();
        String sFamilyName = (String) oContents.next();

        // Rule-Obj-FieldValue -extension- Definition
        String sFieldName = (String) oContents.next();
        String sFieldValue = (String) oContents.next();
        String sLocalizedValue = (String) oContents.next();
        String sUpdateDateTime = (String) oContents.next();


        return new FieldValueDatum(sInsKey, oRuleSetIdent, sRuleAvail, sTenantID, sAppliesTo, sFamilyName, 
                                   sFieldName, sFieldValue, sLocalizedValue, sUpdateDateTime);
    }



    // Cached values from Rule-Obj-FieldValue
    private final String mFamilyName;

    private final String mFieldName;
    private final String mFieldValue;
    private final String mLocalizedValue;
    private final String mUpdateDateTime;



    /**
     * The rule class name handed to the superclass is fixed as Rule-Obj-FieldValue, whatever the
     * caller passes.
     */
    public FieldValueDatum(String aInsKey, RuleSetSpecification aRuleSetIdent, String aAvailability, String aTenantHash,
                            String aAppliesTo, String aFamilyName, String aFieldName, String aFieldValue,
                            String aLocalizedValue, String aUpdateDateTime)
    {
        super(aInsKey, aRuleSetIdent, aAvailability, aTenantHash, aAppliesTo, "Rule-Obj-FieldValue");
        mFamilyName = aFamilyName;
        mFieldName = aFieldName;
        mFieldValue = aFieldValue;
        mLocalizedValue = aLocalizedValue;
        mUpdateDateTime = aUpdateDateTime;
    }



    // Getters
    public final String getFamilyName()
    {
        return mFamilyName;
    }

    public final String getFieldName()
    {
        return mFieldName;
    }
    public final String getFieldValue()
    {
        return mFieldValue;
    }
    public final String getLocalizedValue()
    {
        return mLocalizedValue;
    }
    public final String getUpdateDateTime()
    {
        return mUpdateDateTime;
    }


    /**
     * Appends three comma-led fields after whatever the caller has already written. A null field
     * is appended as the text null, so nothing is skipped.
     */
    public void dumpExtensions(StringBuilder aTarget)
    {
        // add content for sub-classes
        aTarget.append(", ");
        aTarget.append(mFieldName);
        aTarget.append(", ");
        aTarget.append(mFieldValue);
        aTarget.append(", ");
        aTarget.append(mLocalizedValue);

    } // dumpExtensions




    /**
     * Builds a header line of the form class.field.value (ruleset), followed by tab-indented
     * detail lines. The ruleset is dereferenced here, so it must not be null.
     */
    public String toString()
    {
        StringBuilder sbDiagDef = new StringBuilder();
        sbDiagDef.append("FieldValueDatum ").append(getAppliesToClass()).append(".")
            .append(mFieldName).append(".").append(mFieldValue)
            .append(" (").append(getRuleset().toString()).append(")\n");
        sbDiagDef.append("\tTenant Hash = ").append(getTenantIDHash()).append("\n");
        sbDiagDef.append("\tpzInsKey = ").append(getHandle()).append("\n");
        sbDiagDef.append("\tAvailability = ").append(getAvailability()).append("\n");
        sbDiagDef.append("\tLocalized Value = ").append(mLocalizedValue).append("\n");

        return sbDiagDef.toString();

    }

    /**
     * Only the first qualifier is compared, and the comparison ignores case: a field named Status
     * matches STATUS, and any further qualifiers are ignored. aArgs needs at least one element.
     */
    public boolean matchesQualifiers( String[] aArgs )
    {
        return mFieldName.equalsIgnoreCase(aArgs[0]);
    }



    /**
     * Adds only this class's five fields, in the order createFromSerializedContent reads them
     * after the applies-to class. Reordering either side shifts every later value into the wrong
     * field.
     */
    public void collectFieldsForSerialization( List<Object> aTarget )
    {
        aTarget.add(mFamilyName);
        aTarget.add(mFieldName);
        aTarget.add(mFieldValue);
        aTarget.add(mLocalizedValue);
        aTarget.add(mUpdateDateTime);
    }

}
