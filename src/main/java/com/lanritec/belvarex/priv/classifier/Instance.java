package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collection;
import java.util.Iterator;

/* *
 * 
 * <p> Instance holds the classification and the attribute values of one record used for data mining.
 * 
 */

class Instance {

    public static final String VERSION = ModuleVersion.register("$Id: Instance.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$
    

    private final String classification;
    private final Object[] values;
    
    
    /**
     * @param aResult the page to read the values from
     * @param classProperty the name of the property identifying the result (if missing return null)
     * @param ignoreMissing if true then if any of the attribute values are missing return null; if false then the converted value is stored as it is
     * @param attrs collection of attributes to copy from the clipboard into an array
     * @return the instance built from the values (if appropriate)
     */
    public static Instance create(final ClipboardPage aResult, final String classProperty, final boolean ignoreMissing, Collection attrs)
    {
        // A record without the class property yields null and is not used as an instance.
        ClipboardProperty classProp = aResult.getIfPresent(classProperty);
        if (classProp != null)
        {
            // The array holds exactly attrs.size() slots, so every attribute offset must be below
            // that count.
            Instance instance = new Instance(classProp.getStringValue(), attrs.size());

            Iterator it = attrs.iterator();
            while (it.hasNext())
            {
                Attribute attr = (Attribute)it.next();
                Object value = attr.convert(aResult.getIfPresent(attr.getName()));
                // With ignoreMissing set, one missing attribute value drops the whole record.
                // Otherwise the null is stored.
                if (ignoreMissing && value == null) return null;

                instance.set(attr, value);
            }

            return instance;
        }
        else return null;
    }

    /**
     * Stays -1 until setClassId assigns an id.
     */
    private int classId = -1;
    int getClassId() { return classId; }
    void setClassId(int aClassId)
    {
        classId = aClassId;
    }

    Instance(String classification, int capacity)
    {
        this.classification = classification;
        values = new Object[capacity];
    }

    Object get(Attribute attr) {
        // An offset outside the array size from construction throws
        // ArrayIndexOutOfBoundsException.
        return values[attr.getOffset()];
    }

    String getClassification() {
        return classification;
    }

    void set(Attribute attr, Object value) {
        values[attr.getOffset()] = value;
    }

}
