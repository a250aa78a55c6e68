package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One part of a parsed declarative property reference: the full reference up to this part, the class the
 * part is defined on, and the property name of the part.
 */
public final class ReferencePart {
    private static final java.lang.String VERSION = ModuleVersion.register("$Id: ReferencePart.java 596 2009-10-05 15:57:42Z devuser3 $");
    private final String mFullReference;
    private final String mLeafClassName;
    private final String mLeafProperty;
    /**
     * Built lazily on the first toString; the other fields are final, so the cached text does not
     * go stale.
     */
    private String mStringRep;

    public ReferencePart(String aFullReference, String aLeafClassName, String aLeafProperty) {
        mFullReference = aFullReference;
        mLeafClassName = aLeafClassName;
        mLeafProperty = aLeafProperty;
    }

    public String getFullReference() {
        return mFullReference;
    }

    public String getLeafClass() { return mLeafClassName; }

    public String getLeafProperty() { return mLeafProperty; }
    
    public final String toString() {
      // The first call builds and caches the string, for example "Reference: .A.X\nLeaf Class:
      // C\nLeaf Property: .X".
      if (mStringRep == null) {
        mStringRep = "Reference: " + mFullReference + "\nLeaf Class: " + mLeafClassName + "\nLeaf Property: " + mLeafProperty;
      }
      return mStringRep;
    }
}
