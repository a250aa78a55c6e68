package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;

/**
 * Represent an instance id in an easily cached form.
 */
class InstanceKey {
    private static final String VERSION = ModuleVersion.register("$Id: InstanceKey.java 40863 2012-12-05 19:41:49Z developer3 $");

    private static LogHelper oLog = new LogHelper(InstanceKey.class);

    /**
     * Start of every key made by toSingleCandidateKey.
     */
    public static final String SINGLE_CANDIDATE_KEY_PREFIX = "SCR|";

    /**
     * For a class using inheritance, the name holds the object class as well as the id, so it is
     * split apart. A null id becomes an empty string.
     */
    public static InstanceKey createFromName(ClassDefinition aInstanceClass, String aRuleName) {
        // Note: the rule name is the instance name for the purposes of a class definition.
        String objectClass = null;
        String insId;
        if (aInstanceClass.usesInheritance()) {
            // looks like we have to actually crack apart the name
            InstanceName.InheritanceInstanceName nameParts = InstanceName.getInstance().getPartsFromInheritanceInstanceName(
                    aRuleName);
            objectClass = nameParts.mObjectClass;
            insId = nameParts.mName;
        } else {
            insId = aRuleName;
        }
        return new InstanceKey(aInstanceClass.getName(), objectClass, (insId != null) ? insId : "");
    }

    public static InstanceKey createFromId(ClassDefinition aInstanceClass, String aInsId) {
        return new InstanceKey(aInstanceClass.getName(), aInsId);
    }

    public static InstanceKey createFromKey(ClassDefinition aInstanceClass, String aKey) {
        return createFromName(aInstanceClass, InstanceName.getInstance().getInsNameFromHandle(aInstanceClass, aKey));
    }

    /**
     * The rule class.
     */
    final String mInstanceClass;

    final String mObjectClass;

    /**
     * The instance id the class within the database.
     */
    final String mInsId;

    public String getInstanceClass() {
        return mInstanceClass;
    }

    public String getObjectClass() {
        return mObjectClass;
    }

    /**
     * @return Returns the insId.
     */
    public String getInsId() {
        return mInsId;
    }

    private InstanceKey(String aInstanceClass, String aObjectClass, String aInsId) {
        if (aInstanceClass == null || aInsId == null) {
            throw new IllegalArgumentException("Instance class: " + aInstanceClass + "; Instance id: " + aInsId);
        }
        // Easy to handle instance ids that start with a !
        if (aInsId.length() > 0 && aInsId.charAt(0) == '!') {
            aInsId = aInsId.substring(1);
        }

        mInstanceClass = aInstanceClass;
        mObjectClass = aObjectClass;
        mInsId = aInsId;
    }

    private InstanceKey(String aInstanceClass, String aInsId) {
        this(aInstanceClass, null, aInsId);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The +1 keeps a zero hash on either side from forcing the product to zero.
        // The id is hashed ignoring case, matching equals.
        return (caseInsensitiveHash(mInsId) + 1) * (mInstanceClass.hashCode() + 1);
    }

    private static int caseInsensitiveHash(String aValue) {
        int h = 0;
        for (int i = 0; i < aValue.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(aValue.charAt(i)));
        }
        return h;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object aObj) {
        // Casts without a type check: a non-InstanceKey throws ClassCastException, and null throws
        // NullPointerException. mObjectClass plays no part in equality.
        InstanceKey o = (InstanceKey) aObj;
        return mInstanceClass.equals(o.mInstanceClass) && mInsId.equalsIgnoreCase(o.mInsId);
    }

    public String toSingleCandidateKey() {
        StringBuilder buffer = StringBuilderThreadLocalContainer.acquire(256);
        // Both parts are upper-cased so the key matches regardless of case. For example, class
        // Rule-X with id abc gives "SCR|RULE-X|ABC".
        buffer.append(SINGLE_CANDIDATE_KEY_PREFIX).append(mInstanceClass.toUpperCase()).append('|').append(mInsId.toUpperCase());
        return StringBuilderThreadLocalContainer.exchangeForString(buffer);

    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return mInstanceClass + " " + mInsId;
    }
}
