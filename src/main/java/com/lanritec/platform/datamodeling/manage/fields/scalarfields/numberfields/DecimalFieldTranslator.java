/*
 * Supplies the decimal-number layer of the field translation chain: copying values in either
 * direction is handed entirely to the injected scalar translator, and this class only extends
 * class names. Each class name is built by asking the scalar parent for its part first and then
 * appending "-Decimal", or a more specific suffix chosen from the UI control recorded in the
 * property page's pyStreamName.
 */
package com.lanritec.platform.datamodeling.manage.fields.scalarfields.numberfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.scalarfields.ScalarFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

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
public class DecimalFieldTranslator implements IPegaFieldTranslator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String DASH_DECIMAL = "-Decimal";
    private static final Map<String, String> controlToClassMap;
    private final ScalarFieldTranslator scalarTranslator;

    static
    {
        // The case-insensitive ordering means a stored control such as "PXCURRENCY" finds the same
        // entry as "pxCurrency". The unmodifiable wrapper stops callers of getControlToClassMap
        // from changing this shared static map.
        Map<String, String> someMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        someMap.put("pxNumber", DASH_DECIMAL);
        someMap.put("pxCurrency", DASH_DECIMAL + "-Currency");
        someMap.put("pxPercentage", DASH_DECIMAL + "-Percentage");
        controlToClassMap = Collections.unmodifiableMap(someMap);
    }

    @Inject
    public DecimalFieldTranslator(ScalarFieldTranslator scalarTranslator)
    {
        this.scalarTranslator = scalarTranslator;
    }

    @Override
    public void translateToFieldPage(IPegaFieldContainer container)
    {
        getParentTranslator().translateToFieldPage(container);
    }

    @Override
    public void translateToProperty(IPegaFieldContainer container)
    {
        getParentTranslator().translateToProperty(container);
    }

    @Override
    public String objectClassExtension(IPegaFieldContainer container)
    {
        String returnVal = getParentTranslator().objectClassExtension(container);
        // The cast holds because getParentTranslator returns the injected ScalarFieldTranslator.
        // getClassPath receives this class's control map, with "-Decimal" as the fallback suffix.
        returnVal = ((ScalarFieldTranslator) getParentTranslator()).getClassPath(returnVal, getControlToClassMap(), DASH_DECIMAL, container);
        return returnVal;
    }

    @Override
    public String standardObjectClass(IPegaFieldContainer container)
    {
        String controlUsed = container.getPropertyPage().getString("pyStreamName");
        String returnVal = getParentTranslator().standardObjectClass(container);
        // Example: with a parent result of P and pyStreamName "pxPercentage", the result is
        // P-Decimal-Percentage. A null control, or an unlisted one such as "pxSlider", gives
        // P-Decimal.
        returnVal = returnVal + (controlUsed == null ? DASH_DECIMAL : getControlToClassMap().getOrDefault(controlUsed, DASH_DECIMAL));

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
        // Returns null, in line with translateToProperty, which runs no decimal-specific value
        // mapping of its own.
        return null;
    }
}
