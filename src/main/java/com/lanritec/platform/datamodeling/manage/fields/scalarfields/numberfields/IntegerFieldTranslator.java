/*
 * Supplies the integer-number layer of the field translation chain: copying values in either
 * direction is handed entirely to the injected scalar translator, and this class only appends an
 * "-Integer" suffix to the class names the scalar parent builds. The parent is always asked first,
 * so the integer suffix follows the scalar part.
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
public class IntegerFieldTranslator implements IPegaFieldTranslator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String DASH_INTEGER = "-Integer";
    private static final Map<String, String> controlToClassMap;
    private final ScalarFieldTranslator scalarTranslator;

    static
    {
        // The case-insensitive ordering lets "PXINTEGER" match the entry. The unmodifiable wrapper
        // keeps callers of getControlToClassMap from altering this shared static map.
        Map<String, String> someMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        someMap.put("pxInteger", DASH_INTEGER);
        controlToClassMap = Collections.unmodifiableMap(someMap);
    }

    @Inject
    public IntegerFieldTranslator(ScalarFieldTranslator scalarTranslator)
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
        // getClassPath gets this class's map, with "-Integer" as the fallback.
        returnVal = ((ScalarFieldTranslator) getParentTranslator()).getClassPath(returnVal, getControlToClassMap(), DASH_INTEGER, container);
        return returnVal;
    }

    @Override
    public String standardObjectClass(IPegaFieldContainer container)
    {
        String controlUsed = container.getPropertyPage().getString("pyStreamName");
        String returnVal = getParentTranslator().standardObjectClass(container);
        // The only map entry, pxInteger, maps to the same "-Integer" that serves as the fallback.
        // So every control value, null included, yields the parent's class plus "-Integer", for
        // example P becomes P-Integer.
        returnVal = returnVal + (controlUsed == null ? DASH_INTEGER : getControlToClassMap().getOrDefault(controlUsed, DASH_INTEGER));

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
        // Returns null, in line with translateToProperty, which only delegates and has no
        // integer-specific value mapping.
        return null;
    }
}
