/*
 * Adds the text layer on top of the scalar translator. In each translation direction it first runs
 * the scalar step and then the injected text value mapper, timing the mapper under a message that
 * names the property. Class names take the scalar result and add a text suffix. The
 * control-specific suffix (Email, URL, Phone, Paragraph) is chosen only when the container's own
 * translator is this class; a translator built on this one gets plain "-Text" and appends its own
 * suffix.
 */
package com.lanritec.platform.datamodeling.manage.fields.scalarfields.textfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.ScalarFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapTextValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text.MapTextValuesToProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Each of these objects maps between Pega properties, field property maps, and the various field controls used in the
 * UI. This mapping involves references between variables and copying of values between objects. An object of this class
 * represents a node in a tree of ancestral classes.
 *
 */
public class TextFieldTranslator implements IPegaFieldTranslator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String DASH_TEXT = "-Text";
    private static final Map<String, String> controlToClassMap;
    private final MapValuesToPage textToField;
    private final MapValuesToPage textToProp;
    private final ScalarFieldTranslator scalarTranslator;

    static
    {
        // The case-insensitive lookup lets stored control names match in any case. pxTextArea and
        // pxRichTextEditor both resolve to "-Paragraph".
        Map<String, String> someMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        someMap.put("pxTextInput", DASH_TEXT);
        someMap.put("pxEmail", DASH_TEXT + "-Email");
        someMap.put("pxURL", DASH_TEXT + "-URL");
        someMap.put("pxPhone", DASH_TEXT + "-Phone");
        someMap.put("pxTextArea", DASH_TEXT + "-Paragraph");
        someMap.put("pxRichTextEditor", DASH_TEXT + "-Paragraph");
        controlToClassMap = Collections.unmodifiableMap(someMap);
    }

    @Inject
    public TextFieldTranslator(MapTextValuesToField textToField, MapTextValuesToProperty textToProp, ScalarFieldTranslator scalarTranslator)
    {
        this.textToField = textToField;
        this.textToProp = textToProp;
        this.scalarTranslator = scalarTranslator;
    }

    @Override
    public void translateToFieldPage(IPegaFieldContainer container)
    {
        // Scalar values are copied first, so the text mapper always runs after them on the same
        // container.
        scalarTranslator.translateToFieldPage(container);
        // The property name comes from the property page, the source side when building the field
        // page. The reverse direction reads it from the field page instead.
        Instant then = PegaFieldContainer.logStartTime("Translate text values to field: " + container.getPropertyPage().getString("pyPropertyName"));
        textToField.processMap(container);
        // The message is rebuilt by reading pyPropertyName again, so the start and end log lines
        // pair up only while the mapper leaves that name unchanged.
        PegaFieldContainer.calculateExecutionTime(then, "Translate text values to field: " + container.getPropertyPage().getString("pyPropertyName"));
    }

    @Override
    public void translateToProperty(IPegaFieldContainer container)
    {
        scalarTranslator.translateToProperty(container);
        Instant then = PegaFieldContainer.logStartTime("Translate text values to property: " + container.getFieldPage().getString("pyPropertyName"));
        textToProp.processMap(container);
        PegaFieldContainer.calculateExecutionTime(then, "Translate text values to property: " + container.getFieldPage().getString("pyPropertyName"));
    }

    @Override
    public String objectClassExtension(IPegaFieldContainer container)
    {
        String returnVal = scalarTranslator.objectClassExtension(container);
        // This is true when the runtime class of the container's translator is TextFieldTranslator
        // itself or a superclass of it. A translator of another class, such as
        // UserReferenceFieldTranslator delegating here, takes the else branch.
        if (container.getTranslator().getClass().isAssignableFrom(TextFieldTranslator.class))
        {
            returnVal = scalarTranslator.getClassPath(returnVal, getControlToClassMap(), DASH_TEXT, container);
        }
        else
        {
            // Example: for a user-reference field the scalar part P becomes P-Text, and the
            // calling translator appends its own suffix after that.
            returnVal += DASH_TEXT;
        }
        return returnVal;
    }

    @Override
    public String standardObjectClass(IPegaFieldContainer container)
    {
        String returnVal = scalarTranslator.standardObjectClass(container);

        if (container.getTranslator().getClass().isAssignableFrom(TextFieldTranslator.class))
        {
            String controlUsed = container.getPropertyPage().getString("pyStreamName");
            // Example: pyStreamName "pxEmail" gives P-Text-Email, and "pxtextarea" gives
            // P-Text-Paragraph through the case-insensitive lookup. A null or unlisted control
            // gives P-Text.
            returnVal += controlUsed == null ? DASH_TEXT : getControlToClassMap().getOrDefault(controlUsed, DASH_TEXT);
        }
        else
        {
            returnVal += DASH_TEXT;
        }

        return returnVal;
    }

    @Override
    public IPegaFieldTranslator getParentTranslator()
    {
        return scalarTranslator;
    }

    @Override
    public Map<String, String> getControlToClassMap()
    {
        return controlToClassMap;
    }

    @Override
    public MapValuesToPage getMapValuesToProperty()
    {
        return textToProp;
    }
}
