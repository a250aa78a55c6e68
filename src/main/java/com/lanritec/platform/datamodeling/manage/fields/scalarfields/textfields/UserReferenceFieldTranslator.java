/*
 * Adds the user-reference layer on top of the text translator, which itself sits on the scalar
 * translator. In each direction it runs the whole text chain first and then its own user-reference
 * value mapper, timed under a message naming the property. Class names start from the text
 * translator's result, which ends in plain "-Text" when the container's translator is this class,
 * and then gain "-UserReference". The two mapped controls, pxDropdown and pxAutoComplete, both
 * give that same suffix.
 */
package com.lanritec.platform.datamodeling.manage.fields.scalarfields.textfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.ScalarFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapUserReferenceValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapUserReferenceValuesToProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class UserReferenceFieldTranslator implements IPegaFieldTranslator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String DASH_USERREF= "-UserReference";
    private static final Map<String, String> controlToClassMap;
    private final MapValuesToPage userRefToField;
    private final MapValuesToPage userRefToProp;
    private final TextFieldTranslator textTranslator;

    static
    {
        // The case-insensitive ordering matches stored control names in any case. The unmodifiable
        // wrapper guards the shared static map handed out by getControlToClassMap.
        Map<String, String> someMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        someMap.put("pxDropdown", DASH_USERREF);
        someMap.put("pxAutoComplete", DASH_USERREF);
        controlToClassMap = Collections.unmodifiableMap(someMap);
    }

    @Inject
    public UserReferenceFieldTranslator(MapUserReferenceValuesToField userRefToField, MapUserReferenceValuesToProperty userRefToProp, TextFieldTranslator textTranslator)
    {
        this.userRefToField = userRefToField;
        this.userRefToProp = userRefToProp;
        this.textTranslator = textTranslator;
    }

    @Override
    public void translateToFieldPage(IPegaFieldContainer container)
    {
        // The text translator runs its scalar step before its own mapping, so values are applied
        // in the order scalar, text, then user reference.
        getParentTranslator().translateToFieldPage(container);
        Instant then = PegaFieldContainer.logStartTime("Translate user ref values to field: " + container.getPropertyPage().getString("pyPropertyName"));
        userRefToField.processMap(container);
        PegaFieldContainer.calculateExecutionTime(then, "Translate user ref values to field: " + container.getPropertyPage().getString("pyPropertyName"));
    }

    @Override
    public void translateToProperty(IPegaFieldContainer container)
    {
        getParentTranslator().translateToProperty(container);
        // The property name is read from the field page, which is the source side when translating
        // back to a property.
        Instant then = PegaFieldContainer.logStartTime("Translate user ref values to property: " + container.getFieldPage().getString("pyPropertyName"));
        userRefToProp.processMap(container);
        PegaFieldContainer.calculateExecutionTime(then, "Translate user ref values to property: " + container.getFieldPage().getString("pyPropertyName"));
    }

    @Override
    public String objectClassExtension(IPegaFieldContainer container)
    {
        String returnVal = textTranslator.objectClassExtension(container);
        // This steps two levels up the chain: the text translator's parent is its injected
        // ScalarFieldTranslator, and that class owns getClassPath. The cast relies on that parent
        // being the scalar translator.
        ScalarFieldTranslator scalarFieldTranslator = (ScalarFieldTranslator) getParentTranslator().getParentTranslator();
        // getClassPath is given this class's control map, with "-UserReference" as the fallback
        // suffix.
        returnVal = scalarFieldTranslator.getClassPath(returnVal, controlToClassMap, DASH_USERREF, container);
        return returnVal;
    }

    @Override
    public String standardObjectClass(IPegaFieldContainer container)
    {
        String returnVal = textTranslator.standardObjectClass(container);
        // Unlike the text and number translators, this suffix is added without consulting
        // pyStreamName. Example: the scalar part P becomes P-Text through the text translator's
        // else branch, then P-Text-UserReference.
        returnVal += DASH_USERREF;
        return returnVal;
    }

    @Override
    public IPegaFieldTranslator getParentTranslator()
    {
        return textTranslator;
    }

    @Override
    public Map<String, String> getControlToClassMap()
    {
        return controlToClassMap;
    }

    @Override
    public MapValuesToPage getMapValuesToProperty()
    {
        return userRefToProp;
    }
}
