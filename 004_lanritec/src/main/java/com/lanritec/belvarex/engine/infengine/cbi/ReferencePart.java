/*
 * Holds one resolved step of a dotted property reference: the full reference up to and including
 * that step, the class that defines the step, and the step's property name. All three are final,
 * so instances are fixed once built.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class ReferencePart {
    public static final String COPYRIGHT="Copyright (c) 2006  Example Corp."; 
    public static final String VERSION=ModuleVersion.register("$Id: ReferencePart.java,v 1.1 2007/02/26 13:36:11 jdoe Exp $");
    
    private final String mFullReference;
    private final String mLeafClassName;
    private final String mLeafProperty;

    /**
     * Built on the first toString call and reused afterwards; because the three fields it joins
     * never change, the cached text cannot go stale.
     */
    private String mStringRep;

    public ReferencePart (String aFullReference, String aLeafClassName, String aLeafProperty) {
        mFullReference = aFullReference;
        mLeafClassName = aLeafClassName;
        mLeafProperty = aLeafProperty;
    }
    
    public String getFullReference() {    
        return mFullReference;
    }
    public String getLeafClass() { 
        return mLeafClassName;
    }
    public String getLeafProperty() {
        return mLeafProperty;
    }

    public final String toString() {
        if (mStringRep == null) {
            mStringRep = "Reference: " + mFullReference + "\nLeaf Class: " + mLeafClassName + "\nLeaf Property: " + mLeafProperty;
        }
        return mStringRep;
    }
}
