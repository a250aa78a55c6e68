/*
 * Keeps one pooled factory of PropertyReferenceImpl objects, built under the name
 * PropertyReference with a maximum of 128, and exposes static acquire and release calls over it.
 * The base factory is given newProduct to create objects and clearObject to reset them, and
 * acquire casts its result back to PropertyReferenceImpl.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PropertyReferenceFactory extends AbstractObjectFactory {
    private static final String VERSION = ModuleVersion.register("$Id: PropertyReferenceFactory.java 594 2009-10-05 15:50:04Z jdoe $");
    private static final LogHelper oLog = new LogHelper(PropertyReferenceFactory.class);
    private static final int PROPERTYREFERENCE_MAX = 128;
    /**
     * Declared after oLog because static fields initialize in order; the constructor passes oLog
     * to the base factory, which would receive null if this line came first.
     */
    private static final PropertyReferenceFactory gPropertyReferenceFactory = new PropertyReferenceFactory();

    private PropertyReferenceFactory() {
        super("PropertyReference", PROPERTYREFERENCE_MAX, oLog);
    }

    public static PropertyReferenceImpl acquire() {
        return (PropertyReferenceImpl) gPropertyReferenceFactory.acquireObject();
    }

    public static void release(PropertyReference.I aRef) {
        gPropertyReferenceFactory.releaseObject(aRef);
    }

    @Override // com.lanritec.belvarex.priv.factory.AbstractObjectFactory
    protected Object newProduct() {
        return new PropertyReferenceImpl();
    }

    @Override // com.lanritec.belvarex.priv.factory.AbstractObjectFactory
    protected void clearObject(Object aRef) {
        ((PropertyReferenceImpl) aRef).clear();
    }
}
